// Stand-in for the host (Minecraft/Forge) class net.minecraft.util.Mth: only what the mod calls.
package net.minecraft.util;

public class Mth {
}
