/*
 * Describes a fixed 3×3×3 meteor with a core block at the centre, obsidian around it and air at
 * the rest, and writes it through a pluggable writer so an impact recorder can capture each edit.
 */
package com.obdenix.symbiotesunleashed;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class AnomaliesMeteorShape {
    /**
     * Indexed [y][z][x]: the middle layer is obsidian except its centre, the top and bottom layers
     * each form a five-cell plus, and the eight corners are air.
     */
    private static final boolean[][][] OBSIDIAN = new boolean[3][3][3];
    static { for (int y=0;y<3;y++) for (int z=0;z<3;z++) for (int x=0;x<3;x++) { int horizontalDistance=Math.abs(x-1)+Math.abs(z-1); OBSIDIAN[y][z][x]=(y==1 && (x!=1 || z!=1)) || ((y==0 || y==2) && horizontalDistance<=1); } }
    private AnomaliesMeteorShape() {}
    /**
     * Coordinates must be 0..2, otherwise the array lookup throws.
     */
    public static BlockState blockAt(int x, int y, int z) { if (x==1 && y==1 && z==1) return AnomaliesMeteorContent.ANOMALIES_CORE.get().m_49966_(); if (OBSIDIAN[y][z][x]) return Blocks.f_50080_.m_49966_(); return Blocks.f_50016_.m_49966_(); }
    public static void place(ServerLevel level, BlockPos centerBottom) { place(level, centerBottom, (pos, state) -> level.m_7731_(pos, state, 3)); }
    /**
     * centerBottom is the bottom-centre cell and the shape rises two more layers; air cells also
     * overwrite existing blocks. Unloaded, block-entity, unbreakable and already-matching
     * positions are skipped.
     */
    public static void place(ServerLevel level, BlockPos centerBottom, BiConsumer<BlockPos, BlockState> writer) { for (int y=0;y<3;y++) for (int z=0;z<3;z++) for (int x=0;x<3;x++) { BlockState state=blockAt(x,y,z); BlockPos placePos=centerBottom.m_7918_(x-1,y,z-1); if (!level.m_46805_(placePos)) continue; BlockState previous = level.m_8055_(placePos); if (previous.m_155947_() || previous.m_60800_(level,placePos)<0.0F || previous.equals(state)) continue; writer.accept(placePos,state); } }
}
