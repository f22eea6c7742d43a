// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.food.FoodProperties: only what the mod calls.
package net.minecraft.world.food;

public class FoodProperties {
    public static class Builder {
    }
}
