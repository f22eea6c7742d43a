// Stand-in for the host class net.minecraft.network.protocol.Packet: only what the mod calls.
package net.minecraft.network.protocol;

/** A packet bound for a listener of type T; the stand-in's packets are plain data holders. */
public interface Packet<T> {
}
