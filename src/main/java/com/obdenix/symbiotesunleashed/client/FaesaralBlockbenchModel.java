/*
 * Blockbench models of Faesaral's two forms (models/entity/faesaral_small.bbmodel and
 * faesaral_beast.bbmodel), loaded through the shared BlockbenchModels loader. The first-person
 * pass draws the form's arm bone on the player's arm part and reports whether it drew.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

public final class FaesaralBlockbenchModel {
    private static final ResourceLocation SMALL = BlockbenchModels.model("faesaral_small");
    private static final ResourceLocation BEAST = BlockbenchModels.model("faesaral_beast");
    private static final ResourceLocation SMALL_TEXTURE = BlockbenchModels.texture("faesaral_small");
    private static final ResourceLocation BEAST_TEXTURE = BlockbenchModels.texture("faesaral_beast");

    private FaesaralBlockbenchModel() {
    }

    public static boolean isReady(boolean beast) {
        return !BlockbenchModels.get(beast ? BEAST : SMALL).isEmpty();
    }

    public static boolean renderFirstPersonArm(PoseStack pose, MultiBufferSource buffers, int light, ModelPart arm,
                                               HumanoidArm side, boolean beast) {
        return BlockbenchModels.renderBoneOnPart(BlockbenchModels.get(beast ? BEAST : SMALL),
                beast ? BEAST_TEXTURE : SMALL_TEXTURE, pose, buffers, light, arm,
                (side == HumanoidArm.RIGHT ? BlockbenchModels.RIGHT_ARM : BlockbenchModels.LEFT_ARM)::contains,
                new BlockbenchModels.Draw());
    }
}
