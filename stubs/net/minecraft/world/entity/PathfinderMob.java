// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.PathfinderMob: only what the mod calls.
package net.minecraft.world.entity;

public abstract class PathfinderMob extends Mob {
}
