/*
 * Draws the Reaper living-armor look on players in up to three passes per frame: a staged
 * host-cover texture, then a staged player-overlay texture, both drawn with the parent player
 * model scaled slightly outward, and finally the separate Reaper model once the handoff progress
 * is above zero. Whether anything is drawn, and how far each pass has got, comes from the per-UUID
 * timeline in ReaperTransformationClientCache. isReaperTransformation also feeds that timeline for
 * the player whose UUID matches f_91074_. Both texture passes force the twelve model parts visible
 * for the draw and then put their previous visibility back.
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
 * Registered on the mod event bus for the client only, so addLayers receives the Forge AddLayers
 * event.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ReaperLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /*
     * One texture per percent stage 0..100 for the host cover and the player overlay.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];

    static {
        // Index i is the percent stage, zero-padded to three digits in the path, so i = 7 resolves
        // to stage_007.png and i = 100 to stage_100.png; both arrays use the same index.
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/predator_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/predator_player_overlay_transform/stage_%03d.png", i));
        }
    }

    private ReaperLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin name the event reports is looked up, and a null renderer is skipped; every
        // other renderer is handed its own new instance of this layer.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new ReaperLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * && binds tighter than ||, so the result is false for a null player, or when m_20145_() is
     * true unless the override reports the player as temporarily hidden. For the player matching
     * f_91074_, the target state from SymbioteClientState (living armor on and variant exactly
     * "reaper") is pushed into the cache first, which starts or reverses the timeline. The result
     * is visual presence, not the target: right after switching off it stays true while the shrink
     * plays.
     */
    public static boolean isReaperTransformation(AbstractClientPlayer player) {
        if (player == null || player.m_20145_()
                && !TransformationHostRenderOverride.isTemporarilyHidden(player)) {
            return false;
        }
        boolean active = ReaperTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean targetActive = SymbioteClientState.isLivingArmorActive()
                    && "reaper".equals(SymbioteClientState.getVariantId());
            ReaperTransformationClientCache.setArmor(player.m_20148_(), targetActive);
            // Read again because setArmor may just have started or reversed a transition.
            active = ReaperTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Because || short-circuits, isReaperTransformation, and the cache update it makes, only
        // run when the override allows the layer.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isReaperTransformation(player)) {
            return;
        }

        ReaperTransformationClientCache.RenderState renderState =
                ReaperTransformationClientCache.renderState(player.m_20148_());
        // All three values come from one reveal sample, so the cover, overlay and model passes
        // stay in step within a frame.
        float shellProgress = TransformationModelHandoff.playerShellProgress(renderState.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(renderState.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(renderState.reveal());

        // Pose the parent model's head for the cover and overlay passes; restored in `finally`.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            renderHostCover(poseStack, buffer, packedLight, shellProgress, shellAlpha);
            renderReaperPlayerOverlay(poseStack, buffer, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }
        // The model pass runs after the head pose has been restored, and only when the handoff
        // gives a progress above the small threshold.
        if (modelProgress > 0.0001F) {
            ReaperBlockbenchModel.render(poseStack, buffer, packedLight, player, partialTick,
                    limbSwingAmount, netHeadYaw, headPitch, modelProgress,
                    renderState.forcedAnimation(), renderState.forcedAnimationTime());
        }
    }

    /**
     * Draws the staged Reaper player overlay over the player's model. A 1.012x model
     * scale keeps it slightly outside the host cover.
     */
    private void renderReaperPlayerOverlay(PoseStack poseStack, MultiBufferSource buffer,
            int packedLight, float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        // A progress or alpha at or below 0.0001 draws nothing, so stage_000 is never drawn at the
        // very start.
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }

        // The stage is the rounded percentage, with no lead added: shellProgress 0.374 gives 37.4,
        // which rounds to 37 and selects stage_037.png.
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        float alpha = shellAlpha;
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // Visibility is captured before all parts are forced visible and restored after drawing,
        // so later passes see whatever visibility the model had on entry.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer vertices = buffer.m_6299_(
                RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
        // The colour stays white, so only shellAlpha fades the overlay.
        model.m_7695_(poseStack, vertices, packedLight, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, alpha);
        poseStack.m_85849_();
        before.restore(model);
    }

    /**
     * Draws the staged Predator host cover over the player's own skin at a 1.006x
     * model scale.
     */
    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        // Nothing is drawn at near-zero progress or alpha. Otherwise the stage leads by 0.02: a
        // progress of 0.5 becomes 0.52 and stage 52, while 0.99 is capped at 1.0 and gives stage
        // 100, before the overlay gets there.
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }
        // The cover stage runs slightly ahead of the shell progress.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // This is the same capture, force-visible and restore sequence as the overlay pass, so
        // each pass leaves part visibility as it found it.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer vertices = buffer.m_6299_(
                RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        model.m_7695_(poseStack, vertices, packedLight, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, shellAlpha);
        poseStack.m_85849_();
        before.restore(model);
    }

    /**
     * Writes the same twelve visibility fields that HostModelVisibility captures and restores; a
     * part added here must also be added to both record methods, or its forced visibility would
     * outlast the pass.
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
     * Components pair, in declaration order, with the fields read by capture and written by
     * restore, so the two lists must stay aligned.
     */
    private record HostModelVisibility(boolean head, boolean hat, boolean body, boolean jacket,
            boolean rightArm, boolean rightSleeve, boolean leftArm, boolean leftSleeve,
            boolean rightLeg, boolean rightPants, boolean leftLeg, boolean leftPants) {
        static HostModelVisibility capture(PlayerModel<?> m) {
            return new HostModelVisibility(m.f_102808_.f_104207_, m.f_102809_.f_104207_, m.f_102810_.f_104207_,
                    m.f_103378_.f_104207_, m.f_102811_.f_104207_, m.f_103375_.f_104207_, m.f_102812_.f_104207_,
                    m.f_103374_.f_104207_, m.f_102813_.f_104207_, m.f_103377_.f_104207_,
                    m.f_102814_.f_104207_, m.f_103376_.f_104207_);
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
