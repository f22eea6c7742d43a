/*
 * Draws the plasma living-armor look on players as an extra layer added to each non-null
 * PlayerRenderer that the add-layers event reports. Each frame the layer checks that the player
 * may show it and is in a plasma transformation, then reads the timed RenderState from
 * PlasmaTransformationClientCache. TransformationModelHandoff turns that state's single reveal
 * value into shell progress, shell alpha and model progress. The shell passes redraw the parent
 * player model with one of 101 stage textures, first the host cover and then a slightly larger
 * overlay, changing part flags and head pose for the pass and putting both back. The Blockbench
 * model is drawn last, once its own progress passes a small threshold.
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
public final class PlasmaLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Texture paths are indexed by stage 0 to 100 and filled once in the static block; stage
     * indices come from progress times 100, so index 100 belongs to progress 1.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];
    
    static {
        // Builds the names stage_000 through stage_100 with %03d zero padding, so i = 7 gives
        // stage_007.png in each of the two folders.
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed", String.format("textures/entity/prince_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation("symbiotesunleashed", String.format("textures/entity/prince_player_overlay_transform/stage_%03d.png", i));
        }
    }

    private PlasmaLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) renderer.m_115326_(new PlasmaLivingArmorRenderLayer(renderer));
        }
    }

    /**
     * Returns whether the plasma armor visual should be drawn for this player. A null player gives
     * false, as does a player whose m_20145_ check is true, unless
     * TransformationHostRenderOverride reports it as temporarily hidden. Otherwise the answer is
     * the cache's visual-present flag, which stays true during a shrink so the reverse
     * transformation still shows.
     */
    public static boolean isPlasmaTransformation(AbstractClientPlayer player) {
        if (player != null && (!player.m_20145_() || TransformationHostRenderOverride.isTemporarilyHidden(player))) {
            boolean general = PlasmaTransformationClientCache.isArmorVisualPresent(player.m_20148_());
            Minecraft minecraft = Minecraft.m_91087_();
            // The local player's state is taken from the synced symbiote state rather than the cache alone
            if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
                // Calling this for the local player has a side effect: setArmor is fed on every
                // call, but it restarts the timeline only when the synced target differs from the
                // cached one, so repeated frames with the same state leave a running transition
                // alone.
                boolean syncedPlasma = SymbioteClientState.isLivingArmorActive() && "plasma".equals(SymbioteClientState.getVariantId());
                PlasmaTransformationClientCache.setArmor(player.m_20148_(), syncedPlasma);
                general = PlasmaTransformationClientCache.isArmorVisualPresent(player.m_20148_());
            }
            return general;
        }
        return false;
    }

    /**
     * Per-frame render entry, where both gates must pass before anything is drawn. All three
     * visual values come from the one reveal in the RenderState, so the shell fading out and the
     * model appearing stay on a single timeline.
     */
    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, 
                        float limbSwing, float limbSwingAmount, float partialTicks, 
                        float ageInTicks, float netHeadYaw, float headPitch) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player)) return;
        if (!isPlasmaTransformation(player)) return;

        PlasmaTransformationClientCache.RenderState state = PlasmaTransformationClientCache.renderState(player.m_20148_());
        float playerShellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float playerShellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());
        // The head pose is changed for the shell passes and must be put back even if a pass
        // throws, which is why the restore sits in finally; the Blockbench model is drawn only
        // after that restore.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(this.m_117386_(), player, partialTicks);
        try {
            // The cover is submitted first and the overlay second, so the larger overlay goes into
            // the buffers after the cover.
            renderHostCover(pose, buffers, light, playerShellProgress, playerShellAlpha);
            renderPlasmaPlayerOverlay(pose, buffers, light, playerShellProgress, playerShellAlpha);
        } finally {
            headPose.restore();
        }
        // The model call is skipped at or below 0.0001, and the forced animation name and time let
        // the cache drive the transform-on or transform-off clip.
        if (modelProgress > 0.0001F) {
            PlasmaBlockbenchModel.render(pose, buffers, light, player, partialTicks, limbSwingAmount, netHeadYaw, headPitch, modelProgress, state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    /**
     * Draws the parent model once more with the overlay stage texture, untinted and faded by
     * alpha. Progress 0.5 picks round(50) = 50, which is stage_050, and a progress or alpha at or
     * below 0.0001 draws nothing.
     */
    private void renderPlasmaPlayerOverlay(PoseStack pose, MultiBufferSource buffers, int light, float progress, float alpha) {
        progress = Mth.m_14036_(progress, 0F, 1F);
        alpha = Mth.m_14036_(alpha, 0F, 1F);
        if (progress <= 0.0001F || alpha <= 0.0001F) return;

        int stage = Mth.m_14045_(Math.round(progress * 100F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        // The twelve part flags are captured, all forced on so the whole model receives the
        // texture whatever they were set to earlier, and then written back so later rendering sees
        // the original values.
        HostModelVisibility visibility = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        pose.m_85836_();
        // The 1.012 scale makes this shell slightly larger than both the player model and the
        // 1.006 host cover, keeping the surfaces apart; the two pose calls around the draw limit
        // the scale to this pass.
        pose.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
        model.m_7695_(pose, consumer, light, OverlayTexture.f_118083_, 1F, 1F, 1F, alpha);
        pose.m_85849_();

        visibility.restore(model);
    }

    /**
     * This is the same pass as the overlay but with the host cover textures, a 1.006 scale and a
     * stage two percent ahead of progress. Progress 0.5 gives round(0.52 * 100) = 52, and Math.min
     * holds the sum at 1, so progress 0.99 still gives stage 100.
     */
    private void renderHostCover(PoseStack pose, MultiBufferSource buffers, int light, float progress, float alpha) {
        progress = Mth.m_14036_(progress, 0F, 1F);
        alpha = Mth.m_14036_(alpha, 0F, 1F);
        if (progress <= 0.0001F || alpha <= 0.0001F) return;

        int stage = Mth.m_14045_(Math.round(Math.min(1F, progress + 0.02F) * 100F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        HostModelVisibility visibility = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        pose.m_85836_();
        pose.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        model.m_7695_(pose, consumer, light, OverlayTexture.f_118083_, 1F, 1F, 1F, alpha);
        pose.m_85849_();

        visibility.restore(model);
    }

    /**
     * Writes one f_104207_ value to the twelve parts, in the same order the record below names
     * them: head, hat, body, jacket, right arm and sleeve, left arm and sleeve, right leg and
     * pants, left leg and pants.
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
     * Snapshot of the twelve part flags taken before a shell pass; restore writes each component
     * back to the same field capture read it from, which keeps the forced flags local to one pass.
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
