/*
 * Adds a layer to every player renderer that draws the Ravok living armor model on players whose
 * transformation is still visible, including while it fades out. Each frame it checks the host
 * render override, refreshes the local player's armor target in RavokTransformationClientCache and
 * reads the reveal. It then passes the reveal and the roar and bite openings to
 * RavokBlockbenchOverlayModel. The head pose from LivingArmorHeadPose is applied only for that
 * draw and restored afterwards.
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
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Third-person render layer that draws the Ravok living armor overlay model on players.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RavokLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private RavokLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Registers one layer instance per skin renderer; a skin with no renderer is skipped.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new RavokLivingArmorRenderLayer(renderer));
            }
        }
    }

    public static boolean isRavokTransformation(AbstractClientPlayer player) {
        // A player for whom m_20145_ is true gets no layer, unless
        // TransformationHostRenderOverride reports them as only temporarily hidden.
        if (player == null || (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))) {
            return false;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's target is refreshed here from SymbioteClientState; for any other
        // player the layer reads whatever state the cache already holds.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean target = SymbioteClientState.isLivingArmorActive()
                    && "ravok".equals(SymbioteClientState.getVariantId());
            RavokTransformationClientCache.setArmor(player.m_20148_(), target);
        }
        // Tests the reveal rather than the armor flag, so the layer keeps drawing while the armor
        // is removed and the reveal shrinks toward zero.
        return RavokTransformationClientCache.isVisualPresent(player.m_20148_());
    }

    @Override
    public void m_6494_(PoseStack poseStack,
                       MultiBufferSource buffer,
                       int light,
                       AbstractClientPlayer player,
                       float limbSwing,
                       float limbSwingAmount,
                       float partialTick,
                       float ageInTicks,
                       float netHeadYaw,
                       float headPitch) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player)) {
            return;
        }

        if (!isRavokTransformation(player)) {
            return;
        }

        float reveal = RavokTransformationClientCache.progress(player.m_20148_());
        if (reveal <= 0.003F) {
            return;
        }

        // The roar only opens the jaw once the reveal has reached 0.999, so a roar during the
        // transformation stays closed.
        float roarOpen = reveal >= 0.999F ? RavokTransformationClientCache.roarStrength(player.m_20148_()) : 0.0F;
        float biteOpen = biteStrength(player, partialTick);
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            RavokBlockbenchOverlayModel.render(poseStack, buffer, light, m_117386_(), reveal, roarOpen, biteOpen);
        } finally {
            headPose.restore();
        }
    }

    /**
     * Returns a jaw opening between 0 and 1 for an active one-shot animation whose name starts
     * with Bite, and 0 otherwise.
     */
    private static float biteStrength(AbstractClientPlayer player, float partialTick) {
        if (player == null || player.m_9236_() == null) {
            return 0.0F;
        }

        // World time from m_46467_ plus the partial tick, divided by 20, so the animation lookup
        // is given seconds.
        double worldSeconds = (player.m_9236_().m_46467_() + (double) partialTick) / 20.0D;
        GuardianAnimationClientState.Sample oneShot = GuardianAnimationClientState.active(player.m_19879_(), worldSeconds);
        if (oneShot == null || oneShot.name() == null || !oneShot.name().startsWith("Bite")) {
            return 0.0F;
        }

        // Jaw opens and closes once over the 1.25 s bite animation
        double phase = Mth.m_14008_(oneShot.elapsedSeconds() / 1.25D, 0.0D, 1.0D);
        // Example: 0.625 s into the bite gives phase 0.5 and sin(π × 0.5) = 1, fully open; at 0 s,
        // and from 1.25 s on, the value is 0.
        double openClose = Math.sin(Math.PI * phase);
        return (float) Math.max(0.0D, openClose);
    }
}
