// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.animal.WaterAnimal: only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.PathfinderMob;
public abstract class WaterAnimal extends PathfinderMob {
}
