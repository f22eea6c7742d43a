// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.TamableAnimal: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
public abstract class TamableAnimal extends Animal {
}
