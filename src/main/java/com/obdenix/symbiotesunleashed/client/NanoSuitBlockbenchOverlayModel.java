/*
 * Blockbench overlay of the nano suit (models/entity/nano_suit_overlay.bbmodel), drawn through the
 * shared BlockbenchModels loader over the wearer's model, following its parts. The suit passes
 * leave out the eye bones: the transform pass reveals the suit by percent, the damage pass draws
 * it whole and darker as durability falls. The eye attachment pass draws only the eye bones,
 * revealed by its own percent.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class NanoSuitBlockbenchOverlayModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("nano_suit_overlay");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("nano_suit_overlay");

    private NanoSuitBlockbenchOverlayModel() {
    }

    public static void renderTransform(PoseStack pose, MultiBufferSource buffers, int light, PlayerModel<?> model,
                                       int percent, AbstractClientPlayer player) {
        if (player == null || percent <= 0) return;
        BlockbenchModels.renderOnModel(BlockbenchModels.get(MODEL), TEXTURE, pose, buffers, light, model,
                new BlockbenchModels.Draw().progress(Math.min(100, percent) / 100.0F).skip(key -> key.contains("eye")));
    }

    public static void renderDamage(PoseStack pose, MultiBufferSource buffers, int light, PlayerModel<?> model,
                                    int percent, AbstractClientPlayer player) {
        if (player == null || percent <= 0) return;
        BlockbenchModels.renderOnModel(BlockbenchModels.get(MODEL), TEXTURE, pose, buffers, light, model,
                new BlockbenchModels.Draw().shade(0.55F + 0.45F * Math.min(100, percent) / 100.0F)
                        .skip(key -> key.contains("eye")));
    }

    public static void renderEyeAttachment(PoseStack pose, MultiBufferSource buffers, int light,
                                           PlayerModel<?> model, int percent) {
        if (percent <= 0) return;
        BlockbenchModels.renderOnModel(BlockbenchModels.get(MODEL), TEXTURE, pose, buffers, light, model,
                new BlockbenchModels.Draw().progress(Math.min(100, percent) / 100.0F).only(key -> key.contains("eye")));
    }
}
