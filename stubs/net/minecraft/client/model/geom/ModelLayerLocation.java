// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.model.geom.ModelLayerLocation: only what the mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Names one baked model layer: model id plus layer name. */
public record ModelLayerLocation(ResourceLocation model, String layer) {
    @Override public String toString() { return model + "#" + layer; }
}
