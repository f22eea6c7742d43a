/*
 * Sends a marked target's entity id, camouflage stage, pursuit and sensed flags, selected ability
 * and last known coordinates to the client. decode reads the components in the order encode writes
 * them, and handle stores all of them in VharaxisClientCache from the main thread.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.client.VharaxisClientCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record VharaxisHuntPacket(int markedEntityId, int camouflageStage, boolean pursuit, int selectedAbility, double lastX, double lastY, double lastZ, boolean sensed) {
    /**
     * The three coordinates go as full doubles between the selected ability and the sensed flag;
     * decode must keep this exact order or every later value is misread.
     */
    public static void encode(VharaxisHuntPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.markedEntityId);
        buf.m_130130_(p.camouflageStage);
        buf.writeBoolean(p.pursuit);
        buf.m_130130_(p.selectedAbility);
        buf.writeDouble(p.lastX);
        buf.writeDouble(p.lastY);
        buf.writeDouble(p.lastZ);
        buf.writeBoolean(p.sensed);
    }

    public static VharaxisHuntPacket decode(FriendlyByteBuf buf) {
        return new VharaxisHuntPacket(buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean());
    }

    public static void handle(VharaxisHuntPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // All eight values go to setHuntState in a single call, in the record's component order,
        // after enqueueWork has moved the work to the main thread.
        c.enqueueWork(() -> VharaxisClientCache.setHuntState(p.markedEntityId, p.camouflageStage, p.pursuit, p.selectedAbility, p.lastX, p.lastY, p.lastZ, p.sensed));
        c.setPacketHandled(true);
    }
}
