// Stand-in for the host (Minecraft/Forge) class net.minecraft.server.MinecraftServer: only what the mod calls.
package net.minecraft.server;

public abstract class MinecraftServer {
}
