/*
 * Client-side transform timeline of a living armor, per player UUID, with the same shape as
 * HybridTransformationClientCache, shared by the Nexus, Veyl, addon, Agent and Golden Knight caches: the timeline runs 0 to 2.9 s, the first 1.9 s reveal
 * the shell to 0.8 and the last 1.0 s take it to 1.0 while the authored "Transform on" animation
 * plays; turning off runs the timeline back with "Transform off". A reversal mid-way starts from
 * the current point, and takes as long as the distance back. Time is System.nanoTime, read lazily.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

public final class ArmorTransformTimeline {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /** Reveal reached at the end of the pre-animation part of the timeline. */
    private static final float HANDOFF = 0.80F;
    private static final long PRE_NANOS = 1_900_000_000L;
    private static final long TAIL_NANOS = 1_000_000_000L;
    private static final long TOTAL_NANOS = PRE_NANOS + TAIL_NANOS;

    /** Builds the caller's own render-state record. */
    public interface StateFactory<R> {
        R make(float reveal, String forcedAnimation, double forcedAnimationTime);
    }

    private record Transition(long fromTimeline, long toTimeline, long startNanos, long durationNanos) {
    }

    private final Set<UUID> armor = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Transition> transitions = new ConcurrentHashMap<>();
    /** The authored length, in seconds, of a named animation. */
    private final ToDoubleFunction<String> authoredLength;

    public ArmorTransformTimeline(ToDoubleFunction<String> authoredLength) {
        this.authoredLength = authoredLength;
    }

    public void setArmor(UUID id, boolean active) {
        if (id == null) return;
        // Repeating the same target does not restart the transition.
        if (armor.contains(id) == active) return;
        // Read before toggling armor: without a transition the timeline falls back on armor.
        long current = timeline(id);
        if (active) armor.add(id);
        else armor.remove(id);
        long target = active ? TOTAL_NANOS : 0L;
        if (current == target) {
            transitions.remove(id);
            return;
        }
        transitions.put(id, new Transition(current, target, System.nanoTime(), Math.max(1L, Math.abs(target - current))));
    }

    /** True while any of the shell shows, including a shrink still running. */
    public boolean isArmorVisualPresent(UUID id) {
        if (id == null) return false;
        float reveal = revealForTimeline(timeline(id));
        return reveal > 0.0001F || transitions.containsKey(id);
    }

    /** The reveal alone (0 to 1) for callers that play no authored animation. */
    public float progress(UUID id) {
        return id == null ? 0.0F : revealForTimeline(timeline(id));
    }

    /** Null or unknown ids give reveal 0 and no animation, and add no entry. */
    public <R> R renderState(UUID id, StateFactory<R> state) {
        if (id == null) return state.make(0.0F, null, 0.0D);
        long timeline = timeline(id);
        float reveal = revealForTimeline(timeline);
        Transition transition = transitions.get(id);
        if (transition == null) return state.make(reveal, null, 0.0D);
        if (transition.toTimeline() > transition.fromTimeline()) {
            // Growing: the animation time starts at the handoff, so 2.4 s gives half its length.
            double time = timeline > PRE_NANOS
                    ? (timeline - PRE_NANOS) / (double) TAIL_NANOS * authoredLength(TRANSFORM_ON) : 0.0D;
            return state.make(reveal, TRANSFORM_ON, time);
        }
        // Shrinking: plays forward while the timeline runs back to the handoff, then holds its last frame.
        double length = authoredLength(TRANSFORM_OFF);
        double time = timeline > PRE_NANOS ? (TOTAL_NANOS - timeline) / (double) TAIL_NANOS * length : length;
        return state.make(reveal, TRANSFORM_OFF, time);
    }

    private double authoredLength(String name) {
        double length = authoredLength.applyAsDouble(name);
        // Missing or non-positive lengths fall back to 1.0 s so the animation time does not collapse.
        return length > 0.0D ? length : 1.0D;
    }

    private long timeline(UUID id) {
        Transition t = transitions.get(id);
        if (t == null) return armor.contains(id) ? TOTAL_NANOS : 0L;
        long elapsed = Math.max(0L, System.nanoTime() - t.startNanos());
        if (elapsed >= t.durationNanos()) {
            // Two-argument remove keeps a newer transition put in meanwhile.
            transitions.remove(id, t);
            return t.toTimeline();
        }
        double a = (double) elapsed / (double) t.durationNanos();
        return Math.max(0L, Math.min(TOTAL_NANOS,
                Math.round(t.fromTimeline() + (t.toTimeline() - t.fromTimeline()) * a)));
    }

    /** 1.9 s gives 0.8 and 2.4 s gives 0.9; out-of-range input is clamped first. */
    private static float revealForTimeline(long timeline) {
        long t = Math.max(0L, Math.min(TOTAL_NANOS, timeline));
        if (t <= PRE_NANOS) return HANDOFF * (t / (float) PRE_NANOS);
        return HANDOFF + (1.0F - HANDOFF) * ((t - PRE_NANOS) / (float) TAIL_NANOS);
    }

    public void clear() {
        armor.clear();
        transitions.clear();
    }
}
