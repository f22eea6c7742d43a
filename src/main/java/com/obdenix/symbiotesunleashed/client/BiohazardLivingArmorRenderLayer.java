/*
 * Draws the Biohazard transformation on each player skin renderer. addLayers attaches one layer
 * per renderer. Each frame the layer checks isBiohazardTransformation, reads the player's
 * RenderState from BiohazardTransformationClientCache, and turns its reveal into shell progress,
 * shell alpha and model progress. The host-cover texture and then the player-overlay texture are
 * drawn on the shared player model while LivingArmorHeadPose is applied. The head pose is then
 * restored, and BiohazardBlockbenchModel is drawn once model progress passes 0.0001. Both texture
 * passes briefly force all twelve model parts visible and put the earlier visibility back
 * afterward.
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
 * Player render layer that draws the Biohazard living-armor transformation: staged host-cover and player-overlay
 * textures on the player model, followed by the Blockbench creature model.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BiohazardLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * One texture location per whole-percent stage, indexed 0 to 100, so any stage index computed
     * in the render passes must stay within that range.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];

    static {
        // Both arrays are filled in the same pass. %03d pads the stage to three digits, so stage 7
        // becomes stage_007.png and stage 100 becomes stage_100.png.
        for (int stage = 0; stage <= 100; stage++) {
            HOST_COVER_STAGES[stage] = new ResourceLocation(
                    "symbiotesunleashed",
                    String.format("textures/entity/biohazard_host_cover_transform/stage_%03d.png", stage)
            );
            PLAYER_OVERLAY_STAGES[stage] = new ResourceLocation(
                    "symbiotesunleashed",
                    String.format("textures/entity/biohazard_player_overlay_transform/stage_%03d.png", stage)
            );
        }
    }

    private BiohazardLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin name the event reports gets its own layer instance bound to that renderer.
        // Names whose renderer lookup returns null are skipped.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new BiohazardLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns false for a null player. It also returns false when m_20145_() is true, unless
     * TransformationHostRenderOverride reports the player as temporarily hidden. Otherwise the
     * answer is whether the cache still has something to draw, which stays true through the
     * shrinking phase so the off animation keeps rendering after the armor is turned off.
     */
    public static boolean isBiohazardTransformation(AbstractClientPlayer player) {
        if (player == null || (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))) {
            return false;
        }

        boolean active = BiohazardTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        // Only the player matching mc.f_91074_ pushes a new target into the cache. For every other
        // player the result is whatever the cache already holds.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            // For the local player, drive the cache from the client-side symbiote state.
            boolean target = SymbioteClientState.isLivingArmorActive()
                    && "biohazard".equals(SymbioteClientState.getVariantId());
            BiohazardTransformationClientCache.setArmor(player.m_20148_(), target);
            // Read again after setArmor because changing the target can start a grow or shrink,
            // and that changes visual presence in this same frame.
            active = BiohazardTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Both gates must pass: the override has to allow symbiote layers for this player, and a
        // Biohazard transformation must be visible.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isBiohazardTransformation(player)) {
            return;
        }
        BiohazardTransformationClientCache.RenderState transformState = BiohazardTransformationClientCache.renderState(player.m_20148_());
        // All three values come from the same reveal, so the texture shell and the Blockbench
        // model stay in step during the handoff.
        float shellProgress = TransformationModelHandoff.playerShellProgress(transformState.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(transformState.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(transformState.reveal());

        // The head pose is applied to the shared player model for the texture passes only. The
        // finally block puts it back even if a pass throws, so the next layer or frame does not
        // inherit the altered pose.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(this.m_117386_(), player, partialTick);
        try {
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
            renderBiohazardPlayerOverlay(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }

        // Drawn after the head pose is restored. The forced animation name and time from the cache
        // drive the model's pose.
        if (modelProgress > 0.0001F) {
            BiohazardBlockbenchModel.render(
                    poseStack,
                    buffers,
                    packedLight,
                    player,
                    partialTick,
                    limbSwingAmount,
                    netHeadYaw,
                    headPitch,
                    modelProgress,
                    transformState.forcedAnimation(),
                    transformState.forcedAnimationTime()
            );
        }
    }

    /**
     * Renders the player-overlay PNG stage for the current shell progress over the already-posed player model.
     */
    private void renderBiohazardPlayerOverlay(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            float shellProgress,
            float shellAlpha
    ) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        // Nothing is drawn when either value, after the 0 to 1 bounds are applied, is at or below
        // 0.0001.
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }

        // Whole-percent stage from progress. For example, 0.437 rounds 43.7 to stage 44, which
        // selects stage_044.png.
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        float alpha = shellAlpha;
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        // The earlier part visibility is captured and all parts are forced visible so the overlay
        // covers the whole body. The captured state is put back at the end.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        // The scale is pushed and popped so it affects only this draw and not later layers.
        poseStack.m_85836_();
        // Slightly inflated so the overlay sits above the host cover and skin
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
        // Color channels stay at 1, so only the alpha fades the texture in or out.
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        poseStack.m_85849_();

        before.restore(model);
    }

    /**
     * Renders the host-cover PNG stage, running slightly ahead of the shell progress.
     */
    private void renderHostCover(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            float shellProgress,
            float shellAlpha
    ) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }

        // Runs 0.02 ahead of the overlay stage and is capped at 1. Progress 0.437 gives 0.457 and
        // stage 46, and progress 0.99 gives 1.0 and stage 100.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        poseStack.m_85836_();
        // Slightly inflated so the cover sits just above the skin
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, shellAlpha);
        poseStack.m_85849_();

        before.restore(model);
    }

    /**
     * Sets the same twelve parts, in the same order, that HostModelVisibility captures and
     * restores. A part added here must be added there too, or its visibility will not be put back.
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
     * Snapshot of the twelve part visibility flags, so the texture passes can force parts visible
     * without losing what earlier rendering set.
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
        static HostModelVisibility capture(PlayerModel<?> m) {
            return new HostModelVisibility(
                    m.f_102808_.f_104207_, m.f_102809_.f_104207_, m.f_102810_.f_104207_, m.f_103378_.f_104207_,
                    m.f_102811_.f_104207_, m.f_103375_.f_104207_, m.f_102812_.f_104207_, m.f_103374_.f_104207_,
                    m.f_102813_.f_104207_, m.f_103377_.f_104207_, m.f_102814_.f_104207_, m.f_103376_.f_104207_
            );
        }

        void restore(PlayerModel<?> m) {
            m.f_102808_.f_104207_ = head;
            m.f_102809_.f_104207_ = hat;
            m.f_102810_.f_104207_ = body;
            m.f_103378_.f_104207_ = jacket;
            m.f_102811_.f_104207_ = rightArm;
            m.f_103375_.f_104207_ = rightSleeve;
            m.f_102812_.f_104207_ = leftArm;
            m.f_103374_.f_104207_ = leftSleeve;
            m.f_102813_.f_104207_ = rightLeg;
            m.f_103377_.f_104207_ = rightPants;
            m.f_102814_.f_104207_ = leftLeg;
            m.f_103376_.f_104207_ = leftPants;
        }
    }
}
