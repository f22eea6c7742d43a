/*
 * Carries an entity id and an animation name from one side to the client, where handling passes
 * them to GuardianAnimationClientState.trigger. Encode and decode must keep the same field order
 * and the same 32 limit, since decode reads exactly the bytes that encode writes.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.client.GuardianAnimationClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GuardianAnimationPacket(int entityId, String animation) {
    public static void encode(GuardianAnimationPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        // A null animation goes out as an empty string, so the client never receives null here.
        buffer.m_130072_(packet.animation == null ? "" : packet.animation, 32);
    }

    public static GuardianAnimationPacket decode(FriendlyByteBuf buffer) {
        return new GuardianAnimationPacket(buffer.m_130242_(), buffer.m_130136_(32));
    }

    public static void handle(GuardianAnimationPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The trigger runs inside the queued work and only on the client dist, so a server does
        // nothing with it.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> GuardianAnimationClientState.trigger(packet.entityId, packet.animation)));
        context.setPacketHandled(true);
    }
}
