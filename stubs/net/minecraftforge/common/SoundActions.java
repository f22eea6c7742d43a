// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.common.SoundActions: only what the mod calls.
package net.minecraftforge.common;

public class SoundActions {
}
