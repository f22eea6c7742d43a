/*
 * Sends one action index from a client to the server, where it is checked and passed to
 * LivingArsenal.request for the sending player.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.LivingArsenal;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -&gt; server: perform an arsenal action. */
public record ArsenalActionPacket(int action) {

    public static void encode(ArsenalActionPacket packet, FriendlyByteBuf out) {
        out.writeByte(packet.action);
    }

    public static ArsenalActionPacket decode(FriendlyByteBuf in) {
        // The byte is read unsigned, so values arrive as 0 to 255; a written -1 arrives as 255.
        return new ArsenalActionPacket(in.readUnsignedByte());
    }

    public static void handle(ArsenalActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer sender = ctx.getSender();
        ctx.enqueueWork(() -> {
            // A null sender, or an index outside 0 to 4, is dropped without any reply.
            if (sender != null && packet.action >= 0 && packet.action <= 4) {
                LivingArsenal.request(sender, packet.action);
            }
        });
        ctx.setPacketHandled(true);
    }
}
