/*
 * Keeps a client-side transformation timeline for each player UUID, running from 0 to 2.9 s.
 * During the first 1.9 s, reveal rises linearly from 0 to 0.80; during the last 1.0 s, the
 * authored animation plays as reveal goes from 0.80 to 1.0. setArmor changes the target and starts
 * a GROWING or SHRINKING segment from the current timeline point, so a reversal mid-transition
 * continues from where the visual is. Phases only move on inside advance, which the queries call
 * lazily using System.nanoTime. renderState turns the current point into a reveal, a host cover
 * value, and an animation name and time for the renderer.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class HybridTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * Reveal at which the pre-animation stretch ends and the authored animation begins.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS =
            PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    public record RenderState(
            float reveal,
            float hostCover,
            String forcedAnimation,
            double forcedAnimationTime,
            boolean visualPresent
    ) {
    }

    /**
     * Entries are created by setArmor and removed only by clear.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private HybridTransformationClientCache() {
    }

    public static void setArmor(UUID id, boolean active) {
        if (id == null) {
            return;
        }

        // Advance first so a finished segment is settled before the target is compared; otherwise
        // a completed GROWING would still read as in progress.
        State state = STATES.computeIfAbsent(id, ignored -> new State());
        advance(state);

        if (state.targetActive == active) {
            return;
        }

        // The current reveal is mapped back onto the timeline so the new segment starts at the
        // visible point. Example: reversing at reveal 0.4 gives 1.9 s * 0.4 / 0.8 = 950 ms, so
        // SHRINKING runs 950 ms back to 0.
        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();

        if (active) {
            if (currentReveal >= 0.999999F) {
                begin(
                        state,
                        Phase.ACTIVE,
                        TOTAL_TRANSFORM_NANOS,
                        TOTAL_TRANSFORM_NANOS,
                        now,
                        1L
                );
            } else {
                // The duration equals the timeline distance left, so a segment moves one timeline
                // nanosecond per real nanosecond.
                begin(
                        state,
                        Phase.GROWING,
                        currentTimeline,
                        TOTAL_TRANSFORM_NANOS,
                        now,
                        Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline)
                );
            }
            return;
        }

        if (currentReveal <= 0.000001F) {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        } else {
            begin(
                    state,
                    Phase.SHRINKING,
                    currentTimeline,
                    0L,
                    now,
                    Math.max(1L, currentTimeline)
            );
        }
    }

    public static boolean isArmorActive(UUID id) {
        State state = id == null ? null : STATES.get(id);
        return state != null && state.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID id) {
        return renderState(id).visualPresent();
    }

    public static boolean isTransforming(UUID id) {
        if (id == null) {
            return false;
        }
        State state = STATES.get(id);
        if (state == null) {
            return false;
        }
        advance(state);
        return state.phase == Phase.GROWING
                || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID id) {
        return renderState(id).reveal();
    }

    /**
     * A null or unknown id yields an all-zero state with visualPresent false.
     */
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
            // Before the handoff the TRANSFORM_ON name is set but the time stays 0, holding the
            // first frame. After it, timeline 2.4 s gives alpha 0.5 and half the authored length.
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01(
                        (timeline - PRE_ANIMATION_NANOS) / 1_000_000_000.0D
                );
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            // Above the handoff the off animation plays forward as the timeline falls: 2.9 s gives
            // alpha 0 and 1.9 s gives alpha 1. At or below the handoff it holds its last frame.
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01(
                        (TOTAL_TRANSFORM_NANOS - timeline) / 1_000_000_000.0D
                );
                animationTime = alpha * length;
            } else {
                animationTime = length;
            }
        }

        // Non-zero only while transforming below the handoff, running 0.02 ahead of reveal; this
        // matches the stage offset used for the host cover in the render layer.
        float hostCover = 0.0F;
        if (state.phase == Phase.GROWING
                && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(
                    0.0F,
                    Math.min(1.0F, reveal + 0.02F)
            );
        } else if (state.phase == Phase.SHRINKING
                && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(
                    0.0F,
                    Math.min(1.0F, reveal + 0.02F)
            );
        }

        // SHRINKING counts as present even at reveal 0, so the visual lasts until advance switches
        // to OFF; GROWING at reveal 0 does not count.
        boolean present = state.phase != Phase.OFF
                && (reveal > 0.0001F || state.phase == Phase.SHRINKING);

        return new RenderState(
                reveal,
                hostCover,
                animation,
                animationTime,
                present
        );
    }

    /**
     * Falls back to 1 when the model reports no positive length, so animation times still scale.
     */
    private static double authoredLength(String name) {
        double length = HybridBlockbenchModel.animationLength(name);
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * A finished GROWING becomes ACTIVE if still targeted, or else a full-length SHRINKING from
     * the top. A finished SHRINKING restarts a full GROWING from 0 if targeted again, or else goes
     * OFF.
     */
    private static void advance(State state) {
        if (state.phase != Phase.GROWING && state.phase != Phase.SHRINKING) {
            return;
        }

        // Elapsed time is taken as a difference of nanoTime readings, the form that stays correct
        // across counter wraparound.
        long elapsed = System.nanoTime() - state.startNanos;
        if (elapsed < state.durationNanos) {
            return;
        }

        long now = System.nanoTime();
        if (state.phase == Phase.GROWING) {
            if (state.targetActive) {
                begin(
                        state,
                        Phase.ACTIVE,
                        TOTAL_TRANSFORM_NANOS,
                        TOTAL_TRANSFORM_NANOS,
                        now,
                        1L
                );
            } else {
                begin(
                        state,
                        Phase.SHRINKING,
                        TOTAL_TRANSFORM_NANOS,
                        0L,
                        now,
                        TOTAL_TRANSFORM_NANOS
                );
            }
        } else if (state.targetActive) {
            begin(
                    state,
                    Phase.GROWING,
                    0L,
                    TOTAL_TRANSFORM_NANOS,
                    now,
                    TOTAL_TRANSFORM_NANOS
            );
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

        // Linear interpolation between the segment's endpoints, then rounded and clamped to
        // 0..2.9e9 ns.
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos
                + (double) (state.toTimelineNanos - state.fromTimelineNanos) * alpha;
        return Math.max(
                0L,
                Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value))
        );
    }

    /**
     * Inverse of revealForTimeline. Example: reveal 0.9 gives tail 0.5 and a timeline of 1.9 s +
     * 0.5 s = 2.4 s.
     */
    private static long timelineForReveal(float reveal) {
        float r = Math.max(0.0F, Math.min(1.0F, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(
                    PRE_ANIMATION_NANOS * (r / ANIMATION_HANDOFF_REVEAL)
            );
        }
        float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1.0F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS
                + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    /**
     * Piecewise linear. Example: a timeline of 950 ms gives 0.80 * 0.5 = 0.4.
     */
    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL
                    * (t / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS)
                / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL
                + (1.0F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    /**
     * A non-positive duration counts as already finished.
     */
    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) {
            return 1.0F;
        }
        return Math.max(
                0.0F,
                Math.min(1.0F, (float) elapsed / (float) duration)
        );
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
        // Floored at 1 ns so every segment has a positive length.
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Drops every player's timeline; the next setArmor for a player starts again from OFF.
     */
    public static void clear() {
        STATES.clear();
    }

    private enum Phase {
        OFF,
        GROWING,
        ACTIVE,
        SHRINKING
    }

    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        /**
         * A fresh State is OFF with a 1 ns segment, so advance leaves it alone until setArmor
         * begins a transition.
         */
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }
}
