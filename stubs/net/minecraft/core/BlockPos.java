// Stand-in for the host (Minecraft/Forge) class net.minecraft.core.BlockPos: only what the mod calls.
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos extends BlockPos {
    }
}
