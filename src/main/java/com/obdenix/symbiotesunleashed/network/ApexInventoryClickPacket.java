/*
 * Carries one slot and button click from the client to the server, where it reaches
 * ApexInventory.click only when the sender's tracked profile is in a bonded stage. The slot
 * travels through m_130130_ and m_130242_ and the button as one byte, so encode and decode must
 * keep that order.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** One Apex inventory click. */
public record ApexInventoryClickPacket(int slot, int button) {

    public static void encode(ApexInventoryClickPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.slot);
        // writeByte keeps only the low 8 bits and readByte sign-extends, so a button of 200
        // decodes as -56.
        buf.writeByte(msg.button);
    }

    public static ApexInventoryClickPacket decode(FriendlyByteBuf buf) {
        return new ApexInventoryClickPacket(buf.m_130242_(), buf.readByte());
    }

    public static void handle(ApexInventoryClickPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            if (player == null) return;
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            // A null result from peek drops the click instead of creating a profile.
            if (profile == null || !profile.stage.isBonded()) return;
            ApexInventory.click(player, msg.slot, msg.button);
        });
        ctx.setPacketHandled(true);
    }
}
