// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.NeutralMob: only what the mod calls.
package net.minecraft.world.entity;

public interface NeutralMob {
}
