// Stand-in for the host class net.minecraft.world.item.DiggerItem: tools that mine the blocks of one tag faster (no member is called by the mod).
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends TieredItem {
    private final TagKey<Block> blocks;

    public DiggerItem(float attackDamage, float attackSpeed, Tiers tier, TagKey<Block> blocks, Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
        this.blocks = blocks;
    }

    @Override float destroySpeed(ItemStack stack, BlockState state) { return state.m_204336_(blocks) ? tier.speed : 1.0F; }
    @Override boolean correctToolFor(BlockState state) { return state.m_204336_(blocks); }
}
