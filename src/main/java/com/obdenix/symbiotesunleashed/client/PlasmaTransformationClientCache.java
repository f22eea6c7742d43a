/*
 * Runs a per-player wall-clock timeline for the plasma armor transformation on the client.
 * setArmor records the requested state and starts a grow or shrink segment from wherever the
 * visual currently is. Each reader except isArmorActive calls advance first, so a finished segment
 * moves on to ACTIVE, OFF or the opposite direction only when it is next read. The 2.9 second
 * timeline splits into a 1.9 second lead-in covering reveal 0 to 0.8 and a 1 second span for the
 * authored clip. renderState turns the current position into reveal, host cover, forced animation
 * and presence for the renderer.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlasmaTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * Reveal value at which the lead-in ends and the authored clip begins; both conversion
     * functions below split at this point.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.8F;
    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * Mutable per-player timeline. While GROWING or SHRINKING, the position moves linearly from
     * fromTimelineNanos to toTimelineNanos over durationNanos, starting at startNanos.
     * targetActive is the last requested state and can differ from phase.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    /**
     * Per-frame snapshot for renderers: reveal in 0..1, hostCover, the forced clip name (null
     * outside transitions), its time scaled by the clip's reported length, and whether anything
     * should be drawn.
     */
    public record RenderState(
            float reveal,
            float hostCover,
            String forcedAnimation,
            double forcedAnimationTime,
            boolean visualPresent
    ) {}

    /**
     * Keyed by player UUID; an entry is created by the first setArmor for that id and stays until
     * clear.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private PlasmaTransformationClientCache() {}

    /**
     * Requests the armor on or off for a player. A request equal to the current target only
     * advances, so per-frame calls never restart a transition. A change reverses from the current
     * position at real-time speed: switching on at timeline 1.0 s grows to 2.9 s over 1.9 s, while
     * switching off at 1.0 s shrinks to 0 over 1.0 s.
     */
    public static void setArmor(UUID id, boolean active) {
        if (id == null) return;
        State state = STATES.computeIfAbsent(id, ignored -> new State());
        advance(state);
        if (state.targetActive == active) return;

        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;

        long now = System.nanoTime();
        if (active) {
            // A reveal within rounding of 1 goes straight to ACTIVE, and the off branch likewise
            // goes straight to OFF near 0, instead of starting a near-zero-length segment.
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now, Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else {
            if (currentReveal <= 0.000001F) {
                begin(state, Phase.OFF, 0L, 0L, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
            }
        }
    }

    /**
     * Reports only the requested target and does not advance; during a shrink it is already false
     * while the armor is still visible.
     */
    public static boolean isArmorActive(UUID id) {
        State state = id == null ? null : STATES.get(id);
        return state != null && state.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID id) {
        return renderState(id).visualPresent();
    }

    /**
     * Advances first, so a segment that has already run out is judged by the phase advance moved
     * it to.
     */
    public static boolean isTransforming(UUID id) {
        if (id == null) return false;
        State state = STATES.get(id);
        if (state == null) return false;
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID id) {
        return renderState(id).reveal();
    }

    /**
     * A null or unknown id gives an empty state with no visual; otherwise reveal and timeline
     * position are read after advancing, so both reflect the same phase.
     */
    public static RenderState renderState(UUID id) {
        if (id == null) return new RenderState(0F, 0F, null, 0D, false);
        State state = STATES.get(id);
        if (state == null) return new RenderState(0F, 0F, null, 0D, false);

        advance(state);
        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);

        String forcedAnimation = null;
        double forcedAnimationTime = 0D;

        // While growing, the on clip is named from the start but its time stays 0 through the
        // lead-in; past the handoff, timeline 2.4e9 gives (2.4e9 - 1.9e9) / 1e9 = 0.5 of the clip
        // length.
        if (state.phase == Phase.GROWING) {
            forcedAnimation = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS) / (double) AUTHORED_ANIMATION_NANOS);
                forcedAnimationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            forcedAnimation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline) / (double) AUTHORED_ANIMATION_NANOS);
                forcedAnimationTime = alpha * length;
            } else {
                forcedAnimationTime = length;
            }
        }

        // hostCover is nonzero only in the lead-in (grow below 0.8, shrink at or below 0.8),
        // running two percent ahead of reveal and capped at 1.
        float hostCover = 0F;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0F, Math.min(1F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0F, Math.min(1F, reveal + 0.02F));
        }

        // ACTIVE is present because its reveal is 1, and a shrink counts as present even at zero
        // reveal until advance moves it to OFF.
        boolean present = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, forcedAnimation, forcedAnimationTime, present);
    }

    /**
     * Falls back to 1 when the model reports a length of 0 or less, so forced times become plain
     * 0..1 fractions.
     */
    private static double authoredLength(String animation) {
        double length = PlasmaBlockbenchModel.animationLength(animation);
        return length > 0D ? length : 1D;
    }

    /**
     * Moves on once a segment's duration has elapsed. A finished grow rests in ACTIVE if still
     * wanted, otherwise it starts a full shrink from the end. A finished shrink rests in OFF, or
     * starts a full grow from 0 if the armor is wanted again. Each call takes at most one step.
     */
    private static void advance(State state) {
        if (state.phase != Phase.GROWING && state.phase != Phase.SHRINKING) return;
        long elapsed = System.nanoTime() - state.startNanos;
        if (elapsed < state.durationNanos) return;

        long now = System.nanoTime();
        if (state.phase == Phase.GROWING) {
            if (state.targetActive) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L, now, TOTAL_TRANSFORM_NANOS);
            }
        } else {
            if (state.targetActive) {
                begin(state, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now, TOTAL_TRANSFORM_NANOS);
            } else {
                begin(state, Phase.OFF, 0L, 0L, now, 1L);
            }
        }
    }

    private static float rawReveal(State state) {
        return switch (state.phase) {
            case OFF -> 0F;
            case ACTIVE -> 1F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(state));
        };
    }

    /**
     * Interpolates linearly between the segment endpoints by the elapsed fraction: going from
     * 2.9e9 to 0 over 2.9e9 ns, after 0.725e9 ns the fraction is 0.25 and the position is 2.175e9.
     */
    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) return 0L;
        if (state.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = (double) state.fromTimelineNanos + ((double) (state.toTimelineNanos - state.fromTimelineNanos) * alpha);
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    // Reveal up to the handoff point maps onto the pre-animation span, the rest onto the authored animation
    private static long timelineForReveal(float reveal) {
        // Reveal 0.4 is half of 0.8 and gives about 950,000,000 ns, while reveal 0.9 is halfway
        // through the tail and gives about 2,400,000,000 ns; float rounding makes these
        // approximate.
        float clamped = Math.max(0F, Math.min(1F, reveal));
        if (clamped <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(PRE_ANIMATION_NANOS * (clamped / ANIMATION_HANDOFF_REVEAL));
        }
        float tail = (clamped - ANIMATION_HANDOFF_REVEAL) / (1F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    /**
     * Inverse of timelineForReveal: 950,000,000 ns gives 0.8 * 0.5 = 0.4, and 2,400,000,000 ns
     * gives 0.8 + 0.2 * 0.5 = 0.9.
     */
    private static float revealForTimeline(long timelineNanos) {
        long clamped = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (clamped <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * (clamped / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (clamped - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + ((1F - ANIMATION_HANDOFF_REVEAL) * tail);
    }

    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) return 1F;
        return Math.max(0F, Math.min(1F, elapsed / (float) duration));
    }

    private static double clamp01(double value) { return Math.max(0D, Math.min(1D, value)); }

    /**
     * The 1 ns floor on duration keeps normalized from dividing by zero.
     */
    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline, long start, long duration) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Drops every player's timeline, so later reads return the empty state until setArmor is
     * called again.
     */
    public static void clear() { STATES.clear(); }
}
