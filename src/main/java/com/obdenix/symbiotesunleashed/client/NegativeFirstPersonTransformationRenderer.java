/*
 * First-person overlay of the Negative transformation stage textures on the local player's arm. The
 * vanilla arm (or PunchyArms' arm) is drawn first; the mixin hooks then call this with the arm
 * still posed, and the stage texture for the current reveal is drawn over the limb, slightly
 * enlarged so it sits over the skin. The local player's target is pushed into
 * NegativeTransformationClientCache on every call, so the first-person view starts or reverses the
 * transition without relying on any third-person pass.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

public final class NegativeFirstPersonTransformationRenderer {
    /** One texture per whole percent of reveal, stage_000 to stage_100. */
    private static final ResourceLocation[] STAGES = new ResourceLocation[101];

    static {
        for (int i = 0; i <= 100; i++) {
            STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/negative_transform_fp/stage_%03d.png", i));
        }
    }

    private NegativeFirstPersonTransformationRenderer() {
    }

    /** Called after PlayerRenderer has drawn the first-person arm. */
    public static void renderAfterPlayerArm(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                                            HumanoidArm arm) {
        Minecraft mc = Minecraft.m_91087_();
        if (player == null || model == null || mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            return;
        }
        boolean target = SymbioteClientState.isLivingArmorActive()
                && "negative".equals(SymbioteClientState.getVariantId());
        NegativeTransformationClientCache.setArmor(player.m_20148_(), target);
        float reveal = NegativeTransformationClientCache.progress(player.m_20148_());
        // Below 0.3% reveal nothing is drawn over the plain arm.
        if (reveal <= 0.003F) {
            return;
        }
        int frame = Mth.m_14045_((int) Math.floor(Mth.m_14036_(reveal, 0.0F, 1.0F) * 100.0F), 0, 100);
        ModelPart limb = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        // The limb belongs to the shared model; its visibility is restored even if drawing throws.
        boolean oldVisible = limb.f_104207_;
        poseStack.m_85836_();
        try {
            limb.f_104207_ = true;
            poseStack.m_85841_(1.006F, 1.006F, 1.006F);
            limb.m_104306_(poseStack, buffers.m_6299_(RenderType.m_110473_(STAGES[frame])), packedLight,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            poseStack.m_85849_();
            limb.f_104207_ = oldVisible;
        }
    }

    /** Called after PunchyArms has drawn its arm; the arm keeps the pose Punchy gave it. */
    public static void renderAfterPunchyArm(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                                            HumanoidArm arm) {
        renderAfterPlayerArm(poseStack, buffers, packedLight, player, model, arm);
    }
}
