// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.monster.Enemy: only what the mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
