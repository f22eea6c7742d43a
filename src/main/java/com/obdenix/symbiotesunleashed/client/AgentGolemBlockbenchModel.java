/*
 * Blockbench model of the Agent armor grown over an iron golem (models/entity/agent_golem_armor.bbmodel),
 * drawn through the shared BlockbenchModels loader, turned with the golem's body and revealed from
 * the feet up as the armor grows.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.IronGolem;

public final class AgentGolemBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("agent_golem_armor");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("agent_golem_armor");

    private AgentGolemBlockbenchModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, IronGolem golem,
                              float partialTick, float progress) {
        if (golem == null || progress <= 0.0001F) return;
        BlockbenchModels.Model model = BlockbenchModels.get(MODEL);
        BlockbenchModels.renderOnMob(model, TEXTURE, pose, buffers, light, golem, partialTick,
                new BlockbenchModels.Draw().progress(progress)
                        .animation(model, "idle", (golem.f_19797_ + partialTick) / 20.0D));
    }
}
