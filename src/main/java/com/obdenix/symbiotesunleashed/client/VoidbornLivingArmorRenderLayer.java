/*
 * For players in the Voidborn transformation, draws a staged cover texture over the player model
 * and then the Voidborn model. Each frame m_6494_ checks isVoidbornTransformation and reads a
 * RenderState from VoidbornTransformationClientCache. TransformationModelHandoff turns that
 * state's reveal into shell progress, shell alpha and model progress. The cover pass forces all
 * twelve model parts visible and puts the earlier flags back afterwards. The head pose is applied
 * around the cover pass and restored in a finally block before the Voidborn model is drawn.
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

/**
 * Voidborn's client-only visual layer.
 *
 * <p>The layer is registered on every player skin renderer. It draws a staged host cover over the
 * player model and then the Voidborn model once the transformation has progressed far enough.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT,
                        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VoidbornLivingArmorRenderLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * One texture per whole percent of shell progress, indices 0 through 100, so progress 0.374
     * picks stage_37; the array length of 101 and the loop bound of 100 must stay in step.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES =
            new ResourceLocation[101];
    static {
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation(
                    "symbiotesunleashed",
                    "textures/entity/host_cover_transform/stage_" + i + ".png");
        }
    }

    private VoidbornLivingArmorRenderLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Runs on the mod event bus on the client only, passing a new layer instance to m_115326_ of
     * each skin renderer and skipping skin names whose renderer lookup returns null.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new VoidbornLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns false for a null player, and for one that passes the m_20145_ check unless
     * TransformationHostRenderOverride reports it as temporarily hidden. Otherwise the answer is
     * the cache's visual-present flag, which stays true through SHRINKING, so a player who has
     * just switched off is still drawn while the shrink plays.
     */
    public static boolean isVoidbornTransformation(AbstractClientPlayer player) {
        if (player == null
                || (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))) {
            return false;
        }
        boolean armor = VoidbornTransformationClientCache.isArmorVisualPresent(
                player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        // Only when the UUID matches the local player's does this check feed SymbioteClientState
        // into the cache, so rendering itself can start or reverse that player's timeline. armor
        // is read again after setArmor because the update can change the phase.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            // For the local player, refresh the cache from the client symbiote state first.
            boolean active = SymbioteClientState.isLivingArmorActive()
                    && "voidborn".equals(SymbioteClientState.getVariantId());
            VoidbornTransformationClientCache.setArmor(player.m_20148_(), active);
            armor = VoidbornTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return armor;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw,
                       float headPitch) {
        // The RenderState is read only after isVoidbornTransformation, because for the local
        // player that call may just have updated the cache.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player)
                || !isVoidbornTransformation(player)) return;
        VoidbornTransformationClientCache.RenderState renderState =
                VoidbornTransformationClientCache.renderState(player.m_20148_());
        // All three values come from the same reveal so the cover and the model follow one
        // timeline.
        float shellProgress = TransformationModelHandoff.playerShellProgress(renderState.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(renderState.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(renderState.reveal());
        // The finally block restores the head pose even if the cover pass throws, and it runs
        // before the Voidborn model is drawn.
        LivingArmorHeadPose.Snapshot headPose =
                LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }
        // A small threshold rather than zero skips the model while its progress is effectively
        // nothing.
        if (modelProgress > 0.0001F) {
            VoidbornBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick,
                    limbSwingAmount, netHeadYaw, headPitch, modelProgress,
                    renderState.forcedAnimation(), renderState.forcedAnimationTime());
        }
    }

    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, float shellProgress, float shellAlpha) {
        // Both inputs are clamped to 0..1 and the pass is skipped when either is near zero.
        // Example: shellProgress 0.374 gives round(37.4) = 37, so stage_37.png is drawn with alpha
        // shellAlpha.
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) return;
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> playerModel = m_117386_();
        // The flags are captured before they are forced on and written back at the end, so forcing
        // every part visible here does not carry over past this pass.
        HostModelVisibility oldVisibility = HostModelVisibility.capture(playerModel);
        setHostModelVisible(playerModel, true);
        // The pose is pushed, scaled by 1.008 so the cover sits slightly larger than the base
        // skin, and popped after drawing; the push and pop must stay paired.
        poseStack.m_85836_();
        poseStack.m_85841_(1.008F, 1.008F, 1.008F);
        VertexConsumer consumer = buffers.m_6299_(
                RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        // Colour channels stay at 1 and only the last argument carries shellAlpha, so fading is
        // done through alpha alone.
        playerModel.m_7695_(poseStack, consumer, packedLight,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, shellAlpha);
        poseStack.m_85849_();
        oldVisibility.restore(playerModel);
    }

    /**
     * Sets the same flag on all twelve parts in the order HostModelVisibility uses, so capture and
     * restore cover exactly the parts changed here.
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
     * Snapshot of the twelve visibility flags that setHostModelVisible changes, taken before the
     * cover pass and written back after it.
     */
    private record HostModelVisibility(
            boolean head, boolean hat, boolean body, boolean jacket,
            boolean rightArm, boolean rightSleeve, boolean leftArm, boolean leftSleeve,
            boolean rightLeg, boolean rightPants, boolean leftLeg, boolean leftPants) {

        static HostModelVisibility capture(PlayerModel<?> model) {
            return new HostModelVisibility(model.f_102808_.f_104207_, model.f_102809_.f_104207_,
                    model.f_102810_.f_104207_, model.f_103378_.f_104207_,
                    model.f_102811_.f_104207_, model.f_103375_.f_104207_,
                    model.f_102812_.f_104207_, model.f_103374_.f_104207_,
                    model.f_102813_.f_104207_, model.f_103377_.f_104207_,
                    model.f_102814_.f_104207_, model.f_103376_.f_104207_);
        }

        void restore(PlayerModel<?> model) {
            model.f_102808_.f_104207_ = head;
            model.f_102809_.f_104207_ = hat;
            model.f_102810_.f_104207_ = body;
            model.f_103378_.f_104207_ = jacket;
            model.f_102811_.f_104207_ = rightArm;
            model.f_103375_.f_104207_ = rightSleeve;
            model.f_102812_.f_104207_ = leftArm;
            model.f_103374_.f_104207_ = leftSleeve;
            model.f_102813_.f_104207_ = rightLeg;
            model.f_103377_.f_104207_ = rightPants;
            model.f_102814_.f_104207_ = leftLeg;
            model.f_103376_.f_104207_ = leftPants;
        }
    }
}
