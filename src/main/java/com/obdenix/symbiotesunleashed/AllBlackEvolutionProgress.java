/*
 * Turns raw evolution XP into tiers 0 to 4 using fixed thresholds, clamps XP additions to MAX_XP,
 * and converts a tier into a damage reduction limited by both the given cap and 0.8.
 */
package com.obdenix.symbiotesunleashed;

public final class AllBlackEvolutionProgress {
    private static final int[] THRESHOLDS = {0, 24, 72, 165, 315};
    public static final int MAX_XP = THRESHOLDS[THRESHOLDS.length - 1];

    private AllBlackEvolutionProgress() {
    }

    /**
     * For example, XP 100 passes 24 and 72 but not 165, giving tier 2.
     */
    public static int tier(int xp) {
        int result = 0;
        for (int i = 1; i < THRESHOLDS.length; i++) {
            if (xp >= THRESHOLDS[i]) {
                result = i;
            }
        }
        return result;
    }

    public static int add(int current, int delta) {
        return (int) Math.max(0L, Math.min((long) MAX_XP,
            (long) current + Math.max(0, delta)));
    }

    public static double resistance(int tier, double cap) {
        double safeCap = Math.max(0.0D, Math.min(0.80D, Math.min(0.80D, cap)));
        return Math.min(safeCap, Math.max(0, Math.min(4, tier)) * 0.125D);
    }
}
