/*
 * First-person overlay of a transformation's stage textures on the local player's arm, shared by
 * the Agent, Negative and Ravok first-person renderers: called after the arm (vanilla or
 * PunchyArms) was drawn, with the arm still posed. The local player's target (that variant with
 * its living armor on) is pushed into the variant's cache on every call, so the first-person view
 * starts or reverses the transition without relying on any third-person pass; the stage texture
 * for the current reveal is then drawn over the limb, slightly enlarged so it sits over the skin.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.ToDoubleFunction;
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

final class FirstPersonStageOverlay {
    private final String variantId;
    /** One texture per whole percent of reveal, stage_000 to stage_100. */
    private final ResourceLocation[] stages;
    private final BiConsumer<UUID, Boolean> setArmor;
    private final ToDoubleFunction<UUID> progress;

    FirstPersonStageOverlay(String variantId, ResourceLocation[] stages, BiConsumer<UUID, Boolean> setArmor, ToDoubleFunction<UUID> progress) {
        this.variantId = variantId;
        this.stages = stages;
        this.setArmor = setArmor;
        this.progress = progress;
    }

    static ResourceLocation[] stages(String folder) {
        ResourceLocation[] stages = new ResourceLocation[101];
        for (int i = 0; i <= 100; i++) {
            stages[i] = new ResourceLocation("symbiotesunleashed", String.format("textures/entity/%s/stage_%03d.png", folder, i));
        }
        return stages;
    }

    void renderAfterArm(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                        AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, HumanoidArm arm) {
        Minecraft mc = Minecraft.m_91087_();
        if (player == null || model == null || mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            return;
        }
        setArmor.accept(player.m_20148_(), SymbioteClientState.isLivingArmorActive() && variantId.equals(SymbioteClientState.getVariantId()));
        float reveal = (float) progress.applyAsDouble(player.m_20148_());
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
            limb.m_104306_(poseStack, buffers.m_6299_(RenderType.m_110473_(stages[frame])), packedLight,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            poseStack.m_85849_();
            limb.f_104207_ = oldVisible;
        }
    }
}
