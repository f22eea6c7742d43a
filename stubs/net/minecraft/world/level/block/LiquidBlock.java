// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.block.LiquidBlock: only what the mod calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
}
