/*
 * Maps booleans, variant numbers and entity UUIDs to fixed answers with no state, so the same
 * inputs always give the same instinct, priority or flank slot.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import java.util.UUID;

/** Pure decisions for Xenophage target priority, pack sharing, flanking and hunt memory. */
public final class XenophageHuntingPolicy {
    public enum Instinct {
        PATIENT(100), TACTICAL(70), RELENTLESS(28), WATCHFUL(120);
        private final int patience;
        Instinct(int patience) { this.patience = patience; }
        public int patienceTicks() { return patience; }
    }

    private XenophageHuntingPolicy() {}

    /**
     * floorMod keeps the index non-negative even for negative hash codes, so each UUID always maps
     * to the same one of the four instincts.
     */
    public static Instinct instinct(UUID id) {
        Instinct[] values = Instinct.values();
        return values[Math.floorMod(id.hashCode(), values.length)];
    }

    /**
     * Recent attackers rank 3, bonded hosts or wild symbiotes rank 2, and anything else ranks 0,
     * which mayDamage treats as off-limits.
     */
    public static int priority(boolean recentAttacker, boolean bondedHost, boolean wildSymbiote) {
        if (recentAttacker) return 3;
        if (!bondedHost && !wildSymbiote) return 0;
        return 2;
    }

    public static boolean mayDamage(boolean recentAttacker, boolean bondedHost, boolean wildSymbiote) {
        return priority(recentAttacker, bondedHost, wildSymbiote) > 0;
    }

    public static boolean maySharePackTarget(boolean symbiotePrey, boolean retaliation) {
        return symbiotePrey && !retaliation;
    }

    public static boolean isTailAttack(int authoredVariant) {
        return authoredVariant == 0 || authoredVariant == 1;
    }

    /**
     * Yields -1, 0 or 1 from the UUID hash; a hash of 7 gives 7 mod 3 - 1 = 0.
     */
    public static int flankSlot(UUID id) {
        return Math.floorMod(id.hashCode(), 3) - 1;
    }

    public static int clampMemory(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

}
