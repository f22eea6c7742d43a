/*
 * The packet is empty on the wire: encode writes nothing and decode returns a fresh instance. The
 * server handler queues RayquazaEvents.toggleControl on the main thread for the sending player, so
 * repeated packets alternate the toggle.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.RayquazaEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Hands control of the body to the symbiote, or takes it back (RayquazaEvents.toggleControl).
 */
public final class RayquazaControlTogglePacket {

    public static void encode(RayquazaControlTogglePacket msg, FriendlyByteBuf buf) {
    }

    public static RayquazaControlTogglePacket decode(FriendlyByteBuf buf) {
        return new RayquazaControlTogglePacket();
    }

    public static void handle(RayquazaControlTogglePacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        // A null sender skips the work, and the packet is still marked handled.
        if (player != null) {
            ctx.enqueueWork(() -> RayquazaEvents.toggleControl(player));
        }
        ctx.setPacketHandled(true);
    }
}
