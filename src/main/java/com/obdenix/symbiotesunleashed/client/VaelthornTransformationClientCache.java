/*
 * Keeps, per player UUID, whether living armor is on and an animated position on a 2.9-second
 * nanosecond timeline, which is mapped to a reveal fraction from 0 to 1. setArmor flips membership
 * in ARMOR and records a Transition from the current position to the new end. timeline
 * interpolates that Transition linearly against System.nanoTime. Finished transitions are removed
 * lazily whenever the position is read, so progress, isTransforming and isVisualPresent can all
 * modify TRANSITIONS.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class VaelthornTransformationClientCache {
    /**
     * ARMOR holds the target state; TRANSITIONS holds only animations still in flight.
     */
    private static final Set<UUID> ARMOR = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Transition> TRANSITIONS = new ConcurrentHashMap<>();

    /**
     * HANDOFF is the reveal reached at the end of the first 1.9 s; the remaining 1.0 s covers 0.8
     * to 1.0.
     */
    private static final float HANDOFF = 0.80F;
    private static final long PRE_NANOS = 1_900_000_000L;
    private static final long TAIL_NANOS = 1_000_000_000L;
    private static final long TOTAL_NANOS = PRE_NANOS + TAIL_NANOS;

    /**
     * Duration equals the timeline distance, so every transition advances one timeline nanosecond
     * per real nanosecond.
     */
    private record Transition(long fromTimeline, long toTimeline, long startNanos, long durationNanos) {}

    private VaelthornTransformationClientCache() {}

    public static void setArmor(UUID id, boolean active) {
        if (id == null) return;
        boolean old = ARMOR.contains(id);
        // Repeated calls with an unchanged state return here, so per-frame calls never restart the
        // animation.
        if (old == active) return;
        // Read before ARMOR changes, so an interrupted animation reverses from where it is:
        // switching off at 1.0 s runs from 1.0 s back to 0 over 1.0 s.
        long current = timeline(id);
        if (active) ARMOR.add(id); else ARMOR.remove(id);
        long target = active ? TOTAL_NANOS : 0L;
        if (current == target) {
            TRANSITIONS.remove(id);
            return;
        }
        TRANSITIONS.put(id, new Transition(current, target, System.nanoTime(), Math.max(1L, Math.abs(target - current))));
    }

    public static float progress(UUID id) {
        return revealForTimeline(timeline(id));
    }

    // Current position on the transformation timeline in nanoseconds; finished transitions are dropped
    private static long timeline(UUID id) {
        if (id == null) return 0L;
        Transition t = TRANSITIONS.get(id);
        if (t == null) return ARMOR.contains(id) ? TOTAL_NANOS : 0L;
        long elapsed = Math.max(0L, System.nanoTime() - t.startNanos());
        if (elapsed >= t.durationNanos()) {
            // Two-argument remove only drops this exact Transition, leaving one that setArmor has
            // just replaced.
            TRANSITIONS.remove(id, t);
            return t.toTimeline();
        }
        double a = elapsed / (double) t.durationNanos();
        // Linear interpolation: going from 0 to 2.9e9 with half the duration elapsed gives 1.45e9.
        return Math.max(0L, Math.min(TOTAL_NANOS, Math.round(t.fromTimeline() + (t.toTimeline() - t.fromTimeline()) * a)));
    }

    // Maps the timeline to a reveal of 0..HANDOFF over the first phase and HANDOFF..1 over the tail
    private static float revealForTimeline(long timeline) {
        long t = Math.max(0L, Math.min(TOTAL_NANOS, timeline));
        // Example: t = 0.95e9 gives 0.8 × 0.5 = 0.4; t = 2.4e9 gives 0.8 + 0.2 × 0.5 = 0.9.
        if (t <= PRE_NANOS) return HANDOFF * (t / (float) PRE_NANOS);
        return HANDOFF + (1F - HANDOFF) * ((t - PRE_NANOS) / (float) TAIL_NANOS);
    }

    public static void hideImmediately(UUID id) {
        if (id == null) return;
        ARMOR.remove(id);
        TRANSITIONS.remove(id);
    }

    public static boolean isArmorActive(UUID id) {
        return id != null && ARMOR.contains(id);
    }

    public static boolean isTransforming(UUID id) {
        if (id == null) return false;
        // Called for its side effect, so a transition that has just finished is removed before
        // containsKey is checked.
        progress(id);
        return TRANSITIONS.containsKey(id);
    }

    public static boolean isVisualPresent(UUID id) {
        // A reveal of 0.003 corresponds to about 7.1 ms into the timeline (0.003 / 0.8 × 1.9 s).
        return progress(id) > 0.003F;
    }

    public static void clear() {
        ARMOR.clear();
        TRANSITIONS.clear();
    }
}
