// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.multiplayer.ClientLevel: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The level as the client sees it (a client-side overworld); its players are client players. */
public class ClientLevel extends Level {
    public ClientLevel() { super(); }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Player player : super.m_6907_()) if (player instanceof AbstractClientPlayer p) players.add(p);
        return players;
    }
}
