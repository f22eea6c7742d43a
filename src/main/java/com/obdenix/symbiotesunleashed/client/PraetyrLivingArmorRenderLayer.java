/*
 * Draws the Praetyr living-armor transformation on players. One layer instance is attached to
 * every skin renderer, and each frame it asks a per-player cache whether the armor visual is
 * present and how far the reveal has gone. TransformationModelHandoff splits that reveal into a
 * shell phase and a model phase. In the shell phase the player model is redrawn twice with a
 * texture picked from 101 prebuilt stages, first a host cover and then a slightly larger overlay,
 * both tinted by NatureAdaptationVisuals. In the model phase the Blockbench model is rendered on
 * top. The head pose and the part visibility of the shared player model are changed for these
 * draws and then put back.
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
public final class PraetyrLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
{
    /**
     * Stages 0 to 100 are indexed by shell progress in percent; both arrays are filled once in the
     * static block, so rendering never builds a ResourceLocation per frame.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];
    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];

    static
    {
        for (int i = 0; i <= 100; i++)
        {
            // The %03d pattern zero-pads the index, so stage 7 maps to stage_007.png and stage 100
            // maps to stage_100.png.
            HOST_COVER_STAGES[i] = new ResourceLocation("symbiotesunleashed", String.format("textures/entity/guardian_host_cover_transform/stage_%03d.png", i));
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation("symbiotesunleashed", String.format("textures/entity/praetyr_player_overlay_transform/stage_%03d.png", i));
        }
    }

    private PraetyrLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent)
    {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event)
    {
        for (String skin : event.getSkins())
        {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null)
            {
                renderer.m_115326_(new PraetyrLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns false for a null player, and for a player flagged by m_20145_ unless
     * TransformationHostRenderOverride marks them as only temporarily hidden. For the local player
     * this call also writes to the cache, so the render loop keeps the cache in step every frame.
     */
    public static boolean isPraetyrTransformation(AbstractClientPlayer player)
    {
        if (player == null || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))
        {
            return false;
        }
        boolean active = PraetyrTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft mc = Minecraft.m_91087_();
        // The local player's state is authoritative, so sync it into the cache first.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_()))
        {
            // The armor is wanted only while living armor is active and the variant id is exactly
            // "praetyr". The value returned is whatever the cache reports after setArmor, not
            // target itself.
            boolean target = SymbioteClientState.isLivingArmorActive() && "praetyr".equals(SymbioteClientState.getVariantId());
            PraetyrTransformationClientCache.setArmor(player.m_20148_(), target);
            active = PraetyrTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return active;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch)
    {
        // Returns before touching the model when symbiote layers are blocked for this player or
        // the transformation is not active.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isPraetyrTransformation(player))
        {
            return;
        }
        // All three progress values derive from the same reveal value, so the shell and model
        // phases stay in step.
        PraetyrTransformationClientCache.RenderState state = PraetyrTransformationClientCache.renderState(player.m_20148_());
        float shellProgress = TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress = TransformationModelHandoff.modelProgress(state.reveal());
        // The head pose changes the shared model; the finally block restores it even if a draw
        // throws, so later layers never see the altered pose.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try
        {
            renderHostCover(poseStack, buffers, packedLight, player, shellProgress, shellAlpha);
            renderPraetyrPlayerOverlay(poseStack, buffers, packedLight, player, shellProgress, shellAlpha);
        }
        finally
        {
            headPose.restore();
        }
        // Skips the Blockbench render while its progress is effectively zero.
        if (modelProgress > 0.0001F)
        {
            PraetyrBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick, limbSwingAmount, netHeadYaw, headPitch, modelProgress, state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    private void renderPraetyrPlayerOverlay(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                            AbstractClientPlayer player, float shellProgress, float shellAlpha)
    {
        // Clamping both inputs keeps the stage index computed below inside 0 to 100.
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F)
        {
            return;
        }
        // Example: shellProgress 0.456 gives round(45.6) = 46, so stage_046 is used.
        int stage = Mth.m_14045_(Math.round(shellProgress * 100.0F), 0, 100);
        float alpha = shellAlpha;
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // All twelve part flags are captured before they are forced visible, so parts that were
        // hidden when the layer started are hidden again after the draw.
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        // The push and pop pair keeps the scale local to this draw.
        poseStack.m_85836_();
        // Slightly inflated so the overlay sits above the host cover.
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(PLAYER_OVERLAY_STAGES[stage]));
        int tint = NatureAdaptationVisuals.tint(player.m_20148_());
        // Unpacks the RGB bytes of the packed tint and ignores the top byte. Example: 0xFF8040
        // gives tr = 1.0, tg ≈ 0.502 and tb ≈ 0.251.
        float tr = ((tint >> 16) & 0xFF) / 255.0F;
        float tg = ((tint >> 8) & 0xFF) / 255.0F;
        float tb = (tint & 0xFF) / 255.0F;
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, tr, tg, tb, alpha);
        poseStack.m_85849_();
        before.restore(model);
    }

    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                 AbstractClientPlayer player, float shellProgress, float shellAlpha)
    {
        shellProgress = Mth.m_14036_(shellProgress, 0.0F, 1.0F);
        shellAlpha = Mth.m_14036_(shellAlpha, 0.0F, 1.0F);
        if (shellProgress <= 0.0001F || shellAlpha <= 0.0001F)
        {
            return;
        }
        // The cover runs slightly ahead of the overlay stage.
        int stage = Mth.m_14045_(Math.round(Math.min(1.0F, shellProgress + 0.02F) * 100.0F), 0, 100);
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        HostModelVisibility before = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        // The scale of 1.006 is smaller than the overlay's 1.012, so the cover sits between the
        // skin and the overlay. It is drawn first in m_6494_.
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(HOST_COVER_STAGES[stage]));
        int tint = NatureAdaptationVisuals.tint(player.m_20148_());
        float tr = ((tint >> 16) & 0xFF) / 255.0F;
        float tg = ((tint >> 8) & 0xFF) / 255.0F;
        float tb = (tint & 0xFF) / 255.0F;
        model.m_7695_(poseStack, out, packedLight, OverlayTexture.f_118083_, tr, tg, tb, shellAlpha);
        poseStack.m_85849_();
        before.restore(model);
    }

    /**
     * Touches the same twelve parts that HostModelVisibility captures and restores, so the two
     * lists must be changed together.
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
     * Snapshot of the twelve part visibility flags, in the same order that setHostModelVisible
     * writes them.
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
    )
    {
        static HostModelVisibility capture(PlayerModel<?> m)
        {
            return new HostModelVisibility(
                m.f_102808_.f_104207_, m.f_102809_.f_104207_, m.f_102810_.f_104207_, m.f_103378_.f_104207_,
                m.f_102811_.f_104207_, m.f_103375_.f_104207_, m.f_102812_.f_104207_, m.f_103374_.f_104207_,
                m.f_102813_.f_104207_, m.f_103377_.f_104207_, m.f_102814_.f_104207_, m.f_103376_.f_104207_
            );
        }

        void restore(PlayerModel<?> m)
        {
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
