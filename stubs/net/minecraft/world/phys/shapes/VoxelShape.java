// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.phys.shapes.VoxelShape: only what the mod calls.
package net.minecraft.world.phys.shapes;

public abstract class VoxelShape {
}
