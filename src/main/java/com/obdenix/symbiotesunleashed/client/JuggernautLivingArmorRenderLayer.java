/*
 * Draws the Juggernaut living-armor look on players in three passes: a staged host-cover texture,
 * then a staged player-overlay texture on the same player model, then a separate
 * JuggernautBlockbenchModel. All three are scaled by progress values derived from the reveal value
 * in JuggernautTransformationClientCache. addLayers attaches one instance of the layer to every
 * player skin renderer. Each frame, isJuggernautTransformation decides whether to draw; for the
 * local player it first pushes the desired armor state into the cache. The head pose and part
 * visibility of the shared player model are changed only for the duration of a pass and are then
 * restored.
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

/** Renders a host-model cover first, then a player-textured overlay in the same player model space. */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class JuggernautLivingArmorRenderLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Both arrays hold 101 entries, one for each integer stage from 0 to 100 inclusive, so any
     * stage index clamped to that range is valid. The locations are built once here rather than
     * being formatted on every frame.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];
    static {
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/predator_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/predator_player_overlay_transform/stage_%03d.png", i));
        }
    }

    private JuggernautLivingArmorRenderLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Runs once per player skin renderer that the event exposes. A null renderer for a skin key is
     * skipped, and the layer is added to every non-null renderer.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new JuggernautLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns false for a null player. It also returns false when m_20145_ holds for the player,
     * unless TransformationHostRenderOverride reports that the player is only temporarily hidden.
     */
    public static boolean isJuggernautTransformation(AbstractClientPlayer player) {
        if (player == null || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) {
            return false;
        }
        // For remote players the result rests entirely on cache state that is set elsewhere.
        boolean active = JuggernautTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player, whose id matches mc.f_91074_, is driven from SymbioteClientState.
        // It counts as active when living armor is on and the variant id is exactly "juggernaut".
        // setArmor is called on every check, but it returns early when the target does not change.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean desired = SymbioteClientState.isLivingArmorActive()
                    && "juggernaut".equals(SymbioteClientState.getVariantId());
            JuggernautTransformationClientCache.setArmor(player.m_20148_(), desired);
            // Visibility is read again because setArmor may just have started a GROWING or
            // SHRINKING transition, and that can change visualPresent.
            active = JuggernautTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    /**
     * Both gates must pass before anything is drawn. The three TransformationModelHandoff values
     * are all derived from the same reveal sample, so the cover, the overlay and the model stay in
     * step within a frame.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isJuggernautTransformation(player)) {
            return;
        }
        JuggernautTransformationClientCache.RenderState renderState =
                JuggernautTransformationClientCache.renderState(player.m_20148_());
        float shellProgress = TransformationModelHandoff.playerShellProgress(renderState.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(renderState.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(renderState.reveal());

        // The head and hat rotations are overwritten so that the textured passes follow the host's
        // head. The finally block restores them even if a pass throws, so no other layer sees the
        // altered pose.
        LivingArmorHeadPose.Snapshot pose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
            renderJuggernautPlayerOverlay(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        } finally {
            pose.restore();
        }

        // The model is drawn after the pose has been restored, and only when its progress is
        // meaningfully above zero. It receives the animation name and time chosen by the cache.
        if (modelProgress > 0.0001F) {
            JuggernautBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick,
                    limbSwingAmount, netHeadYaw, headPitch, modelProgress,
                    renderState.forcedAnimation(), renderState.forcedAnimationTime());
        }
    }

    /**
     * A pass does nothing when either clamped value is at or near zero. Example: shellProgress
     * 0.437 gives round(43.7) = 44, so the texture is stage_044. The alpha is passed as the colour
     * alpha, while RGB stays at 1.
     */
    private void renderJuggernautPlayerOverlay(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                               float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }

        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        float alpha = shellAlpha;
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // The current visibility of the twelve parts is saved before every part is forced visible.
        // Restoring it afterward keeps the flags that other layers and the main renderer depend
        // on.
        HostModelVisibility vis = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        poseStack.m_85836_();
        // The overlay uses a scale of 1.012, slightly larger than the cover's 1.006, so its shell
        // lies just outside the cover instead of overlapping it. The scale is confined between the
        // pose-stack calls at the start and end of this block.
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        poseStack.m_85849_();
        vis.restore(model);
    }

    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                 float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) return;

        // The cover runs 0.02 ahead of the overlay and is capped at 1. Example: progress 0.437
        // becomes 0.457 and gives stage 46, while progress 0.99 gives min(1, 1.01) × 100 = stage
        // 100.
        int stage = Mth.m_14045_(
                Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        HostModelVisibility vis = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        poseStack.m_85836_();
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, shellAlpha);
        poseStack.m_85849_();
        vis.restore(model);
    }

    /**
     * Writes the same f_104207_ flag on the twelve parts whose previous values HostModelVisibility
     * captures.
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
     * A value snapshot of the twelve f_104207_ flags, in the same order that capture reads them
     * and restore writes them back.
     */
    private record HostModelVisibility(boolean head, boolean hat, boolean body, boolean jacket,
                                       boolean rightArm, boolean rightSleeve,
                                       boolean leftArm, boolean leftSleeve,
                                       boolean rightLeg, boolean rightPants,
                                       boolean leftLeg, boolean leftPants) {
        static HostModelVisibility capture(PlayerModel<?> m) {
            return new HostModelVisibility(
                    m.f_102808_.f_104207_, m.f_102809_.f_104207_, m.f_102810_.f_104207_,
                    m.f_103378_.f_104207_, m.f_102811_.f_104207_, m.f_103375_.f_104207_,
                    m.f_102812_.f_104207_, m.f_103374_.f_104207_, m.f_102813_.f_104207_,
                    m.f_103377_.f_104207_, m.f_102814_.f_104207_, m.f_103376_.f_104207_);
        }

        void restore(PlayerModel<?> m) {
            m.f_102808_.f_104207_ = head; m.f_102809_.f_104207_ = hat;
            m.f_102810_.f_104207_ = body; m.f_103378_.f_104207_ = jacket;
            m.f_102811_.f_104207_ = rightArm; m.f_103375_.f_104207_ = rightSleeve;
            m.f_102812_.f_104207_ = leftArm; m.f_103374_.f_104207_ = leftSleeve;
            m.f_102813_.f_104207_ = rightLeg; m.f_103377_.f_104207_ = rightPants;
            m.f_102814_.f_104207_ = leftLeg; m.f_103376_.f_104207_ = leftPants;
        }
    }
}
