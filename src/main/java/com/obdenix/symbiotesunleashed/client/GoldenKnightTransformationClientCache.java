/*
 * Client-side presentation timeline of the Golden Knight transformation, per player UUID, with the same
 * shape as LuxumbraTransformationClientCache: the armor flag toggles at once, while a visual
 * timeline (0 to 2.9 s) moves towards the new state over time; progress maps it to a reveal of 0
 * to 1 (0.8 at 1.9 s). A reversal mid-way starts from the current point.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoldenKnightTransformationClientCache {
    private static final Set<UUID> ARMOR = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Transition> TRANSITIONS = new ConcurrentHashMap<>();

    /** Reveal reached at the end of the pre phase. */
    private static final float HANDOFF = 0.80F;
    private static final long PRE_NANOS = 1_900_000_000L;
    private static final long TAIL_NANOS = 1_000_000_000L;
    private static final long TOTAL_NANOS = PRE_NANOS + TAIL_NANOS;

    private record Transition(long fromTimeline, long toTimeline, long startNanos, long durationNanos) {
    }

    private GoldenKnightTransformationClientCache() {
    }

    public static void setArmor(UUID id, boolean active) {
        if (id == null) return;
        if (ARMOR.contains(id) == active) return;
        // Read before toggling ARMOR: without a transition the timeline falls back on ARMOR.
        long current = timeline(id);
        if (active) ARMOR.add(id);
        else ARMOR.remove(id);
        long target = active ? TOTAL_NANOS : 0L;
        if (current == target) {
            TRANSITIONS.remove(id);
            return;
        }
        // The duration equals the distance to travel, so reversing halfway back takes half as long.
        TRANSITIONS.put(id, new Transition(current, target, System.nanoTime(), Math.max(1L, Math.abs(target - current))));
    }

    public static float progress(UUID id) {
        long t = Math.max(0L, Math.min(TOTAL_NANOS, timeline(id)));
        if (t <= PRE_NANOS) return HANDOFF * (t / (float) PRE_NANOS);
        return HANDOFF + (1.0F - HANDOFF) * ((t - PRE_NANOS) / (float) TAIL_NANOS);
    }

    private static long timeline(UUID id) {
        if (id == null) return 0L;
        Transition t = TRANSITIONS.get(id);
        if (t == null) return ARMOR.contains(id) ? TOTAL_NANOS : 0L;
        long elapsed = Math.max(0L, System.nanoTime() - t.startNanos());
        if (elapsed >= t.durationNanos()) {
            // Two-argument remove keeps a newer transition put in meanwhile.
            TRANSITIONS.remove(id, t);
            return t.toTimeline();
        }
        double a = (double) elapsed / (double) t.durationNanos();
        return Math.max(0L, Math.min(TOTAL_NANOS,
                Math.round(t.fromTimeline() + (t.toTimeline() - t.fromTimeline()) * a)));
    }

    public static void clear() {
        ARMOR.clear();
        TRANSITIONS.clear();
    }
}
