/*
 * Sends four integers (player id, action, target id and duration) to the client, where handle
 * passes the whole packet to ControlArmsClientRenderer.update on the game thread.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.client.ControlArmsClientRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ControlArmsPacket(int playerId, int action, int targetId, int duration) {
    public static void encode(ControlArmsPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.playerId);
        buf.m_130130_(packet.action);
        buf.m_130130_(packet.targetId);
        // decode reads the four values back in this exact order, so changing the order on only one
        // side silently swaps fields.
        buf.m_130130_(packet.duration);
    }

    public static ControlArmsPacket decode(FriendlyByteBuf buf) {
        return new ControlArmsPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(ControlArmsPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // unsafeRunWhenOn runs the update only on the client distribution, so a dedicated server
        // does nothing with it, yet the packet is still marked handled.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ControlArmsClientRenderer.update(packet)));
        context.setPacketHandled(true);
    }
}
