/*
 * Carries a short text message from server to client; encode and decode must handle the string and
 * then the flag in the same order. On the client, handle either sends a prefixed control string to
 * the bond-override prompt state or stores the message, translating it first when the flag is set.
 * The work is queued onto the main thread and runs only on the client side.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.symbiote.client.BondOverrideClientState;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteMessageState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SymbioteMessagePacket(String value, boolean translatable) {
    public static void encode(SymbioteMessagePacket packet, FriendlyByteBuf buffer) {
        // The 256-character limit here must match the limit decode reads with.
        buffer.m_130072_(packet.value, 256);
        buffer.writeBoolean(packet.translatable);
    }

    public static SymbioteMessagePacket decode(FriendlyByteBuf buffer) {
        // Fields are read in the order encode wrote them: the string first, then the flag.
        return new SymbioteMessagePacket(buffer.m_130136_(256), buffer.readBoolean());
    }

    public static void handle(SymbioteMessagePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (packet.value != null && packet.value.startsWith("__BOND_OVERRIDE__:")) {
                String payload = packet.value.substring("__BOND_OVERRIDE__:".length());
                if (payload.equals("STOP")) {
                    BondOverrideClientState.clear();
                    return;
                }

                // Example: "X:1:2:3" gives four parts, so the defaults "BOND", 0 and 3 fill the
                // optional fields.
                String[] parts = payload.split(":");
                if (parts.length < 4 || parts[0].isEmpty()) {
                    return;
                }

                // A non-numeric field makes parseInt throw, which clears the prompt instead of
                // leaving the old prompt state in place.
                try {
                    BondOverrideClientState.prompt(parts[0].charAt(0), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), parts.length >= 5 ? parts[4] : "BOND", parts.length >= 6 ? Integer.parseInt(parts[5]) : 0, parts.length >= 7 ? Integer.parseInt(parts[6]) : 3);
                } catch (RuntimeException ignored) {
                    BondOverrideClientState.clear();
                }
                return;
            }

            SymbioteMessageState.set(packet.translatable
                    ? Component.m_237115_(packet.value).getString()
                    : packet.value);
        }));
        // The packet is marked handled at once, before the queued work runs.
        ctx.setPacketHandled(true);
    }
}
