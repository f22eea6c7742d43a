// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.multiplayer.MultiPlayerGameMode: only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

/** Sends the local player's actions to the server. */
public class MultiPlayerGameMode {
    /** Container clicks would travel as a packet; the stand-in client has no connection, so they are dropped. */
    public void m_171799_(int containerId, int slotId, int button, ClickType clickType, Player player) { }
}
