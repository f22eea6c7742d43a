/*
 * Carries the symbiote's autonomy status to the client: whether it is active or forced, a struggle
 * value, an objective string, and a yaw and pitch. encode and decode must handle the six fields in
 * the same order. handle passes the decoded values to AutonomyClientState.apply on the game
 * thread.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.symbiote.client.AutonomyClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record AutonomyStatePacket(boolean active, boolean forced, int struggle, String objective, float yaw, float pitch) {
    public static void encode(AutonomyStatePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.active);
        buf.writeBoolean(packet.forced);
        buf.m_130130_(packet.struggle);
        // decode passes the same 72, and the two values must stay equal.
        buf.m_130072_(packet.objective, 72);
        buf.writeFloat(packet.yaw);
        buf.writeFloat(packet.pitch);
    }

    public static AutonomyStatePacket decode(FriendlyByteBuf buf) {
        return new AutonomyStatePacket(buf.readBoolean(), buf.readBoolean(), buf.m_130242_(), buf.m_130136_(72), buf.readFloat(), buf.readFloat());
    }

    public static void handle(AutonomyStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
            AutonomyClientState.apply(packet.active, packet.forced, packet.struggle, packet.objective, packet.yaw, packet.pitch)));
        context.setPacketHandled(true);
    }
}
