// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

public abstract class RandomizableContainerBlockEntity extends BlockEntity {
}
