// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.ItemInHandRenderer: only what the mod calls.
package net.minecraft.client.renderer;

/** Draws the first-person hands (the stand-in draws nothing). */
public class ItemInHandRenderer {
}
