/*
 * Keeps a time-based state machine per player UUID for the Thalasel armor transformation on the
 * client and turns it into a RenderState for the renderers. setArmor records a target and starts a
 * GROWING or SHRINKING run along one shared 2.9 s timeline. The first 1.9 s of pre-animation cover
 * reveal 0 to 0.8, and 1 s of authored animation covers 0.8 to 1. No timer drives the runs: each
 * read calls advance, which settles a finished run by comparing System.nanoTime with the run's
 * start and duration.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ThalaselTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";

    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase {
        OFF,
        GROWING,
        ACTIVE,
        SHRINKING
    }

    /**
     * One player's run moves the timeline linearly from fromTimelineNanos to toTimelineNanos over
     * durationNanos, starting at startNanos. begin keeps durationNanos at 1 or more.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    public record RenderState(
            float reveal,
            float hostCover,
            String forcedAnimation,
            double forcedAnimationTime,
            boolean visualPresent
    ) {
    }

    /**
     * Keyed by player UUID. Entries are created by setArmor and removed only by clear.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private ThalaselTransformationClientCache() {
    }

    /**
     * A reversal mid-run restarts from the current timeline position, with a duration equal to the
     * distance left, so the timeline keeps moving one nanosecond per nanosecond. For example,
     * cancelling a grow at reveal 0.4 gives timeline 0.95e9 and a shrink back to 0 lasting about
     * 0.95 s.
     */
    public static void setArmor(UUID id, boolean active) {
        if (id == null) return;

        State state = STATES.computeIfAbsent(id, ignored -> new State());
        advance(state);

        // Repeated calls with an unchanged target return here, so calling this every frame does
        // not restart the run.
        if (state.targetActive == active) return;

        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);

        state.targetActive = active;

        long now = System.nanoTime();

        if (active) {
            // A reveal that is already complete or empty goes straight to the resting phase rather
            // than starting a run of almost zero length.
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
     * Reports only the requested target. It can be true while the visuals are still growing, or
     * false while they are still shrinking.
     */
    public static boolean isArmorActive(UUID id) {
        State state = id == null ? null : STATES.get(id);
        return state != null && state.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID id) {
        return renderState(id).visualPresent();
    }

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

    public static RenderState renderState(UUID id) {
        if (id == null) {
            return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        }

        State state = STATES.get(id);
        if (state == null) {
            return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        }

        advance(state);

        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);

        String animation = null;
        double animationTime = 0.0D;

        if (state.phase == Phase.GROWING) {
            animation = TRANSFORM_ON;
            // The Transform on clip stays at time 0 until reveal reaches 0.8 and then follows the
            // authored window. For example, timeline 2.4e9 gives (2.4e9 - 1.9e9) / 1e9 = 0.5 of
            // the clip length.
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((double) (timeline - PRE_ANIMATION_NANOS) / AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            // The Transform off clip plays while reveal is above 0.8, running forward as the
            // timeline falls: 2.9e9 gives time 0 and 1.9e9 gives the full length. Below the
            // handoff it holds at its last frame.
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((double) (TOTAL_TRANSFORM_NANOS - timeline) / AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            } else {
                animationTime = length;
            }
        }

        // Before the animation handoff, the host cover runs slightly ahead of the reveal.
        float hostCover = 0.0F;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }

        // A shrinking run still counts as present when its reveal has reached 0, until advance
        // moves it to OFF.
        boolean present = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);

        return new RenderState(reveal, hostCover, animation, animationTime, present);
    }

    /**
     * Falls back to 1.0 when the model reports no positive length, so clip times still scale with
     * progress.
     */
    private static double authoredLength(String name) {
        double length = ThalaselBlockbenchModel.animationLength(name);
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * Only runs that have used up their duration change here. A finished grow becomes ACTIVE if
     * the target is still on; otherwise it starts a full 2.9 s shrink from the end. A finished
     * shrink becomes OFF if the target is off; otherwise it starts a full grow from 0.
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
            case OFF -> 0.0F;
            case ACTIVE -> 1.0F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(state));
        };
    }

    /**
     * OFF and ACTIVE are pinned to the two ends of the timeline. Running phases interpolate
     * linearly between from and to by elapsed over duration and clamp to 0..TOTAL_TRANSFORM_NANOS.
     */
    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) return 0L;
        if (state.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;

        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos + (state.toTimelineNanos - state.fromTimelineNanos) * (double) alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of revealForTimeline, linear on each side of the handoff. Reveal 0.4 maps to 1.9e9 ×
     * 0.5 = 0.95e9, and reveal 0.9 maps to 1.9e9 + 1e9 × 0.5 = 2.4e9.
     */
    private static long timelineForReveal(float reveal) {
        float r = Math.max(0.0F, Math.min(1.0F, reveal));

        if (r <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(PRE_ANIMATION_NANOS * (r / ANIMATION_HANDOFF_REVEAL));
        }

        float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1.0F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    /**
     * Timeline 0.95e9 gives 0.8 × 0.5 = 0.4, and timeline 2.4e9 gives 0.8 + 0.2 × 0.5 = 0.9.
     */
    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));

        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * ((float) t / (float) PRE_ANIMATION_NANOS);
        }

        float tail = (float) (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1.0F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    private static float normalized(long elapsed, long duration) {
        // A duration of zero or less counts as already finished.
        if (duration <= 0L) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, (float) elapsed / (float) duration));
    }

    private static double clamp01(double v) {
        return Math.max(0.0D, Math.min(1.0D, v));
    }

    /**
     * Overwrites every field of the run at once, so readers see either the old run or the new one
     * within a single call chain.
     */
    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline, long start, long duration) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    public static void clear() {
        STATES.clear();
    }
}
