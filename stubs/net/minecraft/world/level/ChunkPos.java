// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.ChunkPos: only what the mod calls.
package net.minecraft.world.level;

public class ChunkPos {
}
