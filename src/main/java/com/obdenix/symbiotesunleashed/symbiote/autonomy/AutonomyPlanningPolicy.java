/*
 * Stateless boolean gates for planning: whether to flee at once, whether to keep a committed
 * objective, whether a no-attack window is open, and whether a block qualifies as a resource
 * target. An emergency cancels both the commitment and the pacifist window.
 */
package com.obdenix.symbiotesunleashed.symbiote.autonomy;

public final class AutonomyPlanningPolicy {
    private AutonomyPlanningPolicy() {}

    public static boolean emergencyRetreat(boolean burning, boolean inLava, int air, int healthPercent, boolean danger) {
        // Air below 60 or health at 22 or less always triggers, and danger raises the health
        // cutoff to 30.
        return burning || inLava || air < 60 || healthPercent <= 22 || (danger && healthPercent <= 30);
    }

    public static boolean holdCurrentObjective(boolean emergency, long now, long committedUntil, boolean retreating) {
        return !emergency && !retreating && now < committedUntil;
    }

    public static boolean pacifistWindow(long now, long until, boolean emergency) {
        return now < until && !emergency;
    }

    public static boolean validResourceTarget(boolean permitted, boolean visible, boolean accessible,
            boolean hasBlockEntity, float hardness, boolean naturalResource) {
        return permitted && visible && accessible && !hasBlockEntity && naturalResource
                && hardness >= 0.0f && hardness <= 45.0f;
    }
}
