/*
 * Blockbench model of the Guardian living armor (models/entity/guardian_symbiote.bbmodel), drawn on
 * the player by its living-armor render layer through the shared BlockbenchModels loader. The
 * head-only pass draws just the head bone for a guardian that is bonded but not transformed.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class GuardianBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("guardian_symbiote");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("guardian_symbiote");

    private GuardianBlockbenchModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                              float partialTick, float limbSwingAmount, float netHeadYaw, float headPitch,
                              float progress, String forcedAnimation, double forcedAnimationTime) {
        BlockbenchModels.renderOnPlayer(MODEL, TEXTURE, pose, buffers, light, player, partialTick,
                limbSwingAmount, netHeadYaw, headPitch, progress, forcedAnimation, forcedAnimationTime);
    }

    /** Only the head bone, posed like the player's head, fully revealed and idling. */
    public static void renderHeadOnly(PoseStack pose, MultiBufferSource buffers, int light,
                                      AbstractClientPlayer player, float partialTick) {
        BlockbenchModels.Model model = BlockbenchModels.get(MODEL);
        BlockbenchModels.renderOnPlayer(model, model, TEXTURE, pose, buffers, light, player, partialTick,
                0.0F, 0.0F, 0.0F, 1.0F, null, 0.0D, 0xFFFFFF, BlockbenchModels.HEAD::contains);
    }

    /** Authored length of the named animation in seconds; 0 when the model has no such animation. */
    public static double animationLength(String name) {
        return BlockbenchModels.get(MODEL).animationLength(name);
    }
}
