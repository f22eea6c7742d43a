// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.multiplayer.MultiPlayerGameMode: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.function.Supplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

/** Sends the local player's actions to the server. */
public class MultiPlayerGameMode {
    private final Supplier<? extends Player> server;

    /** Single player: server is the server's player this client plays. */
    public MultiPlayerGameMode(Supplier<? extends Player> server) { this.server = server; }

    /** A container click travels to the server, which applies it to its player's open menu of that id. */
    public void m_171799_(int containerId, int slotId, int button, ClickType clickType, Player player) {
        Player sender = server.get();
        if (sender != null && sender.f_36096_.f_38840_ == containerId) sender.f_36096_.clicked(slotId, clickType, sender);
    }
}
