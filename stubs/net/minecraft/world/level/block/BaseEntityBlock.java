// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.block.BaseEntityBlock: only what the mod calls.
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock extends Block {
}
