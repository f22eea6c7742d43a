// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.monster.EnderMan: only what the mod calls.
package net.minecraft.world.entity.monster;

public class EnderMan extends Monster {
}
