// Stand-in for the host (Minecraft/Forge) class net.minecraft.network.protocol.Packet: only what the mod calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
