/*
 * Draws the netherrack living-armor look on players as an extra layer that is added to every
 * player renderer variant when layers are registered. Each frame it checks whether the player
 * should show the transformation and reads a render state from NetherackTransformationClientCache.
 * It passes that state's reveal value through TransformationModelHandoff to get a cover progress,
 * a cover alpha and a model progress. The cover step picks one of 101 staged textures and redraws
 * the player model slightly enlarged, with LivingArmorHeadPose applied around it. After the cover,
 * NetherackBlockbenchModel draws the armor with the cache's forced animation name and time.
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
public final class NetherackLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * One texture per whole percent of cover progress, from 0 to 100 inclusive, which is why there
     * are 101 slots.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];

    static {
        // The bound is inclusive so that stage_100 exists, since renderHostCover can round up to
        // index 100.
        for (int stage = 0; stage <= 100; stage++) {
            HOST_COVER_STAGES[stage] = new ResourceLocation("symbiotesunleashed", "textures/entity/host_cover_transform/stage_" + stage + ".png");
        }
    }

    private NetherackLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin's renderer gets its own layer instance, built around that renderer; a null
        // renderer is skipped.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new NetherackLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns false for a null player, and for a player where m_20145_ is true unless
     * TransformationHostRenderOverride reports that player as temporarily hidden. For the local
     * player, the cache entry is first updated from SymbioteClientState (living armor active and
     * variant "netherrack"), and the answer is read again after that update.
     */
    public static boolean isNetherackTransformation(AbstractClientPlayer player) {
        if (player == null || (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))) return false;
        boolean active = NetherackTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean localActive = SymbioteClientState.isLivingArmorActive() && "netherrack".equals(SymbioteClientState.getVariantId());
            // setArmor returns early when the target is unchanged, so calling it every frame only
            // starts a transition when the local state actually flips.
            NetherackTransformationClientCache.setArmor(player.m_20148_(), localActive);
            active = NetherackTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Both gates must pass: the override can block this layer even while the transformation is
        // active.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isNetherackTransformation(player)) return;
        NetherackTransformationClientCache.RenderState renderState = NetherackTransformationClientCache.renderState(player.m_20148_());
        // All three values come from the same reveal, so the cover and the model stay in step with
        // one timeline.
        float shellProgress = TransformationModelHandoff.playerShellProgress(renderState.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(renderState.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(renderState.reveal());
        // The head pose is restored in a finally block, so the model's head is not left altered if
        // the cover draw throws.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }
        // The Blockbench model is skipped while its progress is effectively zero.
        if (modelProgress > 0.0001f) {
            NetherackBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick, limbSwingAmount,
                    netHeadYaw, headPitch, modelProgress, renderState.forcedAnimation(), renderState.forcedAnimationTime());
        }
    }

    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers, int packedLight, float shellProgress, float shellAlpha) {
        // Both inputs are clamped so that the stage index stays within the array and the alpha
        // stays in 0..1.
        float clampedProgress = Mth.m_14036_(shellProgress, 0.0f, 1.0f);
        float clampedAlpha = Mth.m_14036_(shellAlpha, 0.0f, 1.0f);
        if (clampedProgress <= 0.0001f || clampedAlpha <= 0.0001f) return;

        // Example: progress 0.374 gives 37.4, which rounds to 37 and selects stage_37; 0.996
        // rounds to 100.
        int stage = Mth.m_14045_(Math.round(clampedProgress * 100.0f), 0, 100);
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // The current part visibility is saved before every part is forced visible, and it is put
        // back after the draw so later layers see the original flags.
        HostModelVisibility previous = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        // Slightly enlarged so the cover sits over the player's own skin.
        poseStack.m_85841_(1.008f, 1.008f, 1.008f);
        VertexConsumer output = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        // The tint is white, so the stage texture keeps its colours and is only faded by
        // clampedAlpha.
        model.m_7695_(poseStack, output, packedLight, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, clampedAlpha);
        poseStack.m_85849_();
        previous.restore(model);
    }

    /**
     * Sets the same twelve part flags that HostModelVisibility captures and restores.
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
     * Snapshot of the twelve part flags, in the same order that setHostModelVisible writes them.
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
