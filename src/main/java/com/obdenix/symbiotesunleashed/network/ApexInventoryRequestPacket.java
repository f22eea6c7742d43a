/*
 * Lets the client ask for an immediate Apex inventory sync. The packet has no body, so encode
 * writes nothing and decode only builds a new instance. On the server thread the request is served
 * only for a sender with a tracked profile in a bonded stage, and ApexNetwork.syncInventory then
 * pushes the data back.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks to receive its Apex inventory now. */
public final class ApexInventoryRequestPacket {

    public static void encode(ApexInventoryRequestPacket msg, FriendlyByteBuf buf) {
    }

    public static ApexInventoryRequestPacket decode(FriendlyByteBuf buf) {
        return new ApexInventoryRequestPacket();
    }

    public static void handle(ApexInventoryRequestPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            if (player == null) return;
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            if (profile == null || !profile.stage.isBonded()) return;
            ApexNetwork.syncInventory(player);
        });
        // The packet is marked handled at once, even when the queued check later ignores the
        // request.
        ctx.setPacketHandled(true);
    }
}
