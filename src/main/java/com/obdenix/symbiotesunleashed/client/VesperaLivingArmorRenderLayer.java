/*
 * Draws Vespera's living-armor transformation on each player renderer, to which it is attached
 * once per skin when the mod bus fires the add-layers event. Each frame the render method checks
 * two gates, reads the player's timeline snapshot from VesperaTransformationClientCache and splits
 * its reveal into shell tone, shell alpha and model progress through TransformationModelHandoff.
 * Two staged textures, the host cover and then the player overlay, are drawn on the vanilla player
 * model while all twelve parts are forced visible and the head pose is replaced, and both are put
 * back afterwards. Once model progress is above zero, VesperaBlockbenchModel draws the separate
 * model with the cache's forced animation.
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
public final class VesperaLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * There are 101 slots because stages run from 0 to 100 inclusive, and index 7 resolves to
     * stage_007. The static block builds them once, so rendering only indexes the arrays.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];
    static {
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed", String.format("textures/entity/vespera_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation("symbiotesunleashed", String.format("textures/entity/vespera_player_overlay_transform/stage_%03d.png", i));
        }
    }

    private VesperaLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            var renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null) renderer.m_115326_(new VesperaLivingArmorRenderLayer(renderer));
        }
    }

    public static boolean isVesperaTransformation(AbstractClientPlayer player) {
        if (player == null) return false;
        // Invisible players get no armor unless they are only temporarily hidden by the host render override.
        if (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) return false;
        boolean visual = VesperaTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        var mc = Minecraft.m_91087_();
        // Only for the player whose UUID matches mc.f_91074_ is the cache target refreshed here,
        // from the living-armor flag and the "vespera" variant id. That refresh starts or reverses
        // the timeline, so visual is read again afterwards. Other players show only what earlier
        // setArmor calls stored.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean targetActive = SymbioteClientState.isLivingArmorActive() && "vespera".equals(SymbioteClientState.getVariantId());
            VesperaTransformationClientCache.setArmor(player.m_20148_(), targetActive);
            visual = VesperaTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return visual;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // With || the second check is skipped when the first fails, so the local player's target
        // refresh in isVesperaTransformation runs only once the override allows the layer.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isVesperaTransformation(player)) return;
        var state = VesperaTransformationClientCache.renderState(player.m_20148_());
        float playerTone = TransformationModelHandoff.playerShellProgress(state.reveal());
        float playerAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelReveal = TransformationModelHandoff.modelProgress(state.reveal());

        // The head pose is restored in finally even if a pass throws. The Blockbench model is
        // drawn only after that restore.
        var previousHeadPose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            renderHostCover(poseStack, buffers, packedLight, playerTone, playerAlpha);
            // The overlay stages are drawn through the player model's own UV layout.
            renderVesperaPlayerOverlay(poseStack, buffers, packedLight, playerTone, playerAlpha);
        } finally { previousHeadPose.restore(); }
        if (modelReveal > 0.0001F)
            VesperaBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick, limbSwingAmount, netHeadYaw, headPitch, modelReveal, state.forcedAnimation(), state.forcedAnimationTime());
    }

    /**
     * Draws the staged player overlay texture on the vanilla player rig, scaled slightly above the
     * body so it follows the player's pose and animations.
     */
    private void renderVesperaPlayerOverlay(PoseStack poseStack, MultiBufferSource buffers, int packedLight, float playerTone, float playerAlpha) {
        // Clamping first keeps the frame index valid for out-of-range handoff values, and a tone
        // or alpha within 0.0001 of zero draws nothing.
        playerTone = Mth.m_14036_(playerTone, 0.0F, 1.0F); playerAlpha = Mth.m_14036_(playerAlpha, 0.0F, 1.0F);
        if (playerTone <= 0.0001F || playerAlpha <= 0.0001F) return;
        // Tone maps to the nearest stage: 0.456 gives round(45.6) = 46, which is stage_046.
        int frame = Mth.m_14045_(Math.round(playerTone * 100.0F), 0, 100);
        float alpha = playerAlpha;
        var bodyModel = m_117386_();
        // Part visibility is snapshotted before every part is forced on, so the texture covers the
        // whole body even where the renderer hid parts. The snapshot is restored in finally.
        var visibility = HostModelVisibility.capture(bodyModel); setHostModelVisible(bodyModel, true);
        poseStack.m_85836_();
        try {
            // At 1.012 this pass sits just outside the host cover drawn at 1.006, so the two
            // textures are not on the same surface. The pop in finally keeps the scale from
            // leaking to later layers.
            poseStack.m_85841_(1.012F, 1.012F, 1.012F);
            var consumer = buffers.m_6299_(RenderType.m_110473_(PLAYER_OVERLAY_STAGES[frame]));
            bodyModel.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        } finally { poseStack.m_85849_(); visibility.restore(bodyModel); }
    }

    /**
     * Draws the staged host cover texture on the vanilla player rig; its stage runs slightly ahead
     * of the shell progress.
     */
    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers, int packedLight, float playerTone, float playerAlpha) {
        playerTone = Mth.m_14036_(playerTone, 0.0F, 1.0F); playerAlpha = Mth.m_14036_(playerAlpha, 0.0F, 1.0F);
        if (playerTone <= 0.0001F || playerAlpha <= 0.0001F) return;
        // The cover runs two stages ahead of the overlay: tone 0.456 becomes 0.476, which is
        // stage_048, and tone 0.99 caps at 1.0, which is stage_100.
        int frame = Mth.m_14045_(Math.round(Math.min(1.0F, playerTone + 0.02F) * 100.0F), 0, 100);
        var bodyModel = m_117386_();
        var visibility = HostModelVisibility.capture(bodyModel); setHostModelVisible(bodyModel, true);
        poseStack.m_85836_();
        try {
            poseStack.m_85841_(1.006F, 1.006F, 1.006F);
            var consumer = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[frame]));
            bodyModel.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, playerAlpha);
        } finally { poseStack.m_85849_(); visibility.restore(bodyModel); }
    }

    private static void setHostModelVisible(PlayerModel<?> model, boolean visible) {
        model.f_102808_.f_104207_ = visible; model.f_102809_.f_104207_ = visible;
        model.f_102810_.f_104207_ = visible; model.f_103378_.f_104207_ = visible;
        model.f_102811_.f_104207_ = visible; model.f_103375_.f_104207_ = visible;
        model.f_102812_.f_104207_ = visible; model.f_103374_.f_104207_ = visible;
        model.f_102813_.f_104207_ = visible; model.f_103377_.f_104207_ = visible;
        model.f_102814_.f_104207_ = visible; model.f_103376_.f_104207_ = visible;
    }

    /**
     * capture and restore must pair the same field with the same component; otherwise one part's
     * flag would be written back onto another part.
     */
    private record HostModelVisibility(boolean head, boolean hat, boolean body, boolean jacket,
                                       boolean rightArm, boolean rightSleeve, boolean leftArm,
                                       boolean leftSleeve, boolean rightLeg, boolean rightPants,
                                       boolean leftLeg, boolean leftPants) {
        static HostModelVisibility capture(PlayerModel<?> model) {
            return new HostModelVisibility(model.f_102808_.f_104207_, model.f_102809_.f_104207_,
                    model.f_102810_.f_104207_, model.f_103378_.f_104207_,
                    model.f_102811_.f_104207_, model.f_103375_.f_104207_,
                    model.f_102812_.f_104207_, model.f_103374_.f_104207_,
                    model.f_102813_.f_104207_, model.f_103377_.f_104207_,
                    model.f_102814_.f_104207_, model.f_103376_.f_104207_);
        }
        void restore(PlayerModel<?> model) {
            model.f_102808_.f_104207_ = head; model.f_102809_.f_104207_ = hat;
            model.f_102810_.f_104207_ = body; model.f_103378_.f_104207_ = jacket;
            model.f_102811_.f_104207_ = rightArm; model.f_103375_.f_104207_ = rightSleeve;
            model.f_102812_.f_104207_ = leftArm; model.f_103374_.f_104207_ = leftSleeve;
            model.f_102813_.f_104207_ = rightLeg; model.f_103377_.f_104207_ = rightPants;
            model.f_102814_.f_104207_ = leftLeg; model.f_103376_.f_104207_ = leftPants;
        }
    }
}
