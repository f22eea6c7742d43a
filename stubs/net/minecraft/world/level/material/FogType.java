// Stand-in for the host class net.minecraft.world.level.material.FogType: only what the mod calls.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, NONE }
