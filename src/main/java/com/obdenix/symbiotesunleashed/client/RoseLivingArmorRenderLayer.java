/*
 * Draws the rose living-armor look on top of players by hooking a render layer onto every skin's
 * player renderer when renderers are built. Each frame the layer first decides whether the armor
 * should show at all, using RoseTransformationClientCache, which for the client's own player is
 * updated from SymbioteClientState. It then turns the cache's reveal value into three figures
 * through TransformationModelHandoff: shell progress picks one of 101 cover textures, shell alpha
 * fades that cover over the host model, and model progress drives RoseBlockbenchModel. The parent
 * model's part visibility and head pose are changed only for the cover draw and put back
 * afterwards.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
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
public final class RoseLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Holds 101 texture locations, one for each whole percent of shell progress, so index 0
     * through 100 maps to stage_0.png through stage_100.png.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES;

    static {
        HOST_COVER_STAGES = new ResourceLocation[101];
        for (int stage = 0; stage <= 100; stage++) {
            HOST_COVER_STAGES[stage] = new ResourceLocation("symbiotesunleashed",
                    "textures/entity/host_cover_transform/stage_" + stage + ".png");
        }
    }

    private RoseLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    /**
     * Runs once on the mod event bus when entity renderers gain layers; every skin name the event
     * lists gets its own new instance of this layer, and names with no PlayerRenderer are skipped.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new RoseLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns false for null, then requires the third-person check to pass, and otherwise reports
     * whether the cache says the armor visual is present for this player's id.
     */
    public static boolean isRoseTransformation(AbstractClientPlayer player) {
        if (player == null) return false;

        // Passes when m_20145_ is false, or when TransformationHostRenderOverride reports this
        // player as temporarily hidden.
        boolean inThirdPersonEffect = !player.m_20145_() || TransformationHostRenderOverride.isTemporarilyHidden(player);
        if (!inThirdPersonEffect) return false;

        boolean roseTransformActive = RoseTransformationClientCache.isArmorVisualPresent(player.m_20148_());

        Minecraft minecraft = Minecraft.m_91087_();
        // When f_91074_ on the Minecraft instance has this player's id, SymbioteClientState
        // becomes the source of truth: armor must be active with variant "rose", and that target
        // is pushed into the cache.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            roseTransformActive = SymbioteClientState.isLivingArmorActive()
                    && "rose".equals(SymbioteClientState.getVariantId());
            RoseTransformationClientCache.setArmor(player.m_20148_(), roseTransformActive);
            // The value is read back from the cache instead of using the flag directly, so a
            // just-switched-off player keeps rendering while the cache runs its shrinking phase.
            roseTransformActive = RoseTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return roseTransformActive;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Either check failing skips the whole layer, the host cover and the rose model alike.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isRoseTransformation(player)) return;

        RoseTransformationClientCache.RenderState state = RoseTransformationClientCache.renderState(player.m_20148_());
        // All three figures come from the same reveal value, so the cover and the model stay in
        // step on one timeline.
        float hostShellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float hostCover = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(this.m_117386_(), player, partialTick);

        // The finally block puts the head pose back even if the cover draw throws, so later layers
        // and frames see the pose that LivingArmorHeadPose.apply found.
        try {
            renderHostCover(pose, buffers, packedLight, hostShellProgress, hostCover);
        } finally {
            headPose.restore();
        }

        // The model is drawn only after the head pose is restored, and only once its progress
        // clears a tiny threshold, so a zero-progress frame costs no model draw.
        if (modelProgress > 0.0001F) {
            RoseBlockbenchModel.render(pose, buffers, packedLight, player, partialTick, limbSwingAmount, netHeadYaw, headPitch,
                    modelProgress, state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    /**
     * Draws the player's own model again with one stage texture, tinted only by alpha; progress or
     * alpha at or below 0.0001 after bounding draws nothing.
     */
    private void renderHostCover(PoseStack pose, MultiBufferSource buffers, int packedLight,
                                 float shellProgress, float alpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || alpha <= 0.0001F) return;

        // Picks the texture by rounding progress to whole percent, so 0.456 gives 46 and
        // stage_46.png; the 0 to 100 bound keeps the index inside the 101-entry array.
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // Visibility is captured before all twelve parts are forced visible, so the cover covers
        // the whole body even if the parent renderer had hidden some parts.
        HostModelVisibility previous = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);

        pose.m_85836_();
        pose.m_85841_(1.008F, 1.008F, 1.008F);
        model.m_7695_(pose,
                buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage])),
                packedLight,
                OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, alpha);
        pose.m_85849_();

        // Puts back exactly the visibility the parent renderer had set, so other layers drawn
        // after this one are not affected by the forced visibility.
        previous.restore(model);
    }

    /**
     * Writes the same flag to all twelve model parts, in the same order that HostModelVisibility
     * reads and restores them.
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
     * Each component matches, by position, the part field read in capture and written in restore,
     * so the three lists must stay in the same order.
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
                    model.f_103376_.f_104207_
            );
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
