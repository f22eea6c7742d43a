/*
 * Adds a layer to every player renderer that draws the Eclipse living armor transformation in two
 * passes: a cover over the player's own model, textured by stage, and then the Eclipse Blockbench
 * model. addLayers registers one instance per skin renderer. Each frame, the layer checks
 * isEclipseTransformation, reads the RenderState from EclipseTransformationClientCache, and maps
 * its reveal through TransformationModelHandoff into shell progress, shell alpha and model
 * progress. The cover pass forces twelve host model parts on and puts their previous flags back
 * afterwards. The head pose from LivingArmorHeadPose is restored in a finally block, so the model
 * is left as it was found.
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
 * Eclipse Living Armor renderer.
 *
 * <p>Draws the staged host cover over the player and the Eclipse Blockbench
 * model, driven by the reveal state held in the client cache.</p>
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EclipseLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * One texture per whole percent of shell progress, indices 0 through 100, so the stage
     * computed in renderHostCover always indexes a filled slot.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];

    static {
        // The bound is inclusive, which gives 101 entries, stage_0 through stage_100.
        for (int stage = 0; stage <= 100; stage++) {
            HOST_COVER_STAGES[stage] = new ResourceLocation(
                    "symbiotesunleashed",
                    "textures/entity/host_cover_transform/stage_" + stage + ".png");
        }
    }

    /**
     * Instances are only created by addLayers, one for each renderer it finds.
     */
    private EclipseLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Runs on the client mod bus, as the annotation states. Every skin name the event lists is
     * looked up, a missing renderer is skipped, and each renderer found gets its own new layer.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new EclipseLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns false for a null player, and when player.m_20145_() is true unless
     * TransformationHostRenderOverride reports the player as temporarily hidden. Otherwise the
     * answer is the cache's visualPresent flag, so a player in the shrinking phase still counts as
     * transformed.
     */
    public static boolean isEclipseTransformation(AbstractClientPlayer player) {
        if (player == null || (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))) {
            return false;
        }

        boolean visualPresent = EclipseTransformationClientCache.isArmorVisualPresent(player.m_20148_());

        // For the local player, sync the cache from the local symbiote state first.
        Minecraft minecraft = Minecraft.m_91087_();
        // The local player is matched by UUID. For that player, the cache is fed from
        // SymbioteClientState on every call, while other players are read as cached.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            // The target is on only when living armor is active and the variant id is exactly
            // "eclipse". Any other variant makes it false, which starts a shrink.
            boolean localTarget = SymbioteClientState.isLivingArmorActive()
                    && "eclipse".equals(SymbioteClientState.getVariantId());
            EclipseTransformationClientCache.setArmor(player.m_20148_(), localTarget);
            // Read again, because setArmor may just have started a new phase that changes
            // visualPresent.
            visualPresent = EclipseTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }

        return visualPresent;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // canRenderSymbioteLayer is checked first, so when it fails the cache sync inside
        // isEclipseTransformation is skipped through short-circuit evaluation.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isEclipseTransformation(player)) {
            return;
        }

        EclipseTransformationClientCache.RenderState state =
                EclipseTransformationClientCache.renderState(player.m_20148_());
        // All three values come from the same reveal, which ties the cover fade-out to the model's
        // growth.
        float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());

        // The snapshot is restored in finally even if the cover draw throws. The Blockbench pass
        // runs after the restore and gets netHeadYaw and headPitch passed in directly.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            renderHostCover(poseStack, bufferSource, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }

        // Skips the model pass while its progress is effectively zero, using a threshold of
        // 0.0001.
        if (modelProgress > 0.0001F) {
            EclipseBlockbenchModel.render(poseStack, bufferSource, packedLight, player,
                    partialTick, limbSwingAmount, netHeadYaw, headPitch,
                    modelProgress, state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    /**
     * Renders the player model, slightly enlarged, with the host cover texture
     * for the current shell progress stage.
     */
    private void renderHostCover(PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, float shellProgress, float shellAlpha) {
        // Both inputs are clamped to 0..1, so a value out of range cannot push the stage past the
        // table or the alpha past opaque.
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        // Returns before any model flags are touched, so there is nothing to restore on this path.
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }

        // Rounds to the nearest percent. For example, 0.374 gives round(37.4) = 37, which selects
        // stage_37, and 0.996 gives stage_100. The clamp keeps the index inside 0..100.
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // The current flags are captured before they are forced on and written back at the end, so
        // other parts of the render see the model's own visibility unchanged.
        HostModelVisibility previous = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        poseStack.m_85836_();
        // A uniform 1.008 scale places the cover just outside the player's own surface, so the two
        // do not share the same depth.
        poseStack.m_85841_(1.008F, 1.008F, 1.008F);
        VertexConsumer vertices = bufferSource.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        // A white tint of 1, 1, 1 keeps the stage texture's own colours, and shellAlpha in the
        // alpha slot fades the whole cover.
        model.m_7695_(poseStack, vertices, packedLight,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, shellAlpha);
        poseStack.m_85849_();

        previous.restore(model);
    }

    /**
     * Sets the same flag on the twelve parts named in the comments below, the base limbs and their
     * overlay layers. It is only called with true here.
     */
    private static void setHostModelVisible(PlayerModel<?> model, boolean visible) {
        model.f_102808_.f_104207_ = visible;      // head
        model.f_102809_.f_104207_ = visible;      // hat
        model.f_102810_.f_104207_ = visible;      // body
        model.f_103378_.f_104207_ = visible;      // jacket
        model.f_102811_.f_104207_ = visible;      // right arm
        model.f_103375_.f_104207_ = visible;      // right sleeve
        model.f_102812_.f_104207_ = visible;      // left arm
        model.f_103374_.f_104207_ = visible;      // left sleeve
        model.f_102813_.f_104207_ = visible;      // right leg
        model.f_103377_.f_104207_ = visible;      // right pants
        model.f_102814_.f_104207_ = visible;      // left leg
        model.f_103376_.f_104207_ = visible;      // left pants
    }

    /**
     * Holds the twelve flags in the same order that setHostModelVisible writes them, so restore
     * undoes the forced state part by part.
     */
    private record HostModelVisibility(boolean head, boolean hat, boolean body, boolean jacket,
                                       boolean rightArm, boolean rightSleeve,
                                       boolean leftArm, boolean leftSleeve,
                                       boolean rightLeg, boolean rightPants,
                                       boolean leftLeg, boolean leftPants) {

        static HostModelVisibility capture(PlayerModel<?> model) {
            return new HostModelVisibility(
                    model.f_102808_.f_104207_,
                    model.f_102809_.f_104207_,
                    model.f_102810_.f_104207_,
                    model.f_103378_.f_104207_,
                    model.f_102811_.f_104207_,
                    model.f_103375_.f_104207_,
                    model.f_102812_.f_104207_,
                    model.f_103374_.f_104207_,
                    model.f_102813_.f_104207_,
                    model.f_103377_.f_104207_,
                    model.f_102814_.f_104207_,
                    model.f_103376_.f_104207_);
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
