// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.block.SculkShriekerBlock: only what the mod calls.
package net.minecraft.world.level.block;

public class SculkShriekerBlock extends BaseEntityBlock {
}
