/*
 * Tracks a per-player negative armor transformation on the client, keyed by UUID in static
 * concurrent collections. setArmor starts a timed move along a timeline of 0 to 2.9 s of
 * nanoseconds, progress turns that timeline into a reveal fraction, and roarStrength gives a
 * one-shot pulse that starts when the timeline reaches full with armor active. A finished
 * transition is only removed when the timeline is next read, so the roar begins at the first
 * progress, isVisualPresent or isTransforming call after the end. clear drops all state.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NegativeTransformationClientCache {
    /**
     * Reveal fraction reached at the end of the first phase.
     */
    private static final float HANDOFF = 0.80f;
    private static final long PRE_NANOS = 1_900_000_000L;
    private static final long TAIL_NANOS = 1_000_000_000L;
    private static final long TOTAL_NANOS = PRE_NANOS + TAIL_NANOS;
    private static final long ROAR_NANOS = 1_050_000_000L;

    /**
     * Ids whose target state is active.
     */
    private static final Set<UUID> ARMOR = ConcurrentHashMap.newKeySet();
    /**
     * Ids allowed one more roar; startRoar consumes the entry, so each activation roars at most
     * once.
     */
    private static final Set<UUID> ROAR_ARMED = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Transition> TRANSITIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> ROAR_START = new ConcurrentHashMap<>();

    /**
     * Duration equals the timeline distance, so the timeline always moves at real-time speed;
     * reversing at 1.2e9 back to 0 takes 1.2 s.
     */
    private record Transition(long fromTimeline, long toTimeline, long startNanos, long durationNanos) {
    }

    private NegativeTransformationClientCache() {
    }

    public static void setArmor(UUID id, boolean active) {
        if (id == null) {
            return;
        }
        boolean old = ARMOR.contains(id);
        if (old == active) {
            return;
        }

        // Read before ARMOR changes, because timeline falls back on ARMOR membership when no
        // transition exists.
        long current = timeline(id);
        if (active) {
            ARMOR.add(id);
            ROAR_ARMED.add(id);
            ROAR_START.remove(id);
        } else {
            ARMOR.remove(id);
            ROAR_ARMED.remove(id);
            ROAR_START.remove(id);
        }

        long target = active ? TOTAL_NANOS : 0L;
        // Already at the target, for example turned on again while at full, so there is no
        // transition and the roar starts now.
        if (current == target) {
            TRANSITIONS.remove(id);
            if (active) {
                startRoar(id);
            }
            return;
        }

        // Resume from the current position so reversing mid-transition stays continuous
        TRANSITIONS.put(id, new Transition(current, target, System.nanoTime(), Math.max(1L, Math.abs(target - current))));
    }

    public static float progress(UUID id) {
        return revealForTimeline(timeline(id));
    }

    private static long timeline(UUID id) {
        if (id == null) {
            return 0L;
        }
        Transition t = TRANSITIONS.get(id);
        if (t == null) {
            return ARMOR.contains(id) ? TOTAL_NANOS : 0L;
        }

        // A negative elapsed time is treated as 0.
        long elapsed = Math.max(0L, System.nanoTime() - t.startNanos());
        if (elapsed >= t.durationNanos()) {
            // Removes only this exact transition, so one that setArmor has just put in is not
            // lost.
            TRANSITIONS.remove(id, t);
            // The roar starts only if the armor is still active when the move to full completes.
            if (t.toTimeline() == TOTAL_NANOS && ARMOR.contains(id)) {
                startRoar(id);
            }
            return t.toTimeline();
        }

        // Linear interpolation; halfway through a move from 0 to 2.9e9 gives 1.45e9.
        double a = (double)elapsed / (double)t.durationNanos();
        return Math.max(0L, Math.min(TOTAL_NANOS,
                Math.round(t.fromTimeline() + (t.toTimeline() - t.fromTimeline()) * a)));
    }

    private static void startRoar(UUID id) {
        // remove returns true only for an armed id, which gives the one-roar-per-activation rule.
        if (id == null || !ROAR_ARMED.remove(id)) {
            return;
        }
        ROAR_START.put(id, System.nanoTime());
    }

    public static float roarStrength(UUID id) {
        if (id == null) {
            return 0.0f;
        }
        Long start = ROAR_START.get(id);
        if (start == null) {
            return 0.0f;
        }

        long elapsed = Math.max(0L, System.nanoTime() - start);
        if (elapsed >= ROAR_NANOS) {
            // Conditional remove keeps a newer start time that another thread has put in.
            ROAR_START.remove(id, start);
            return 0.0f;
        }

        // Ease in, hold, then ease out
        float t = elapsed / (float)ROAR_NANOS;
        // With 1.05 s total, the rise lasts about 0.168 s, the hold runs to about 0.735 s, and the
        // fall takes the last 30%; at t=0.85 the input is 0.5, giving 0.5.
        if (t < 0.16f) {
            return smooth(t / 0.16f);
        }
        if (t < 0.70f) {
            return 1.0f;
        }
        return smooth((1.0f - t) / 0.30f);
    }

    private static float smooth(float v) {
        v = Math.max(0.0f, Math.min(1.0f, v));
        // Smoothstep 3v²−2v³, so for example 0.25 maps to 0.15625.
        return v * v * (3.0f - 2.0f * v);
    }

    // Maps the timeline to reveal: up to HANDOFF over the first phase, the rest over the tail
    private static float revealForTimeline(long timeline) {
        long t = Math.max(0L, Math.min(TOTAL_NANOS, timeline));
        if (t <= PRE_NANOS) {
            // At 0.95e9 the reveal is 0.8×0.5 = 0.4; past the handoff, 2.4e9 gives 0.8+0.2×0.5 =
            // 0.9.
            return HANDOFF * (t / (float)PRE_NANOS);
        }
        return HANDOFF + (1.0f - HANDOFF) * ((t - PRE_NANOS) / (float)TAIL_NANOS);
    }

    public static boolean isArmorActive(UUID id) {
        return id != null && ARMOR.contains(id);
    }

    public static boolean isTransforming(UUID id) {
        if (id == null) {
            return false;
        }
        // Called for its side effect of removing a finished transition, and possibly starting the
        // roar, before the check.
        progress(id);
        return TRANSITIONS.containsKey(id);
    }

    public static boolean isVisualPresent(UUID id) {
        return progress(id) > 0.003f;
    }

    public static void clear() {
        ARMOR.clear();
        ROAR_ARMED.clear();
        TRANSITIONS.clear();
        ROAR_START.clear();
    }
}
