// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration: only what the mod calls.
package net.minecraft.world.level.levelgen.carver;

public class CaveCarverConfiguration {
}
