// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.levelgen.feature.FeaturePlaceContext: only what the mod calls.
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<FC> {
}
