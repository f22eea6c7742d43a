/*
 * Adds spring-driven yaw and pitch offsets, in degrees, to the 12 tail joints on top of their
 * animated angles. update runs at most once per game tick. It derives turn rate, vertical speed
 * and speed change from the previous sample, plus each joint's animated angular velocity, then
 * steps a damped spring per joint toward a target that opposes those motions. Joints get softer
 * and swing further toward the tip. Renderers read the offsets through yawOffset and pitchOffset,
 * interpolated between the last two ticks.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

/**
 * Damped spring tail physics layered on the animated joint angles; reacts to turning, vertical
 * motion, acceleration and changes of the animation itself.
 */
final class XenophageTailMotion {
    static final int JOINTS = 12;
    private final double[] lengths = new double[JOINTS];
    private final double[] yaw = new double[JOINTS];
    private final double[] pitch = new double[JOINTS];
    private final double[] priorYaw = new double[JOINTS];
    private final double[] priorPitch = new double[JOINTS];
    private final double[] yawVelocity = new double[JOINTS];
    private final double[] pitchVelocity = new double[JOINTS];
    private final double[] oldAnimYaw = new double[JOINTS];
    private final double[] oldAnimPitch = new double[JOINTS];
    private int lastTick = Integer.MIN_VALUE;
    private double lastX;
    private double lastY;
    private double lastZ;
    private double lastHeading;
    private double lastSpeed;

    XenophageTailMotion(double[] segmentLengths) {
        // Lengths must number exactly 12 and each be finite and positive; they are copied, so
        // later changes to the caller's array have no effect.
        if (segmentLengths.length != JOINTS) {
            throw new IllegalArgumentException("Xenophage requires 12 tail links");
        }
        for (int i = 0; i < JOINTS; i++) {
            if (!Double.isFinite(segmentLengths[i]) || segmentLengths[i] <= 0.0D) {
                throw new IllegalArgumentException("Invalid tail link length");
            }
            lengths[i] = segmentLengths[i];
        }
    }

    static double clamp(double value, double lo, double hi) { return Math.max(lo, Math.min(hi, value)); }
    static double wrap(double degrees) {
        degrees %= 360.0D;
        // Maps into [-180, 180): 350 becomes -10 and -190 becomes 170.
        return degrees >= 180.0D ? degrees - 360.0D
                : degrees < -180.0D ? degrees + 360.0D : degrees;
    }
    static double mix(double a, double b, double t) { return a + (b - a) * t; }

    /**
     * Forces the next update to restart the springs from rest.
     */
    void reset() { lastTick = Integer.MIN_VALUE; }

    void update(int tick, double x, double y, double z, double heading, boolean grounded,
                double speed, double[] animYaw, double[] animPitch) {
        if (animYaw.length != JOINTS || animPitch.length != JOINTS) {
            throw new IllegalArgumentException("12 authored joints required");
        }
        if (tick == lastTick) return;
        int ticks = tick - lastTick;
        // A restart happens on the first sample, when the tick goes backward, after a gap of more
        // than 6 ticks, or after a move of more than 3 blocks.
        boolean reset = lastTick == Integer.MIN_VALUE || ticks <= 0 || ticks > 6
                || (x - lastX) * (x - lastX) + (y - lastY) * (y - lastY)
                + (z - lastZ) * (z - lastZ) > 9.0D;
        if (reset) {
            // Copying the current sample into the last-seen values makes every derived rate zero
            // for this step, so the tail starts still.
            lastX = x; lastY = y; lastZ = z; lastHeading = heading; lastSpeed = speed; ticks = 1;
            for (int i = 0; i < JOINTS; i++) {
                priorYaw[i] = yaw[i] = yawVelocity[i] = 0.0D;
                priorPitch[i] = pitch[i] = pitchVelocity[i] = 0.0D;
                oldAnimYaw[i] = animYaw[i]; oldAnimPitch[i] = animPitch[i];
            }
        }
        double yawAccel = clamp(wrap(heading - lastHeading) / ticks, -14.0D, 14.0D);
        double verticalVelocity = clamp((y - lastY) / ticks, -0.80D, 0.80D);
        double acceleration = clamp((speed - lastSpeed) / ticks, -0.30D, 0.30D);
        for (int i = 0; i < JOINTS; i++) {
            double r = i / (double) (JOINTS - 1);
            double animYawVel = clamp(wrap(animYaw[i] - oldAnimYaw[i]) / ticks, -24.0D, 24.0D);
            double animPitchVel = clamp(wrap(animPitch[i] - oldAnimPitch[i]) / ticks, -24.0D, 24.0D);
            // r runs from 0 at the base to 1 at the tip; stiffness falls from 0.44 to 0.23 while
            // the retained fraction of velocity rises from 0.54 to 0.70.
            double k = mix(0.44D, 0.23D, r);
            double drag = mix(0.54D, 0.70D, r);
            double yawTarget = -animYawVel * mix(0.13D, 0.34D, r) - yawAccel * mix(0.20D, 0.86D, r);
            double pitchTarget = -animPitchVel * mix(0.13D, 0.33D, r)
                    - verticalVelocity * mix(1.0D, 3.5D, r)
                    + acceleration * mix(0.60D, 2.0D, r);
            if (!grounded) pitchTarget -= verticalVelocity * mix(0.60D, 1.8D, r);
            priorYaw[i] = yaw[i]; priorPitch[i] = pitch[i];
            // Example with no animation motion and a 10-degree turn in one tick: at the base the
            // target is -2, the velocity becomes -2 * 0.54 = -1.08 and the yaw becomes -1.08; at
            // the tip the target is -8.6 and the yaw becomes -6.02.
            yawVelocity[i] = (yawVelocity[i] + yawTarget - yaw[i] * k) * drag;
            pitchVelocity[i] = (pitchVelocity[i] + pitchTarget - pitch[i] * k) * drag;
            double yawLimit = mix(3.5D, 9.0D, r);
            double pitchLimit = mix(3.0D, 8.0D, r);
            yaw[i] = clamp(yaw[i] + yawVelocity[i], -yawLimit, yawLimit);
            pitch[i] = clamp(pitch[i] + pitchVelocity[i], -pitchLimit, pitchLimit);
            // Hitting a limit keeps only 35% of the velocity, so the joint does not stay pressed
            // against the clamp.
            if (Math.abs(yaw[i]) >= yawLimit) yawVelocity[i] *= 0.35D;
            if (Math.abs(pitch[i]) >= pitchLimit) pitchVelocity[i] *= 0.35D;
            oldAnimYaw[i] = animYaw[i]; oldAnimPitch[i] = animPitch[i];
        }
        lastTick = tick; lastX = x; lastY = y; lastZ = z;
        lastHeading = heading; lastSpeed = speed;
    }

    /**
     * Interpolates between the last two ticks' offsets, with part clamped to 0..1.
     */
    double yawOffset(int i, float part) { return mix(priorYaw[i], yaw[i], clamp(part, 0F, 1F)); }
    double pitchOffset(int i, float part) { return mix(priorPitch[i], pitch[i], clamp(part, 0F, 1F)); }
    double length(int i) { return lengths[i]; }
}
