/*
 * Places the parts of a planned graveyard in each chunk of the black_expanse biome. It asks
 * DeadExpanseGraveyardPlan for the chunk's layout and precomputes an allowed surface height for
 * each column. It then clips each part to the chunk and fills the part's cells from the surface
 * upward with its material, writing only where the existing state passes the m_60795_ check.
 */
package com.obdenix.symbiotesunleashed;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class DeadExpanseGraveyardFeature extends Feature<NoneFeatureConfiguration> {

    private static final ResourceKey<Biome> DEAD_EXPANSE = ResourceKey.m_135785_(
            Registries.f_256952_,
            new ResourceLocation("symbiotesunleashed", "black_expanse"));

    public DeadExpanseGraveyardFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        // floorDiv keeps negative coordinates correct: x = -1 gives chunk -1 and minX -16, where
        // plain division would give chunk 0.
        int chunkX = Math.floorDiv(ctx.m_159777_().m_123341_(), 16);
        int chunkZ = Math.floorDiv(ctx.m_159777_().m_123343_(), 16);
        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        // The layout depends only on the level's m_7328_ value and the chunk coordinates passed
        // here.
        DeadExpanseGraveyardPlan.Layout plan =
                DeadExpanseGraveyardPlan.forChunk(level.m_7328_(), chunkX, chunkZ);
        if (plan.parts.isEmpty()) {
            return false;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Surface height per column, or -1 where nothing may be placed
        int[] surface = new int[256];
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = minX + lx;
                int z = minZ + lz;
                // Column index lx * 16 + lz, matching the lookup in the fill loop.
                int index = lx * 16 + lz;
                // Keep a radius of 128 blocks around the origin clear
                if ((double) x * x + (double) z * z < 16384.0D) {
                    surface[index] = -1;
                    continue;
                }
                // The biome is sampled once per column, at y 90 only.
                pos.m_122178_(x, 90, z);
                if (!level.m_204166_(pos).m_203565_(DEAD_EXPANSE)) {
                    surface[index] = -1;
                    continue;
                }
                int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                // A column whose surface lies outside 85 to 98 gets -1 and receives nothing.
                surface[index] = y >= 85 && y <= 98 ? y : -1;
            }
        }

        BlockState fossil = BlackExpanseContent.OSSIFIED_BIOMASS.get().m_49966_();
        BlockState dark = BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_03.get().m_49966_();
        BlockState column = BlackExpanseContent.HARDENED_BIOMASS.get().m_49966_();
        BlockState cracked = BlackExpanseContent.CHITIN_BRICKS.get().m_49966_();
        boolean placed = false;

        for (DeadExpanseGraveyardPlan.Primitive part : plan.parts) {
            // Parts may extend past the chunk. Each is clipped to this chunk's 16 by 16 area and
            // to three blocks inside the build limits, and skipped if nothing remains.
            int x0 = Math.max(part.minX, minX);
            int x1 = Math.min(part.maxX, minX + 15);
            int z0 = Math.max(part.minZ, minZ);
            int z1 = Math.min(part.maxZ, minZ + 15);
            int y0 = Math.max(part.minY, level.m_141937_() + 3);
            int y1 = Math.min(part.maxY, level.m_151558_() - 3);
            if (x0 > x1 || z0 > z1 || y0 > y1) {
                continue;
            }

            BlockState material = switch (part.material) {
                case FOSSIL -> fossil;
                case DARK_FOSSIL -> dark;
                case PILLAR -> column;
                case CRACKED_PILLAR -> cracked;
            };

            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    int ground = surface[(x - minX) * 16 + z - minZ];
                    if (ground < 0) {
                        continue;
                    }
                    // Starting at the surface height means nothing is filled below ground in that
                    // column.
                    for (int y = Math.max(ground, y0); y <= y1; y++) {
                        if (!part.contains(x, y, z)) {
                            continue;
                        }
                        // Position hash leaves sparse gaps in fossil parts
                        long h = x * 341873128712L ^ z * 132897987541L ^ y * 42317861L;
                        // The hash uses only x, y and z, so the same cells are left out whichever
                        // chunk places them. A fossil cell is skipped when the mixed value is a
                        // multiple of 47.
                        if (part.material == DeadExpanseGraveyardPlan.Material.FOSSIL
                                && ((h ^ (h >>> 19)) % 47L) == 0L) {
                            continue;
                        }
                        pos.m_122178_(x, y, z);
                        // Blocks that fail the m_60795_ check are never overwritten, and flag 2 is
                        // passed to m_7731_.
                        if (level.m_8055_(pos).m_60795_()) {
                            level.m_7731_(pos, material, 2);
                            placed = true;
                        }
                    }
                }
            }
        }
        // True only if at least one block was set.
        return placed;
    }
}
