/*
 * Blockbench model of the Hyperion living armor (models/entity/hyperion_symbiote.bbmodel), drawn
 * fully formed on the player through the shared BlockbenchModels loader, its bones following the
 * player model's parts. The render layer shows Hyperion only once the model is ready.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class HyperionBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("hyperion_symbiote");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("hyperion_symbiote");

    private HyperionBlockbenchModel() {
    }

    public static boolean isReady() {
        return !BlockbenchModels.get(MODEL).isEmpty();
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                              PlayerModel<AbstractClientPlayer> model, float partialTick) {
        if (player == null) return;
        BlockbenchModels.Model shape = BlockbenchModels.get(MODEL);
        BlockbenchModels.renderOnModel(shape, TEXTURE, pose, buffers, light, model,
                new BlockbenchModels.Draw().animation(shape, "idle", (player.f_19797_ + partialTick) / 20.0D));
    }
}
