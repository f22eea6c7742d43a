// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.levelgen.Aquifer: only what the mod calls.
package net.minecraft.world.level.levelgen;

public interface Aquifer {
}
