/*
 * Keeps a per-entity armor flag on the client and a visual timeline, in nanoseconds from 0 to 2.9
 * s, that moves linearly toward full or zero whenever the flag flips. setArmor samples the current
 * timeline before switching the flag and records a transition from there. progress maps the
 * timeline to a reveal fraction through two linear segments. Both static concurrent collections
 * are shared state, and finished transitions are dropped lazily when read.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side presentation timeline for Luxumbra. The armor state can toggle instantly;
 * this cache keeps a separate visual timeline that moves towards the new state over time.
 */
public final class LuxumbraTransformationClientCache {
    private static final Set<UUID> ARMOR = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Transition> TRANSITIONS = new ConcurrentHashMap<>();

    // Reveal progress is expressed as a normalized value [0, 1].
    private static final float HANDOFF = 0.80F; // reveal fraction reached at the end of the pre phase.

    private static final long PRE_NANOS = 1_900_000_000L;
    private static final long TAIL_NANOS = 1_000_000_000L;
    /**
     * Must equal PRE_NANOS plus TAIL_NANOS so that reveal reaches exactly 1 at the end of the
     * timeline.
     */
    private static final long TOTAL_NANOS = 2_900_000_000L;

    private record Transition(long fromTimeline, long toTimeline, long startNanos, long durationNanos) {}

    private LuxumbraTransformationClientCache() {
    }

    public static void setArmor(UUID id, boolean active) {
        if (id == null) return;
        boolean old = ARMOR.contains(id);
        if (old == active) return;
        // Sampled before ARMOR changes, because with no transition the timeline falls back to the
        // ARMOR flag.
        long current = timeline(id);
        if (active) ARMOR.add(id);
        else ARMOR.remove(id);
        long target = active ? TOTAL_NANOS : 0L;
        if (current == target) { TRANSITIONS.remove(id); return; }
        // Duration equals the distance to travel, so reversing mid-way takes only the time already
        // covered: deactivating at 1.2 s runs back to 0 over 1.2 s. The minimum of 1 keeps the
        // division in timeline nonzero.
        TRANSITIONS.put(id, new Transition(current, target, System.nanoTime(), Math.max(1L, Math.abs(target - current))));
    }

    public static float progress(UUID id) {
        return revealForTimeline(timeline(id));
    }

    private static long timeline(UUID id) {
        if (id == null) return 0L;
        Transition t = TRANSITIONS.get(id);
        if (t == null) return ARMOR.contains(id) ? TOTAL_NANOS : 0L;
        long elapsed = Math.max(0L, System.nanoTime() - t.startNanos());
        if (elapsed >= t.durationNanos()) {
            // The two-argument remove drops only this exact transition, leaving one that setArmor
            // replaced concurrently.
            TRANSITIONS.remove(id, t);
            return t.toTimeline();
        }
        double a = (double) elapsed / (double) t.durationNanos();
        return Math.max(0L, Math.min(TOTAL_NANOS, Math.round(t.fromTimeline() + (t.toTimeline() - t.fromTimeline()) * a)));
    }

    private static float revealForTimeline(long timeline) {
        long t = Math.max(0L, Math.min(TOTAL_NANOS, timeline));
        // A timeline of 0.95 s gives 0.80 × 0.5 = 0.40; 2.4 s gives 0.80 + 0.20 × 0.5 = 0.90.
        if (t <= PRE_NANOS) return HANDOFF * (t / (float) PRE_NANOS);
        return HANDOFF + (1F - HANDOFF) * (((t - PRE_NANOS) / (float) TAIL_NANOS));
    }

    /** Drops the armor state and any running transition without animating. */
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
        progress(id); // lazily clears completed timelines
        return TRANSITIONS.containsKey(id);
    }

    public static boolean isVisualPresent(UUID id) {
        return progress(id) > 0.003F;
    }

    public static void clear() {
        ARMOR.clear();
        TRANSITIONS.clear();
    }
}
