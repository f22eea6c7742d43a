/*
 * Adds a render layer to every player renderer that draws a staged transformation shell over
 * players whose Maeve living armor is visible. Each frame the layer reads the player's reveal
 * state from MaeveTransformationClientCache and turns it into shell progress, shell alpha and
 * model progress through TransformationModelHandoff. It then draws a host cover pass and a
 * slightly larger overlay pass, each textured from a 101-frame table. The parent model's part
 * visibility and head pose are changed for those passes and put back in finally blocks. Once model
 * progress is positive, MaeveBlockbenchModel draws the armor model with any forced transformation
 * animation.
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
public final class MaeveLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
{
    /**
     * Both tables hold 101 entries, one for each whole percent from 0 to 100, so an index made
     * from rounded progress times 100 and clamped to 0..100 always fits.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];

    static
    {
        // Frame numbers are zero-padded to three digits by %03d, so frame 7 loads stage_007.png
        // and frame 100 loads stage_100.png.
        for (int frame = 0; frame <= 100; frame++)
        {
            HOST_COVER_STAGES[frame] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/maeve_host_cover_transform/stage_%03d.png", frame));
            PLAYER_OVERLAY_STAGES[frame] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/maeve_player_overlay_transform/stage_%03d.png", frame));
        }
    }

    /**
     * Instances are made only by addLayers, one for each player renderer, and each layer is bound
     * to that renderer as its parent.
     */
    private MaeveLivingArmorRenderLayer(final RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent)
    {
        super(parent);
    }

    /**
     * Runs on the client mod event bus. Each skin name the event reports gets a new layer on its
     * renderer through m_115326_, and skins that return no renderer are skipped.
     */
    @SubscribeEvent
    public static void addLayers(final EntityRenderersEvent.AddLayers event)
    {
        for (final String skin : event.getSkins())
        {
            final PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null)
            {
                renderer.m_115326_(new MaeveLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Decides whether the Maeve visual should draw for a player, and for the local player also
     * pushes the current target state into the cache. The method returns false for a null player.
     * It also returns false when m_20145_() is true, unless TransformationHostRenderOverride
     * reports the player as temporarily hidden.
     */
    public static boolean isMaeveTransformation(final AbstractClientPlayer player)
    {
        if (player == null || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))
        {
            return false;
        }

        // For other players the answer comes only from the state the cache already holds for their
        // UUID.
        boolean active = MaeveTransformationClientCache.isArmorVisualPresent(player.m_20148_());

        final Minecraft mc = Minecraft.m_91087_();
        // When the player's UUID matches mc.f_91074_'s, the target is recomputed from
        // SymbioteClientState on every call: living armor must be active and the variant id must
        // be exactly "maeve". setArmor ignores an unchanged target, so a transition starts only
        // when the state flips. The cache is then read again so that a transition just started
        // shows in this frame.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_()))
        {
            final boolean targetActive = SymbioteClientState.isLivingArmorActive()
                    && "maeve".equals(SymbioteClientState.getVariantId());
            MaeveTransformationClientCache.setArmor(player.m_20148_(), targetActive);
            active = MaeveTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }

        return active;
    }

    @Override
    public void m_6494_(final PoseStack poseStack, final MultiBufferSource buffers, final int packedLight,
            final AbstractClientPlayer player, final float limbSwing, final float limbSwingAmount,
            final float partialTick, final float ageInTicks, final float netHeadYaw, final float headPitch)
    {
        // The override check comes first, so isMaeveTransformation, which can update the cache, is
        // not reached when the layer is blocked.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isMaeveTransformation(player))
        {
            return;
        }

        // One snapshot drives all three values below, so the shell passes and the model pass see
        // the same reveal in this frame.
        final MaeveTransformationClientCache.RenderState state = MaeveTransformationClientCache.renderState(player.m_20148_());
        final float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        final float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        final float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());

        // The head pose is applied only for the shell passes and restored afterwards.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);

        // The finally block puts the head pose back even if a pass throws, so the parent model is
        // not left posed for later layers.
        try
        {
            // The host cover is drawn first; the overlay uses the larger scale so it sits just
            // outside the cover.
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
            renderMaevePlayerOverlay(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        }
        finally
        {
            headPose.restore();
        }

        // The Blockbench armor model takes over once the handoff progress is above zero.
        if (modelProgress > 0.0001F)
        {
            // The 0.0001 threshold treats tiny progress as zero. This pass runs after the head
            // pose is restored and receives the forced animation name and time from the cache.
            MaeveBlockbenchModel.render(poseStack, buffers, packedLight, player,
                    partialTick, limbSwingAmount, netHeadYaw, headPitch,
                    modelProgress,
                    state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    /**
     * Draws the parent model retextured with the overlay stage that matches shell progress.
     * Progress and alpha are clamped to 0..1, and the pass is skipped when either is at most
     * 0.0001. Example: progress 0.503 rounds to frame 50, so stage_050.png is drawn with the
     * clamped alpha.
     */
    private void renderMaevePlayerOverlay(final PoseStack poseStack, final MultiBufferSource buffers,
            final int packedLight, final float shellProgress, final float shellAlpha)
    {

        final float clampedProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        final float clampedAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (clampedProgress <= 0.0001F || clampedAlpha <= 0.0001F)
        {
            return;
        }

        final int frame = Mth.m_14045_(Math.round(clampedProgress * 100.0F), 0, 100);
        final float alpha = clampedAlpha;

        final PlayerModel<AbstractClientPlayer> model = m_117386_();
        // All twelve part flags are captured before being forced visible, so parts that were
        // hidden before this pass are hidden again afterwards.
        final HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        poseStack.m_85836_();
        try
        {
            // A scale of 1.012, larger than the host cover's 1.006, draws this pass slightly
            // outside the cover around the same model.
            poseStack.m_85841_(1.012F, 1.012F, 1.012F);
            final VertexConsumer out = buffers.m_6299_(
                    RenderType.m_110473_(PLAYER_OVERLAY_STAGES[frame]));
            model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, alpha);
        }
        finally
        {
            poseStack.m_85849_();
            before.restore(model);
        }
    }

    /**
     * Follows the same steps as the overlay pass, but uses the host cover table, a 1.006 scale,
     * and a frame two percent ahead of progress.
     */
    private void renderHostCover(final PoseStack poseStack, final MultiBufferSource buffers, final int packedLight,
            final float shellProgress, final float shellAlpha)
    {

        final float clampedProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        final float clampedAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (clampedProgress <= 0.0001F || clampedAlpha <= 0.0001F)
        {
            return;
        }

        // Example: progress 0.50 gives min(1, 0.52) × 100 = 52, so stage_052.png is used; from
        // progress 0.98 upward the frame stays at 100.
        final int frame = Mth.m_14045_(Math.round(Math.min(1.0F, clampedProgress + 0.02F) * 100.0F), 0, 100);

        final PlayerModel<AbstractClientPlayer> model = m_117386_();
        final HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        poseStack.m_85836_();
        try
        {
            poseStack.m_85841_(1.006F, 1.006F, 1.006F);
            final VertexConsumer out = buffers.m_6299_(
                    RenderType.m_110473_(HOST_COVER_STAGES[frame]));
            model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, clampedAlpha);
        }
        finally
        {
            poseStack.m_85849_();
            before.restore(model);
        }
    }

    /**
     * Sets the same flag, f_104207_, on the twelve parts that HostModelVisibility captures and
     * restores, so the passes draw the whole body whatever was hidden before.
     */
    private static void setHostModelVisible(final PlayerModel<?> model, final boolean visible)
    {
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
     * Snapshot of the twelve part flags, one component per part, in the same order as
     * setHostModelVisible. capture and restore must keep the same field-to-component pairing, or
     * restore would move flags between parts.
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
            boolean leftPants)
    {
        static HostModelVisibility capture(final PlayerModel<?> m)
        {
            return new HostModelVisibility(
                    m.f_102808_.f_104207_,
                    m.f_102809_.f_104207_,
                    m.f_102810_.f_104207_,
                    m.f_103378_.f_104207_,
                    m.f_102811_.f_104207_,
                    m.f_103375_.f_104207_,
                    m.f_102812_.f_104207_,
                    m.f_103374_.f_104207_,
                    m.f_102813_.f_104207_,
                    m.f_103377_.f_104207_,
                    m.f_102814_.f_104207_,
                    m.f_103376_.f_104207_);
        }

        void restore(final PlayerModel<?> m)
        {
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
