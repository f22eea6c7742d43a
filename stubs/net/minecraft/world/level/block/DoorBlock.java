// Stand-in for the host class net.minecraft.world.level.block.DoorBlock: only what the mod calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A door that opens and closes (one block tall in the stand-in). */
public class DoorBlock extends Block {
    public DoorBlock(BlockBehaviour.Properties properties) { super(properties); m_49959_(m_49966_().m_61124_(BlockStateProperties.f_61446_, false)); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(BlockStateProperties.f_61446_); }
    public void m_153165_(@Nullable Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (state.m_60713_(this) && state.m_61143_(BlockStateProperties.f_61446_) != open) level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61446_, open), 10);
    }
}
