// Stand-in for the host class net.minecraft.world.level.block.BonemealableBlock: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block that bone meal can grow. */
public interface BonemealableBlock {
    boolean m_7370_(BlockGetter level, BlockPos pos, BlockState state, boolean isClient);
    boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state);
    void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state);
}
