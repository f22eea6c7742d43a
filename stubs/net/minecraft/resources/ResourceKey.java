// Stand-in for the host (Minecraft/Forge) class net.minecraft.resources.ResourceKey: only what the mod calls.
package net.minecraft.resources;

public class ResourceKey<T> {
}
