/*
 * Draws the Veyl and Nexus living-armor transformations over players, using two layers per skin
 * renderer, each bound to one variant id, with that variant's 101 overlay textures built once in
 * the constructor. Each frame a layer decides whether its variant is visible, then reads that
 * variant's cache for a reveal amount and any forced animation. TransformationModelHandoff turns
 * the reveal into shell progress, shell alpha and model progress. The shell pass draws a shared
 * host-cover texture and then the variant overlay on the vanilla player model, with head pose and
 * part visibility put back afterwards. The Blockbench model follows only once model progress
 * passes a small threshold.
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
public final class ImportedRoyalLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final String variantId;
    /**
     * Index i holds stage_i, zero-padded to three digits, for i from 0 to 100, which matches the
     * stage numbers chosen from shell progress.
     */
    private final ResourceLocation[] playerOverlayStages = new ResourceLocation[101];
/**
 * Shared by both variants, unlike the per-instance overlay array, because its path holds no
 * variant id.
 */
private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
static {
    for (int i = 0; i <= 100; i++) {
        HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                String.format("textures/entity/maeve_host_cover_transform/stage_%03d.png", i));
    }
}

    private ImportedRoyalLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, String variantId) {
        super(parent);
        this.variantId = variantId;
        for (int i = 0; i <= 100; i++) {
            this.playerOverlayStages[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/%s_player_overlay_transform/stage_%03d.png", variantId, i));
        }
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            @SuppressWarnings("unchecked")
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                // The order of these two calls sets the order the layers run in, and each layer
                // returns early unless its own variant is active.
                renderer.m_115326_(new ImportedRoyalLivingArmorRenderLayer(renderer, "veyl"));
                renderer.m_115326_(new ImportedRoyalLivingArmorRenderLayer(renderer, "nexus"));
            }
        }
    }

    /**
     * For the local player this first writes the current active flag into the variant's cache, so
     * the answer always comes from the cache's armor-visual flag. For other players it only reads
     * the cache. Any id other than "veyl" is treated as Nexus.
     */
    private static boolean transformation(AbstractClientPlayer player, String variantId) {
        // A player matching the first check is still shown while TransformationHostRenderOverride
        // reports them as temporarily hidden.
        if (player == null || (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean active = SymbioteClientState.isLivingArmorActive()
                    && variantId.equals(SymbioteClientState.getVariantId());
            if ("veyl".equals(variantId)) {
                VeylTransformationClientCache.setArmor(player.m_20148_(), active);
            } else {
                NexusTransformationClientCache.setArmor(player.m_20148_(), active);
            }
        }
        return "veyl".equals(variantId)
                ? VeylTransformationClientCache.isArmorVisualPresent(player.m_20148_())
                : NexusTransformationClientCache.isArmorVisualPresent(player.m_20148_());
    }

    public static boolean isVeylTransformation(AbstractClientPlayer player) {
        return transformation(player, "veyl");
    }

    public static boolean isNexusTransformation(AbstractClientPlayer player) {
        return transformation(player, "nexus");
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !transformation(player, variantId)) {
            return;
        }
        float reveal;
        String forcedAnimation;
        double forcedTime;
        if ("veyl".equals(variantId)) {
            VeylTransformationClientCache.RenderState state = VeylTransformationClientCache.renderState(player.m_20148_());
            reveal = state.reveal();
            forcedAnimation = state.forcedAnimation();
            forcedTime = state.forcedAnimationTime();
        } else {
            NexusTransformationClientCache.RenderState state = NexusTransformationClientCache.renderState(player.m_20148_());
            reveal = state.reveal();
            forcedAnimation = state.forcedAnimation();
            forcedTime = state.forcedAnimationTime();
        }
        // All three values derive from the single reveal value, which keeps the shell fade and the
        // model growth in step.
        float shellProgress = TransformationModelHandoff.playerShellProgress(reveal);
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(reveal);
        float modelProgress = TransformationModelHandoff.modelProgress(reveal);

        // The head pose applied here is restored in finally, even if a shell pass throws, and
        // before the Blockbench model draws.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            // The host cover is drawn before the variant overlay, and the overlay's slightly
            // larger scale keeps it just outside the cover.
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
            renderImportedPlayerOverlay(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }
        // Skips the model while its progress is effectively zero.
        if (modelProgress > 0.0001F) {
            if ("veyl".equals(variantId)) {
                VeylBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick, limbSwingAmount, netHeadYaw, headPitch, modelProgress, forcedAnimation, forcedTime);
            } else {
                NexusBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick, limbSwingAmount, netHeadYaw, headPitch, modelProgress, forcedAnimation, forcedTime);
            }
        }
    }

    private void renderImportedPlayerOverlay(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                             float shellProgress, float shellAlpha) {
        // Both inputs are clamped to 0..1, and a near-zero shell or alpha skips the whole pass.
        float shell = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        float alpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shell <= 0.0001F || alpha <= 0.0001F) {
            return;
        }
        // Example: shell 0.374 rounds to stage 37, and shell 1.0 gives stage 100, the last index
        // in the array.
        int stage = Mth.m_14045_(Math.round(shell * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // Captures every part's visibility flag first, then forces all twelve on so the overlay
        // covers the whole body even if other code hid parts, and restores the flags in finally.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        try {
            // The scale of 1.012 is larger than the host cover's 1.006, so this shell sits outside
            // the cover.
            poseStack.m_85841_(1.012F, 1.012F, 1.012F);
            VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(playerOverlayStages[stage]));
            model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        } finally {
            poseStack.m_85849_();
            before.restore(model);
        }
    }

    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers, int packedLight, float shellProgress, float shellAlpha) {
        float shell = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        float alpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shell <= 0.0001F || alpha <= 0.0001F) {
            return;
        }
        // The host cover runs two stages ahead: shell 0.37 becomes 0.39 and stage 39. The min cap
        // makes shell 0.99 give stage 100 rather than 101.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shell + 0.02F) * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        try {
            poseStack.m_85841_(1.006F, 1.006F, 1.006F);
            VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
            model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        } finally {
            poseStack.m_85849_();
            before.restore(model);
        }
    }

    /**
     * Writes the same flag on the twelve parts that HostModelVisibility captures and restores, so
     * the two lists must name the same parts.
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
     * A snapshot of the twelve part flags, in the same order setHostModelVisible writes them, so
     * one render pass can undo its visibility changes.
     */
    private record HostModelVisibility(
            boolean head, boolean hat, boolean body, boolean jacket,
            boolean rightArm, boolean rightSleeve, boolean leftArm, boolean leftSleeve,
            boolean rightLeg, boolean rightPants, boolean leftLeg, boolean leftPants
    ) {
        static HostModelVisibility capture(PlayerModel<?> m) {
            return new HostModelVisibility(
                    m.f_102808_.f_104207_, m.f_102809_.f_104207_, m.f_102810_.f_104207_, m.f_103378_.f_104207_,
                    m.f_102811_.f_104207_, m.f_103375_.f_104207_, m.f_102812_.f_104207_, m.f_103374_.f_104207_,
                    m.f_102813_.f_104207_, m.f_103377_.f_104207_, m.f_102814_.f_104207_, m.f_103376_.f_104207_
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
