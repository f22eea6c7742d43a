/*
 * Adds a render layer to every player skin renderer that draws the desicorian model over players
 * whose living armor is active with the desicorian variant. addLayers runs on the mod event bus
 * and attaches one layer to each skin. Each frame the layer checks
 * TransformationHostRenderOverride and isDesicorianTransformation before passing the pose and
 * animation values to DesicorianBlockbenchModel.render.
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DesicorianLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private DesicorianLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Skins whose renderer is null are skipped.
        for (String skinName : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skinName);

            if (renderer != null) {
                renderer.m_115326_(new DesicorianLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * The local player's state comes from SymbioteClientState and other players' from
     * SymbioteRenderClientCache. Returns false for a null player or when m_20145_() is true.
     */
    public static boolean isDesicorianTransformation(AbstractClientPlayer player) {
        if (player == null || player.m_20145_()) {
            return false;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            return SymbioteClientState.isLivingArmorActive() && "desicorian".equals(SymbioteClientState.getVariantId());
        }

        return SymbioteRenderClientCache.isLivingArmorActive(player.m_20148_()) && "desicorian".equals(SymbioteRenderClientCache.getVariantId(player.m_20148_()));
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Both checks must pass; failing either draws nothing for this player this frame.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isDesicorianTransformation(player)) {
            return;
        }

        // The last three arguments are fixed at 1.0F, null and 0.0D for every player.
        DesicorianBlockbenchModel.render(
                poseStack,
                buffer,
                packedLight,
                player,
                partialTick,
                limbSwingAmount,
                netHeadYaw,
                headPitch,
                1.0F,
                null,
                0.0D
        );
    }
}
