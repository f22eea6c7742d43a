// Stand-in for the host class net.minecraft.world.item.crafting.RecipeManager: only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

/** Holds the loaded recipes by type; the stand-in loads no recipe data, so it holds those added to it. */
public class RecipeManager {
    private final List<Object[]> recipes = new ArrayList<>();

    public <T extends CraftingRecipe> void add(RecipeType<T> type, T recipe) { recipes.add(new Object[]{type, recipe}); }

    @SuppressWarnings("unchecked")
    public <T extends CraftingRecipe> Optional<T> m_44015_(RecipeType<T> type, Container grid, Level level) {
        for (Object[] r : recipes) if (r[0] == type && ((T) r[1]).m_5818_(grid, level)) return Optional.of((T) r[1]);
        return Optional.empty();
    }
}
