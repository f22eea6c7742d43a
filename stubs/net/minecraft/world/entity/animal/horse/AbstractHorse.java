// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.animal.horse.AbstractHorse: only what the mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.animal.Animal;
public abstract class AbstractHorse extends Animal {
}
