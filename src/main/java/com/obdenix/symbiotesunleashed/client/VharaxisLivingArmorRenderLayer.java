/*
 * Attaches one extra layer to every player skin renderer and draws the transformation in each
 * frame from the reveal in VharaxisTransformationClientCache. For the local player,
 * isVharaxisTransformation first pushes the living-armor target from SymbioteClientState into that
 * cache. Remote players only read whatever state the cache already holds.
 * TransformationModelHandoff turns the single reveal into shell progress, shell alpha and model
 * progress. The two textured passes each pick one of 101 stage textures, force all twelve
 * player-model parts visible for the draw, and then restore the exact prior visibility. The head
 * pose is applied around both passes and always restored before the Blockbench model is drawn.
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

/** Renders the Vharaxis transformation on players: a staged host-cover pass
 * and a staged player-overlay pass over the player model, followed by the
 * Blockbench Vharaxis model once the handoff progress is positive. */
@Mod.EventBusSubscriber(modid="symbiotesunleashed", bus=Mod.EventBusSubscriber.Bus.MOD, value=Dist.CLIENT)
public final class VharaxisLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Index = progress percent (0..100), so both arrays hold 101 entries.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];
    static {
        // The paths stage_000.png through stage_100.png are built once here, so rendering never
        // formats strings per frame.
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/vharaxis_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/vharaxis_player_overlay_transform/stage_%03d.png", i));
        }
    }
    /**
     * The constructor is private; addLayers creates the only instances, one per skin renderer.
     */
    private VharaxisLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }
    @SubscribeEvent public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Skin renderers that come back null are skipped rather than failing registration.
        for (String skin : event.getSkins()) { PlayerRenderer renderer = event.getSkin(skin); if (renderer != null) renderer.m_115326_(new VharaxisLivingArmorRenderLayer(renderer)); }
    }

    /** Syncs the local player's state into the transformation cache. Returns
     * true only while the Vharaxis transformation visual should be drawn. */
    public static boolean isVharaxisTransformation(AbstractClientPlayer player) {
        // A null player is rejected. A player for which the first check holds is also rejected,
        // unless TransformationHostRenderOverride reports it as temporarily hidden.
        if (player == null || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) return false;
        boolean active = VharaxisTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's state is pushed from SymbioteClientState. Because setArmor
        // ignores an unchanged target, calling this every frame only starts a run when the target
        // flips. The visual is read again because setArmor may just have begun a phase.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean target = SymbioteClientState.isLivingArmorActive() && "vharaxis".equals(SymbioteClientState.getVariantId());
            VharaxisTransformationClientCache.setArmor(player.m_20148_(), target);
            active = VharaxisTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    /**
     * Skips players the override refuses or that have no transformation visual. Otherwise it draws
     * the host cover, then the player overlay, then the authored model. All three are driven by
     * the same reveal, read once per frame.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isVharaxisTransformation(player)) return;
        VharaxisTransformationClientCache.RenderState state = VharaxisTransformationClientCache.renderState(player.m_20148_());
        float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());
        // Pose the head for the host-cover passes; restored afterwards.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(
                (PlayerModel<?>) this.m_117386_(), player, partialTick);
        // try/finally keeps the shared model from staying in the forced head pose for later layers
        // if a pass throws.
        try {
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
            renderVharaxisPlayerOverlay(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }
        // The authored model is drawn once the handoff gives it any progress.
        if (modelProgress > 0.0001F) VharaxisBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick, limbSwingAmount, netHeadYaw, headPitch, modelProgress, state.forcedAnimation(), state.forcedAnimationTime());
    }

    private void renderVharaxisPlayerOverlay(PoseStack poseStack, MultiBufferSource buffers, int packedLight, float shellProgress, float shellAlpha) {
        // Both inputs are clamped to 0..1. Values at or below 0.0001 skip the pass, so a fully
        // hidden stage issues no draw.
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) return;
        // Progress maps to the nearest stage: 0.456 gives 45.6, which rounds to 46 and selects
        // stage_046.
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        float alpha = shellAlpha;

        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        // The parts are forced visible so the overlay covers the whole body even if parts were
        // hidden for this frame. The capture lets restore put back exactly what other layers
        // expect.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        poseStack.m_85836_();
        // The 1.012 scale is slightly larger than the host cover's 1.006, so the overlay shell
        // sits just outside the cover and both sit outside the skin.
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
        // The tint is white, so the texture colours pass through unchanged and only alpha fades
        // the shell.
        model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        // This pop matches the push above, so the scale does not leak into the Blockbench model
        // draw.
        poseStack.m_85849_();

        before.restore(model);
    }

    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers, int packedLight, float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) return;

        // The host cover runs 0.02 ahead of the shell: 0.456 becomes 0.476, which selects stage
        // 48. Anything from 0.98 up is capped at 1.0, which selects stage 100.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);
        float alpha = shellAlpha;

        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        poseStack.m_85836_();
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1F, 1F, 1F, alpha);
        poseStack.m_85849_();

        before.restore(model);
    }

    /**
     * All twelve parts are set, base parts and outer layers alike; the same set of twelve is
     * captured and restored by HostModelVisibility.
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
     * This is a snapshot of the twelve visibility flags, in the same part order as
     * setHostModelVisible.
     */
    private record HostModelVisibility(boolean head, boolean hat, boolean body, boolean jacket,
                                       boolean rightArm, boolean rightSleeve, boolean leftArm, boolean leftSleeve,
                                       boolean rightLeg, boolean rightPants, boolean leftLeg, boolean leftPants) {
        static HostModelVisibility capture(PlayerModel<?> m) {
            return new HostModelVisibility(m.f_102808_.f_104207_, m.f_102809_.f_104207_, m.f_102810_.f_104207_, m.f_103378_.f_104207_,
                    m.f_102811_.f_104207_, m.f_103375_.f_104207_, m.f_102812_.f_104207_, m.f_103374_.f_104207_,
                    m.f_102813_.f_104207_, m.f_103377_.f_104207_, m.f_102814_.f_104207_, m.f_103376_.f_104207_);
        }
        void restore(PlayerModel<?> m) {
            m.f_102808_.f_104207_ = head; m.f_102809_.f_104207_ = hat; m.f_102810_.f_104207_ = body; m.f_103378_.f_104207_ = jacket;
            m.f_102811_.f_104207_ = rightArm; m.f_103375_.f_104207_ = rightSleeve; m.f_102812_.f_104207_ = leftArm; m.f_103374_.f_104207_ = leftSleeve;
            m.f_102813_.f_104207_ = rightLeg; m.f_103377_.f_104207_ = rightPants; m.f_102814_.f_104207_ = leftLeg; m.f_103376_.f_104207_ = leftPants;
        }
    }
}
