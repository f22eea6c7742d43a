/*
 * Player render layer, added to every player skin renderer on the mod event bus, that draws
 * guardian living-armor visuals. The layer first checks TransformationHostRenderOverride and then
 * asks whether the guardian armor visual is present, refreshing the cache from SymbioteClientState
 * for the local player. Without the armor it may draw only the guardian head. With the armor it
 * reads the transformation render state and turns reveal into shell progress, shell alpha and
 * model progress. It then draws two translucent, stage-textured shells over the player model under
 * a temporary head pose, and draws the full guardian model once model progress is above zero. Each
 * shell draw saves the model's part visibility flags and restores them afterwards.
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
public final class GuardianLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
{
    /**
     * Each shell has 101 textures, one per whole percent of progress, so index 0 to 100 maps
     * directly to stage_000 to stage_100.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];

    static {
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/guardian_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/guardian_player_overlay_transform/stage_%03d.png", i));
        }
    }

    private GuardianLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent)
    {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event)
    {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                // Each skin renderer gets its own layer instance, bound to that renderer's model.
                renderer.m_115326_(new GuardianLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns false for a null player, or when m_20145_() holds and the player is not temporarily
     * hidden by TransformationHostRenderOverride. Only the local player's state is pushed into the
     * cache here, through setArmor. Other players rely on whatever the cache already holds. The
     * cache read can stay true while the armor is still shrinking.
     */
    public static boolean isBasicGuardianTransformation(AbstractClientPlayer player)
    {
        if (player == null || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) return false;
        boolean cached = GuardianTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        // Re-reads after setArmor so the answer reflects the phase that setArmor and advance have
        // just computed, rather than the raw armor flag.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean state = SymbioteClientState.isLivingArmorActive() && "guardian".equals(SymbioteClientState.getVariantId());
            GuardianTransformationClientCache.setArmor(player.m_20148_(), state);
            cached = GuardianTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return cached;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch)
    {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player)) return;
        if (!isBasicGuardianTransformation(player)) {
            Minecraft mc = Minecraft.m_91087_();
            boolean isLocal = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_());
            // && binds tighter than ||, so other players always get the head on this path. The
            // local player gets it only when the variant is guardian and living armor is off.
            boolean guardianAlive = !isLocal || "guardian".equals(SymbioteClientState.getVariantId()) && !SymbioteClientState.isLivingArmorActive();
            if (guardianAlive) {
                GuardianBlockbenchModel.renderHeadOnly(poseStack, buffers, packedLight, player, partialTick);
            }
            return;
        }

        // Clears the HeadTrigger timing while the armor is shown, so headTriggerElapsed reports
        // this entity as inactive.
        GuardianAnimationClientState.retract(player.m_19879_());
        GuardianTransformationClientCache.RenderState state = GuardianTransformationClientCache.renderState(player.m_20148_());
        float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());
        // The head pose is changed on the shared player model, so finally restores it even if a
        // shell draw throws.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(this.m_117386_(), player, partialTick);
        try {
            // The cover is drawn first at scale 1.006 and the overlay at 1.012, which puts the
            // overlay just outside the cover.
            renderHostCover(poseStack, buffers, packedLight, shellProgress, shellAlpha);
            renderGuardianPlayerOverlay(poseStack, buffers, packedLight, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }
        // The full guardian model is skipped while its progress is effectively zero.
        if (modelProgress > 0.0001F) {
            GuardianBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick, limbSwingAmount, netHeadYaw, headPitch, modelProgress, state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    private void renderGuardianPlayerOverlay(PoseStack poseStack, MultiBufferSource buffers, int packedLight, float shellProgress, float shellAlpha)
    {
        // Both inputs are clamped to 0..1, and nothing is drawn when either is near zero.
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) return;
        // A shellProgress of 0.374 rounds to 37 and selects stage_037.
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        float alpha = shellAlpha;
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        // All twelve parts are forced visible so the shell covers every one of them whatever their
        // current flags. The captured flags are put back afterwards.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        // Push and pop keep the 1.2% enlargement local to this draw.
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        poseStack.m_85849_();
        before.restore(model);
    }

    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers, int packedLight, float shellProgress, float shellAlpha)
    {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) return;
        // The cover runs 2 percent ahead of the overlay: 0.374 becomes 0.394 and selects stage 39,
        // while anything from 0.98 up selects stage 100.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, shellAlpha);
        poseStack.m_85849_();
        before.restore(model);
    }

    /**
     * Sets the same twelve parts, in the same order, that HostModelVisibility captures and
     * restores.
     */
    private static void setHostModelVisible(PlayerModel<?> model, boolean visible)
    {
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
     * Snapshot of the twelve visibility flags, so restore undoes setHostModelVisible exactly.
     */
    private record HostModelVisibility(boolean head, boolean hat, boolean body, boolean jacket, boolean rightArm, boolean rightSleeve, boolean leftArm, boolean leftSleeve, boolean rightLeg, boolean rightPants, boolean leftLeg, boolean leftPants)
    {
        static HostModelVisibility capture(PlayerModel<?> model)
        {
            return new HostModelVisibility(
                    model.f_102808_.f_104207_, model.f_102809_.f_104207_, model.f_102810_.f_104207_, model.f_103378_.f_104207_,
                    model.f_102811_.f_104207_, model.f_103375_.f_104207_, model.f_102812_.f_104207_, model.f_103374_.f_104207_,
                    model.f_102813_.f_104207_, model.f_103377_.f_104207_, model.f_102814_.f_104207_, model.f_103376_.f_104207_);
        }

        void restore(PlayerModel<?> model)
        {
            model.f_102808_.f_104207_ = this.head;
            model.f_102809_.f_104207_ = this.hat;
            model.f_102810_.f_104207_ = this.body;
            model.f_103378_.f_104207_ = this.jacket;
            model.f_102811_.f_104207_ = this.rightArm;
            model.f_103375_.f_104207_ = this.rightSleeve;
            model.f_102812_.f_104207_ = this.leftArm;
            model.f_103374_.f_104207_ = this.leftSleeve;
            model.f_102813_.f_104207_ = this.rightLeg;
            model.f_103377_.f_104207_ = this.rightPants;
            model.f_102814_.f_104207_ = this.leftLeg;
            model.f_103376_.f_104207_ = this.leftPants;
        }
    }
}
