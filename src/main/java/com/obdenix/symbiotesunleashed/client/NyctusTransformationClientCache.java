/*
 * Keeps a per-player timeline for the Nyctus armor transformation and turns it into render values.
 * Each player's State moves along a timeline of 0 to 2.9 s: GROWING runs toward the end, SHRINKING
 * runs back to zero, and OFF and ACTIVE are the resting ends. Nothing ticks the timeline; every
 * reader calls advance first, and advance settles a finished move into its next phase. setArmor
 * reverses a move from wherever it stands, and renderState maps the position to a reveal fraction,
 * a host cover value and a forced animation time.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side transformation timeline for the Nyctus living armor.
 */
public final class NyctusTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";

    /** Delay before the authored animation starts. */
    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;

    /** Timeline span covered by the authored animation. */
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;

    /** Total one-way timeline: delay plus authored animation, about 2.9 seconds. */
    private static final long TOTAL_TRANSFORM_NANOS =
            PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    /**
     * Reveal fraction at which the pre-animation delay ends and the authored
     * animation takes over.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * A move runs from fromTimelineNanos to toTimelineNanos over durationNanos, starting at
     * startNanos. In OFF and ACTIVE these fields are not used for position.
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
     * One State per player id. Only setArmor creates entries; the readers never add one.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private NyctusTransformationClientCache() {
    }

    /**
     * Example: while growing at timeline 0.95 s the reveal is 0.4; setArmor(false) converts that
     * back to 0.95 s and shrinks to zero over 0.95 s, so the armor retracts without a jump. A null
     * id, or a call with the target already set, changes nothing.
     */
    public static void setArmor(UUID playerId, boolean active) {
        if (playerId == null) {
            return;
        }

        State state = STATES.computeIfAbsent(playerId, ignored -> new State());
        // advance runs first, so a move that has already finished is settled before its reveal is
        // read.
        advance(state);
        if (state.targetActive == active) {
            return;
        }
        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            // Continue growing from the current position of the timeline.
            if (currentReveal >= 0.999999F) {
                // At full reveal nothing is left to grow, so the state goes straight to ACTIVE
                // instead of starting a zero-length move.
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS,
                        TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline,
                        TOTAL_TRANSFORM_NANOS, now,
                        Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else if (currentReveal <= 0.000001F) {
            // Likewise, at zero reveal the state drops straight to OFF.
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        } else {
            begin(state, Phase.SHRINKING, currentTimeline, 0L, now,
                    Math.max(1L, currentTimeline));
        }
    }

    /**
     * Reports the requested target, not what is on screen: it turns false at once on
     * setArmor(false) while the armor may still be shrinking.
     */
    public static boolean isArmorActive(UUID playerId) {
        State state = playerId == null ? null : STATES.get(playerId);
        return state != null && state.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID playerId) {
        return renderState(playerId).visualPresent();
    }

    /**
     * True only during a timed move; advance may end that move during this very call.
     */
    public static boolean isTransforming(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        State state = STATES.get(playerId);
        if (state == null) {
            return false;
        }
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID playerId) {
        return renderState(playerId).reveal();
    }

    /**
     * Converts 0.00..0.80 into the pre-delay timeline and 0.80..1.00 into the
     * delayed authored animation, and selects the animation time to render.
     */
    public static RenderState renderState(UUID playerId) {
        if (playerId == null) {
            return new RenderState(0.0F, 0.0F, null, 0.0, false);
        }
        State state = STATES.get(playerId);
        if (state == null) {
            return new RenderState(0.0F, 0.0F, null, 0.0, false);
        }
        advance(state);

        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);
        String animation = null;
        double animationTime = 0.0D;

        if (state.phase == Phase.GROWING) {
            // The authored clip stays on its first frame until the handoff point.
            animation = TRANSFORM_ON;
            // Past the handoff the clip time follows the last second of the timeline: at 2.4 s,
            // (2.4 − 1.9) / 1.0 = 0.5, so half the clip length.
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((double)
                        (timeline - PRE_ANIMATION_NANOS) / AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            // Shrinking plays the off clip forward while the timeline runs backward: at 2.9 s the
            // clip time is 0, and at 1.9 s it reaches the full length.
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((double)
                        (TOTAL_TRANSFORM_NANOS - timeline) / AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            } else {
                // Below the handoff point, hold the clip's final frame.
                animationTime = length;
            }
        }

        /*
         * Outside the authored animation, the host cover runs 2% ahead of the
         * reveal.
         */
        float hostCover = 0.0F;
        // hostCover stays 0 in ACTIVE, in OFF and across the authored segment; the check is
        // strictly below 0.8 while growing but includes 0.8 while shrinking.
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }
        // GROWING at reveal 0, just after it starts, is not yet present. SHRINKING counts as
        // present until advance turns it OFF, so its last frames still draw.
        boolean present = state.phase != Phase.OFF
                && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, animation, animationTime, present);
    }

    /** Reads the loaded Blockbench animation length, falling back to 1.0. */
    private static double authoredLength(String animationName) {
        double length = NyctusBlockbenchModel.animationLength(animationName);
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * Once the elapsed time reaches the duration, GROWING settles to ACTIVE, or restarts SHRINKING
     * from the full timeline if the target is off. SHRINKING settles to OFF, or restarts GROWING
     * from zero if the target is on.
     */
    private static void advance(State state) {
        if (state.phase != Phase.GROWING && state.phase != Phase.SHRINKING) {
            return;
        }
        if (System.nanoTime() - state.startNanos < state.durationNanos) {
            return;
        }

        long now = System.nanoTime();
        if (state.phase == Phase.GROWING) {
            if (state.targetActive) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS,
                        TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L,
                        now, TOTAL_TRANSFORM_NANOS);
            }
        } else if (state.targetActive) {
            begin(state, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS,
                    now, TOTAL_TRANSFORM_NANOS);
        } else {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        }
    }

    private static float rawReveal(State state) {
        return switch (state.phase) {
            case OFF -> 0.0F;
            case ACTIVE -> 1.0F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(state));
        };
    }

    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) {
            return 0L;
        }
        if (state.phase == Phase.ACTIVE) {
            return TOTAL_TRANSFORM_NANOS;
        }

        // Linear interpolation. For example, shrinking from 0.95 s to 0 over 0.95 s, after 0.475 s
        // alpha is 0.5 and the position is 0.475 s; the result is clamped to 0..2.9 s.
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos
                + ((double) (state.toTimelineNanos - state.fromTimelineNanos) * alpha);
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of revealForTimeline: reveal 0.4 maps to 1.9 s × 0.4 / 0.8 = 0.95 s, and reveal 0.9
     * maps to 1.9 s + 1.0 s × 0.5 = 2.4 s.
     */
    private static long timelineForReveal(float reveal) {
        reveal = Math.max(0.0F, Math.min(1.0F, reveal));
        if (reveal <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(PRE_ANIMATION_NANOS
                    * (reveal / ANIMATION_HANDOFF_REVEAL));
        }
        float animationAlpha = (reveal - ANIMATION_HANDOFF_REVEAL)
                / (1.0F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * animationAlpha);
    }

    /**
     * Piecewise linear: the reveal climbs about 0.42 per second over the 1.9 s delay, up to 0.8,
     * then 0.2 per second over the 1 s authored span.
     */
    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL
                    * ((float) t / (float) PRE_ANIMATION_NANOS);
        }
        float animationAlpha = (float) (t - PRE_ANIMATION_NANOS)
                / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL
                + ((1.0F - ANIMATION_HANDOFF_REVEAL) * animationAlpha);
    }

    /**
     * A duration of zero or less counts as already finished.
     */
    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F,
                (float) elapsed / (float) duration));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * The 1 ns floor keeps normalized from dividing by zero and lets advance close even a
     * zero-length move on the next read.
     */
    private static void begin(State state, Phase phase, long fromTimeline,
                              long toTimeline, long start, long duration) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * After this, renderState reports every player as not present until setArmor runs again.
     */
    public static void clear() {
        STATES.clear();
    }
}
