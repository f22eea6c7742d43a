/*
 * When the class punchy.client.render.PunchyArmRenderer exists, this runs after each return of its
 * renderArm. On the arm just drawn it adds five overlays in a fixed order: Agent, universal living
 * armor, Negative, Ravok and control arms. @Pseudo with remap = false allows a target that may be
 * absent and whose names are not remapped, and require = 0 skips a missing method quietly. All
 * overlays share one pose scope opened by m_85836_.
 * PunchyFirstPersonCompat.applyArmInnerTransforms first adjusts that pose, and m_85849_ closes it
 * in finally.
 */
package com.obdenix.symbiotesunleashed.mixin.xaero;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.client.AgentFirstPersonTransformationRenderer;
import com.obdenix.symbiotesunleashed.client.ControlArmsClientRenderer;
import com.obdenix.symbiotesunleashed.client.NegativeFirstPersonTransformationRenderer;
import com.obdenix.symbiotesunleashed.client.PunchyFirstPersonCompat;
import com.obdenix.symbiotesunleashed.client.RavokFirstPersonTransformationRenderer;
import com.obdenix.symbiotesunleashed.client.UniversalLivingArmorFirstPersonArms;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the symbiote and armor arm overlays after Punchy's own arm renderer,
 * when Punchy is present.
 */
@Pseudo
@Mixin(targets = "punchy.client.render.PunchyArmRenderer", remap = false)
public abstract class PunchyArmRendererAgentMixin {
    /**
     * The full descriptor pins one exact overload. The handler is static to match a static target,
     * and its parameters follow that descriptor with the CallbackInfo last.
     */
    @Inject(
            method = "renderArm(Lnet/minecraft/client/model/PlayerModel;Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/resources/ResourceLocation;ZF)V",
            at = @At("RETURN"),
            require = 0,
            remap = false
    )
    private static void symbiotesunleashed$afterPunchyArm(PlayerModel<?> rawModel, AbstractClientPlayer player,
                                                          HumanoidArm side, PoseStack poseStack,
                                                          MultiBufferSource buffers, int packedLight,
                                                          ResourceLocation playerTexture, boolean slim,
                                                          float partialTick, CallbackInfo ci) {
        // This check runs before m_85836_, so returning here leaves the pose stack untouched and
        // draws no overlays.
        if (rawModel == null || player == null) {
            return;
        }

        // Only the erased PlayerModel type is known at this point. The overlay renderers take the
        // AbstractClientPlayer form.
        @SuppressWarnings("unchecked")
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) rawModel;
        // Paired with the m_85849_ call in finally, so every exit, including a throwing overlay,
        // leaves the stack depth as the caller had it.
        poseStack.m_85836_();
        try {
            // Match Punchy's arm transforms before drawing the overlays.
            PunchyFirstPersonCompat.applyArmInnerTransforms(poseStack, player, slim, partialTick);
            // Agent uses the same renderAfterPlayerArm entry as the vanilla PlayerRenderer hook.
            // The other four renderers use their renderAfterPunchyArm entries.
            AgentFirstPersonTransformationRenderer.renderAfterPlayerArm(
                    poseStack,
                    buffers,
                    packedLight,
                    player,
                    model,
                    side
            );
            UniversalLivingArmorFirstPersonArms.renderAfterPunchyArm(
                    poseStack,
                    buffers,
                    packedLight,
                    player,
                    model,
                    side
            );
            NegativeFirstPersonTransformationRenderer.renderAfterPunchyArm(
                    poseStack,
                    buffers,
                    packedLight,
                    player,
                    model,
                    side
            );
            RavokFirstPersonTransformationRenderer.renderAfterPunchyArm(
                    poseStack,
                    buffers,
                    packedLight,
                    player,
                    model,
                    side
            );
            // On this path, control arms render per arm together with the other overlays. On the
            // vanilla path they render once from the tail of
            // ItemInHandRenderer.renderHandsWithItems.
            ControlArmsClientRenderer.renderAfterPunchyArm(
                    poseStack,
                    buffers,
                    packedLight,
                    player,
                    model,
                    side
            );
        } finally {
            // Runs on both normal exit and exceptions. It undoes the single m_85836_ above,
            // including the transforms from applyArmInnerTransforms and any the overlays applied.
            poseStack.m_85849_();
        }
    }
}
