// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.multiplayer.ClientLevel: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

/** The level as the client sees it (the one its player is in: its dimension, type, clock and blocks); its players are client players. */
public class ClientLevel extends Level {
    private final Supplier<? extends Entity> host;

    /** Single player: host is the server's player this client plays. */
    public ClientLevel(Supplier<? extends Entity> host) { super(); this.host = host; }

    /** The server's level its player is in, which the client is shown (null before it joins). */
    private Level shown() { Entity server = host.get(); return server != null ? server.m_9236_() : null; }
    @Override public ResourceKey<Level> m_46472_() { Level l = shown(); return l != null ? l.m_46472_() : super.m_46472_(); }
    @Override public DimensionType m_6042_() { Level l = shown(); return l != null ? l.m_6042_() : super.m_6042_(); }
    @Override public long m_46467_() { Level l = shown(); return l != null ? l.m_46467_() : super.m_46467_(); }
    @Override public long m_46468_() { Level l = shown(); return l != null ? l.m_46468_() : super.m_46468_(); }
    @Override public BlockState m_8055_(BlockPos pos) { Level l = shown(); return l != null ? l.m_8055_(pos) : super.m_8055_(pos); }

    /** The entities the server has in the level its player is in, the client's own player standing for the server's. */
    @Override
    protected List<Entity> live() {
        List<Entity> seen = super.live();
        Entity server = host.get(), self = Minecraft.m_91087_().f_91074_;
        if (server != null) for (Entity e : server.m_9236_().allEntities()) if (!e.m_213877_()) seen.add(e == server && self != null ? self : e);
        return seen;
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Player player : super.m_6907_()) if (player instanceof AbstractClientPlayer p) players.add(p);
        return players;
    }
}
