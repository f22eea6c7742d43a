// Stand-in for the host (Minecraft/Forge) class net.minecraft.nbt.NbtUtils: only what the mod calls.
package net.minecraft.nbt;

public class NbtUtils {
}
