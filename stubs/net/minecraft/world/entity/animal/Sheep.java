// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.animal.Sheep: only what the mod calls.
package net.minecraft.world.entity.animal;

public class Sheep extends Animal {
}
