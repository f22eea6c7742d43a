// Stand-in for the host (Minecraft/Forge) class net.minecraft.nbt.Tag: only what the mod calls.
package net.minecraft.nbt;

public interface Tag {
}
