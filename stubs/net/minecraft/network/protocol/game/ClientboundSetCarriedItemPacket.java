// Stand-in for the host (Minecraft/Forge) class net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetCarriedItemPacket {
}
