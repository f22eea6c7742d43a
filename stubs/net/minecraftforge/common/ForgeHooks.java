// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.common.ForgeHooks: only what the mod calls.
package net.minecraftforge.common;

public class ForgeHooks {
}
