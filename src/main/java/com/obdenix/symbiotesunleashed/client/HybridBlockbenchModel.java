/*
 * Blockbench model of the Hybrid living armor (models/entity/hybrid_symbiote.bbmodel), drawn through
 * the shared BlockbenchModels loader. The same class draws the models named by others: an addon
 * species' own model, texture, animation file and stage-texture folder (renderExternal), and the
 * frozen display on an armor stand (renderStatic), which reports whether anything was drawn.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class HybridBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("hybrid_symbiote");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("hybrid_symbiote");

    private HybridBlockbenchModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                              float partialTick, float limbSwingAmount, float netHeadYaw, float headPitch,
                              float progress, String forcedAnimation, double forcedAnimationTime) {
        BlockbenchModels.renderOnPlayer(MODEL, TEXTURE, pose, buffers, light, player, partialTick,
                limbSwingAmount, netHeadYaw, headPitch, progress, forcedAnimation, forcedAnimationTime);
    }

    /**
     * An addon's model on the player. Animations come from the animation file when one is named,
     * else from the model; while revealing, a stage folder picks stage_NNN.png by progress.
     */
    public static void renderExternal(ResourceLocation model, ResourceLocation texture, ResourceLocation modelStages,
                                      ResourceLocation animation, PoseStack pose, MultiBufferSource buffers, int light,
                                      AbstractClientPlayer player, float partialTick, float limbSwingAmount,
                                      float netHeadYaw, float headPitch, float progress, String forcedAnimation,
                                      double forcedAnimationTime) {
        if (model == null || texture == null) return;
        BlockbenchModels.Model shape = BlockbenchModels.get(model);
        BlockbenchModels.Model animations = animation == null ? shape : BlockbenchModels.get(animation);
        ResourceLocation skin = modelStages != null && progress < 0.999F
                ? BlockbenchModels.stage(modelStages, progress) : texture;
        BlockbenchModels.renderOnPlayer(shape, animations, skin, pose, buffers, light, player, partialTick,
                limbSwingAmount, netHeadYaw, headPitch, progress, forcedAnimation, forcedAnimationTime,
                0xFFFFFF, null);
    }

    public static boolean renderStatic(ResourceLocation model, ResourceLocation texture, PoseStack pose,
                                       MultiBufferSource buffers, int light) {
        return renderStatic(model, texture, null, pose, buffers, light);
    }

    /**
     * A still, fully revealed display in a player-shaped model's space, posed at the start of the
     * "idle" animation when there is one. False when the model is missing or empty.
     */
    public static boolean renderStatic(ResourceLocation model, ResourceLocation texture, ResourceLocation animation,
                                       PoseStack pose, MultiBufferSource buffers, int light) {
        if (model == null || texture == null) return false;
        BlockbenchModels.Model shape = BlockbenchModels.get(model);
        if (shape.isEmpty()) return false;
        BlockbenchModels.Model animations = animation == null ? shape : BlockbenchModels.get(animation);
        BlockbenchModels.renderOnModel(shape, texture, pose, buffers, light, null,
                new BlockbenchModels.Draw().animation(animations, "idle", 0.0D));
        return true;
    }

    /** Authored length of the named animation in seconds; 0 when the model has no such animation. */
    public static double animationLength(String name) {
        return BlockbenchModels.get(MODEL).animationLength(name);
    }
}
