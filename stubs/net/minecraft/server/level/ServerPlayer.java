// Stand-in for the host (Minecraft/Forge) class net.minecraft.server.level.ServerPlayer: only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
public class ServerPlayer extends Player {
}
