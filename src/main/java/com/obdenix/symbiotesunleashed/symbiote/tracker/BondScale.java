/*
 * Converts bond between the internal 0-600 scale and whole percent, with one percent spanning six
 * internal points.
 */
package com.obdenix.symbiotesunleashed.symbiote.tracker;

import net.minecraft.util.Mth;

/** Maps the internal 0-600 bond reserve to a player-facing percentile. */
public final class BondScale {
    public static final int INTERNAL_MAX = 600;

    private BondScale() {}

    public static int toPercent(int internalBond) {
        // For an in-range 301, 301 × (100/600) ≈ 50.17 rounds to 50, and fromPercent(50) gives
        // 300, so the round trip is not exact.
        return Mth.m_14045_(Math.round(Mth.m_14045_(internalBond, 0, INTERNAL_MAX) * (100.0F / INTERNAL_MAX)), 0, 100);
    }

    public static int fromPercent(int percent) {
        int clamped = Mth.m_14045_(percent, 0, 100);
        return Math.round(clamped * (INTERNAL_MAX / 100.0F));
    }
}
