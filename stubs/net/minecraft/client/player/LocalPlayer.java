// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.player.LocalPlayer: only what the mod calls.
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
}
