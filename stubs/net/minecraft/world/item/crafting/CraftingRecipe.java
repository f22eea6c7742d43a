// Stand-in for the host class net.minecraft.world.item.crafting.CraftingRecipe: only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface CraftingRecipe {
    /** Whether the grid holds this recipe's ingredients. */
    boolean m_5818_(Container grid, Level level);
    ItemStack m_5874_(Container grid, RegistryAccess access);
}
