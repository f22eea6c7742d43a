// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.culling.Frustum: only what the mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
