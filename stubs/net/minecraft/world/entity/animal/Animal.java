// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.animal.Animal: only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
public abstract class Animal extends AgeableMob {
}
