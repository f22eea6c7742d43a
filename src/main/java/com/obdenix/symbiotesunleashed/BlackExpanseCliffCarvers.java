/*
 * Registers a cave-style carver that digs tunnels only into a fixed set of biomass blocks, only in
 * the bone_wastes biome, and only high up under enough overlying terrain. The parent cave carver
 * drives the carving. Its per-block hook m_183633_ is routed through carveBlock, which rejects
 * positions by height, biome and cover before handing back to the parent implementation. Its
 * replaceability hook m_224910_ is routed to canReplaceBlock. The overridden numeric hooks replace
 * the parent's tunnel shape values with constants or random ranges.
 */
package com.obdenix.symbiotesunleashed;

import com.mojang.serialization.Codec;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CaveWorldCarver;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.apache.commons.lang3.mutable.MutableBoolean;

public final class BlackExpanseCliffCarvers {

    /**
     * Deferred register in the symbiotesunleashed namespace; CLIFF_TUNNELS is its only entry here.
     */
    public static final DeferredRegister<WorldCarver<?>> CARVERS =
            DeferredRegister.create(ForgeRegistries.WORLD_CARVERS,
                    "symbiotesunleashed");

    /**
     * The supplier builds a CliffTunnels with the stock cave carver codec, so its configuration is
     * read as ordinary cave carver settings.
     */
    public static final RegistryObject<WorldCarver<CaveCarverConfiguration>> CLIFF_TUNNELS =
            CARVERS.register("bone_wastes_cliff_tunnels",
                    () -> new CliffTunnels(CaveCarverConfiguration.f_159154_));

    /**
     * Biome key checked for every candidate block in carveBlock; a block whose biome holder does
     * not match it is never carved.
     */
    private static final ResourceKey<Biome> BONE_WASTES = ResourceKey.m_135785_(
            Registries.f_256952_,
            new ResourceLocation("symbiotesunleashed", "bone_wastes"));

    private BlackExpanseCliffCarvers() {
    }

    private static final class CliffTunnels extends CaveWorldCarver {

        CliffTunnels(Codec<CaveCarverConfiguration> codec) {
            super(codec);
        }

        @Override
        protected int m_6208_() {
            // Constant result; changing it affects every cliff tunnel carved from then on, but not
            // chunks already generated.
            return 18;
        }

        @Override
        protected float m_213592_(RandomSource random) {
            // Linear in the random draw: a draw of 0.0 gives 1.65, 0.8 gives 1.65 + 1.0 = 2.65,
            // and 1.0 would give 2.9.
            return 1.65F + random.m_188501_() * 1.25F;
        }

        @Override
        protected double m_6203_() {
            return 0.9D;
        }

        /**
         * The carvable set is exactly these thirteen biomass blocks and the config argument is
         * ignored, so terrain made of anything else is left intact even inside the biome.
         */
        protected boolean canReplaceBlock(CaveCarverConfiguration config, BlockState state) {
            return state.m_60713_(BlackExpanseContent.DORMANT_BIOMASS.get())
                    || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS.get())
                    || state.m_60713_(BlackExpanseContent.HARDENED_BIOMASS.get())
                    || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_01.get())
                    || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_02.get())
                    || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_03.get())
                    || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_04.get())
                    || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_05.get())
                    || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_06.get())
                    || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_07.get())
                    || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_08.get())
                    || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_09.get())
                    || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_10.get());
        }

        /**
         * Filters each candidate block. It returns false and leaves the block untouched unless all
         * three checks pass, then defers to the parent's m_183633_ for the actual carving. The
         * call must go to super explicitly, because the overridden m_183633_ below calls back into
         * this method, and an unqualified call would recurse without end.
         */
        protected boolean carveBlock(CarvingContext context, CaveCarverConfiguration config,
                                     ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeLookup,
                                     CarvingMask mask, BlockPos.MutableBlockPos pos,
                                     BlockPos.MutableBlockPos below, Aquifer aquifer,
                                     MutableBoolean surface) {
            int y = pos.m_123342_();
            // Height window: only y from 116 up to nine below the chunk's m_151558_ value
            // qualifies, so with a value of 320 that is y 116 to 311.
            if (y < 116
                    || y >= chunk.m_151558_() - 8) {
                return false;
            }
            if (!biomeLookup.apply(pos).m_203565_(BONE_WASTES)) {
                return false;
            }
            // Only carve where at least 10 blocks of terrain remain above the tunnel
            int originalTop = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG,
                    pos.m_123341_(), pos.m_123343_());
            // Compares against the generation-time world surface heightmap for this column. With a
            // surface of 130, y 120 passes with exactly 10 blocks of cover, and y 121 is rejected.
            if (originalTop - y < 10) {
                return false;
            }
            return super.m_183633_(context, config, chunk, biomeLookup, mask, pos, below,
                    aquifer, surface);
        }

        /**
         * Only the biomass blocks accepted by canReplaceBlock can be replaced.
         */
        @Override
        protected boolean m_224910_(CaveCarverConfiguration config, BlockState state) {
            return canReplaceBlock(config, state);
        }

        /**
         * Every block the parent visits passes through carveBlock's filters first.
         */
        @Override
        protected boolean m_183633_(CarvingContext context, CaveCarverConfiguration config,
                                    ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeLookup,
                                    CarvingMask mask, BlockPos.MutableBlockPos pos,
                                    BlockPos.MutableBlockPos below, Aquifer aquifer,
                                    MutableBoolean surface) {
            return carveBlock(context, config, chunk, biomeLookup, mask, pos, below,
                    aquifer, surface);
        }
    }
}
