// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.Container: only what the mod calls.
package net.minecraft.world;

public interface Container {
}
