/*
 * Adds a render layer to every player skin renderer and, each frame, draws the Cyanide Living
 * Armor transformation over the player. It decides whether the player has the Cyanide visual and
 * reads that player's RenderState from CyanideTransformationClientCache.
 * TransformationModelHandoff turns the state's single reveal value into shell progress, shell
 * alpha and model progress. Two textured passes of the vanilla player model follow, first the host
 * cover and then the player overlay, each picking one of 101 stage textures. After the head pose
 * is restored, CyanideBlockbenchModel is drawn once model progress is above zero.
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
 * Renders the Cyanide Living Armor transformation: a staged host-body cover and a
 * staged player overlay on the vanilla player mesh, followed by the Blockbench
 * model once its handoff progress is above zero.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CyanideLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * 101 slots so that a progress in [0, 1] times 100 and rounded indexes a stage directly, from
     * stage_000 to stage_100.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];

    static {
        // %03d pads the index to three digits, so i = 7 gives stage_007.png, matching the naming
        // of the stage texture folders.
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation(
                    "symbiotesunleashed",
                    String.format("textures/entity/cyanide_host_cover_transform/stage_%03d.png", i)
            );
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation(
                    "symbiotesunleashed",
                    String.format("textures/entity/cyanide_player_overlay_transform/stage_%03d.png", i)
            );
        }
    }

    /**
     * Private because addLayers is the only place that creates instances.
     */
    private CyanideLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Runs once when renderers are built, on the mod event bus on the client only, and adds one
     * layer per skin renderer; skins with no renderer are skipped.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new CyanideLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * For other players the answer comes from the cache alone. For the player held in
     * minecraft.f_91074_ it is recomputed from SymbioteClientState and written with setArmor
     * before being read back. The result is visualPresent rather than the raw flag, so a player
     * whose armor was just switched off stays drawn while the shrink runs.
     */
    public static boolean isCyanideTransformation(AbstractClientPlayer player) {
        // && binds tighter than ||, so this reads as null, or (m_20145_() and not temporarily
        // hidden).
        if (player == null
                || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) {
            return false;
        }
        boolean active = CyanideTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            // Only the "cyanide" variant counts; calling equals on the literal also handles a null
            // variant id.
            active = SymbioteClientState.isLivingArmorActive()
                    && "cyanide".equals(SymbioteClientState.getVariantId());
            CyanideTransformationClientCache.setArmor(player.m_20148_(), active);
            active = CyanideTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return (active);
    }

    @Override
    public void m_6494_(PoseStack poseStack,
                       MultiBufferSource buffers,
                       int packedLight,
                       AbstractClientPlayer player,
                       float limbSwing,
                       float limbSwingAmount,
                       float partialTick,
                       float ageInTicks,
                       float netHeadYaw,
                       float headPitch) {
        // Both checks come before any cache read, so players who fail them cost nothing further.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player)) {
            return;
        }
        if (!isCyanideTransformation(player)) {
            return;
        }

        // Reveal is the only input to the three derived values below; hostCover from the state is
        // not read here.
        CyanideTransformationClientCache.RenderState state = CyanideTransformationClientCache.renderState(player.m_20148_());
        float playerShellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float playerShellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());
        // The head pose is applied to the parent model before the shell passes, and the finally
        // block restores it even if a pass throws. The Blockbench model below therefore renders
        // with the restored pose.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(
                m_117386_(), player, partialTick);

        try {
            renderHostCover(poseStack, buffers, packedLight, playerShellProgress, playerShellAlpha);
            renderCyanidePlayerOverlay(poseStack, buffers, packedLight, playerShellProgress, playerShellAlpha);
        } finally {
            headPose.restore();
        }

        // Skips the Blockbench model until the handoff has started, using the same 1.0E-4
        // threshold as the shell passes.
        if (modelProgress > 1.0E-4F) {
            CyanideBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick,
                    limbSwingAmount, netHeadYaw, headPitch,
                    modelProgress,
                    state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    /**
     * Draws the staged Cyanide overlay texture on the vanilla player mesh, slightly
     * scaled up so it sits over the host cover.
     */
    private void renderCyanidePlayerOverlay(PoseStack poseStack, MultiBufferSource buffers,
                                            int packedLight, float progress, float alpha) {
        // Clamping first keeps the stage index below within 0..100; a near-zero progress or alpha
        // draws nothing.
        progress = Mth.m_14036_(progress, 0.0F, 1.0F);
        alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
        if (progress <= 1.0E-4F || alpha <= 1.0E-4F) {
            return;
        }
        // Example: progress 0.456 gives round(45.6) = 46, so stage_046 is used.
        int stage = Mth.m_14045_(Math.round(progress * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // Visibility of the twelve parts is captured, every part is forced visible so the overlay
        // covers the whole body, and the finally block puts the captured flags back.
        HostModelVisibility previous = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        // Push and pop bracket the scale so it does not leak into later layers.
        poseStack.m_85836_();
        try {
            // A larger factor than the host cover's 1.006 keeps the overlay shell outside the
            // cover.
            poseStack.m_85841_(1.012F, 1.012F, 1.012F);
            VertexConsumer consumer = buffers.m_6299_(
                    RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
            // White color multipliers leave the texture's colors unchanged, and alpha fades the
            // whole pass.
            model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, alpha);
        } finally {
            poseStack.m_85849_();
            previous.restore(model);
        }
    }

    /**
     * Draws the staged host-body cover as the inner of the two shells, with the same clamp,
     * threshold and visibility handling as the overlay pass.
     */
    private void renderHostCover(PoseStack poseStack,
                                 MultiBufferSource buffers,
                                 int packedLight,
                                 float shellProgress,
                                 float alpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
        if (shellProgress <= 1.0E-4F || alpha <= 1.0E-4F) {
            return;
        }

        // The host cover uses the same player-model surface and pose as the overlay;
        // its stage runs slightly ahead of the shell progress and the whole model is
        // scaled uniformly.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);

        // Stage example: shellProgress 0.5 gives min(1, 0.52) = 0.52, which is stage_052. From
        // about 0.98 upward the +0.02 saturates, so stage_100 is reached before the shell
        // finishes.
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        HostModelVisibility visibility = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        try {
            // A smaller scale than the overlay's 1.012, so the cover lies just under it.
            poseStack.m_85841_(1.006F, 1.006F, 1.006F);
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
            model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        } finally {
            poseStack.m_85849_();
            visibility.restore(model);
        }
    }

    /**
     * Writes the same twelve part flags, in the same order, that HostModelVisibility captures and
     * restores; all three must change together.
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
     * Snapshot of the twelve part visibility flags. The component order must match the argument
     * order in capture and the assignments in restore, because a mismatch would restore a flag
     * onto the wrong part.
     */
    private record HostModelVisibility(boolean head, boolean hat, boolean body, boolean jacket,
                                       boolean rightArm, boolean rightSleeve, boolean leftArm,
                                       boolean leftSleeve, boolean rightLeg, boolean rightPants,
                                       boolean leftLeg, boolean leftPants) {
        static HostModelVisibility capture(PlayerModel<?> model) {
            return new HostModelVisibility(
                    model.f_102808_.f_104207_, model.f_102809_.f_104207_, model.f_102810_.f_104207_, model.f_103378_.f_104207_,
                    model.f_102811_.f_104207_, model.f_103375_.f_104207_, model.f_102812_.f_104207_,
                    model.f_103374_.f_104207_, model.f_102813_.f_104207_, model.f_103377_.f_104207_,
                    model.f_102814_.f_104207_, model.f_103376_.f_104207_
            );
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
