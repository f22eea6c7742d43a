// Stand-in for the host (Minecraft/Forge) class net.minecraft.core.Holder: only what the mod calls.
package net.minecraft.core;

public interface Holder<T> {
}
