// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.block.BlockRenderDispatcher: only what the mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/** Draws single block states (the stand-in draws nothing). */
public class BlockRenderDispatcher {
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) { }
}
