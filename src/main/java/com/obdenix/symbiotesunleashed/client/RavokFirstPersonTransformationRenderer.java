/*
 * Draws the Ravok transformation stage textures over the local player's first-person arm, picking
 * one of 101 frames from the reveal fraction kept by RavokTransformationClientCache. The arm event
 * first keeps the cache's armor target in step with SymbioteClientState. Once the reveal is
 * visible, it cancels the event and draws the arm, the sleeve and a slightly enlarged stage layer
 * itself, then restores the shared model parts. The two static hooks instead hand an arm that is
 * already drawn to a FirstPersonStageOverlay built from the same frames and cache methods.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * First-person arm renderer that overlays the Ravok transformation stage textures on the local player's arm.
 * The arm event draws arm, sleeve and overlay itself; the mixin hooks after PlayerRenderer's and
 * PunchyArms' own arm (renderAfterPlayerArm, renderAfterPunchyArm) draw only the overlay.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class RavokFirstPersonTransformationRenderer {
    /**
     * One texture per percent of reveal: index 0 is stage_000 and index 100 is stage_100, so the
     * frame number is the reveal times 100.
     */
    private static final ResourceLocation[] BASE_STAGES = new ResourceLocation[101];

    static {
        for (int i = 0; i <= 100; i++) {
            BASE_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/ravok_transform_fp/stage_%03d.png", i));
        }
    }

    /**
     * Static initializers run in textual order, so BASE_STAGES is already filled here; the hooks
     * below reach the cache only through the setArmor and progress references passed in.
     */
    private static final FirstPersonStageOverlay OVERLAY = new FirstPersonStageOverlay("ravok", BASE_STAGES,
            RavokTransformationClientCache::setArmor, RavokTransformationClientCache::progress);

    private RavokFirstPersonTransformationRenderer() {
    }

    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's arm is handled, matched by ID against mc.f_91074_; an arm event
        // for any other player is left alone.
        if (player == null || mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            return;
        }

        boolean isRavok = "ravok".equals(SymbioteClientState.getVariantId());
        boolean targetArmor = isRavok && SymbioteClientState.isLivingArmorActive();
        // Runs on every arm frame, but setArmor does nothing unless the target differs from the
        // stored state, so a transition starts only when the variant or armor flag changes.
        RavokTransformationClientCache.setArmor(player.m_20148_(), targetArmor);
        float reveal = RavokTransformationClientCache.progress(player.m_20148_());
        // Same 0.003 threshold as isVisualPresent: below it the event is not cancelled and the
        // normal arm draws unchanged.
        if (reveal <= 0.003F) {
            return;
        }
        if (!(mc.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)) {
            return;
        }

        // Cancelling keeps the normal arm from being drawn, since this method draws the arm itself
        // below.
        event.setCanceled(true);
        PoseStack poseStack = event.getPoseStack();
        // Example: reveal 0.507 gives floor(50.7) = frame 50; the result is held within 0 to 100
        // so it always indexes BASE_STAGES.
        int frame = Mth.m_14045_((int) Math.floor(Mth.m_14036_(reveal, 0.0F, 1.0F) * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
        ModelPart limb = event.getArm() == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        ModelPart sleeve = event.getArm() == HumanoidArm.RIGHT ? model.f_103375_ : model.f_103374_;

        // The model parts belong to the renderer and are reused for other draws, so the fields
        // overwritten below are saved here and put back in finally even if drawing throws.
        boolean oldLimbVisible = limb.f_104207_;
        boolean oldSleeveVisible = sleeve.f_104207_;
        float oldLimbXRot = limb.f_104203_;
        float oldSleeveXRot = sleeve.f_104203_;
        try {
            limb.f_104207_ = true;
            sleeve.f_104207_ = true;
            limb.f_104203_ = 0.0F;
            sleeve.m_104315_(limb);

            VertexConsumer skinConsumer = event.getMultiBufferSource().m_6299_(RenderType.m_110473_(player.m_108560_()));
            limb.m_104306_(poseStack, skinConsumer, event.getPackedLight(), OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            sleeve.m_104306_(poseStack, skinConsumer, event.getPackedLight(), OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);

            // Slightly enlarged so the stage texture sits over the skin without z-fighting
            poseStack.m_85836_();
            poseStack.m_85841_(1.006F, 1.006F, 1.006F);
            // Only the limb gets the stage texture; the sleeve was drawn once with the skin above.
            VertexConsumer baseConsumer = event.getMultiBufferSource().m_6299_(RenderType.m_110473_(BASE_STAGES[frame]));
            limb.m_104306_(poseStack, baseConsumer, event.getPackedLight(), OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            // Pops the scale pushed above so the enlargement does not carry into later draws on
            // this pose stack.
            poseStack.m_85849_();
        } finally {
            limb.f_104207_ = oldLimbVisible;
            sleeve.f_104207_ = oldSleeveVisible;
            limb.f_104203_ = oldLimbXRot;
            sleeve.f_104203_ = oldSleeveXRot;
        }
    }

    /**
     * Called after PlayerRenderer has drawn the first-person arm (the arm event above did not take
     * over); draws only the stage overlay on the limb as posed.
     */
    public static void renderAfterPlayerArm(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                                            HumanoidArm arm) {
        OVERLAY.renderAfterArm(poseStack, buffers, packedLight, player, model, arm);
    }

    /** Called after PunchyArms has drawn its arm; the arm keeps the pose Punchy gave it. */
    public static void renderAfterPunchyArm(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                                            HumanoidArm arm) {
        renderAfterPlayerArm(poseStack, buffers, packedLight, player, model, arm);
    }
}
