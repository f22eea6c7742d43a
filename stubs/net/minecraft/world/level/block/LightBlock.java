// Stand-in for the host class net.minecraft.world.level.block.LightBlock: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** An invisible block that gives off the light of its level. */
public class LightBlock extends Block {
    public static final IntegerProperty f_153657_ = IntegerProperty.m_61631_("level", 0, 15);
    public LightBlock(BlockBehaviour.Properties properties) { super(properties.m_60953_(s -> s.m_61143_(f_153657_))); m_49959_(m_49966_().m_61124_(f_153657_, 15)); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_153657_); }
}
