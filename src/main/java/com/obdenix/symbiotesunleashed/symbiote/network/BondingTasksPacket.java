/*
 * Server to client: the bonding tasks payload (slots split by ';', fields by ','), handed whole
 * to BondingTasksClient.set; an empty payload clears the tasks.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.symbiote.client.BondingTasksClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BondingTasksPacket(String payload) {
    public static void encode(BondingTasksPacket packet, FriendlyByteBuf buf) {
        // Both limits must stay equal; three slots of five short fields fit easily.
        buf.m_130072_(packet.payload == null ? "" : packet.payload, 1024);
    }

    public static BondingTasksPacket decode(FriendlyByteBuf buf) {
        return new BondingTasksPacket(buf.m_130136_(1024));
    }

    public static void handle(BondingTasksPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Applied on the game thread and only on the client distribution.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> BondingTasksClient.set(packet.payload)));
        context.setPacketHandled(true);
    }
}
