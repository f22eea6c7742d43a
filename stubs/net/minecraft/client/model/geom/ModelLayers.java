// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.model.geom.ModelLayers: only what the mod calls.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
