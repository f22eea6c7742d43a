/*
 * Blockbench model of the Thalasel living armor (models/entity/thalasel_symbiote.bbmodel), drawn on the player by
 * its living-armor render layer through the shared BlockbenchModels loader.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class ThalaselBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("thalasel_symbiote");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("thalasel_symbiote");

    private ThalaselBlockbenchModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                              float partialTick, float limbSwingAmount, float netHeadYaw, float headPitch,
                              float progress, String forcedAnimation, double forcedAnimationTime) {
        BlockbenchModels.renderOnPlayer(MODEL, TEXTURE, pose, buffers, light, player, partialTick,
                limbSwingAmount, netHeadYaw, headPitch, progress, forcedAnimation, forcedAnimationTime);
    }

    /** Authored length of the named animation in seconds; 0 when the model has no such animation. */
    public static double animationLength(String name) {
        return BlockbenchModels.get(MODEL).animationLength(name);
    }
}
