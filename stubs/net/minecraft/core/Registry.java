// Stand-in for the host (Minecraft/Forge) class net.minecraft.core.Registry: only what the mod calls.
package net.minecraft.core;

public interface Registry<T> {
}
