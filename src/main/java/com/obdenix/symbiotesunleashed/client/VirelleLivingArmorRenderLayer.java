/*
 * Attaches a render layer to each player skin renderer that dresses a player in the Virelle living
 * armour. On each render it first checks that the transformation is visible. It then reads that
 * player's reveal state from VirelleTransformationClientCache and turns it into shell progress,
 * shell alpha and model progress through TransformationModelHandoff. It draws a tinted full-body
 * cover texture with the head pose applied, and then the Blockbench model once model progress
 * passes a small threshold. The player model's part visibility flags are shared state: they are
 * captured, forced on for the cover pass and restored afterwards.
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
public final class VirelleLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * One texture per whole percent of shell progress, indices 0 to 100, so the array has 101
     * entries and each index maps to stage_<index>.png.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    static {
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed", "textures/entity/host_cover_transform/stage_" + i + ".png");
        }
    }

    private VirelleLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

    /**
     * Every skin name reported by the event gets its own layer instance on its renderer; a skin
     * with no renderer is skipped.
     */
    @SubscribeEvent public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            @SuppressWarnings("unchecked") PlayerRenderer renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null) renderer.m_115326_(new VirelleLivingArmorRenderLayer(renderer));
        }
    }

    public static boolean isVirelleTransformation(AbstractClientPlayer player) {
        if (player == null || (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))) return false;
        boolean active = VirelleTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean actual = SymbioteClientState.isLivingArmorActive() && "virelle".equals(SymbioteClientState.getVariantId());
            VirelleTransformationClientCache.setArmor(player.m_20148_(), actual);
            active = VirelleTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isVirelleTransformation(player)) return;
        VirelleTransformationClientCache.RenderState state = VirelleTransformationClientCache.renderState(player.m_20148_());
        // All three values come from the same reveal value, so the shell and the Blockbench model
        // stay in step during the handoff.
        float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());
        // The head pose is applied only around the cover pass. Restoring it in finally keeps a
        // failed draw from leaving the shared model's head posed for later layers and frames.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(this.m_117386_(), player, partialTick);
        try {
            renderHostCover(poseStack, buffers, packedLight, player, shellProgress, shellAlpha);
        } finally {
            headPose.restore();
        }
        // The Blockbench model is skipped while its progress is effectively zero, so early in the
        // reveal only the cover is drawn.
        if (modelProgress > 0.0001F) {
            VirelleBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick, limbSwingAmount, netHeadYaw, headPitch, modelProgress, state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float shellProgress, float shellAlpha) {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        // Values at or below 0.0001 after limiting to 0..1 draw nothing, which avoids binding a
        // stage texture for an invisible pass.
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F) return;
        // For example, a shell progress of 0.374 gives 37.4, which rounds to 37 and selects
        // stage_37.png. The bounds 0 and 100 match the array indices.
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        // The current flags are saved before every part is made visible, so the cover covers the
        // whole body even if parts were hidden. The saved flags are put back afterwards.
        HostModelVisibility previousVisibility = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        // The model is scaled up slightly so the cover sits just outside the skin instead of
        // sharing its surface.
        poseStack.m_85841_(1.008F, 1.008F, 1.008F);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        int tint = NatureAdaptationVisuals.tint(player.m_20148_());
        // The tint is packed as 0xRRGGBB. For example 0x4CAF50 gives red 76/255 ≈ 0.298, green
        // 175/255 ≈ 0.686 and blue 80/255 ≈ 0.314.
        float red = ((tint >> 16) & 0xFF) / 255.0F;
        float green = ((tint >> 8) & 0xFF) / 255.0F;
        float blue = (tint & 0xFF) / 255.0F;
        model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, red, green, blue, shellAlpha);
        poseStack.m_85849_();
        previousVisibility.restore(model);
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
     * Snapshot of the twelve part flags. The order of the fields matches the order used in
     * capture, restore and setHostModelVisible.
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
