/*
 * Adds a render layer to each player renderer that draws the Thalasel living-armor transformation
 * over the player. Each frame the layer checks TransformationHostRenderOverride and
 * isThalaselTransformation, then reads the player's RenderState from
 * ThalaselTransformationClientCache. TransformationModelHandoff turns that state's reveal into
 * shell progress, shell alpha and model progress. The layer draws a staged host-cover texture and
 * a staged overlay texture on the shared player model while a LivingArmorHeadPose is applied, then
 * passes the rest to ThalaselBlockbenchModel. Part visibility on the shared model is captured
 * before each textured pass and written back after it.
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
public final class ThalaselLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Indexed by stage 0 to 100, so each array has 101 entries; the static block fills them from
     * stage_000.png to stage_100.png through the %03d pattern, so any stage clamped to 0..100
     * indexes them directly.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];

    static {
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed", String.format("textures/entity/prince_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation("symbiotesunleashed", String.format("textures/entity/prince_player_overlay_transform/stage_%03d.png", i));
        }
    }

    private ThalaselLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Registered on the mod bus for the client only, as the class annotation sets. Attaches one
     * new layer to each skin's renderer and skips skins for which getSkin returns null.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new ThalaselLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns false for a null player. It also returns false when player.m_20145_() is true,
     * unless TransformationHostRenderOverride reports the player as temporarily hidden. For any
     * player other than the local one it only reads the cache's visual-present flag, so that state
     * has to be set by other callers.
     */
    public static boolean isThalaselTransformation(AbstractClientPlayer player) {
        if (player == null || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) return false;
        boolean active = ThalaselTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        // For the local player the cache target is pushed from SymbioteClientState on every call.
        // The target is true only when living armor is active and the variant id is exactly
        // "thalasel". setArmor does nothing when the target is unchanged, and the flag is read
        // again afterwards so a fresh toggle shows in the same frame.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean target = (SymbioteClientState.isLivingArmorActive() && "thalasel".equals(SymbioteClientState.getVariantId()));
            ThalaselTransformationClientCache.setArmor(player.m_20148_(), target);
            active = ThalaselTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    /**
     * Draw order is host cover first, then the overlay at a larger factor, then the Blockbench
     * model. The model is skipped while model progress is at or below 0.0001.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player)) return;
        if (!isThalaselTransformation(player)) return;
        ThalaselTransformationClientCache.RenderState state = ThalaselTransformationClientCache.renderState(player.m_20148_());
        float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());
        // The head pose applied here is restored in the finally block, so an exception from either
        // textured pass still puts the model's head back. The Blockbench model is drawn after that
        // restore.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(this.m_117386_(), player, partialTick);
        try {
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
            renderThalaselPlayerOverlay(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }
        if (modelProgress > 0.0001F) {
            ThalaselBlockbenchModel.render(poseStack, buffers, packedLight, player,
                    partialTick, limbSwingAmount, netHeadYaw, headPitch, modelProgress, state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    /**
     * Maps shell progress to one of the 101 overlay stages by rounding. For example, 0.456 becomes
     * 45.6, rounds to 46 and selects stage_046.png. Nothing is drawn when either clamped input is
     * at or below 0.0001.
     */
    private void renderThalaselPlayerOverlay(PoseStack poseStack, MultiBufferSource buffers,
                                             int packedLight, float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) return;
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        float alpha = shellAlpha;
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        // All twelve parts are forced visible for this pass whatever their earlier state. The
        // captured flags are written back afterwards so later layers see the model as it was.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        // Passes 1.012 on each axis, which is larger than the 1.006 the host cover uses.
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
        // The colour channels stay at 1.0, so only alpha carries the shell fade.
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        poseStack.m_85849_();
        before.restore(model);
    }

    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers,
                                 int packedLight, float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) return;
        // The cover runs 0.02 ahead of shell progress. For example, 0.456 becomes 0.476 and gives
        // stage 48. Any progress from 0.98 up selects stage_100.png because of the min with 1.0.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, shellAlpha);
        poseStack.m_85849_();
        before.restore(model);
    }

    /**
     * Sets the same twelve parts, in the same order, that HostModelVisibility records and
     * restores. A part added to one of these three lists has to be added to all of them.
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
     * Snapshot of the twelve f_104207_ flags, so a pass can force every part visible and then put
     * each flag back exactly as it was.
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
