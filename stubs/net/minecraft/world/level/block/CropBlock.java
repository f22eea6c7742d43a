// Stand-in for the host class net.minecraft.world.level.block.CropBlock: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A crop with ages 0..7 that grows on random ticks and with bone meal. */
public class CropBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    public CropBlock(BlockBehaviour.Properties properties) { super(properties); m_49959_(m_49966_().m_61124_(AGE, 0)); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(AGE); }
    public boolean m_52307_(BlockState state) { return state.m_61143_(AGE) >= 7; }
    @Override public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Growth here is a flat one-in-five chance per random tick with no light check, unlike
        // Minecraft, which needs enough light and weighs the chance by nearby farmland.
        if (!m_52307_(state) && random.m_188503_(5) == 0) level.m_7731_(pos, state.m_61124_(AGE, state.m_61143_(AGE) + 1), 2);
    }
    @Override public boolean m_7370_(BlockGetter level, BlockPos pos, BlockState state, boolean isClient) { return !m_52307_(state); }
    @Override public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }
    @Override public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.m_7731_(pos, state.m_61124_(AGE, Math.min(7, state.m_61143_(AGE) + 2 + random.m_188503_(4))), 2);
    }
}
