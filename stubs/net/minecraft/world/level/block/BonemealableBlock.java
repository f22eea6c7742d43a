// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.block.BonemealableBlock: only what the mod calls.
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
