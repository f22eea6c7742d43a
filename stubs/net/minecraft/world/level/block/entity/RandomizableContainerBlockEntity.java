// Stand-in for the host class net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A container block entity whose contents may come from a loot table (named; the stand-in has no loot tables). */
public abstract class RandomizableContainerBlockEntity extends BlockEntity {
    protected NonNullList<ItemStack> items;
    @Nullable protected ResourceLocation lootTable;
    protected long lootTableSeed;
    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) { super(type, pos, state); items = NonNullList.m_122780_(size, ItemStack.f_41583_); }
    public void m_59626_(ResourceLocation table, long seed) { lootTable = table; lootTableSeed = seed; }
    @Nullable public ResourceLocation lootTable() { return lootTable; }
    public NonNullList<ItemStack> items() { return items; }
}
