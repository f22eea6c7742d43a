// Stand-in for the host class net.minecraft.world.item.DyeColor: only what the mod calls.
package net.minecraft.world.item;

public enum DyeColor { WHITE, PINK }
