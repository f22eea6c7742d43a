// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: only what the mod calls.
package net.minecraft.client.renderer.blockentity;

/** Holds the block entity renderers (none are drawn by the stand-in). */
public class BlockEntityRenderDispatcher {
}
