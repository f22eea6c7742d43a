/*
 * Carries the server's dialogue reply and exactly three option strings to the client. On the
 * client thread they are passed to `AutonomyDialogueScreen.receiveReply`, with the options packed
 * into a three-element list. Each field has its own length cap, and `decode` must read them in the
 * same order that `encode` writes them.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.client.AutonomyDialogueScreen;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record HostDialogueReplyPacket(String reply, String first, String second, String third) {
    public static void encode(HostDialogueReplyPacket packet, FriendlyByteBuf buffer) {
        // The reply may be up to 512 characters and each option up to 120. `decode` reads the
        // fields in this same order with the same caps.
        buffer.m_130072_(packet.reply(), 512);
        buffer.m_130072_(packet.first(), 120);
        buffer.m_130072_(packet.second(), 120);
        buffer.m_130072_(packet.third(), 120);
    }

    public static HostDialogueReplyPacket decode(FriendlyByteBuf buffer) {
        return new HostDialogueReplyPacket(buffer.m_130136_(512), buffer.m_130136_(120),
                buffer.m_130136_(120), buffer.m_130136_(120));
    }

    public static void handle(HostDialogueReplyPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // `DistExecutor` runs the inner supplier only on the client dist. The nested lambda keeps
        // the client-only screen class out of reach on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AutonomyDialogueScreen.receiveReply(packet.reply(),
                        List.of(packet.first(), packet.second(), packet.third()))));
        context.setPacketHandled(true);
    }
}
