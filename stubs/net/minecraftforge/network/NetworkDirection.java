// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.network.NetworkDirection: only what the mod calls.
package net.minecraftforge.network;

public enum NetworkDirection { ;
}
