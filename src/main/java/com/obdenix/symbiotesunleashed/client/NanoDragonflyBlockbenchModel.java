/*
 * Blockbench model of the nano suit's dragonfly module (models/entity/nano_dragonfly.bbmodel), drawn
 * through the shared BlockbenchModels loader in the wearer's model space, following its parts. Its
 * "fly" animation loops on world time, so every viewer sees the wings beat alike.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class NanoDragonflyBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("nano_dragonfly");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("nano_dragonfly");

    private NanoDragonflyBlockbenchModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, PlayerModel<?> model,
                              ItemStack controller, long gameTime, float partialTick) {
        if (controller == null || controller.m_41619_()) return;
        BlockbenchModels.Model shape = BlockbenchModels.get(MODEL);
        BlockbenchModels.renderOnModel(shape, TEXTURE, pose, buffers, light, model,
                new BlockbenchModels.Draw().animation(shape, "fly", (gameTime + (double) partialTick) / 20.0D));
    }
}
