/*
 * Tracks, per player id, a timed transformation between off and fully revealed armor, and turns it
 * into values the render layer needs. A transformation runs on a 2.9-second timeline: its first
 * 1.9 seconds map reveal from 0 to 0.8, and its last second maps 0.8 to 1. setArmor sets the
 * target and starts growing or shrinking from the current point; no timer runs, so each read calls
 * advance, which moves a finished phase on. renderState reads the timeline to give reveal, a host
 * cover value, and which authored animation to force at what time. clear drops every player.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RoseTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * Reveal value where the timeline passes from the pre-animation stretch to the authored
     * animation stretch.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    /**
     * Together these make a 2,900,000,000-nanosecond timeline, with the authored animation in its
     * final second.
     */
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
     * One player's timeline segment: phase, the timeline points it runs from and to, when it
     * started, and how long it lasts.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        /**
         * Starts at 1 instead of 0 so a fresh state never yields a zero duration.
         */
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
     * Keyed by player id; entries are created by setArmor and removed only by clear.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private RoseTransformationClientCache() {
    }

    /**
     * Null ids are ignored; otherwise the state is advanced first so the reveal used as the new
     * starting point is current.
     */
    public static void setArmor(UUID playerId, boolean active) {
        if (playerId == null) return;

        State state = STATES.computeIfAbsent(playerId, ignored -> new State());
        advance(state);

        // Setting the same target again returns early, so calling this every frame does not
        // restart a running transition.
        if (state.targetActive == active) {
            return;
        }

        float currentReveal = rawReveal(state);
        // Reversal starts from the same point on the timeline: reveal 0.4 maps to 950,000,000 ns,
        // so growing from there lasts 1,950,000,000 ns and shrinking back lasts 950,000,000 ns.
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;

        long now = System.nanoTime();
        if (active) {
            // A reveal already at full or at zero jumps straight to the matching resting phase
            // instead of starting a near-empty transition.
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now,
                        Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else {
            if (currentReveal <= 0.000001F) {
                begin(state, Phase.OFF, 0L, 0L, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, currentTimeline, 0L, now,
                        Math.max(1L, currentTimeline));
            }
        }
    }

    /**
     * Reports only the requested target, not whether anything is still visible during shrinking.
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

    /**
     * A null id or an unknown player yields an all-zero state with no animation and nothing
     * present.
     */
    public static RenderState renderState(UUID playerId) {
        if (playerId == null) {
            return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        }

        State state = STATES.get(playerId);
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
            // While growing, animation time stays 0 until reveal reaches 0.8, then follows the
            // last second; timeline 2,400,000,000 gives alpha 0.5 and half the authored length.
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                // Shrinking runs the off animation forward as the timeline falls: timeline
                // 2,900,000,000 gives time 0 and 1,900,000,000 gives the full length.
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            } else {
                // Below the handoff point, hold the end of the off animation.
                animationTime = length;
            }
        }

        float hostCover = 0.0F;
        // The host cover is nonzero only in the pre-animation stretch, as reveal plus 0.02 kept
        // within 0 to 1, so reveal 0.5 gives 0.52.
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }

        // Shrinking counts as present even at reveal 0, while growing needs reveal above 0.0001;
        // ACTIVE always passes because its reveal is 1.
        boolean present = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, animation, animationTime, present);
    }

    /**
     * Falls back to 1.0 when the model reports a length of zero or less, so animation times stay
     * finite.
     */
    private static double authoredLength(String animation) {
        double length = RoseBlockbenchModel.animationLength(animation);
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * Only moves to the next phase once the running one's duration has elapsed, and it moves at
     * most one phase per call.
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

    /**
     * Resting phases give fixed ends; moving phases map their current timeline point to a reveal.
     */
    private static float rawReveal(State state) {
        return switch (state.phase) {
            case OFF -> 0.0F;
            case ACTIVE -> 1.0F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(state));
        };
    }

    /**
     * Interpolates between the segment's endpoints by elapsed fraction, rounding and keeping the
     * result within 0 to the full timeline length.
     */
    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) return 0L;
        if (state.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;

        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos
                + (state.toTimelineNanos - state.fromTimelineNanos) * (double) alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of revealForTimeline: reveal at or below 0.8 scales over the first 1,900,000,000 ns,
     * and reveal 0.9 gives 1,900,000,000 plus 500,000,000.
     */
    private static long timelineForReveal(float reveal) {
        float clamped = Math.max(0.0F, Math.min(1.0F, reveal));
        if (clamped <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(PRE_ANIMATION_NANOS * (clamped / ANIMATION_HANDOFF_REVEAL));
        }

        float tail = (clamped - ANIMATION_HANDOFF_REVEAL) / (1.0F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    /**
     * Two linear pieces: 2,400,000,000 ns is half of the last second, giving 0.8 plus 0.2 times
     * 0.5, which is 0.9.
     */
    private static float revealForTimeline(long timelineNanos) {
        long timeline = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (timeline <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * (timeline / (float) PRE_ANIMATION_NANOS);
        }

        float tail = (timeline - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1.0F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    /**
     * A duration of zero or less counts as already finished; other results are kept between 0 and
     * 1.
     */
    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, elapsed / (float) duration));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Durations under 1 ns are raised to 1, which keeps the interpolation divisor nonzero.
     */
    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline, long start, long duration) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Removes every player's timeline, so later reads treat every player as never transformed.
     */
    public static void clear() {
        STATES.clear();
    }
}
