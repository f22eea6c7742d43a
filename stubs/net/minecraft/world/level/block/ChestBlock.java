// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.block.ChestBlock: only what the mod calls.
package net.minecraft.world.level.block;

public class ChestBlock extends BaseEntityBlock {
}
