/*
 * Blockbench model of the Viridian living armor (models/entity/viridian_symbiote.bbmodel), drawn on the player by
 * its living-armor render layer through the shared BlockbenchModels loader.
 * The texture follows the player's nature adaptation.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class ViridianBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("viridian_symbiote");

    private ViridianBlockbenchModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                              float partialTick, float limbSwingAmount, float netHeadYaw, float headPitch,
                              float progress, String forcedAnimation, double forcedAnimationTime) {
        BlockbenchModels.renderOnPlayer(MODEL, ViridianAdaptiveTextures.livingArmor(player.m_20148_()), pose, buffers, light, player, partialTick,
                limbSwingAmount, netHeadYaw, headPitch, progress, forcedAnimation, forcedAnimationTime);
    }

    /** Authored length of the named animation in seconds; 0 when the model has no such animation. */
    public static double animationLength(String name) {
        return BlockbenchModels.get(MODEL).animationLength(name);
    }
}
