// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.block.entity.BlockEntityTicker: only what the mod calls.
package net.minecraft.world.level.block.entity;

public interface BlockEntityTicker<T extends BlockEntity> {
}
