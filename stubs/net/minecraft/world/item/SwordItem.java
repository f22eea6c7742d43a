// Stand-in for the host class net.minecraft.world.item.SwordItem: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.state.BlockState;

public class SwordItem extends TieredItem {
    public SwordItem(Tiers tier, int attackDamage, float attackSpeed, Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    /**
     * Every block but cobweb gives 1.0 here, whereas the game's sword gives 1.5 on leaves and the
     * like.
     */
    @Override float destroySpeed(ItemStack stack, BlockState state) { return state.m_60734_() == net.minecraft.world.level.block.Blocks.f_50033_ ? 15.0F : 1.0F; }
    @Override boolean correctToolFor(BlockState state) { return state.m_60734_() == net.minecraft.world.level.block.Blocks.f_50033_; }
}
