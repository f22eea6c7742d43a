/*
 * Blockbench model of the living sword (models/entity/living_sword.bbmodel), drawn through the
 * shared BlockbenchModels loader in the pixel units the callers have already set up. The frame's
 * extension reveals the blade from its lowest cube up, its glow lightens the colour, and the
 * "idle" animation loops on the given time in ticks.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class LivingSwordModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("living_sword");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("living_sword");

    private LivingSwordModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, LivingSwordTimeline.Frame frame,
                              double ticks) {
        if (frame == null || !frame.visible()) return;
        BlockbenchModels.Model model = BlockbenchModels.get(MODEL);
        if (model.isEmpty()) return;
        // Glow 0.22 (a settled blade) shades it to 0.86; a fresh blade at glow 0.69 reaches 1.
        float shade = Math.min(1.0F, 0.75F + 0.5F * frame.glow());
        model.draw(pose, buffers.m_6299_(RenderType.m_110473_(TEXTURE)), light, new BlockbenchModels.Draw()
                .progress(frame.extension()).shade(shade).animation(model, "idle", ticks / 20.0D));
    }
}
