/*
 * Blockbench model of the nano suit's jetpack (models/entity/nano_suit_jetpack.bbmodel), drawn
 * through the shared BlockbenchModels loader in the wearer's model space, following its parts; the
 * build stage (0 to 100) reveals it from the bottom up.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class NanoSuitJetpackBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("nano_suit_jetpack");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("nano_suit_jetpack");

    private NanoSuitJetpackBlockbenchModel() {
    }

    public static void renderBuild(PoseStack pose, MultiBufferSource buffers, int light, PlayerModel<?> model,
                                   int build) {
        if (build <= 0) return;
        BlockbenchModels.renderOnModel(BlockbenchModels.get(MODEL), TEXTURE, pose, buffers, light, model,
                new BlockbenchModels.Draw().progress(Math.min(100, build) / 100.0F));
    }
}
