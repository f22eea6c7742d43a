// Stand-in for the host class net.minecraft.world.level.block.SculkShriekerBlock: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SculkShriekerBlock extends Block {
    /** can_summon */
    public static final BooleanProperty f_222152_ = BlockStateProperties.CAN_SUMMON;
    public SculkShriekerBlock(BlockBehaviour.Properties properties) { super(properties); m_49959_(m_49966_().m_61124_(f_222152_, false)); }
    /**
     * Only can_summon is registered, unlike Minecraft, whose shrieker also has shrieking and
     * waterlogged.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_222152_); }
}
