// Stand-in for the host (Minecraft/Forge) class net.minecraft.nbt.StringTag: only what the mod calls.
package net.minecraft.nbt;

public class StringTag implements Tag {
}
