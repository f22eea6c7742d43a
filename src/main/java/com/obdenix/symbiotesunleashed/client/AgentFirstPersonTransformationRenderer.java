/*
 * First-person overlay of the Agent transformation stage textures on the local player's arm. The
 * vanilla arm (or PunchyArms' arm) is drawn first; the mixin hooks then call this with the arm
 * still posed, and the stage texture for the current reveal is drawn over the limb (the shared
 * FirstPersonStageOverlay, with AgentTransformationClientCache as the timeline).
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;

public final class AgentFirstPersonTransformationRenderer {
    private static final FirstPersonStageOverlay OVERLAY = new FirstPersonStageOverlay("agent",
            FirstPersonStageOverlay.stages("agent_transform_fp"), AgentTransformationClientCache::setArmor, AgentTransformationClientCache::progress);

    private AgentFirstPersonTransformationRenderer() {
    }

    /** Called after PlayerRenderer has drawn the first-person arm. */
    public static void renderAfterPlayerArm(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                                            HumanoidArm arm) {
        OVERLAY.renderAfterArm(poseStack, buffers, packedLight, player, model, arm);
    }
}
