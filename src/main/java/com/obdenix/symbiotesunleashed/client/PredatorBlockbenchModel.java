/*
 * Blockbench model of the Predator living armor (models/entity/predator_symbiote.bbmodel), drawn on
 * the player by its living-armor render layer through the shared BlockbenchModels loader. Other
 * predator-phenotype variants borrow its weapon bones (claw, spear or blade, per side) on their
 * own arms, with their own texture and tint, played on PredatorWeaponClientState's timeline.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class PredatorBlockbenchModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("predator_symbiote");
    private static final ResourceLocation TEXTURE = BlockbenchModels.texture("predator_symbiote");

    private PredatorBlockbenchModel() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                              float partialTick, float limbSwingAmount, float netHeadYaw, float headPitch,
                              float progress, String forcedAnimation, double forcedAnimationTime) {
        BlockbenchModels.renderOnPlayer(MODEL, TEXTURE, pose, buffers, light, player, partialTick,
                limbSwingAmount, netHeadYaw, headPitch, progress, forcedAnimation, forcedAnimationTime);
    }

    /** Draws the selected weapon's right and left bones on the given arms; a null arm is skipped. */
    public static void renderSharedPredatorWeapons(PoseStack pose, MultiBufferSource buffers, int light, UUID playerId,
                                                   ResourceLocation texture, ModelPart rightArm, ModelPart leftArm,
                                                   int tintRgb) {
        BlockbenchModels.Model model = BlockbenchModels.get(MODEL);
        if (model.isEmpty() || texture == null) return;
        String animation = PredatorWeaponClientState.weaponAnimationName(playerId);
        String weapon = animation.toLowerCase(Locale.ROOT);
        double time = PredatorWeaponClientState.animationTime(playerId, model.animationLength(animation));
        if (rightArm != null) {
            BlockbenchModels.renderBoneOnPart(model, texture, pose, buffers, light, rightArm,
                    key -> key.contains(weapon) && key.contains("right"),
                    new BlockbenchModels.Draw().tint(tintRgb).animation(model, animation, time));
        }
        if (leftArm != null) {
            BlockbenchModels.renderBoneOnPart(model, texture, pose, buffers, light, leftArm,
                    key -> key.contains(weapon) && key.contains("left"),
                    new BlockbenchModels.Draw().tint(tintRgb).animation(model, animation, time));
        }
    }

    /** Authored length of the named animation in seconds; 0 when the model has no such animation. */
    public static double animationLength(String name) {
        return BlockbenchModels.get(MODEL).animationLength(name);
    }
}
