/*
 * Applies per-bone offsets to a PoseStack so attached armor lines up with the player's joints.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

final class AttachedArmorRigAlignment {
    private AttachedArmorRigAlignment() {}

    /**
     * Mirrored by side: with pixels 1.5, RightArm gets -1.5 on the first axis and LeftArm +1.5;
     * other bones are left as they are.
     */
    static void translateArmOutward(PoseStack stack, String boneName, float pixels) {
        switch (boneName) {
            case "RightArm" -> stack.m_252880_(-pixels, 0.0F, 0.0F);
            case "LeftArm" -> stack.m_252880_(pixels, 0.0F, 0.0F);
            default -> {
            }
        }
    }

    /**
     * Named bones ignore originalOrigin; any other bone is moved by its negated origin, so the
     * array must hold at least three values. Legs with a "2" suffix share the plain leg offsets.
     */
    static void translateToPlayerJoint(PoseStack stack, String boneName, float[] originalOrigin) {
        switch (boneName) {
            // Player joint offsets in model-space pixels.
            case "Head" -> stack.m_252880_(0.0F, -24.0F, 0.0F);
            case "Body" -> stack.m_252880_(0.0F, -24.0F, 0.0F);
            case "RightArm" -> stack.m_252880_(-6.0F, -22.0F, 0.0F);
            case "LeftArm" -> stack.m_252880_(6.0F, -22.0F, 0.0F);
            case "RightLeg", "RightLeg2" -> stack.m_252880_(-2.1F, -12.0F, 0.0F);
            case "LeftLeg", "LeftLeg2" -> stack.m_252880_(2.1F, -12.0F, 0.0F);
            default -> stack.m_252880_(-originalOrigin[0], -originalOrigin[1], -originalOrigin[2]);
        }
    }
}
