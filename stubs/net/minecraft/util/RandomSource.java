// Stand-in for the host (Minecraft/Forge) class net.minecraft.util.RandomSource: only what the mod calls.
package net.minecraft.util;

public interface RandomSource {
}
