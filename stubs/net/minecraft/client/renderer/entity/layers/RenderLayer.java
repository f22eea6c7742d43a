// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.entity.layers.RenderLayer: only what the mod calls.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.world.entity.Entity;
public abstract class RenderLayer<T extends Entity, M> {
}
