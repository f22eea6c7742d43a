// Stand-in for the host (Minecraft/Forge) class net.minecraft.core.NonNullList: only what the mod calls.
package net.minecraft.core;

public class NonNullList<E> {
}
