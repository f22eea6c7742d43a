/*
 * Adds a layer to every player renderer that draws Mirra's living-armor transformation on a
 * player. For each frame, it asks MirraTransformationClientCache whether the armor visual is
 * present. When the player's UUID matches minecraft.f_91074_, it first feeds that cache from
 * SymbioteClientState. It then draws two scaled copies of the player model with staged textures,
 * under the head pose from LivingArmorHeadPose. Finally it hands the reveal progress and forced
 * animation to MirraBlockbenchModel. Each shell pass forces twelve model parts visible and then
 * puts back the visibility it captured before drawing.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws Mirra's living armor transformation as a player render layer.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MirraLivingArmorRenderLayer
    extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Each array holds 101 textures, so a progress in [0, 1] times 100 and rounded gives a valid
     * index; for example, 0.456 becomes stage 46.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];

    private MirraLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    static {
        // %03d pads the stage number to three digits, so i = 7 loads stage_007.png and i = 100
        // loads stage_100.png.
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation(
                "symbiotesunleashed",
                String.format("textures/entity/prince_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation(
                "symbiotesunleashed",
                String.format("textures/entity/prince_player_overlay_transform/stage_%03d.png", i));
        }
    }

    /**
     * Each skin type's renderer gets its own layer instance, built around that renderer; skin
     * types with no renderer are skipped.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skinType : event.getSkins()) {
            PlayerRenderer playerRenderer = event.getSkin(skinType);
            if (playerRenderer != null) {
                playerRenderer.m_115326_(new MirraLivingArmorRenderLayer(playerRenderer));
            }
        }
    }

    /**
     * Returns false for a null player, and when m_20145_ is true unless
     * TransformationHostRenderOverride reports the player as temporarily hidden.
     */
    public static boolean isMirraTransformation(AbstractClientPlayer player) {
        if (player == null
            || (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))) {
            return false;
        }
        // The test uses visual presence rather than the target flag, so a player who is still
        // shrinking after toggling off keeps rendering.
        boolean active = MirraTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft minecraft = Minecraft.m_91087_();
        // For this player the cache is fed first from the living-armor flag plus a "mirra" variant
        // id. setArmor returns early when the target is unchanged, so calling it every frame does
        // not restart the timeline.
        if (minecraft.f_91074_ != null
            && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean predictedActive = SymbioteClientState.isLivingArmorActive()
                && "mirra".equals(SymbioteClientState.getVariantId());
            MirraTransformationClientCache.setArmor(player.m_20148_(), predictedActive);
            active = MirraTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    /**
     * Draws nothing unless TransformationHostRenderOverride allows the symbiote pass and the
     * player is in a Mirra transformation.
     */
    @Override
    public void m_6494_(
        PoseStack poseStack,
        MultiBufferSource buffers,
        int packedLight,
        AbstractClientPlayer player,
        float limbSwing,
        float limbSwingAmount,
        float partialTick,
        float ageInTicks,
        float netHeadYaw,
        float headPitch
    ) {
        boolean symbiotePass = TransformationHostRenderOverride.canRenderSymbioteLayer(player);
        if (!symbiotePass || !isMirraTransformation(player)) {
            return;
        }

        MirraTransformationClientCache.RenderState state =
            MirraTransformationClientCache.renderState(player.m_20148_());
        // All three values come from the one reveal figure in the render state, so the shell and
        // the model stay in step on the same timeline.
        float hostShell = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float revealProgress = TransformationModelHandoff.modelProgress(state.reveal());

        // Apply the head pose for the shell passes and always restore it afterwards.
        LivingArmorHeadPose.Snapshot headSnapshot =
            LivingArmorHeadPose.apply(this.m_117386_(), player, partialTick);
        // The host cover is drawn before the overlay, and the overlay uses a larger scale, so it
        // lies just outside the cover.
        try {
            renderHostCover(poseStack, buffers, packedLight, hostShell, shellAlpha);
            renderMirraPlayerOverlay(poseStack, buffers, packedLight, hostShell, shellAlpha);
        } finally {
            headSnapshot.restore();
        }

        // The model is skipped at near-zero progress. Otherwise it receives the forced animation
        // name and time that the cache picked for the current phase.
        if (revealProgress > 0.0001F) {
            MirraBlockbenchModel.render(
                poseStack, buffers, packedLight, player,
                partialTick, limbSwingAmount, netHeadYaw, headPitch,
                revealProgress,
                state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    private void renderMirraPlayerOverlay(
        PoseStack poseStack,
        MultiBufferSource buffers,
        int packedLight,
        float hostShell,
        float shellAlpha
    ) {
        // Both inputs are first limited to [0, 1]; if either is at or below 0.0001, nothing is
        // drawn.
        hostShell = Mth.m_14036_(hostShell, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (hostShell <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }
        // The stage is the rounded percentage of hostShell; for example, 0.374 gives 37.4, rounded
        // to 37, which is stage_037.
        int stage = Mth.m_14045_(Math.round(hostShell * 100.0F), 0, 100);
        float overlayAlpha = shellAlpha;
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        // The visibility is captured before all parts are forced visible, and restored at the end,
        // so other layers see the flags as they were.
        HostModelVisibility visibilityBeforeOverride = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        // The push and pop keep the 1.012 scale from reaching anything drawn after this pass.
        poseStack.m_85836_();
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer consumer = buffers.m_6299_(
            RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
        // The colour is white (1, 1, 1), so the texture is drawn as authored, faded only by the
        // shell alpha.
        model.m_7695_(
            poseStack,
            consumer,
            packedLight,
            OverlayTexture.f_118083_,
            1.0F,
            1.0F,
            1.0F,
            overlayAlpha);
        poseStack.m_85849_();

        visibilityBeforeOverride.restore(model);
    }

    /**
     * Works like the overlay pass, but uses the cover textures, a 1.006 scale and a stage that
     * runs slightly ahead of hostShell.
     */
    private void renderHostCover(
        PoseStack poseStack,
        MultiBufferSource buffers,
        int packedLight,
        float hostShell,
        float shellAlpha
    ) {
        hostShell = Mth.m_14036_(hostShell, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (hostShell <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }

        // The stage leads by 0.02 and is capped at 1. For example, 0.5 gives 0.52, which is stage
        // 52, and 0.99 gives min(1, 1.01), which is stage 100.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, hostShell + 0.02F) * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        HostModelVisibility visibilityBeforeCover = HostModelVisibility.capture(model);

        // Show every host model part while the cover renders; the previous
        // visibility is restored afterwards.
        setHostModelVisible(model, true);

        poseStack.m_85836_();
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer consumer = buffers.m_6299_(
            RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        model.m_7695_(
            poseStack,
            consumer,
            packedLight,
            OverlayTexture.f_118083_,
            1.0F,
            1.0F,
            1.0F,
            shellAlpha);
        poseStack.m_85849_();

        visibilityBeforeCover.restore(model);
    }

    /**
     * Writes f_104207_ on the same twelve parts, in the same order, that HostModelVisibility
     * captures and restores.
     */
    private static void setHostModelVisible(PlayerModel<?> model, boolean visible) {
        model.f_102808_.f_104207_ = visible;
        model.f_102809_.f_104207_ = visible;
        model.f_102810_.f_104207_ = visible;
        model.f_103378_.f_104207_ = visible;
        model.f_102811_.f_104207_ = visible;
        model.f_103375_.f_104207_ = visible;
        model.f_102812_.f_104207_ = visible;
        model.f_103374_.f_104207_ = visible;
        model.f_102813_.f_104207_ = visible;
        model.f_103377_.f_104207_ = visible;
        model.f_102814_.f_104207_ = visible;
        model.f_103376_.f_104207_ = visible;
    }

    /**
     * Holds the f_104207_ flag of twelve model parts. capture and restore must list the same
     * fields in matching order, or a flag would be put back on the wrong part.
     */
    private record HostModelVisibility(
        boolean head,
        boolean hat,
        boolean body,
        boolean jacket,
        boolean rightArm,
        boolean rightSleeve,
        boolean leftArm,
        boolean leftSleeve,
        boolean rightLeg,
        boolean rightPants,
        boolean leftLeg,
        boolean leftPants
    ) {
        static HostModelVisibility capture(PlayerModel<?> model) {
            return new HostModelVisibility(
                model.f_102808_.f_104207_,
                model.f_102809_.f_104207_,
                model.f_102810_.f_104207_,
                model.f_103378_.f_104207_,
                model.f_102811_.f_104207_,
                model.f_103375_.f_104207_,
                model.f_102812_.f_104207_,
                model.f_103374_.f_104207_,
                model.f_102813_.f_104207_,
                model.f_103377_.f_104207_,
                model.f_102814_.f_104207_,
                model.f_103376_.f_104207_);
        }

        void restore(PlayerModel<?> model) {
            model.f_102808_.f_104207_ = head;
            model.f_102809_.f_104207_ = hat;
            model.f_102810_.f_104207_ = body;
            model.f_103378_.f_104207_ = jacket;
            model.f_102811_.f_104207_ = rightArm;
            model.f_103375_.f_104207_ = rightSleeve;
            model.f_102812_.f_104207_ = leftArm;
            model.f_103374_.f_104207_ = leftSleeve;
            model.f_102813_.f_104207_ = rightLeg;
            model.f_103377_.f_104207_ = rightPants;
            model.f_102814_.f_104207_ = leftLeg;
            model.f_103376_.f_104207_ = leftPants;
        }
    }
}
