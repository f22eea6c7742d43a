// Stand-in for the host (Minecraft/Forge) class net.minecraft.tags.FluidTags: only what the mod calls.
package net.minecraft.tags;

public class FluidTags {
}
