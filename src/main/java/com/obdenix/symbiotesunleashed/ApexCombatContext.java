/*
 * Keeps a boolean per thread that is false until set, so one thread's value never affects
 * another's.
 */
package com.obdenix.symbiotesunleashed;

/** Per-thread flag marking that the Mantle is currently acting autonomously. */
public final class ApexCombatContext {
    private static final ThreadLocal<Boolean> MANTLE_AUTONOMY = ThreadLocal.withInitial(() -> false);

    private ApexCombatContext() {}

    public static void setMantleAutonomy(boolean active) {
        if (active) {
            MANTLE_AUTONOMY.set(true);
        } else {
            // Clearing removes the entry rather than storing false, so the next read falls back to
            // the initial false.
            MANTLE_AUTONOMY.remove();
        }
    }

    public static boolean isMantleAutonomy() {
        return MANTLE_AUTONOMY.get();
    }
}
