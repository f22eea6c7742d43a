// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.RenderType: only what the mod calls.
package net.minecraft.client.renderer;

public class RenderType {
}
