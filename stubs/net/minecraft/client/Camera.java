// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.Camera: only what the mod calls.
package net.minecraft.client;

public class Camera {
}
