// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells the client which hotbar slot is selected. */
public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) { this.slot = slot; }

    @Override public String toString() { return "SetCarriedItem[" + slot + "]"; }
}
