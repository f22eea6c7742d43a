/*
 * Keeps one timeline per player UUID in a concurrent map and turns it into a RenderState on
 * request. setArmor records the target and starts a GROWING or SHRINKING phase from the current
 * point on the timeline. advance, called by each reader before computing, moves to the next phase
 * once elapsed System.nanoTime reaches the phase's duration. The timeline spans 2.9 s: the first
 * 1.9 s carries reveal from 0 to 0.80, and the last 1.0 s carries it from 0.80 to 1.0 while the
 * named authored animation plays.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side interpolation for Maul living-armor presentation.
 *
 * Each player has a transform timeline advanced by wall-clock time. Activation
 * can reverse a deactivation from the current reveal amount, and vice versa.
 */
public final class MaulTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * Reveal at which the timeline crosses from the pre-animation stretch into the authored
     * animation. renderState uses it to decide when the animation clock runs and when hostCover is
     * non-zero.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS =
            PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * Per-player timeline: the current phase interpolates from fromTimelineNanos to
     * toTimelineNanos over durationNanos, starting at startNanos. begin keeps durationNanos at
     * least 1, so normalized never divides by zero.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos;
        long toTimelineNanos;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    /**
     * reveal runs from 0 to 1. hostCover is reveal plus 0.02 during the pre-animation stretch and
     * 0 otherwise. forcedAnimation is null outside GROWING and SHRINKING.
     */
    public record RenderState(
            float reveal,
            float hostCover,
            String forcedAnimation,
            double forcedAnimationTime,
            boolean visualPresent
    ) {
    }

    /**
     * Entries are created only by setArmor; readers return an all-off RenderState or false for
     * unknown ids instead of adding one.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private MaulTransformationClientCache() {}

    /**
     * advance runs first so the reveal used as the turning point is current. The duration always
     * equals the timeline distance left, so motion keeps real-time speed. Example: shrinking at
     * reveal 0.4 maps to timeline 950 ms, and a reversal grows from 950 ms to 2.9 s over 1.95 s. A
     * reveal already at the end goes straight to ACTIVE or OFF.
     */
    public static void setArmor(UUID playerId, boolean active) {
        if (playerId == null) return;
        State state = STATES.computeIfAbsent(playerId, ignored -> new State());
        advance(state);
        if (state.targetActive == active) return;

        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            if (currentReveal >= 1.0F - 1.0E-6F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS,
                        TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline,
                        TOTAL_TRANSFORM_NANOS, now,
                        Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else {
            if (currentReveal <= 1.0E-6F) {
                begin(state, Phase.OFF, 0L, 0L, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, currentTimeline, 0L, now,
                        Math.max(1L, currentTimeline));
            }
        }
    }

    /**
     * Reports the requested target, not what is drawn: right after setArmor(true) this is true
     * while reveal is still near zero.
     */
    public static boolean isArmorActive(UUID playerId) {
        State state = playerId == null ? null : STATES.get(playerId);
        return state != null && state.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID playerId) {
        return renderState(playerId).visualPresent();
    }

    public static boolean isTransforming(UUID playerId) {
        if (playerId == null) return false;
        State state = STATES.get(playerId);
        if (state == null) return false;
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID playerId) {
        return renderState(playerId).reveal();
    }

    public static RenderState renderState(UUID playerId) {
        if (playerId == null) return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        State state = STATES.get(playerId);
        if (state == null) return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        advance(state);

        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);
        String animation = null;
        double animationTime = 0.0D;
        if (state.phase == Phase.GROWING) {
            animation = TRANSFORM_ON;
            // The TRANSFORM_ON clock stays at 0 until the timeline reaches 1.9 s, then runs across
            // the authored second. Timeline 2.4 s gives alpha 0.5, which is half the animation
            // length.
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS)
                        / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            // While shrinking the timeline runs downward, so alpha counts down from 2.9 s:
            // timeline 2.4 s gives 0.5 of TRANSFORM_OFF. Once reveal is at or below 0.80, the
            // clock is held at the full length.
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline)
                        / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            } else {
                animationTime = length;
            }
        }

        float hostCover = 0.0F;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }
        // A GROWING phase that has just started at reveal 0 is not yet present. SHRINKING stays
        // present all the way down to zero reveal.
        boolean present = state.phase != Phase.OFF
                && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, animation, animationTime, present);
    }

    /**
     * Falls back to 1.0 when MaulBlockbenchModel reports no positive length.
     */
    private static double authoredLength(String name) {
        double length = MaulBlockbenchModel.animationLength(name);
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * Moves at most one phase per call and starts the next phase at now, so time spent past the
     * old phase's end is not carried over. OFF and ACTIVE are never changed here.
     */
    private static void advance(State state) {
        if (state.phase != Phase.GROWING && state.phase != Phase.SHRINKING) return;
        long elapsed = System.nanoTime() - state.startNanos;
        if (elapsed < state.durationNanos) return;
        long now = System.nanoTime();
        if (state.phase == Phase.GROWING) {
            if (state.targetActive) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS,
                        TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L, now,
                        TOTAL_TRANSFORM_NANOS);
            }
        } else {
            if (state.targetActive) {
                begin(state, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now,
                        TOTAL_TRANSFORM_NANOS);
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
     * Linear between the phase endpoints, then rounded and bounded to 0..2.9 s; OFF and ACTIVE pin
     * the two ends.
     */
    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) return 0L;
        if (state.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos
                + (double) (state.toTimelineNanos - state.fromTimelineNanos) * alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of revealForTimeline. Reveal 0.4 gives 1.9 s × 0.5 = 950 ms. Reveal 0.9 gives tail
     * 0.5, so 1.9 s + 0.5 s = 2.4 s.
     */
    private static long timelineForReveal(float reveal) {
        float r = Math.max(0.0F, Math.min(1.0F, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(PRE_ANIMATION_NANOS
                    * (r / ANIMATION_HANDOFF_REVEAL));
        }
        float tail = (r - ANIMATION_HANDOFF_REVEAL)
                / (1.0F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    /**
     * Piecewise linear: 0.80 of reveal is spread over the first 1.9 s and the remaining 0.20 over
     * the last 1.0 s. So 950 ms gives 0.4 and 2.4 s gives 0.9.
     */
    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1.0F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    /**
     * A non-positive duration counts as finished, and elapsed time beyond the duration is capped
     * at 1.
     */
    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, (float) elapsed / (float) duration));
    }

    private static double clamp01(double v) {
        return Math.max(0.0D, Math.min(1.0D, v));
    }

    private static void begin(
            State state,
            Phase phase,
            long fromTimeline,
            long toTimeline,
            long start,
            long duration
    ) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Drops every player's timeline; afterwards all readers report off until setArmor is called
     * again.
     */
    public static void clear() {
        STATES.clear();
    }
}
