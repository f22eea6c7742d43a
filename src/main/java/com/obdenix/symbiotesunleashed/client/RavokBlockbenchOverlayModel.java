/*
 * Blockbench overlay of the Ravok transformation (models/entity/ravok_overlay.bbmodel), drawn through
 * the shared BlockbenchModels loader over the player model, following its parts and revealed from
 * the feet up. The jaw bone opens by the stronger of the roar and the bite (0 to 1).
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class RavokBlockbenchOverlayModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("ravok_overlay");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("ravok_overlay");
    /** Jaw opening at full strength, in radians (about 40 degrees). */
    private static final float JAW_OPEN = 0.70F;

    private RavokBlockbenchOverlayModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, PlayerModel<?> model,
                              float reveal, float roar, float bite) {
        if (reveal <= 0.0001F) return;
        float open = Math.max(0.0F, Math.min(1.0F, Math.max(roar, bite))) * JAW_OPEN;
        BlockbenchModels.renderOnModel(BlockbenchModels.get(MODEL), TEXTURE, pose, buffers, light, model,
                new BlockbenchModels.Draw().progress(reveal)
                        .driver(key -> key.contains("jaw") ? new float[]{open, 0.0F, 0.0F} : null));
    }
}
