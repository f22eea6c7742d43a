// Stand-in for the host (Minecraft/Forge) class net.minecraft.resources.ResourceLocation: only what the mod calls.
package net.minecraft.resources;

public class ResourceLocation {
}
