// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.animal.Chicken: only what the mod calls.
package net.minecraft.world.entity.animal;

public class Chicken extends Animal {
}
