// Stand-in for the host interface net.minecraft.world.entity.NeutralMob: only what the mod calls.
package net.minecraft.world.entity;

public interface NeutralMob {}
