// Stand-in for the host (Minecraft/Forge) class net.minecraft.network.FriendlyByteBuf: only what the mod calls.
package net.minecraft.network;

public class FriendlyByteBuf {
}
