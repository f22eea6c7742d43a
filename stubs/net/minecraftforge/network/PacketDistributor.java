// Stand-in for the host class net.minecraftforge.network.PacketDistributor: who receives a server-sent packet.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player));
    /**
     * Forge sends these two targets only to players tracking the entity through the chunk cache,
     * so here a distant player in the same level also receives them.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(entity -> watchers(entity, false));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(entity -> watchers(entity, true));

    private final Function<T, List<ServerPlayer>> recipients;

    private PacketDistributor(Function<T, List<ServerPlayer>> recipients) { this.recipients = recipients; }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> recipients.apply(input.get()));
    }

    /** Every player in the entity's level tracks it in this stand-in. */
    private static List<ServerPlayer> watchers(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Object p : entity.m_9236_().m_6907_()) {
            if (p instanceof ServerPlayer sp && (self || sp != entity)) out.add(sp);
        }
        if (self && entity instanceof ServerPlayer sp && !out.contains(sp)) out.add(sp);
        return out;
    }

    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) { this.players = players; }

        public List<ServerPlayer> players() { return players.get(); }
    }
}
