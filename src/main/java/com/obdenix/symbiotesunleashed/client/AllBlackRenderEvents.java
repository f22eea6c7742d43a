/*
 * Adds an extra render layer to every player skin renderer that draws the all-black living-armor
 * transformation over a player, driven by per-player reveal progress read from
 * AllBlackClientCache. Each frame it snapshots the shared player model's part visibility and head
 * pose, then draws the body. It uses the Blockbench model when that is available, or else a staged
 * texture over the vanilla model with head and hat hidden. It can then draw a staged face overlay
 * and a new-head overlay. A finally block always restores the model, so the base renderer and
 * later layers see it unchanged.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
public final class AllBlackRenderEvents extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation LEGACY = new ResourceLocation("symbiotesunleashed",
            "textures/entity/living_armor_all_black.png");
    /**
     * Both arrays hold 101 entries so that every integer stage from 0 to 100 inclusive has its own
     * texture.
     */
    private static final ResourceLocation[] LEGACY_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] FACE_STAGES = new ResourceLocation[101];

    static {
        for (int i = 0; i <= 100; i++) {
            LEGACY_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    "textures/entity/all_black_transform/stage_" + i + ".png");
            // Face textures use zero-padded numbers (stage 7 becomes stage_007), unlike the
            // unpadded legacy body names (stage_7).
            FACE_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                    String.format("textures/entity/all_black_head_transform/stage_%03d.png", i));
        }
    }

    private AllBlackRenderEvents(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            // Skins with no renderer are skipped.
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new AllBlackRenderEvents(renderer));
            }
        }
    }

    public static boolean isAllBlackTransformation(AbstractClientPlayer player) {
        // The player must be non-null and must pass the m_20145_ test unless
        // TransformationHostRenderOverride reports it temporarily hidden. The cache must also mark
        // the player as all-black with the armor visual present, keyed by m_20148_.
        return player != null
                && (!player.m_20145_() || TransformationHostRenderOverride.isTemporarilyHidden(player))
                && AllBlackClientCache.isAllBlack(player.m_20148_())
                && AllBlackClientCache.isArmorVisualPresent(player.m_20148_());
    }

    @Override
    public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Players outside the transformation are left untouched, so this layer costs nothing for
        // them.
        if (!isAllBlackTransformation(player)) {
            return;
        }

        float body = AllBlackClientCache.bodyRevealProgress(player.m_20148_());
        float classicHead = AllBlackClientCache.oldHeadRevealProgress(player.m_20148_());
        float newHead = AllBlackClientCache.newHeadRevealProgress(player.m_20148_());
        PlayerModel<AbstractClientPlayer> model = m_117386_();

        // Visibility and head pose are captured before any change so that the finally block can
        // put both back.
        ModelVisibility before = ModelVisibility.capture(model);
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(model, player, partialTick);
        try {
            if (AllBlackArmorBlockbenchModel.isAvailable()) {
                stack.m_85836_();
                try {
                    AllBlackArmorBlockbenchModel.render(stack, buffers, light, model, body);
                } finally {
                    stack.m_85849_();
                }
            } else {
                // The fallback draws every part except head and hat, so the body texture never
                // covers the face area that the overlays below handle.
                setModelVisible(model, true);
                model.f_102808_.f_104207_ = false;
                model.f_102809_.f_104207_ = false;
                // Progress maps to a clamped texture stage. For example, body 0.437 gives stage
                // 43, while 1.0 or more gives 100 and uses the full LEGACY texture instead of
                // stage_100.
                int stage = Mth.m_14045_((int) (body * 100.0F), 0, 100);
                VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(stage >= 100 ? LEGACY : LEGACY_STAGES[stage]));
                stack.m_85836_();
                try {
                    // The armor is drawn slightly larger than the player model so that it sits
                    // just outside the skin's surfaces.
                    stack.m_85841_(1.035F, 1.045F, 1.035F);
                    model.m_7695_(stack, out, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
                } finally {
                    stack.m_85849_();
                }
            }

            // The tiny threshold skips the face pass when progress is effectively zero.
            if (classicHead > 0.0001F) {
                int stage = Mth.m_14045_((int) (classicHead * 100.0F), 0, 100);
                // Only the head part is left visible, so this pass draws just the face texture, at
                // the same enlarged scale as the body.
                setModelVisible(model, false);
                model.f_102808_.f_104207_ = true;
                VertexConsumer faceBuffer = buffers.m_6299_(RenderType.m_110458_(FACE_STAGES[stage]));
                stack.m_85836_();
                try {
                    stack.m_85841_(1.035F, 1.045F, 1.035F);
                    model.m_7695_(stack, faceBuffer, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
                } finally {
                    stack.m_85849_();
                }
            }

            // The new head depends on the Blockbench model and is never drawn in the fallback
            // path.
            if (newHead > 0.0001F && AllBlackArmorBlockbenchModel.isAvailable()) {
                stack.m_85836_();
                try {
                    AllBlackArmorBlockbenchModel.renderNewHead(stack, buffers, light, model, newHead);
                } finally {
                    stack.m_85849_();
                }
            }
        } finally {
            // Restoring happens in finally so that an exception during drawing cannot leave the
            // shared model with hidden parts or a changed head pose.
            headPose.restore();
            before.restore(model);
        }
    }

    /**
     * Sets all twelve parts captured by ModelVisibility to one value, in the same head, hat, body,
     * jacket, arm, sleeve, leg and pants order.
     */
    private static void setModelVisible(PlayerModel<?> m, boolean v) {
        m.f_102808_.f_104207_ = v;
        m.f_102809_.f_104207_ = v;
        m.f_102810_.f_104207_ = v;
        m.f_103378_.f_104207_ = v;
        m.f_102811_.f_104207_ = v;
        m.f_103375_.f_104207_ = v;
        m.f_102812_.f_104207_ = v;
        m.f_103374_.f_104207_ = v;
        m.f_102813_.f_104207_ = v;
        m.f_103377_.f_104207_ = v;
        m.f_102814_.f_104207_ = v;
        m.f_103376_.f_104207_ = v;
    }

    /**
     * Immutable snapshot of each part's visible flag; capture and restore must list the same
     * fields in the same order.
     */
    private record ModelVisibility(boolean head, boolean hat, boolean body, boolean jacket,
                                   boolean rightArm, boolean rightSleeve, boolean leftArm, boolean leftSleeve,
                                   boolean rightLeg, boolean rightPants, boolean leftLeg, boolean leftPants) {
        static ModelVisibility capture(PlayerModel<?> m) {
            return new ModelVisibility(m.f_102808_.f_104207_, m.f_102809_.f_104207_, m.f_102810_.f_104207_, m.f_103378_.f_104207_,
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
