// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer: only what the mod calls.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}
