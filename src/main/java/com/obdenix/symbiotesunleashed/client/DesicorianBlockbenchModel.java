/*
 * Blockbench model of the Desicorian living armor (models/entity/desicorian_living_armor_full_animations.bbmodel), drawn on the player by
 * its living-armor render layer through the shared BlockbenchModels loader.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

/**
 * Stateless holder that resolves one model and one texture once, when the class loads, and hands
 * every render call to the shared BlockbenchModels.renderOnPlayer.
 */
public final class DesicorianBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("desicorian_living_armor_full_animations");
    /**
     * The texture name is set here on its own and is not derived from the model name, so renaming
     * either resource needs only its own line changed.
     */
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("desicorian_symbiote");

    private DesicorianBlockbenchModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                              float partialTick, float limbSwingAmount, float netHeadYaw, float headPitch,
                              float progress, String forcedAnimation, double forcedAnimationTime) {
        // Every argument passes through unchanged and in order, so BlockbenchModels sets the
        // meaning and ranges of progress and the forced animation values.
        BlockbenchModels.renderOnPlayer(MODEL, TEXTURE, pose, buffers, light, player, partialTick,
                limbSwingAmount, netHeadYaw, headPitch, progress, forcedAnimation, forcedAnimationTime);
    }
}
