// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.crafting.CraftingRecipe: only what the mod calls.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe {
}
