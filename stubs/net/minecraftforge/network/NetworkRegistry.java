// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.network.NetworkRegistry: only what the mod calls.
package net.minecraftforge.network;

public class NetworkRegistry {
}
