// Stand-in for the host (Minecraft/Forge) class net.minecraft.nbt.CompoundTag: only what the mod calls.
package net.minecraft.nbt;

public class CompoundTag implements Tag {
}
