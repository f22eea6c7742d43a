/*
 * Draws a staged, texture-swapped shell over players in the royal living-armor transformation,
 * then hands off to a separate model once the transformation is far enough along. On each render
 * the layer checks visibility and reads the per-player timeline from
 * PrinceTransformationClientCache. TransformationModelHandoff turns that timeline's reveal value
 * into shell progress, shell alpha and model progress. The shell is two passes over the player's
 * own model, a host cover and a slightly larger overlay, each picking one of 101 numbered stage
 * textures. Head pose and model-part visibility are changed only for the length of a draw and then
 * put back.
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
public final class PrinceLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * One texture per whole percent of progress, indexed 0 to 100, so any clamped stage index is
     * in bounds.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];

    static {
        // %03d pads the index to three digits, so i = 7 yields stage_007.png and i = 100 yields
        // stage_100.png; both arrays are filled once when the class loads.
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/prince_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/prince_player_overlay_transform/stage_%03d.png", i));
        }
    }

    private PrinceLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Runs on the mod event bus, on the client only; each skin name the event lists gets its own
     * layer instance built around its renderer, and names with no renderer are skipped.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new PrinceLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns false for null, or when m_20145_ is true unless TransformationHostRenderOverride
     * reports the player as temporarily hidden. For the local player the cache is first refreshed
     * from SymbioteClientState, so calling this each frame is what starts and stops the local
     * timeline; other players are read from the cache as it stands.
     */
    public static boolean isBasicRoyalTransformation(AbstractClientPlayer player) {
        if (player == null || (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))) {
            return false;
        }
        boolean active = PrinceTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            // Only the royal variant counts; setArmor returns early on an unchanged value, so this
            // per-frame write restarts nothing.
            boolean localActive = SymbioteClientState.isLivingArmorActive() && "royal".equals(SymbioteClientState.getVariantId());
            PrinceTransformationClientCache.setArmor(player.m_20148_(), localActive);
            // Re-read after the write, because setArmor may have just begun a grow or shrink
            // phase.
            active = PrinceTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    /**
     * The host cover is drawn before the overlay so the larger overlay lands on top, both under
     * the head pose from LivingArmorHeadPose; the Blockbench model is drawn only after that pose
     * is restored.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isBasicRoyalTransformation(player)) {
            return;
        }
        // All three progress values derive from the single reveal value, so shell and model follow
        // the same timeline.
        PrinceTransformationClientCache.RenderState state = PrinceTransformationClientCache.renderState(player.m_20148_());
        float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(this.m_117386_(), player, partialTick);
        // The finally block restores the head pose even if a draw throws.
        try {
            renderHostCover(poseStack, buffer, packedLight, shellProgress, shellAlpha);
            renderPrincePlayerOverlay(poseStack, buffer, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }
        // The tiny threshold skips the model while its progress is effectively zero; it receives
        // the forced animation name and time computed by the cache.
        if (modelProgress > 0.0001F) {
            PrinceBlockbenchModel.render(poseStack, buffer, packedLight, player, partialTick,
                    limbSwingAmount, netHeadYaw, headPitch, modelProgress,
                    state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    /**
     * Both inputs are clamped to 0..1, and the pass is skipped when either is at or below 0.0001,
     * so a fully faded shell issues no draw.
     */
    private void renderPrincePlayerOverlay(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                           float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }
        // Rounds to the nearest stage: progress 0.456 becomes 45.6, rounds to 46, and selects
        // stage_046.
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        float alpha = shellAlpha;
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        // All twelve parts are forced visible so the texture covers each of them even if they were
        // hidden; the captured flags are written back afterwards so the model leaves in the state
        // it arrived in.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        // Slightly larger than the host cover so the overlay sits on top of it.
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer out = buffer.m_6299_(RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        poseStack.m_85849_();
        before.restore(model);
    }

    /**
     * Same steps as the overlay pass, but with the cover textures, the smaller scale and
     * shellAlpha used directly.
     */
    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                 float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }
        // The cover runs two stages ahead of the overlay: 0.456 becomes 0.476, then 47.6, rounding
        // to stage 48, while 0.99 caps at 1.0 and stage 100.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        // Slightly inflated so the cover sits just above the player's skin.
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer out = buffer.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, shellAlpha);
        poseStack.m_85849_();
        before.restore(model);
    }

    /**
     * Sets f_104207_ to the same value on the twelve parts that HostModelVisibility saves and
     * restores.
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

    private record HostModelVisibility(boolean head, boolean hat, boolean body, boolean jacket,
                                       boolean rightArm, boolean rightSleeve,
                                       boolean leftArm, boolean leftSleeve,
                                       boolean rightLeg, boolean rightPants,
                                       boolean leftLeg, boolean leftPants) {
        static HostModelVisibility capture(PlayerModel<?> m) {
            return new HostModelVisibility(m.f_102808_.f_104207_, m.f_102809_.f_104207_, m.f_102810_.f_104207_,
                    m.f_103378_.f_104207_, m.f_102811_.f_104207_, m.f_103375_.f_104207_, m.f_102812_.f_104207_,
                    m.f_103374_.f_104207_, m.f_102813_.f_104207_, m.f_103377_.f_104207_, m.f_102814_.f_104207_,
                    m.f_103376_.f_104207_);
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
