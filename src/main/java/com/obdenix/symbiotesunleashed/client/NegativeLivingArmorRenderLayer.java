/*
 * Adds a render layer to every player skin renderer that draws the negative living armor overlay.
 * On each render call it checks the host override gate, copies the local player's own symbiote
 * state into NegativeTransformationClientCache, then reads the reveal and roar values from that
 * cache and a bite value from GuardianAnimationClientState. It renders the overlay with a head
 * pose that is applied just before the draw and put back right after.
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

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NegativeLivingArmorRenderLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private NegativeLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin gets its own layer instance bound to that skin's renderer; a skin whose
        // renderer is null is skipped.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer)event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new NegativeLivingArmorRenderLayer(renderer));
            }
        }
    }

    public static boolean isNegativeTransformation(AbstractClientPlayer player) {
        // A null player, or one where m_20145_ is true and the player is not temporarily hidden,
        // never shows the overlay.
        if (player == null || player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player)) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The local player's own state drives its cache entry directly
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            // True only while living armor is active and the variant id is exactly "negative".
            boolean target = SymbioteClientState.isLivingArmorActive()
                    && "negative".equals(SymbioteClientState.getVariantId());
            // Called on every check, but setArmor returns at once when the state is unchanged, so
            // only a real switch starts a transition.
            NegativeTransformationClientCache.setArmor(player.m_20148_(), target);
        }
        // Reads the cached reveal rather than target, so after switching off the overlay keeps
        // drawing while it fades until reveal drops to 0.003 or below.
        return NegativeTransformationClientCache.isVisualPresent(player.m_20148_());
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player)) {
            return;
        }
        if (!isNegativeTransformation(player)) {
            return;
        }
        float reveal = NegativeTransformationClientCache.progress(player.m_20148_());
        // Same cutoff as isVisualPresent, so a nearly hidden overlay is not drawn.
        if (reveal <= 0.003f) {
            return;
        }
        // The roar is only passed on once the reveal is complete, at 0.999 or more.
        float roar = reveal >= 0.999f ? NegativeTransformationClientCache.roarStrength(player.m_20148_()) : 0.0f;
        float bite = biteStrength(player, partialTick);
        // The head pose is restored in the finally block, so a failed render cannot leave the
        // shared parent model posed for later layers.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(this.m_117386_(), player, partialTick);
        try {
            NegativeBlockbenchOverlayModel.render(poseStack, buffers, packedLight, this.m_117386_(), reveal, roar, bite);
        } finally {
            headPose.restore();
        }
    }

    private static float biteStrength(AbstractClientPlayer player, float partialTick) {
        if (player == null || player.m_9236_() == null) {
            return 0.0f;
        }
        // Adds partialTick to the tick count and divides by 20 to get seconds between ticks.
        double worldSeconds = (player.m_9236_().m_46467_() + (double) partialTick) / 20.0;
        GuardianAnimationClientState.Sample oneShot = GuardianAnimationClientState.active(player.m_19879_(), worldSeconds);
        // Only a one-shot animation whose name starts with "Bite" moves the jaw.
        if (oneShot == null || oneShot.name() == null || !oneShot.name().startsWith("Bite")) {
            return 0.0f;
        }
        // Jaw opens and closes once over the bite animation
        double phase = Mth.m_14008_(oneShot.elapsedSeconds() / 1.25, 0.0, 1.0);
        // Phase reaches 1 at 1.25 s, so the sine peaks at 0.625 s and returns to 0 at 1.25 s; for
        // example 0.3125 s gives phase 0.25 and about 0.71.
        double openClose = Math.sin(Math.PI * phase);
        // Keeps the result non-negative if the phase falls outside 0..1.
        return (float)Math.max(0.0, openClose);
    }
}
