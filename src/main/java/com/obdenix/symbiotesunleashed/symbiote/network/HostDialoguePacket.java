/*
 * Sends a line of free text typed by the host from client to server. The server hands it to
 * `AutonomousHostControl.converse` on the main thread. The text is capped at 240 characters on
 * both write and read.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.symbiote.autonomy.AutonomousHostControl;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record HostDialoguePacket(String message) {
    public static void encode(HostDialoguePacket packet, FriendlyByteBuf buffer) {
        // `encode` and `decode` use the same 240-character limit. `FriendlyByteBuf` refuses a
        // longer string on either side instead of cutting it short.
        buffer.m_130072_(packet.message, 240);
    }

    public static HostDialoguePacket decode(FriendlyByteBuf buffer) {
        return new HostDialoguePacket(buffer.m_130136_(240));
    }

    public static void handle(HostDialoguePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        // With no sending player nothing is queued, but the packet is still marked handled.
        if (player != null) {
            context.enqueueWork(() -> AutonomousHostControl.converse(player, packet.message));
        }
        context.setPacketHandled(true);
    }
}
