/*
 * Attaches one camouflage layer to each player renderer when the mod bus fires the add-layers
 * event. On every render it draws the player model a second time with the player's own skin
 * texture, multiplied by a dark colour. Nothing is drawn unless the player has the camouflage
 * effect and its UUID is in VharaxisClientCache. The effect's amplifier picks both the tint and
 * the opacity.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tints Vharaxis players with a dark overlay of their own skin while the camouflage effect is
 * active; higher amplifiers render more opaque.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VharaxisCamouflageLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private VharaxisCamouflageLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            var renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null) renderer.m_115326_(new VharaxisCamouflageLayer(renderer));
        }
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        MobEffectInstance camouflage = player.m_21124_(ModEffects.VHARAXIS_CAMOUFLAGE.get());
        if (camouflage == null || !VharaxisClientCache.isVharaxis(player.m_20148_())) return;
        // Amplifiers outside 0..2 are clamped, so amplifier 5 renders like 2 with alpha 0.92, and
        // a negative one renders like 0 with alpha 0.42.
        int amplifier = Math.max(0, Math.min(2, camouflage.m_19564_()));
        float alpha = switch (amplifier) { case 1 -> 0.72F; case 2 -> 0.92F; default -> 0.42F; };
        // Vharaxis camouflage is a dark tint over the player's current skin.
        float red = amplifier == 0 ? 0.16F : 0.07F, green = 0.01F, blue = amplifier == 0 ? 0.18F : 0.10F;
        // Re-render the player model with the player's own skin texture.
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(player.m_108560_()));
        // No pose push or scale is applied, so the tint is drawn on the same geometry as the base
        // skin pass.
        model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, red, green, blue, alpha);
    }
}
