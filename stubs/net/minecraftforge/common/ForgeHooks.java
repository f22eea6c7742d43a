// Stand-in for the host class net.minecraftforge.common.ForgeHooks: the block-destroy check the mod asks.
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.ForgeEventFactory;

public class ForgeHooks {
    /** A mob may break a block that is not air and that the destroy hook allows. */
    public static boolean canEntityDestroy(Level level, BlockPos pos, LivingEntity entity) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && ForgeEventFactory.onEntityDestroyBlock(entity, pos, state);
    }
}
