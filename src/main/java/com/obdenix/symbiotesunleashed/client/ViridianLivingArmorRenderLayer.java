/*
 * Adds a layer to each player renderer that draws the Viridian transformation over the player
 * every frame. isViridianTransformation decides whether to draw; for the player in mc.f_91074_ it
 * first pushes the target state from SymbioteClientState into ViridianTransformationClientCache.
 * TransformationModelHandoff turns the cached reveal into a shell progress and alpha for the host
 * cover, and into a progress for the Blockbench model. The host cover redraws the player's own
 * model slightly enlarged with one of 101 staged textures, forcing its parts visible and then
 * restoring them.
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
public final class ViridianLivingArmorRenderLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Indexed by round(shellProgress * 100), so each index from 0 to 100 has a texture; for
     * example, 0.374 uses stage_37.png.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    static {
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation(
                "symbiotesunleashed",
                "textures/entity/host_cover_transform/stage_" + i + ".png");
        }
    }

    private ViridianLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin's renderer gets its own layer instance, and the cast assumes every one is a
        // PlayerRenderer.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null) renderer.m_115326_(new ViridianLivingArmorRenderLayer(renderer));
        }
    }

    public static boolean isViridianTransformation(AbstractClientPlayer player) {
        // Players for which m_20145_ holds are skipped unless TransformationHostRenderOverride
        // reports them as temporarily hidden.
        if (player == null || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) return false;
        boolean active = ViridianTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        // For the player in mc.f_91074_, the cache target follows the living-armor state and the
        // "viridian" variant on every call, and presence is read again after setArmor; other
        // players' entries are read as they stand.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean target = SymbioteClientState.isLivingArmorActive()
                    && "viridian".equals(SymbioteClientState.getVariantId());
            ViridianTransformationClientCache.setArmor(player.m_20148_(), target);
            active = ViridianTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player)) return;
        if (!isViridianTransformation(player)) return;
        ViridianTransformationClientCache.RenderState state =
                ViridianTransformationClientCache.renderState(player.m_20148_());
        float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());

        // The head pose is undone in finally, so later rendering sees the original pose even if
        // drawing the cover throws.
        var headPose = LivingArmorHeadPose.apply(this.m_117386_(), player, partialTick);
        try {
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }

        // The Blockbench model is skipped while its progress is negligible, and it receives the
        // forced animation name and time from the cache.
        if (modelProgress > 0.0001F) {
            ViridianBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick,
                    limbSwingAmount, netHeadYaw, headPitch, modelProgress,
                    state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    /**
     * Draws the host player model slightly enlarged with the cover texture
     * matching the current shell progress.
     */
    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers,
                                 int packedLight, float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        // Nothing is drawn when either value is negligible after clamping to 0..1.
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) return;
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);

        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        // The twelve part flags are saved and then forced on, so the cover covers every part even
        // if other code hid some; the saved flags are put back afterwards.
        HostModelVisibility previous = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        poseStack.m_85836_();
        // The 1.008 scale inside the pushed pose places the cover just outside the base model, and
        // the scale is popped before returning.
        poseStack.m_85841_(1.008F, 1.008F, 1.008F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        // shellAlpha is the alpha of the color, so the cover fades with it.
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, shellAlpha);
        poseStack.m_85849_();

        previous.restore(model);
    }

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
     * Snapshot of the f_104207_ flags of the twelve parts setHostModelVisible touches, in the same
     * order.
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
