/*
 * Adds a living-armor layer to every player skin renderer when the client registers layers, and
 * draws it for players whose symbiote is the "vaelthorn" variant with living armor active. Each
 * frame, the layer checks whether the symbiote layer may render at all. It then refreshes
 * VaelthornTransformationClientCache from one of two sources: SymbioteClientState for the client's
 * own player, or SymbioteRenderClientCache for other players. Drawing happens only while the
 * cached reveal is above a small threshold. It draws the edge tendrils with an
 * adaptation-dependent texture first, then the overlay model with the head pose temporarily
 * applied.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VaelthornLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation VAELTHORN_TENDRIL = new ResourceLocation("symbiotesunleashed", "textures/entity/tendril_fx_vaelthorn.png");

    private VaelthornLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin name the event offers gets its own layer instance; skins without a renderer
        // are skipped.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) renderer.m_115326_(new VaelthornLivingArmorRenderLayer(renderer));
        }
    }

    // Updates the transformation cache from the current symbiote state and reports whether the armor is visible
    public static boolean isVaelthornTransformation(AbstractClientPlayer player) {
        if (player == null) return false;
        // A player for whom m_20145_ is true gets no armor, unless
        // TransformationHostRenderOverride reports them as temporarily hidden, in which case the
        // check continues.
        if (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) return false;

        Minecraft mc = Minecraft.m_91087_();
        // Compares UUIDs, so only the client's own player reads SymbioteClientState; everyone else
        // is read from SymbioteRenderClientCache by UUID.
        boolean local = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_());
        if (local) {
            // Full hiding skips the fade-out transition, so the reveal drops to zero on the same
            // frame.
            if (SymbioteClientState.isFullHiding()) {
                VaelthornTransformationClientCache.hideImmediately(player.m_20148_());
            } else {
                // Both conditions are required, so a different variant with living armor active
                // counts as armor off and starts a reverse transition.
                boolean target = SymbioteClientState.isLivingArmorActive() && "vaelthorn".equals(SymbioteClientState.getVariantId());
                VaelthornTransformationClientCache.setArmor(player.m_20148_(), target);
            }
        } else {
            boolean target = SymbioteRenderClientCache.isLivingArmorActive(player.m_20148_()) && "vaelthorn".equals(SymbioteRenderClientCache.getVariantId(player.m_20148_()));
            VaelthornTransformationClientCache.setArmor(player.m_20148_(), target);
        }
        // Returns visual presence rather than the target, so a player whose armor was just
        // switched off keeps rendering until the fade-out reaches zero.
        return VaelthornTransformationClientCache.isVisualPresent(player.m_20148_());
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player)) return;
        if (!isVaelthornTransformation(player)) return;

        float reveal = VaelthornTransformationClientCache.progress(player.m_20148_());
        // Uses the same 0.003 threshold as isVisualPresent, skipping all drawing for near-zero
        // reveals.
        if (reveal <= 0.003F) return;

        int adaptation = VaelthornAdaptationClientCache.progress(player.m_20148_());
        // The tendril texture depends on both the player and their adaptation progress, so it can
        // differ between players and change over time.
        var adaptiveTendril = VaelthornAdaptiveTextures.tendril(player.m_20148_(), adaptation);
        TransformationEdgeTendrils.render(poseStack, buffers, packedLight, player, reveal, partialTick, adaptiveTendril, false);

        // The head pose is applied to the shared parent model only for the overlay; the finally
        // block restores it even if rendering throws, so later layers and frames see the original
        // pose.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            VaelthornBlockbenchOverlayModel.render(poseStack, buffers, packedLight, m_117386_(), player.m_20148_(), reveal);
        } finally {
            headPose.restore();
        }
    }
}
