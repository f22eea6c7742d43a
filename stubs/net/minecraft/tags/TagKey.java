// Stand-in for the host (Minecraft/Forge) class net.minecraft.tags.TagKey: only what the mod calls.
package net.minecraft.tags;

public class TagKey<T> {
}
