/*
 * Adds a render layer to each player renderer that draws an orryx transformation over a player
 * whose cache entry reports the armor visual present. Each frame, `m_6494_` reads one
 * `RenderState` from `OrryxTransformationClientCache` and turns its reveal into shell progress,
 * shell alpha and model progress through `TransformationModelHandoff`. It draws the host cover
 * pass and then the player overlay pass under the living-armor head pose, restores that pose, and
 * finally hands off to `OrryxBlockbenchModel`. The two shell passes pick one of 101 staged
 * textures by progress. They temporarily force all twelve player model parts visible, putting back
 * the prior flags afterwards.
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

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OrryxLivingArmorRenderLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Index equals percent of shell progress, 0 through 100, so each array holds stage_000 to
     * stage_100.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES =
            new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES =
            new ResourceLocation[101];

    static {
        // The bound is inclusive so that full progress, index 100, has a texture.
        for (int i = 0; i <= 100; ++i) {
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/orryx_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/orryx_player_overlay_transform/stage_%03d.png", i));
        }
    }

    /**
     * Instances are created only by `addLayers`, one per renderer, and drawn against that
     * renderer's model.
     */
    private OrryxLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Registered on the MOD bus, where `AddLayers` is fired. Every skin's renderer that is not
     * null gets its own layer.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new OrryxLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns whether the armor visual is present, not whether it is wanted. While shrinking it
     * stays true, so the reverse animation keeps drawing. Null returns false, and so does an
     * invisible player unless `TransformationHostRenderOverride` says the player is only
     * temporarily hidden.
     */
    public static boolean isOrryxTransformation(AbstractClientPlayer player) {
        if (player == null) {
            return false;
        }
        if (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) {
            return false;
        }

        boolean active = OrryxTransformationClientCache.isArmorVisualPresent(player.m_20148_());

        Minecraft mc = Minecraft.m_91087_();
        // For the local player, the target from `SymbioteClientState` is pushed into the cache on
        // every call, which is what starts growing or shrinking. Repeated equal targets are
        // ignored by `setArmor`.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean target = SymbioteClientState.isLivingArmorActive()
                    && "orryx".equals(SymbioteClientState.getVariantId());
            OrryxTransformationClientCache.setArmor(player.m_20148_(), target);
            // Reread after `setArmor`, because that call may have just changed the phase and so
            // the presence.
            active = OrryxTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }

        return active;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Both checks must pass; the cheaper override check runs first.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isOrryxTransformation(player)) {
            return;
        }

        OrryxTransformationClientCache.RenderState state = OrryxTransformationClientCache.renderState(player.m_20148_());
        // All three values derive from the same reveal read once, so the shells and the model stay
        // in step within a frame.
        float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());

        // The shell layers render with the living-armor head pose applied.
        LivingArmorHeadPose.Snapshot headPose =
                LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        // The `finally` puts the head pose back even if a shell pass throws, so later layers never
        // inherit the altered pose.
        try {
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
            renderOrryxPlayerOverlay(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }

        // Below this threshold the model is skipped, so during the pre-animation hold, when model
        // progress is near zero, only the shells show.
        if (modelProgress <= 0.0001F) {
            return;
        }
        OrryxBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick, limbSwingAmount,
                netHeadYaw, headPitch, modelProgress, state.forcedAnimation(), state.forcedAnimationTime());
    }

    /**
     * Draws the player model a second time with the overlay stage texture matching
     * `shellProgress`, tinted white with `shellAlpha`. It draws nothing when either value clamps
     * to almost zero.
     */
    private void renderOrryxPlayerOverlay(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                          float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }

        // Rounding picks the nearest stage. For example, 0.374 gives round(37.4) = 37, which is
        // stage_037. The outer clamp keeps the index inside the array.
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        ResourceLocation texture = PLAYER_OVERLAY_STAGES[stage];

        // Every model part, including the outer layers, is shown for this pass.
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // Flags are captured before forcing visibility, so `restore` returns each part to what the
        // renderer and earlier layers had set.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        try {
            // The overlay uses 1.012 where the host cover uses 1.006, so the two passes are not
            // drawn on identical geometry.
            poseStack.m_85841_(1.012F, 1.012F, 1.012F);
            VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(texture));
            model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, shellAlpha);
        } finally {
            // The `m_85849_` call and the visibility restore sit in `finally`, so a failed draw
            // leaves neither the pose stack nor the model altered.
            poseStack.m_85849_();
            before.restore(model);
        }
    }

    /**
     * Same pass as the overlay, but with the host cover textures and a 1.006 factor. It runs first
     * in `m_6494_`.
     */
    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                 float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) {
            return;
        }

        // The cover runs 0.02 ahead of the shell. For example, 0.50 becomes 0.52, giving
        // stage_052. At 0.99 the `min` caps 1.01 to 1.0, giving stage_100.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);
        ResourceLocation texture = HOST_COVER_STAGES[stage];

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        try {
            poseStack.m_85841_(1.006F, 1.006F, 1.006F);
            VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(texture));
            model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, shellAlpha);
        } finally {
            poseStack.m_85849_();
            before.restore(model);
        }
    }

    /**
     * Sets the same twelve parts that `HostModelVisibility` captures, so every part changed here
     * is restored.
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
     * Snapshot of the twelve part visibility flags. `capture` and `restore` read and write them in
     * the same order.
     */
    private record HostModelVisibility(boolean head, boolean hat, boolean body, boolean jacket,
                                       boolean rightArm, boolean rightSleeve, boolean leftArm,
                                       boolean leftSleeve, boolean rightLeg, boolean rightPants,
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
