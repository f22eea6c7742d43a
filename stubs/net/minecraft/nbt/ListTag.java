// Stand-in for the host (Minecraft/Forge) class net.minecraft.nbt.ListTag: only what the mod calls.
package net.minecraft.nbt;

public class ListTag implements Tag {
}
