// Stand-in for the host (Minecraft/Forge) class net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket {
}
