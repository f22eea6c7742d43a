/*
 * Carries one player's adaptation state to the client and stores it in
 * VaelthornAdaptationClientCache. encode clamps each field and writes the fields in a fixed order.
 * decode reads them back in that same order, and handle hands the values to the cache on the
 * client's work queue.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.client.VaelthornAdaptationClientCache;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record VaelthornAdaptationSyncPacket(UUID playerId, int progress, int direction, int bioType, int bioProgress, int hybridType, int hybridProgress, int masteryPacked, int mutationMask, int memoryA, int memoryB, int memoryC, int environmentType) {
    public static void encode(VaelthornAdaptationSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId);
        // Clamping keeps each byte field in a range that decode's readUnsignedByte returns
        // unchanged; for example, a progress of 150 is sent as 100.
        buffer.writeByte(Math.max(0, Math.min(100, packet.progress)));
        // Direction is limited to -1..1 and read back with the signed readByte, so -1 survives; an
        // unsigned read would turn it into 255.
        buffer.writeByte(Math.max(-1, Math.min(1, packet.direction)));
        buffer.writeByte(Math.max(0, Math.min(6, packet.bioType)));
        buffer.writeByte(Math.max(0, Math.min(100, packet.bioProgress)));
        buffer.writeByte(Math.max(0, Math.min(5, packet.hybridType)));
        buffer.writeByte(Math.max(0, Math.min(100, packet.hybridProgress)));
        // Negative values are sent as 0.
        buffer.m_130130_(Math.max(0, packet.masteryPacked));
        // Only bits 1 to 6 are kept; a mask of 0xFF goes out as 0x7E (126).
        buffer.writeByte(packet.mutationMask & 0x7E);
        buffer.writeByte(Math.max(0, Math.min(6, packet.memoryA)));
        buffer.writeByte(Math.max(0, Math.min(6, packet.memoryB)));
        buffer.writeByte(Math.max(0, Math.min(6, packet.memoryC)));
        buffer.writeByte(Math.max(0, Math.min(6, packet.environmentType)));
    }

    public static VaelthornAdaptationSyncPacket decode(FriendlyByteBuf buffer) {
        // Reads must follow the encode order exactly, because any reordering shifts every later
        // field.
        return new VaelthornAdaptationSyncPacket(buffer.m_130259_(), buffer.readUnsignedByte(), buffer.readByte(), buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.m_130242_(), buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readUnsignedByte());
    }

    public static void handle(VaelthornAdaptationSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The update runs later on the queued work thread and only on the client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VaelthornAdaptationClientCache.set(packet.playerId, packet.progress, packet.direction, packet.bioType, packet.bioProgress, packet.hybridType, packet.hybridProgress, packet.masteryPacked, packet.mutationMask, packet.memoryA, packet.memoryB, packet.memoryC, packet.environmentType)));
        // This marks the packet handled right after queueing, before the cache update has run.
        context.setPacketHandled(true);
    }
}
