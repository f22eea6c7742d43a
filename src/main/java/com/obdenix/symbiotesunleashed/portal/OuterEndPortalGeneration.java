/*
 * Watches End chunk loads on the Forge bus and pastes the ancient-city shell near one chunk far
 * from the centre. onChunkLoad applies cheap filters: the dimension, a centre more than 1024
 * blocks out, and a seeded hash that passes about 1 chunk in 8192. It then queues placeOnce on the
 * server executor. placeOnce checks the surface footprint, loads the covered chunks and places the
 * structure. A saved set of chunk keys is the shared state, and once it holds any key, both
 * methods stop.
 */
package com.obdenix.symbiotesunleashed.portal;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Places an ancient-city-derived portal shell on a qualifying outer End island. */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OuterEndPortalGeneration {
    /**
     * Name under which the set of chunk keys is saved.
     */
    private static final String DATA_NAME = "symbiotesunleashed_outer_end_portals";
    /**
     * Distances are compared as squares, so no square root is needed. Chunk (64, 0) has centre x
     * 1032, and 1032² = 1,065,024 exceeds 1,048,576, so it passes; chunk (63, 0), centred at 1016,
     * does not.
     */
    private static final long OUTER_END_RADIUS_SQR = 1024L * 1024L;
    /**
     * Thirteen low bits; only hashes whose low 13 bits are all zero pass, about 1 chunk in 8192.
     */
    private static final long RARITY_MASK = 0x1FFFL;

    private OuterEndPortalGeneration() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only server levels whose dimension key equals Level.f_46430_ are handled.
        if (!(event.getLevel() instanceof ServerLevel level) || !Level.f_46430_.equals(level.m_46472_())) {
            return;
        }

        ChunkPos chunk = event.getChunk().m_7697_();
        // Block coordinate of the chunk's centre; for example, chunk x 3 gives 48 + 8 = 56.
        int centerX = (chunk.f_45578_ << 4) + 8;
        int centerZ = (chunk.f_45579_ << 4) + 8;
        // Long arithmetic keeps the squares of large coordinates from overflowing int.
        long radiusSqr = (long) centerX * centerX + (long) centerZ * centerZ;
        if (radiusSqr <= OUTER_END_RADIUS_SQR || !isRareCandidate(level.m_7328_(), chunk)) {
            return;
        }

        // Keys have the form "x:z", for example "64:-5".
        String key = chunk.f_45578_ + ":" + chunk.f_45579_;
        PortalPlacementData data = PortalPlacementData.get(level);
        if (data.hasGeneratedPortal()) {
            return;
        }
        // Placement is queued on the server instead of running inside the load event, since
        // placeOnce itself forces more chunk loads.
        level.m_7654_().execute(() -> placeOnce(level, chunk, key));
    }

    /**
     * Repeats the dimension and saved-data checks, because several queued tasks may be pending by
     * the time this one runs.
     */
    private static void placeOnce(ServerLevel level, ChunkPos chunk, String key) {
        if (!Level.f_46430_.equals(level.m_46472_())) {
            return;
        }
        PortalPlacementData data = PortalPlacementData.get(level);
        if (data.hasGeneratedPortal()) {
            return;
        }

        int centerX = (chunk.f_45578_ << 4) + 8;
        int centerZ = (chunk.f_45579_ << 4) + 8;
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, centerX, centerZ);
        if (!isOuterIslandFootprint(level, centerX, surfaceY, centerZ)) {
            return;
        }

        // Center the frame horizontally on the chunk, starting at surface height.
        BlockPos origin = new BlockPos(centerX - 13,
            surfaceY,
            centerZ - 13);
        // Skips the placement when the shell's top would reach the height limit returned by
        // m_151558_.
        if (origin.m_123342_() + AncientCityPortalStructure.SIZE_Y >= level.m_151558_()) {
            return;
        }

        // Chunk range of the 26×26 footprint. For chunk 0, the centre is 8, the origin is -5 and
        // the far edge is 20, so chunks -1 to 1 on each axis are covered, three by three.
        ChunkPos min = new ChunkPos(origin);
        ChunkPos max = new ChunkPos(origin.m_7918_(AncientCityPortalStructure.SIZE_X - 1, 0,
            AncientCityPortalStructure.SIZE_Z - 1));
        for (int cx = min.f_45578_; cx <= max.f_45578_; cx++) {
            for (int cz = min.f_45579_; cz <= max.f_45579_; cz++) {
                // Every chunk under the footprint is loaded before pasting, so each write lands in
                // a loaded chunk.
                level.m_6325_(cx, cz);
            }
        }

        // Recheck after forcing the chunk loads, which fire further load events.
        if (data.hasGeneratedPortal()) {
            return;
        }

        // The key is recorded only if something was placed; a failed place leaves the set empty
        // and lets later chunks try.
        if (AncientCityPortalStructure.place(level, origin)) {
            data.add(key);
        }
    }

    /**
     * Samples seven columns: the centre, four points 8 blocks away along the axes, and two
     * diagonal corners. A column supports the shell when the block under its surface is
     * Blocks.f_50259_ and its surface lies within 8 of centerY; at least 4 of the 7 columns are
     * needed.
     */
    private static boolean isOuterIslandFootprint(ServerLevel level, int centerX, int centerY, int centerZ) {
        int[][] samples = {
            {0, 0}, {-8, 0}, {8, 0}, {0, -8}, {0, 8}, {-8, -8}, {8, 8}
        };
        int support = 0;
        for (int[] sample : samples) {
            int x = centerX + sample[0];
            int z = centerZ + sample[1];
            int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos floor = new BlockPos(x, y - 1, z);
            if (level.m_8055_(floor).m_60713_(Blocks.f_50259_)
                && Math.abs(y - centerY) <= 8) {
                support++;
            }
        }
        return support >= 4;
    }

    /**
     * Depends only on the seed and the chunk, so the same chunks qualify each time; the multiply
     * and shift steps spread the coordinate bits before the mask test.
     */
    private static boolean isRareCandidate(long seed, ChunkPos chunk) {
        long value = seed;
        value ^= (long) chunk.f_45578_ * 341873128712L;
        value ^= (long) chunk.f_45579_ * 132897987541L;
        value ^= 0x9E3779B97F4A7C15L;
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return (value & RARITY_MASK) == 0L;
    }

    /**
     * Persistent set of chunk keys; get fetches the shared instance by DATA_NAME from the level's
     * data storage, creating it if absent.
     */
    private static final class PortalPlacementData extends SavedData {
        private final Set<String> generated = new HashSet<>();

        static PortalPlacementData get(ServerLevel level) {
            return level.m_8895_().m_164861_(PortalPlacementData::load, PortalPlacementData::new, DATA_NAME);
        }

        static PortalPlacementData load(CompoundTag tag) {
            PortalPlacementData data = new PortalPlacementData();
            // Type 8 selects the string entries of the "Generated" list.
            ListTag list = tag.m_128437_("Generated", 8);
            for (int i = 0; i < list.size(); i++) {
                data.generated.add(list.m_128778_(i));
            }
            return data;
        }

        boolean hasGeneratedPortal() {
            // Only one portal is ever generated in the End.
            return !generated.isEmpty();
        }

        void add(String key) {
            // A duplicate key returns without marking the data dirty; a new key calls m_77762_ so
            // the set gets saved.
            if (!generated.add(key)) {
                return;
            }
            m_77762_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (String key : generated) {
                list.add(StringTag.m_129297_(key));
            }
            tag.m_128365_("Generated", list);
            return tag;
        }
    }
}
