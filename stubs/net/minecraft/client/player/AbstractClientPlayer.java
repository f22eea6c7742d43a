// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.player.AbstractClientPlayer: only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;
public abstract class AbstractClientPlayer extends Player {
}
