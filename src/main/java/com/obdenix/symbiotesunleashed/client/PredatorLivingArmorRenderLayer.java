/*
 * Draws the predator Living Armor over players: addLayers attaches one instance of this layer to
 * each player skin renderer, and each render call checks the player, reads the RenderState from
 * PredatorTransformationClientCache and splits its reveal into shell progress, shell alpha and
 * model progress through TransformationModelHandoff. Two staged texture passes are then drawn over
 * the parent player model, a host cover and then a player overlay, each picking one of 101
 * textures by progress. The pass finishes by handing the model progress and forced animation to
 * PredatorBlockbenchModel. Both texture passes force the twelve host model parts visible and put
 * the captured flags back afterwards, and the head pose from LivingArmorHeadPose is restored even
 * if a pass throws.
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

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PredatorLivingArmorRenderLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final String MODID = "symbiotesunleashed";
    /**
     * One slot per whole percent of progress, indices 0 to 100, so a progress of 1.0 still has a
     * texture; the stage number is zero-padded to three digits, so stage 7 becomes stage_007.png.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];

    static {
        for (int stage = 0; stage <= 100; stage++) {
            HOST_COVER_STAGES[stage] = new ResourceLocation(MODID,
                    String.format("textures/entity/predator_host_cover_transform/stage_%03d.png", stage));
            PLAYER_OVERLAY_STAGES[stage] = new ResourceLocation(MODID,
                    String.format("textures/entity/predator_player_overlay_transform/stage_%03d.png", stage));
        }
    }

    /**
     * Only addLayers creates instances, one per skin renderer, with that renderer as the parent
     * whose model is drawn.
     */
    private PredatorLivingArmorRenderLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent
    ) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Every skin name the event reports is visited and a null renderer is skipped, so each
        // existing skin renderer gets its own layer.
        for (String skinName : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skinName);
            if (renderer != null) {
                renderer.m_115326_(new PredatorLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Since && binds tighter than ||, this rejects a null player, or a player whose m_20145_() is
     * true unless TransformationHostRenderOverride reports them as temporarily hidden.
     */
    public static boolean isBasicPredatorTransformation(AbstractClientPlayer player) {
        if (player == null || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) {
            return false;
        }
        // For players other than the one in f_91074_, the answer comes straight from the cache as
        // set elsewhere.
        boolean armor = PredatorTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft minecraft = Minecraft.m_91087_();
        // For the player held in f_91074_ (matched by m_20148_), the current SymbioteClientState
        // is pushed into the cache every frame; setArmor returns early when the target is
        // unchanged, so this does not restart the timeline.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean predatorState = SymbioteClientState.isLivingArmorActive()
                    && "predator".equals(SymbioteClientState.getVariantId());
            PredatorTransformationClientCache.setArmor(player.m_20148_(), predatorState);
            // Read again rather than returning predatorState, because the visual can stay present
            // while the target is off, for example through the whole shrinking phase.
            armor = PredatorTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return armor;
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Both gates return before the cache is read or the head pose is touched, so nothing needs
        // restoring on these paths.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player)) {
            return;
        }
        if (!isBasicPredatorTransformation(player)) {
            return;
        }

        PredatorTransformationClientCache.RenderState state = PredatorTransformationClientCache.renderState(player.m_20148_());
        float playerShellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float playerShellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());
        // The snapshot is restored in the finally block so that an exception in either texture
        // pass cannot leave the parent model in the synced head pose.
        LivingArmorHeadPose.Snapshot headSync = LivingArmorHeadPose.apply(
                m_117386_(),
                player,
                partialTick
        );
        try {
            // The cover is drawn first at scale 1.006 and the overlay after it at 1.012, so the
            // overlay sits just outside the cover.
            renderHostCover(poseStack, buffer, packedLight, playerShellProgress, playerShellAlpha);
            renderPredatorPlayerOverlay(poseStack, buffer, packedLight, playerShellProgress, playerShellAlpha);
        } finally {
            headSync.restore();
        }
        // Below this threshold the Blockbench model is skipped entirely; the texture passes above
        // have already been drawn or skipped by their own checks.
        if (modelProgress <= 0.0001F) {
            return;
        }

        PredatorBlockbenchModel.render(
                poseStack,
                buffer,
                packedLight,
                player,
                partialTick,
                limbSwingAmount,
                netHeadYaw,
                headPitch,
                modelProgress,
                state.forcedAnimation(),
                state.forcedAnimationTime()
        );
    }

    /**
     * Picks the overlay texture by rounding progress to a percent: a progress of 0.374 gives 37.4,
     * which rounds to 37 and selects stage_037; the clamp keeps the index inside the 101-slot
     * array.
     */
    private void renderPredatorPlayerOverlay(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            float fleshProgress,
            float fleshAlpha
    ) {
        float clampedProgress = Mth.m_14036_(fleshProgress, 0.0F, 1.0F);
        float clampedAlpha = Mth.m_14036_(fleshAlpha, 0.0F, 1.0F);
        // Nothing is drawn when either progress or alpha is effectively zero, which also skips the
        // visibility swap.
        if (clampedProgress <= 0.0001F || clampedAlpha <= 0.0001F) {
            return;
        }
        int playerOverlayStage = Mth.m_14045_(Math.round(clampedProgress * 100.0F), 0, 100);
        float alpha = clampedAlpha;

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        HostModelVisibility previousVisibility = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        // The push and pop keep the scale local to this pass, so the next pass and the model
        // render start from the caller's pose.
        poseStack.m_85836_();
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(PLAYER_OVERLAY_STAGES[playerOverlayStage]));
        // The colour multipliers stay at 1 and only the alpha varies, so the texture shows
        // unchanged and fades with the shell alpha.
        model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        poseStack.m_85849_();
        // The flags captured before forcing visibility are written back, so later rendering of
        // this model sees the parts as they were.
        previousVisibility.restore(model);
    }

    private void renderHostCover(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            float fleshProgress,
            float fleshAlpha
    ) {
        float clampedProgress = Mth.m_14036_(fleshProgress, 0.0F, 1.0F);
        float clampedAlpha = Mth.m_14036_(fleshAlpha, 0.0F, 1.0F);
        if (clampedProgress <= 0.0001F || clampedAlpha <= 0.0001F) {
            return;
        }
        // The cover leads progress by 0.02 and is capped at 1.0; for example 0.50 selects stage 52
        // and 0.99 selects stage 100. This matches the +0.02 lead that the cache uses for
        // hostCover.
        int coverStage = Mth.m_14045_(Math.round(Math.min(1.0F, clampedProgress + 0.02F) * 100.0F), 0, 100);

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        HostModelVisibility previousVisibility = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[coverStage]));
        model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, clampedAlpha);
        poseStack.m_85849_();
        previousVisibility.restore(model);
    }

    /**
     * Sets f_104207_ on the same twelve parts, in the same order, that HostModelVisibility
     * captures and restores, so all three lists must change together.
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
     * Holds the f_104207_ flags of the twelve parts, in record-component order, so that one
     * texture pass can undo its forced visibility.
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
                    model.f_103376_.f_104207_
            );
        }

        /**
         * Writes each component back to the part that capture read it from; a part added to
         * capture must be added here too.
         */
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
