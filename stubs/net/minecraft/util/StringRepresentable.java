// Stand-in for the host (Minecraft/Forge) class net.minecraft.util.StringRepresentable: only what the mod calls.
package net.minecraft.util;

public interface StringRepresentable {
}
