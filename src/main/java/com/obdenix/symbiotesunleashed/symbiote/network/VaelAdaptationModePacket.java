/*
 * Server to client: whether Vaelthorn's adaptation is enabled; the ability wheel shows it.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.client.SymbioteAbilityWheelScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record VaelAdaptationModePacket(boolean active) {
    public static void encode(VaelAdaptationModePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.active);
    }

    public static VaelAdaptationModePacket decode(FriendlyByteBuf buf) {
        return new VaelAdaptationModePacket(buf.readBoolean());
    }

    public static void handle(VaelAdaptationModePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Applied on the game thread and only on the client distribution.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> SymbioteAbilityWheelScreen.setVaelAdaptationEnabledClient(packet.active)));
        context.setPacketHandled(true);
    }
}
