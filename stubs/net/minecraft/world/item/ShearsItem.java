// Stand-in for the host class net.minecraft.world.item.ShearsItem: shears wear by one for each block they cut (no member is called by the mod).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ShearsItem extends Item {
    public ShearsItem(Properties properties) { super(properties); }

    /** Leaves and cobweb are theirs: cutting one always wears them, whatever its break time. */
    @Override
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        if (!state.m_204336_(BlockTags.f_13035_) && state.m_60734_() != Blocks.f_50033_) return super.m_6813_(stack, level, state, pos, entity);
        if (!level.f_46443_) stack.m_41622_(1, entity, e -> {});
        return true;
    }
}
