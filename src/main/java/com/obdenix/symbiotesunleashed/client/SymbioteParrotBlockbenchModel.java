/*
 * Blockbench model of the symbiote armor worn by a parrot (models/entity/symbiote_parrot.bbmodel),
 * drawn through the shared BlockbenchModels loader, turned with the parrot's body. The armor stage
 * (0 to 100) reveals it from the feet up. Until the game time given as biteUntil the "bite"
 * animation plays, timed so that it ends when the bite does; otherwise "idle" loops.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Parrot;

public final class SymbioteParrotBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("symbiote_parrot");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("symbiote_parrot");

    private SymbioteParrotBlockbenchModel() {
    }

    public static boolean isModelReady() {
        return !BlockbenchModels.get(MODEL).isEmpty();
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, Parrot parrot, float partialTick,
                              int armorStage, int biteUntil) {
        if (parrot == null || armorStage <= 0) return;
        BlockbenchModels.Model model = BlockbenchModels.get(MODEL);
        double now = parrot.m_9236_().m_46467_() + (double) partialTick;
        BlockbenchModels.Draw draw = new BlockbenchModels.Draw().progress(Math.min(100, armorStage) / 100.0F);
        if (now < biteUntil) {
            double remaining = (biteUntil - now) / 20.0D;
            draw.animation(model, "bite", Math.max(0.0D, model.animationLength("bite") - remaining));
        } else {
            draw.animation(model, "idle", (parrot.f_19797_ + partialTick) / 20.0D);
        }
        BlockbenchModels.renderOnMob(model, TEXTURE, pose, buffers, light, parrot, partialTick, draw);
    }
}
