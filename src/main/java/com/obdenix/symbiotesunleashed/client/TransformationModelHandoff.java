/*
 * Splits one overall reveal value into two phases at HANDOFF_REVEAL (0.80). Below it, the player
 * shell progresses and stays fully opaque. Above it, the model progresses from 0 to 1 while the
 * shell fades.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Locale;

import net.minecraft.util.Mth;

public final class TransformationModelHandoff {
    public static final float HANDOFF_REVEAL = 0.80F;

    private TransformationModelHandoff() {
    }

    public static float playerShellProgress(float overallReveal) {
        return Mth.m_14036_(overallReveal / HANDOFF_REVEAL, 0.0F, 1.0F);
    }

    public static float modelProgress(float overallReveal) {
        // Example: a reveal of 0.9 gives (0.1/0.2) = 0.5 model progress, and so a shell alpha of
        // 0.5.
        return Mth.m_14036_((overallReveal - HANDOFF_REVEAL) / (1.0F - HANDOFF_REVEAL), 0.0F, 1.0F);
    }

    public static float playerShellAlpha(float overallReveal) {
        float reveal = Mth.m_14036_(overallReveal, 0.0F, 1.0F);
        if (reveal <= HANDOFF_REVEAL) return 1.0F;
        return 1.0F - modelProgress(reveal);
    }

    public static boolean isModelPhase(float overallReveal) {
        // The 0.0001 margin lets a reveal of 0.7999 already count as model phase.
        return overallReveal >= HANDOFF_REVEAL - 0.0001F;
    }

    public static double remapAnimationTime(String animationName, float overallReveal, double animationLength) {
        if (animationName == null || animationLength <= 0.0D) return 0.0D;
        float model = modelProgress(overallReveal);
        // Animation names containing "off" play backward, from full length down to 0.
        boolean transitionOut = animationName.toLowerCase(Locale.ROOT).contains("off");
        return transitionOut ? animationLength * (1.0D - model) : animationLength * model;
    }
}
