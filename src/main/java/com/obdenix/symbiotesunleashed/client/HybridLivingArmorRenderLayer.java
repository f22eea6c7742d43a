/*
 * Draws the hybrid living-armor look over player models. For each player, the layer asks
 * HybridTransformationClientCache whether the armor visual is present. It then draws two slightly
 * enlarged texture shells, each picked from 101 preloaded stages according to the transformation's
 * reveal. Last, it hands off to HybridBlockbenchModel once the model progress passes a small
 * threshold. For the local player, the cache target is set from SymbioteClientState on each render
 * call. Both shell passes force every player model part visible and put back the earlier
 * visibility afterwards, and the head pose is restored even if a shell pass throws.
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

@Mod.EventBusSubscriber(modid = "symbiotesunleashed",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
@SuppressWarnings("null")
public final class HybridLivingArmorRenderLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Indexed by stage 0 to 100 inclusive, hence 101 entries; the static block builds them once so
     * rendering never formats strings.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES =
            new ResourceLocation[101];

    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES =
            new ResourceLocation[101];

    static {
        // Example: i = 7 gives stage_007.png because %03d zero-pads to three digits.
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation(
                    "symbiotesunleashed",
                    String.format("textures/entity/hybrid_host_cover_transform/stage_%03d.png", i)
            );

            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation(
                    "symbiotesunleashed",
                    String.format("textures/entity/hybrid_player_overlay_transform/stage_%03d.png", i)
            );
        }
    }

    private HybridLivingArmorRenderLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Runs on the mod bus and attaches one new layer instance to every player skin renderer the
     * event lists, skipping any null renderer.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);

            if (renderer != null) {
                renderer.m_115326_(new HybridLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * True for exactly "hybrid" or any id with the "hybrid|" prefix. A null id gives false without
     * throwing, because equals on the literal accepts null and the && short-circuits before
     * startsWith.
     */
    public static boolean isHybridId(String id) {
        return "hybrid".equals(id) || id != null && id.startsWith("hybrid|");
    }

    /**
     * Returns false for a null player, and for a player whose m_20145_ is true unless
     * TransformationHostRenderOverride reports them as temporarily hidden. Other players are
     * answered from the cache alone.
     */
    public static boolean isHybridTransformation(AbstractClientPlayer player) {
        if (player == null || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) {
            return false;
        }

        boolean active = HybridTransformationClientCache.isArmorVisualPresent(player.m_20148_());

        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's variant is known directly here. setArmor returns early when the
        // target is unchanged, so calling it on each render mostly just advances the timeline.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean target = SymbioteClientState.isLivingArmorActive()
                    && isHybridId(SymbioteClientState.getVariantId());
            HybridTransformationClientCache.setArmor(player.m_20148_(), target);
            // Read again because a target change can switch the phase; for example, starting
            // SHRINKING keeps the visual present while reveal falls.
            active = HybridTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }

        return active;
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isHybridTransformation(player)) {
            return;
        }

        HybridTransformationClientCache.RenderState state =
                HybridTransformationClientCache.renderState(player.m_20148_());
        // All three values derive from the same reveal, so the shells and the model stay in step.
        float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());

        // The head pose is applied to the parent model only around the shell passes and restored
        // in finally, before HybridBlockbenchModel renders.
        LivingArmorHeadPose.Snapshot headPose =
                LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            // The cover is drawn first at scale 1.006, then the overlay at 1.012, so the overlay's
            // surfaces lie just outside the cover's.
            renderHostCover(
                    poseStack,
                    buffers,
                    packedLight,
                    shellProgress,
                    shellAlpha
            );

            renderHybridPlayerOverlay(
                    poseStack,
                    buffers,
                    packedLight,
                    shellProgress,
                    shellAlpha
            );
        } finally {
            headPose.restore();
        }

        // Below this threshold the Blockbench model is skipped entirely.
        if (modelProgress <= 0.0001F) {
            return;
        }

        HybridBlockbenchModel.render(
                poseStack,
                buffers,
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

    private void renderHybridPlayerOverlay(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            float shellProgress,
            float shellAlpha
    ) {
        // Clamped here because the handoff curves are not checked by this method; the stage index
        // is clamped again below as well.
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);

        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);

        if (shellProgress <= 0.0001F
                || shellAlpha <= 0.0001F) {
            return;
        }

        // Example: progress 0.456 gives round(45.6) = 46, so PLAYER_OVERLAY_STAGES[46] is used;
        // the int clamp keeps the index within the 101-entry array.
        int stage = Mth.m_14045_(
                Math.round(shellProgress * 100.0F),
                0,
                100
        );

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // Visibility is captured before every part is forced on, so parts hidden by other code
        // come back unchanged after this pass.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        // The push and the pop in finally are paired so this scale cannot leak into later layers.
        poseStack.m_85836_();

        try {
            // 1.2% larger than the base model so the shell surrounds the skin instead of
            // coinciding with it.
            poseStack.m_85841_(1.012F, 1.012F, 1.012F);

            VertexConsumer out = buffers.m_6299_(
                    RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage])
            );

            model.m_7695_(
                    poseStack,
                    out,
                    packedLight,
                    OverlayTexture.f_118083_,
                    1.0F,
                    1.0F,
                    1.0F,
                    shellAlpha
            );
        } finally {
            poseStack.m_85849_();
            before.restore(model);
        }
    }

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

        // The cover runs two stages ahead of progress: 0.5 gives min(1, 0.52) * 100 = 52, and any
        // progress from 0.98 up reaches stage 100.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        poseStack.m_85836_();

        try {
            poseStack.m_85841_(1.006F, 1.006F, 1.006F);

            VertexConsumer out = buffers.m_6299_(
                    RenderType.m_110473_(HOST_COVER_STAGES[stage])
            );

            model.m_7695_(
                    poseStack,
                    out,
                    packedLight,
                    OverlayTexture.f_118083_,
                    1.0F,
                    1.0F,
                    1.0F,
                    shellAlpha
            );
        } finally {
            poseStack.m_85849_();
            before.restore(model);
        }
    }

    /**
     * Sets all twelve parts, the base parts and their outer layers alike, with the same field
     * pairs that HostModelVisibility reads and writes.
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
     * Snapshot of the twelve part visibility flags. restore must write each field to the same part
     * that capture read it from, or parts would swap visibility.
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
                    m.f_103376_.f_104207_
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
