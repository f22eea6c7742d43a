// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.chunk.CarvingMask: only what the mod calls.
package net.minecraft.world.level.chunk;

public class CarvingMask {
}
