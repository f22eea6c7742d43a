// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.levelgen.feature.Feature: only what the mod calls.
package net.minecraft.world.level.levelgen.feature;

public abstract class Feature<FC> {
}
