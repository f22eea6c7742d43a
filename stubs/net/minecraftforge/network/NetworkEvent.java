// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.network.NetworkEvent: only what the mod calls.
package net.minecraftforge.network;

public class NetworkEvent {
    public static class Context {
    }
}
