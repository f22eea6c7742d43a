/*
 * Blockbench model of the Xenophage (models/entity/xenophage.bbmodel), drawn through the shared
 * BlockbenchModels loader at the pose XenophageRenderer has already turned by the body yaw. The
 * renderer picks the clip and its time; with head tracking the head bone turns by the head's yaw
 * relative to the body and by the pitch.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.client.BlockbenchModels;
import com.obdenix.symbiotesunleashed.symbiote.entity.XenophageEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class XenophageBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("xenophage");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("xenophage");

    private XenophageBlockbenchModel() {
    }

    public static void render(XenophageEntity xenophage, float yaw, float partialTicks, PoseStack pose,
                              MultiBufferSource buffers, int light, String clip, double clipTime,
                              boolean headTracking) {
        if (xenophage == null) return;
        BlockbenchModels.Model model = BlockbenchModels.get(MODEL);
        BlockbenchModels.Draw draw = new BlockbenchModels.Draw().animation(model, clip, clipTime);
        if (headTracking) {
            float headYaw = Mth.m_14189_(partialTicks, xenophage.f_20886_, xenophage.f_20885_);
            float turn = (float) Math.toRadians(Mth.m_14177_(headYaw - yaw));
            float pitch = (float) Math.toRadians(xenophage.m_146909_());
            draw.driver(key -> BlockbenchModels.HEAD.contains(key) ? new float[]{-pitch, -turn, 0.0F} : null);
        }
        BlockbenchModels.renderHere(model, TEXTURE, pose, buffers, light, draw);
    }
}
