/*
 * Adds a Hyperion living-armor layer to every player skin renderer at client setup. Each frame it
 * draws the Hyperion Blockbench model over a player only when that player is in the Hyperion
 * living-armor form and the shared host-override check allows symbiote layers. The form check
 * reads the viewing client's own state for its own player and a per-UUID render cache for everyone
 * else.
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
public final class HyperionLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private HyperionLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // One layer instance is made per skin renderer so every player model type gets it, and
        // skins that return no renderer are skipped.
        for (String skin : event.getSkins()) {
            @SuppressWarnings("unchecked")
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new HyperionLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns false for a null player, for players matching the first check on the next line, and
     * while the Hyperion model is not ready, so rendering never reaches an unready model.
     */
    public static boolean isHyperionTransformation(AbstractClientPlayer player) {
        if (player == null || player.m_20145_()) {
            return false;
        }
        if (!HyperionBlockbenchModel.isReady()) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Matching UUIDs identify the viewing client's own player, whose state comes straight from
        // SymbioteClientState rather than from the cache used for other players.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            return SymbioteClientState.isLivingArmorActive()
                    && "hyperion".equals(SymbioteClientState.getVariantId());
        }
        return SymbioteRenderClientCache.isLivingArmorActive(player.m_20148_())
                && "hyperion".equals(SymbioteRenderClientCache.getVariantId(player.m_20148_()));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Both gates must pass, and if either fails nothing is drawn for this player this frame.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player) || !isHyperionTransformation(player)) {
            return;
        }
        HyperionBlockbenchModel.render(poseStack, buffers, packedLight, player, m_117386_(), partialTick);
    }
}
