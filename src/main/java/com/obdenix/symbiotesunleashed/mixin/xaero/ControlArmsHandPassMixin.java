/*
 * At the tail of ItemInHandRenderer.renderHandsWithItems, after the vanilla hands are drawn,
 * forwards the renderer and every argument except the callback to
 * ControlArmsClientRenderer.renderExtraOffhandAfterHands. require = 0 means a signature mismatch
 * only skips this extra pass instead of failing at load.
 */
package com.obdenix.symbiotesunleashed.mixin.xaero;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.client.ControlArmsClientRenderer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class ControlArmsHandPassMixin {
    @Inject(
            method = "renderHandsWithItems",
            at = @At("TAIL"),
            require = 0
    )
    private void symbiotesunleashed$controlArmsExtraOffhand(
            float partialTick,
            PoseStack pose,
            MultiBufferSource.BufferSource buffers,
            LocalPlayer player,
            int packedLight,
            CallbackInfo ci
    ) {
        // Cast through Object because the mixin class is not an ItemInHandRenderer at compile
        // time; at runtime this is the renderer instance.
        ControlArmsClientRenderer.renderExtraOffhandAfterHands(
                (ItemInHandRenderer) (Object) this,
                partialTick,
                pose,
                buffers,
                player,
                packedLight
        );
    }
}
