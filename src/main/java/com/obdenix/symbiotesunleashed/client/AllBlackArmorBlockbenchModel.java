/*
 * Blockbench model of the All Black armor (models/entity/all_black_armor.bbmodel), drawn through the
 * shared BlockbenchModels loader in a player-shaped model's space (players and armor-stand
 * mannequins), following that model's parts. The "new_head" bone is its own pass with its own
 * reveal; the body pass leaves it out. The first-person pass draws one arm bone on the arm part.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class AllBlackArmorBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("all_black_armor");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("all_black_armor");
    private static final String NEW_HEAD = "newhead";

    private AllBlackArmorBlockbenchModel() {
    }

    public static boolean isAvailable() {
        return !BlockbenchModels.get(MODEL).isEmpty();
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, PlayerModel<?> model,
                              float progress) {
        if (progress <= 0.0001F) return;
        BlockbenchModels.renderOnModel(BlockbenchModels.get(MODEL), TEXTURE, pose, buffers, light, model,
                new BlockbenchModels.Draw().progress(progress).skip(NEW_HEAD::equals));
    }

    public static void renderNewHead(PoseStack pose, MultiBufferSource buffers, int light, PlayerModel<?> model,
                                     float progress) {
        if (progress <= 0.0001F) return;
        BlockbenchModels.renderOnModel(BlockbenchModels.get(MODEL), TEXTURE, pose, buffers, light, model,
                new BlockbenchModels.Draw().progress(progress).only(NEW_HEAD::equals));
    }

    public static void renderFirstPersonArm(PoseStack pose, MultiBufferSource buffers, int light,
                                            PlayerModel<?> model, boolean right, float progress) {
        if (model == null || progress <= 0.0001F) return;
        BlockbenchModels.renderBoneOnPart(BlockbenchModels.get(MODEL), TEXTURE, pose, buffers, light,
                right ? model.f_102811_ : model.f_102812_,
                (right ? BlockbenchModels.RIGHT_ARM : BlockbenchModels.LEFT_ARM)::contains,
                new BlockbenchModels.Draw().progress(progress));
    }
}
