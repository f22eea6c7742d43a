// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.monster.Monster: only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.PathfinderMob;
public abstract class Monster extends PathfinderMob {
}
