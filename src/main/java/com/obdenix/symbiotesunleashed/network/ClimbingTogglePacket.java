/*
 * Decode builds an empty instance, matching encode, which writes nothing. The handler queues
 * ClimbingState.toggleEnabled for the sender on the server's main thread, so each arrival flips
 * the setting once.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.ClimbingState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Turns climbing assistance on or off (ClimbingState.toggleEnabled).
 */
public final class ClimbingTogglePacket {

    public static void encode(ClimbingTogglePacket msg, FriendlyByteBuf buf) {
    }

    public static ClimbingTogglePacket decode(FriendlyByteBuf buf) {
        return new ClimbingTogglePacket();
    }

    public static void handle(ClimbingTogglePacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        // With no sending player nothing is queued, but the packet is still marked handled.
        if (player != null) {
            ctx.enqueueWork(() -> ClimbingState.toggleEnabled(player));
        }
        ctx.setPacketHandled(true);
    }
}
