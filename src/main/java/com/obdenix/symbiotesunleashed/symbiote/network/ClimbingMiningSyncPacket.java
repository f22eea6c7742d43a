/*
 * Server to client: whether climbing tendrils currently hold the local player firmly enough to
 * mine at full speed (ClimbingMiningEvents reads the mark through ClimbingMiningClientState).
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.client.ClimbingMiningClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ClimbingMiningSyncPacket(boolean active) {
    public static void encode(ClimbingMiningSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.active);
    }

    public static ClimbingMiningSyncPacket decode(FriendlyByteBuf buf) {
        return new ClimbingMiningSyncPacket(buf.readBoolean());
    }

    public static void handle(ClimbingMiningSyncPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Applied on the game thread and only on the client distribution.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClimbingMiningClientState.setSupported(packet.active)));
        context.setPacketHandled(true);
    }
}
