/*
 * Gives callers access to ItemInHandRenderer's renderPlayerArm through a generated invoker. A
 * caller casts an ItemInHandRenderer to this interface and calls the prefixed method, and all six
 * arguments pass through unchanged in the order declared here.
 */
package com.obdenix.symbiotesunleashed.mixin.xaero;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ItemInHandRenderer.class)
public interface ItemInHandRendererAccessor {
    @Invoker("renderPlayerArm")
    void symbiotesunleashed$renderPlayerArm(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            float equippedProgress,
            float swingProgress,
            HumanoidArm humanoidArm
    );
}
