/*
 * Turns captured ring points into a smoothed radius profile kept for each entity. update measures
 * how far each ring point lies from its path point. It resamples those distances at SAMPLES evenly
 * spaced arc distances using a three-tap blur, then eases the cached profile toward the result. at
 * and sample read a profile by a phase in [0,1] using linear interpolation. Profiles live in a
 * synchronized weak map keyed by entity, and the scratch distance table belongs to each thread.
 */
package dev.obdelor.blockytendrils;

import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * Per-entity memory of a tendril body's radius profile.
 *
 * <p>The captured ring radii are resampled at evenly spaced points along the
 * arc, lightly blurred, and eased toward over time so that the body's size
 * changes smoothly between frames.
 */
final class SizeMemory {
    /**
     * 65 samples give 64 equal intervals, so phase 0.5 lands exactly on row 32.
     */
    static final int SAMPLES = 65;
    private static final Map<TendrilFxEntity, State> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final class State {
        double tick;
        double[][] radius;
    }

    private static final class Workspace {
        /**
         * The inner length of 32 caps sides at 32. Rows grow to the path length on demand and are
         * reused across calls on the same thread.
         */
        double[][] radii = new double[0][32];
    }

    private static final ThreadLocal<Workspace> WORK =
            ThreadLocal.withInitial(Workspace::new);

    static double[][] update(
            TendrilFxEntity entity,
            double tick,
            Vec3[][] rings,
            Vec3[] path,
            double[] arc,
            int sides) {
        Workspace work = WORK.get();
        if (work.radii.length < path.length) work.radii = new double[path.length][32];
        double[][] radii = work.radii;
        for (int y = 0; y < path.length; y++) {
            for (int x = 0; x < sides; x++) {
                Vec3 point = rings[y][x];
                if (point == null) {
                    // -1 marks a missing ring point, and radius() turns any interval that touches
                    // it into 0.
                    radii[y][x] = -1.0;
                } else {
                    double dx = point.f_82479_ - path[y].f_82479_;
                    double dy = point.f_82480_ - path[y].f_82480_;
                    double dz = point.f_82481_ - path[y].f_82481_;
                    radii[y][x] = Math.sqrt(dx * dx + dy * dy + dz * dz);
                }
            }
        }
        State state = entity == null ? null : CACHE.get(entity);
        // The profile is rebuilt from scratch when nothing is cached, the side count changed, the
        // tick went backwards, or more than 20 ticks passed since the last update.
        boolean snap = state == null
                || state.radius[0].length != sides
                || tick < state.tick
                || tick - state.tick > 20.0;
        if (snap) {
            state = new State();
            state.tick = tick;
            state.radius = new double[SAMPLES][sides];
            if (entity != null) CACHE.put(entity, state);
        }
        // Elapsed time is capped at 2 ticks. One tick gives a blend of about 0.28 (1 - e^(-1/3)),
        // and two or more give about 0.49.
        double blend = snap ? 1.0 : 1.0 - Math.exp(-Math.min(2.0, tick - state.tick) / 3.0);
        state.tick = tick;

        double total = arc[arc.length - 1];
        // The blur half-width is 1.5% of the arc length, capped at 0.06, so a total of 2.0 gives
        // 0.03.
        double blur = Math.min(0.06, total * 0.015);
        // The interval indices carry over between samples, because the sampled distances only
        // increase.
        int a = 0;
        int b = 0;
        int c = 0;
        for (int i = 0; i < SAMPLES; i++) {
            double distance = total * i / (SAMPLES - 1);
            double early = Math.max(0.0, distance - blur);
            double late = Math.min(total, distance + blur);
            a = SegmentSurface.advance(arc, distance, a);
            b = SegmentSurface.advance(arc, early, b);
            c = SegmentSurface.advance(arc, late, c);
            double ta = fraction(arc, distance, a);
            double tb = fraction(arc, early, b);
            double tc = fraction(arc, late, c);
            for (int x = 0; x < sides; x++) {
                // The 0.5/0.25/0.25 weights favour the centre tap over its two neighbours at
                // distance ± blur, and the weights sum to 1.
                double target = 0.5 * radius(radii, a, ta, x)
                        + 0.25 * radius(radii, b, tb, x)
                        + 0.25 * radius(radii, c, tc, x);
                state.radius[i][x] = snap ? target : state.radius[i][x]
                        + (target - state.radius[i][x]) * blend;
            }
        }
        return state.radius;
    }

    static double at(double[][] profile, double phase, int side) {
        double clamped = Math.max(0.0, Math.min(1.0, phase));
        double scaled = clamped * (SAMPLES - 1);
        // Capping high at SAMPLES-2 keeps high+1 in range. Phase 1 gives high 63 and fraction 1.0,
        // which returns the last row.
        int high = Math.min(SAMPLES - 2, (int) scaled);
        double fraction = scaled - high;
        return profile[high][side]
                + (profile[high + 1][side] - profile[high][side]) * fraction;
    }

    static void sample(double[][] profile, double phase, double[] out, int sides) {
        double clamped = Math.max(0.0, Math.min(1.0, phase));
        double scaled = clamped * (SAMPLES - 1);
        int high = Math.min(SAMPLES - 2, (int) scaled);
        double fraction = scaled - high;
        for (int x = 0; x < sides; x++) {
            out[x] = profile[high][x]
                    + (profile[high + 1][x] - profile[high][x]) * fraction;
        }
    }

    private static double fraction(double[] arc, double distance, int interval) {
        double span = arc[interval + 1] - arc[interval];
        // A near-zero span yields fraction 0, which avoids dividing by zero.
        return span < 1.0e-12 ? 0.0 : (distance - arc[interval]) / span;
    }

    private static double radius(double[][] radii, int interval, double t, int side) {
        double start = radii[interval][side];
        double end = radii[interval + 1][side];
        // A negative endpoint, meaning a missing point, gives a radius of 0.
        return start < 0.0 || end < 0.0 ? 0.0 : start + (end - start) * t;
    }
}
