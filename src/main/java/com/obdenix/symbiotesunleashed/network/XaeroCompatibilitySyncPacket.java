/*
 * Carries the hide-other-players flag as a single boolean, and encode and decode write and read it
 * in the same order. On receipt, handle copies the value into the client state that the map mixins
 * read.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.compat.xaero.XaeroCompatibilityClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record XaeroCompatibilitySyncPacket(boolean hideOtherPlayers) {

    public static void encode(XaeroCompatibilitySyncPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.hideOtherPlayers);
    }

    public static XaeroCompatibilitySyncPacket decode(FriendlyByteBuf buf) {
        return new XaeroCompatibilitySyncPacket(buf.readBoolean());
    }

    public static void handle(XaeroCompatibilitySyncPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // enqueueWork moves the write off the network thread onto the main game thread.
        ctx.enqueueWork(() -> XaeroCompatibilityClientState.setHideOtherPlayers(packet.hideOtherPlayers));
        // Marks the packet handled so Forge does not treat it as unprocessed.
        ctx.setPacketHandled(true);
    }
}
