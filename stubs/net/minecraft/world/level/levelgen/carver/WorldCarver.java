// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.levelgen.carver.WorldCarver: only what the mod calls.
package net.minecraft.world.level.levelgen.carver;

public abstract class WorldCarver<C> {
}
