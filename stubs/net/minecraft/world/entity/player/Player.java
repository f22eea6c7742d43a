// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.player.Player: only what the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
public abstract class Player extends LivingEntity {
}
