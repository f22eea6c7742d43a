// Stand-in for the host interface net.minecraft.world.inventory.CraftingContainer: only what the mod calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A crafting grid. */
public interface CraftingContainer extends Container {
    int m_39347_();
    int m_39346_();
    List<ItemStack> m_280657_();
}
