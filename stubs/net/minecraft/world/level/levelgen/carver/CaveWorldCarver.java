// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.levelgen.carver.CaveWorldCarver: only what the mod calls.
package net.minecraft.world.level.levelgen.carver;

public class CaveWorldCarver extends WorldCarver<CaveCarverConfiguration> {
}
