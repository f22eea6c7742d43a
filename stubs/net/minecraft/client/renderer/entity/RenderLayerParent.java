// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.entity.RenderLayerParent: only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
public interface RenderLayerParent<T extends Entity, M> {
}
