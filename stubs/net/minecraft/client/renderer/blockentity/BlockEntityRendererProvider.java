// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: only what the mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    public static class Context {
    }
}
