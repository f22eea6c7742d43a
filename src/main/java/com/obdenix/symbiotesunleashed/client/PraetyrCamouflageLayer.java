/*
 * Makes a camouflaged player invisible to other clients while the camouflaged player still sees a
 * faint copy of themselves. A MOD-bus listener attaches one instance of this layer to every player
 * skin renderer. The layer draws the player's own texture at low alpha, but only when the rendered
 * player carries the camouflage effect and has the same id as the local player. The nested
 * FORGE-bus listener cancels the whole render of every other camouflaged player, so those players
 * draw nothing at all on this client.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PraetyrCamouflageLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
{
    /**
     * Alpha for the self-view copy; 0.18 leaves the skin a little under a fifth as opaque as
     * normal.
     */
    private static final float OWNER_ALPHA = 0.18F;

    private PraetyrCamouflageLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent)
    {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event)
    {
        // Every skin model the event reports gets its own layer instance bound to that renderer; a
        // skin with no renderer is skipped.
        for (String skin : event.getSkins())
        {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null)
            {
                renderer.m_115326_(new PraetyrCamouflageLayer(renderer));
            }
        }
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch)
    {
        Minecraft mc = Minecraft.m_91087_();
        // Only the camouflaged player sees a faint copy of themselves.
        if (mc.f_91074_ == null || player == null || !player.m_21023_(ModEffects.PRAETYR_CAMOUFLAGE.get()) || !mc.f_91074_.m_20148_().equals(player.m_20148_()))
        {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // Draws with the render type built from the player's own texture, so the copy matches the
        // normal skin.
        VertexConsumer translucentSkin = buffers.m_6299_(RenderType.m_110473_(player.m_108560_()));
        // A white tint of 1, 1, 1 keeps the texture's colours unchanged, so OWNER_ALPHA is the
        // only thing that differs from a normal draw.
        model.m_7695_(poseStack, translucentSkin, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, OWNER_ALPHA);
    }

    @Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeEvents
    {
        private ForgeEvents()
        {
        }

        @SubscribeEvent
        public static void hideRemoteCamouflagedPlayer(RenderPlayerEvent.Pre event)
        {
            Player player = event.getEntity();
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || player == null || !player.m_21023_(ModEffects.PRAETYR_CAMOUFLAGE.get()) || mc.f_91074_.m_20148_().equals(player.m_20148_()))
            {
                return;
            }

            event.setCanceled(true);
        }
    }
}
