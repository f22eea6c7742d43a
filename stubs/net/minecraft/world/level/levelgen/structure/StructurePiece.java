// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.levelgen.structure.StructurePiece: only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

public abstract class StructurePiece {
}
