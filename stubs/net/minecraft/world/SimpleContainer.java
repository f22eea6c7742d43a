// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.SimpleContainer: only what the mod calls.
package net.minecraft.world;

public class SimpleContainer implements Container {
}
