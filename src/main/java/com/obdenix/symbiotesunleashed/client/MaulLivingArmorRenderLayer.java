/*
 * Adds a render layer to each player renderer the layer event offers and draws the Maul
 * living-armor look over the player. On each render call the layer checks
 * TransformationHostRenderOverride and isMaulTransformation. It reads the player's RenderState
 * from MaulTransformationClientCache and turns its reveal into shell progress, shell alpha and
 * model progress through TransformationModelHandoff. It then redraws the parent model twice with
 * staged textures (host cover, then player overlay) while LivingArmorHeadPose is applied, and
 * finally hands off to MaulBlockbenchModel. The player model belongs to the parent renderer, so
 * part visibility is captured before each shell pass and restored after it.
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
public final class MaulLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Indexed by stage 0 to 100: index i loads stage_%03d, so stage 7 is stage_007.png. Both
     * arrays are filled once in the static block, so no ResourceLocation is built during a render.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];

    static {
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed", String.format("textures/entity/maul_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation("symbiotesunleashed", String.format("textures/entity/maul_player_overlay_transform/stage_%03d.png", i));
        }
    }

    private MaulLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Runs on the mod event bus on the client only. For each skin name the event lists, it
     * attaches a fresh layer instance to that renderer through m_115326_, and skips names that
     * return no renderer.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new MaulLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Goes by the cache's visualPresent flag rather than the target state, so a player who is
     * still shrinking out still counts. Returns false for null, and when m_20145_ is true unless
     * TransformationHostRenderOverride.isTemporarilyHidden reports the player.
     */
    public static boolean isMaulTransformation(AbstractClientPlayer player) {
        if (player == null || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) {
            return false;
        }
        // For any player other than the one held in f_91074_, the stored cache state alone decides
        // the result.
        boolean active = MaulTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        // For the player in the client's f_91074_ field, the cache target is pushed from
        // SymbioteClientState on every call: living armor must be active and the variant id
        // exactly "maul". visualPresent is then read again so it reflects any phase setArmor just
        // started. setArmor returns early when the target is unchanged, so repeating this each
        // frame only advances the timeline.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean target = SymbioteClientState.isLivingArmorActive() && "maul".equals(SymbioteClientState.getVariantId());
            MaulTransformationClientCache.setArmor(player.m_20148_(), target);
            active = MaulTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    /**
     * Draws nothing unless both guards pass. The head pose is applied before the two shell passes
     * and restored in finally even if a pass throws. The Blockbench model is drawn only after that
     * restore, and only when modelProgress exceeds 0.0001.
     */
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
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isMaulTransformation(player)) {
            return;
        }
        // All three values derive from the same reveal, so cover, overlay and model stay in step
        // within one frame.
        MaulTransformationClientCache.RenderState state = MaulTransformationClientCache.renderState(player.m_20148_());
        float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());

        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            // Order matters: the host cover is submitted first at scale 1.006, then the overlay at
            // 1.012, so the overlay encloses the cover.
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
            renderMaulPlayerOverlay(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }

        if (modelProgress > 0.0001F) {
            MaulBlockbenchModel.render(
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
    }

    /**
     * Redraws the parent model with the overlay texture for the current stage, tinted white with
     * alpha shellAlpha. The stage is progress times 100, rounded: progress 0.456 gives 45.6,
     * rounds to 46 and picks stage_046. Bounding the stage to 0..100 keeps the index inside
     * PLAYER_OVERLAY_STAGES.
     */
    private void renderMaulPlayerOverlay(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            float shellProgress,
            float shellAlpha
    ) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        // At or below 0.0001 either value counts as nothing to draw, so the pass ends before the
        // model is touched.
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        float alpha = shellAlpha;
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // Visibility is captured before every part is forced visible, so parts the parent had
        // hidden are hidden again afterwards. The restore runs in finally together with the
        // closing pose call.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        try {
            poseStack.m_85841_(1.012F, 1.012F, 1.012F);
            VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
            model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        } finally {
            poseStack.m_85849_();
            before.restore(model);
        }
    }

    /**
     * Same pass as the overlay, but with the host-cover texture set and a stage 0.02 ahead of
     * progress, capped at 1.0 before scaling. Progress 0.456 becomes 0.476, rounds to 48 and
     * selects stage_048. Progress 0.99 becomes 1.01, is capped to 1.0 and gives stage 100.
     */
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
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        try {
            // Slightly below the overlay's 1.012 so the two shells do not share the same surface.
            poseStack.m_85841_(1.006F, 1.006F, 1.006F);
            VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
            model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, shellAlpha);
        } finally {
            poseStack.m_85849_();
            before.restore(model);
        }
    }

    /**
     * Sets the same twelve part flags, in the same order, that HostModelVisibility captures and
     * restores. Adding a part here needs a matching record component and matching lines in capture
     * and restore.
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
     * Snapshot of the twelve part flags taken before a shell pass. Component order matches the
     * field order in capture, restore and setHostModelVisible; a mismatch would swap flags between
     * parts.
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
