// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.entity.ItemRenderer: only what the mod calls.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
