/*
 * Hooks every return of PlayerRenderer's renderRightHand and renderLeftHand. Each hook calls the
 * Agent, Negative and Ravok first-person renderers in that fixed order. All three share the same
 * pose stack, buffers, light, player, model and arm side. Because the calls run after the vanilla
 * arm is drawn, the overlays draw on top of it. The two handlers differ only in the HumanoidArm
 * they pass, so any change to one must be mirrored in the other to keep both arms consistent.
 */
package com.obdenix.symbiotesunleashed.mixin.xaero;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.client.AgentFirstPersonTransformationRenderer;
import com.obdenix.symbiotesunleashed.client.NegativeFirstPersonTransformationRenderer;
import com.obdenix.symbiotesunleashed.client.RavokFirstPersonTransformationRenderer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders Agent, Negative and Ravok first-person overlays after the vanilla
 * first-person player arms.
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererAgentArmMixin {
    /**
     * require = 0 lets the game load even if renderRightHand is not matched, in which case no
     * right-arm overlays are drawn.
     */
    @Inject(
            method = "renderRightHand",
            at = @At("RETURN"),
            require = 0
    )
    private void symbiotesunleashed$agentRightArm(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                                  AbstractClientPlayer player, CallbackInfo ci) {
        PlayerRenderer self = (PlayerRenderer) (Object) this;
        // The runtime check covers only the PlayerModel class; the type argument is not checked.
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) self.m_7200_();
        // No push or pop surrounds these calls, so each renderer receives the pose stack exactly
        // as vanilla left it. Any transform a renderer applies without restoring it carries into
        // the next renderer.
        AgentFirstPersonTransformationRenderer.renderAfterPlayerArm(
                poseStack,
                buffers,
                packedLight,
                player,
                model,
                HumanoidArm.RIGHT
        );
        NegativeFirstPersonTransformationRenderer.renderAfterPlayerArm(
                poseStack,
                buffers,
                packedLight,
                player,
                model,
                HumanoidArm.RIGHT
        );
        RavokFirstPersonTransformationRenderer.renderAfterPlayerArm(
                poseStack,
                buffers,
                packedLight,
                player,
                model,
                HumanoidArm.RIGHT
        );
    }

    /**
     * Uses the same order and arguments as the right-hand hook, with HumanoidArm.LEFT in place of
     * RIGHT.
     */
    @Inject(
            method = "renderLeftHand",
            at = @At("RETURN"),
            require = 0
    )
    private void symbiotesunleashed$agentLeftArm(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                                 AbstractClientPlayer player, CallbackInfo ci) {
        PlayerRenderer self = (PlayerRenderer) (Object) this;
        // The same unchecked model cast as the right-hand hook; a renderer whose model is not a
        // PlayerModel throws here.
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) self.m_7200_();
        AgentFirstPersonTransformationRenderer.renderAfterPlayerArm(
                poseStack,
                buffers,
                packedLight,
                player,
                model,
                HumanoidArm.LEFT
        );
        NegativeFirstPersonTransformationRenderer.renderAfterPlayerArm(
                poseStack,
                buffers,
                packedLight,
                player,
                model,
                HumanoidArm.LEFT
        );
        RavokFirstPersonTransformationRenderer.renderAfterPlayerArm(
                poseStack,
                buffers,
                packedLight,
                player,
                model,
                HumanoidArm.LEFT
        );
    }
}
