/*
 * The packet is empty on the wire: encode writes nothing and decode returns a new instance. The
 * handler queues VharaxisFlightState.requestGlide for the sender on the server thread, and any
 * rejection happens there, not in this class.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.VharaxisFlightState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks to start a Vharaxis glide (VharaxisFlightState.requestGlide), which checks the variant
 * and the player's state itself.
 */
public final class VharaxisGlidePacket {

    public static void encode(VharaxisGlidePacket msg, FriendlyByteBuf buf) {
    }

    public static VharaxisGlidePacket decode(FriendlyByteBuf buf) {
        return new VharaxisGlidePacket();
    }

    public static void handle(VharaxisGlidePacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        if (player != null) {
            // No sender means nothing is queued, and the packet is still marked handled.
            ctx.enqueueWork(() -> VharaxisFlightState.requestGlide(player));
        }
        ctx.setPacketHandled(true);
    }
}
