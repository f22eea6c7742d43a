// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.ClientCommandHandler: only what the mod calls.
package net.minecraftforge.client;

public class ClientCommandHandler {
}
