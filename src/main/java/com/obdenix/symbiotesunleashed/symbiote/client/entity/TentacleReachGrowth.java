/*
 * Moves a tentacle's visible length toward a goal at a capped rate per tick. Retraction runs
 * faster than extension, and negative lengths are treated as zero.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

public final class TentacleReachGrowth {
    /** Extension speed in blocks per tick. */
    public static final double EXTEND_BLOCKS_PER_TICK = 0.70D;
    /** Retraction speed in blocks per tick; slightly faster than extension. */
    public static final double RETRACT_BLOCKS_PER_TICK = 1.15D;

    private TentacleReachGrowth() {}

    /** Advances a length toward the target, using a separate rate for each direction; non-finite input yields zero. */
    public static double advance(double current, double target, double deltaTicks) {
        if (!Double.isFinite(current) || !Double.isFinite(target) || !Double.isFinite(deltaTicks)) return 0D;
        current = Math.max(0D, current);
        target = Math.max(0D, target);
        // A negative delta gives a zero step. Example: extending from 2 toward 5 over 2 ticks
        // reaches 3.4; retracting from 5 toward 0 over 2 ticks reaches 2.7, and the result never
        // overshoots the target.
        double maximumStep = Math.max(0D, deltaTicks) * (target > current
                ? EXTEND_BLOCKS_PER_TICK : RETRACT_BLOCKS_PER_TICK);
        if (target > current) return Math.min(target, current + maximumStep);
        return Math.max(target, current - maximumStep);
    }
}
