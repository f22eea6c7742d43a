// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.animal.Wolf: only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.TamableAnimal;
public class Wolf extends TamableAnimal {
}
