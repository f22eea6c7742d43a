// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.food.FoodData: only what the mod calls.
package net.minecraft.world.food;

public class FoodData {
}
