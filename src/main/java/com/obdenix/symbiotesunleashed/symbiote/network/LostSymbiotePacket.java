/*
 * Sends the lost-symbiote state (an active flag, a position, a dimension and a variant ordinal) to
 * the client, where the handler passes it to SymbioteClientState.applyLostSymbiote inside the
 * queued work. The flag is written first and decides whether anything else follows, so encode and
 * decode must branch on it the same way.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record LostSymbiotePacket(boolean active, double x, double y, double z, String dimension, int variantOrdinal) {
    public static void encode(LostSymbiotePacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
        // An inactive packet is just the one boolean, and its coordinates, dimension and variant
        // are not written.
        if (!packet.active) return;
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        // A null dimension is sent as an empty string, and the 128 limit must match the one decode
        // reads with.
        buffer.m_130072_(packet.dimension == null ? "" : packet.dimension, 128);
        buffer.m_130130_(packet.variantOrdinal);
    }

    public static LostSymbiotePacket decode(FriendlyByteBuf buffer) {
        // An inactive packet reads back with zero coordinates, an empty dimension and variant 0,
        // whatever the sender held.
        if (!buffer.readBoolean()) return new LostSymbiotePacket(false, 0, 0, 0, "", 0);
        return new LostSymbiotePacket(true, buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.m_130136_(128), buffer.m_130242_());
    }

    public static void handle(LostSymbiotePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> SymbioteClientState.applyLostSymbiote(packet.active, packet.x, packet.y, packet.z, packet.dimension, packet.variantOrdinal)));
        context.setPacketHandled(true);
    }
}
