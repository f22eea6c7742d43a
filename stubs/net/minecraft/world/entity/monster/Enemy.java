// Stand-in for the host interface net.minecraft.world.entity.monster.Enemy: only what the mod calls.
package net.minecraft.world.entity.monster;

/** Marks hostile creatures. */
public interface Enemy {}
