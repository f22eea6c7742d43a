// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.model.geom.ModelPart: only what the mod calls.
package net.minecraft.client.model.geom;

public class ModelPart {
}
