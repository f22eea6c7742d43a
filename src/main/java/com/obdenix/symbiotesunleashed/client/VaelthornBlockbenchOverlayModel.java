/*
 * Blockbench overlay of the Vaelthorn transformation (models/entity/vaelthorn_overlay.bbmodel), drawn
 * through the shared BlockbenchModels loader over the player model, following its parts and
 * revealed from the feet up. Its texture is the player's adaptive Vaelthorn armor texture for the
 * current adaptation progress.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class VaelthornBlockbenchOverlayModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("vaelthorn_overlay");

    private VaelthornBlockbenchOverlayModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, PlayerModel<?> model,
                              UUID playerId, float reveal) {
        if (playerId == null || reveal <= 0.0001F) return;
        ResourceLocation texture = VaelthornAdaptiveTextures.armor(playerId,
                VaelthornAdaptationClientCache.progress(playerId));
        BlockbenchModels.renderOnModel(BlockbenchModels.get(MODEL), texture, pose, buffers, light, model,
                new BlockbenchModels.Draw().progress(reveal));
    }
}
