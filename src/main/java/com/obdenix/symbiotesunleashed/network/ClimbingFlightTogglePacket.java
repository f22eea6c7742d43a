/*
 * Carries no payload: its arrival is the whole request. The handler queues
 * ClimbingState.toggleFlightRequest for the sending player on the server's main thread, not on the
 * network thread that decoded it.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.ClimbingState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the climbing tendrils to start climbing now (ClimbingState.toggleFlightRequest); it
 * never stops a climb already requested.
 */
public final class ClimbingFlightTogglePacket {

    public static void encode(ClimbingFlightTogglePacket msg, FriendlyByteBuf buf) {
    }

    public static ClimbingFlightTogglePacket decode(FriendlyByteBuf buf) {
        return new ClimbingFlightTogglePacket();
    }

    public static void handle(ClimbingFlightTogglePacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        if (player != null) {
            // A null sender queues nothing, and the packet is still marked handled either way.
            ctx.enqueueWork(() -> ClimbingState.toggleFlightRequest(player));
        }
        ctx.setPacketHandled(true);
    }
}
