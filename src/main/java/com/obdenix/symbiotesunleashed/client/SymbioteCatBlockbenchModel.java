/*
 * Blockbench model of the symbiote armor worn by a living-fragment cat (models/entity/symbiote_cat.bbmodel),
 * drawn through the shared BlockbenchModels loader, turned with the cat's body. The armor stage
 * (0 to 100) reveals it from the feet up; at 100 the renderer may replace the cat entirely, which
 * needs the model to be loaded.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cat;

public final class SymbioteCatBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("symbiote_cat");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("symbiote_cat");

    private SymbioteCatBlockbenchModel() {
    }

    public static boolean isModelReady() {
        return !BlockbenchModels.get(MODEL).isEmpty();
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, Cat cat, float partialTick,
                              int armorStage) {
        if (cat == null || armorStage <= 0) return;
        BlockbenchModels.Model model = BlockbenchModels.get(MODEL);
        BlockbenchModels.renderOnMob(model, TEXTURE, pose, buffers, light, cat, partialTick,
                new BlockbenchModels.Draw().progress(Math.min(100, armorStage) / 100.0F)
                        .animation(model, "idle", (cat.f_19797_ + partialTick) / 20.0D));
    }
}
