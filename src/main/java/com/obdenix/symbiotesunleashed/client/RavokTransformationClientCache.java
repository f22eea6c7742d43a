/*
 * Tracks, per player UUID, a transformation timeline running from 0 to 2.9 s in nanoseconds and
 * maps it to a reveal fraction. It also tracks a single roar that plays once the timeline reaches
 * its end with armor on. setArmor records the target and starts a Transition from wherever the
 * timeline currently is. timeline() interpolates that transition against System.nanoTime and, once
 * it is finished, drops it and fires the armed roar, so reading progress also advances this state.
 * All state sits in concurrent collections, and clear() wipes every player at once.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side timeline of the Ravok living armor transformation and its roar, per player.
 */
public final class RavokTransformationClientCache {
    /**
     * ARMOR holds the armor target, ROAR_ARMED the players whose roar is still pending,
     * TRANSITIONS the moves in flight and ROAR_START each roar's start time.
     */
    private static final Set<UUID> ARMOR = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> ROAR_ARMED = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Transition> TRANSITIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> ROAR_START = new ConcurrentHashMap<>();

    /**
     * Reveal reached at the end of PRE_NANOS; the remaining TAIL_NANOS carry it from 0.8 to 1.0.
     */
    private static final float HANDOFF = 0.80F;
    private static final long PRE_NANOS = 1_900_000_000L;
    private static final long TAIL_NANOS = 1_000_000_000L;
    private static final long TOTAL_NANOS = PRE_NANOS + TAIL_NANOS;
    private static final long ROAR_NANOS = 1_050_000_000L;

    private RavokTransformationClientCache() {
    }

    public static void setArmor(UUID id, boolean active) {
        if (id == null) {
            return;
        }

        boolean old = ARMOR.contains(id);
        if (old == active) {
            return;
        }

        // Read before ARMOR changes, since timeline() falls back to the old ARMOR state when no
        // transition is running.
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
        if (current == target) {
            TRANSITIONS.remove(id);
            if (active) {
                startRoar(id);
            }
            return;
        }

        // Duration equals the distance to cover, so the timeline moves at real-time speed:
        // reversing 1.2 s into showing takes 1.2 s back to 0.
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

        long elapsed = Math.max(0L, System.nanoTime() - t.startNanos());
        if (elapsed >= t.durationNanos()) {
            // Removes only this exact transition, so one that setArmor put in meanwhile survives.
            TRANSITIONS.remove(id, t);
            if (t.toTimeline() == TOTAL_NANOS && ARMOR.contains(id)) {
                startRoar(id);
            }
            return t.toTimeline();
        }

        double fraction = (double) elapsed / (double) t.durationNanos();
        return Math.max(0L, Math.min(TOTAL_NANOS, Math.round(t.fromTimeline() + (t.toTimeline() - t.fromTimeline()) * fraction)));
    }

    private static void startRoar(UUID id) {
        // remove succeeds once per arming, so each activation plays the roar at most once.
        if (id == null || !ROAR_ARMED.remove(id)) {
            return;
        }
        ROAR_START.put(id, System.nanoTime());
    }

    public static float roarStrength(UUID id) {
        if (id == null) {
            return 0.0F;
        }

        Long start = ROAR_START.get(id);
        if (start == null) {
            return 0.0F;
        }

        long elapsed = Math.max(0L, System.nanoTime() - start);
        if (elapsed >= ROAR_NANOS) {
            ROAR_START.remove(id, start);
            return 0.0F;
        }

        // Ease in, hold fully open, then ease out
        float t = elapsed / (float) ROAR_NANOS;
        // Eases in over the first 16%, holds to 70%, then eases out; at t = 0.85 the ease-out
        // input is 0.15 / 0.30 = 0.5, and smooth(0.5) = 0.5.
        if (t < 0.16F) {
            return smooth(t / 0.16F);
        }
        if (t < 0.70F) {
            return 1.0F;
        }
        return smooth((1.0F - t) / 0.30F);
    }

    private static float smooth(float value) {
        float v = Math.max(0.0F, Math.min(1.0F, value));
        // Smoothstep after clamping to 0..1: 0 maps to 0 and 1 to 1, with zero slope at both ends.
        return v * v * (3.0F - 2.0F * v);
    }

    private static float revealForTimeline(long timeline) {
        long t = Math.max(0L, Math.min(TOTAL_NANOS, timeline));
        // Example: 0.95 s gives 0.8 × 0.5 = 0.4; 2.4 s gives 0.8 + 0.2 × 0.5 = 0.9.
        if (t <= PRE_NANOS) {
            return HANDOFF * (t / (float) PRE_NANOS);
        }
        return HANDOFF + (1.0F - HANDOFF) * ((t - PRE_NANOS) / (float) TAIL_NANOS);
    }

    public static boolean isArmorActive(UUID id) {
        return id != null && ARMOR.contains(id);
    }

    public static boolean isTransforming(UUID id) {
        if (id == null) {
            return false;
        }
        // Called for its side effect: a finished transition is removed before the check, so an
        // expired one is not reported as running.
        progress(id);
        return TRANSITIONS.containsKey(id);
    }

    public static boolean isVisualPresent(UUID id) {
        return progress(id) > 0.003F;
    }

    public static void clear() {
        ARMOR.clear();
        ROAR_ARMED.clear();
        TRANSITIONS.clear();
        ROAR_START.clear();
    }

    private record Transition(long fromTimeline, long toTimeline, long startNanos, long durationNanos) {
    }
}
