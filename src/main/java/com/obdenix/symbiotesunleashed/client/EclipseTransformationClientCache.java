/*
 * Tracks each player's Eclipse armor transition on a 2.9 s nanosecond timeline. The first 1.9 s
 * map linearly to reveal 0..0.8, and the last 1.0 s map to reveal 0.8..1.0 and to the authored
 * animation. setArmor records a new target and starts a phase that interpolates from the current
 * timeline position toward the end or toward zero. advance, called lazily by each reader, moves a
 * finished phase on to the next one. renderState converts the position into reveal, host cover
 * amount, forced animation name and time, and a visibility flag. All timing comes from
 * System.nanoTime, so no per-tick update is needed, and entries are removed only by clear.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side Eclipse armor transformation state per player.
 *
 * <p>Each player follows a timed timeline: a pre-animation part that reveals
 * up to the handoff point, followed by the authored model animation.</p>
 */
public final class EclipseTransformationClientCache {

    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * The reveal value at which the pre-animation ends and the authored animation takes over.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    /**
     * 2,900,000,000 ns in total, which is the timeline value used for a full reveal and for the
     * ACTIVE phase.
     */
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase {
        OFF,
        GROWING,
        ACTIVE,
        SHRINKING
    }

    /**
     * Mutable per-player record. While moving, the timeline position is interpolated from
     * fromTimelineNanos to toTimelineNanos over durationNanos, starting at startNanos. begin keeps
     * durationNanos at 1 or more.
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
            boolean visualPresent) {
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private EclipseTransformationClientCache() {
    }

    /**
     * A null id is ignored. advance runs first, so a phase that has already finished is moved on
     * before the current reveal is read. A repeated call with the same target returns early, so
     * calling this every frame does not restart anything.
     */
    public static void setArmor(final UUID playerId, final boolean active) {
        if (playerId == null) {
            return;
        }

        State state = STATES.computeIfAbsent(playerId, ignored -> new State());
        advance(state);

        if (state.targetActive == active) {
            return;
        }

        // A reversal in mid-transition resumes from the current point. For example, growing at
        // reveal 0.4 gives timeline round(1.9e9 × 0.5) = 0.95e9, and switching off then shrinks
        // from 0.95e9 to 0 over 0.95 s.
        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);

        state.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            // Already at full reveal, within a 1e-6 float tolerance, so the state goes straight to
            // ACTIVE.
            if (currentReveal >= 1.0F - 1.0e-6F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                // The duration equals the distance left, so the timeline advances one nanosecond
                // per real nanosecond, the same rate as a full run.
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS,
                        now, Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else {
            if (currentReveal <= 1.0e-6F) {
                begin(state, Phase.OFF, 0L, 0L, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
            }
        }
    }

    /**
     * Reports the requested target, not what is drawn. It stays true through GROWING and ACTIVE.
     */
    public static boolean isArmorActive(final UUID playerId) {
        State state = playerId == null ? null : STATES.get(playerId);
        return state != null && state.targetActive;
    }

    public static boolean isArmorVisualPresent(final UUID playerId) {
        return renderState(playerId).visualPresent();
    }

    /**
     * Advances first, so a phase whose time has run out is not reported as still moving.
     */
    public static boolean isTransforming(final UUID playerId) {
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

    public static float armorRevealProgress(final UUID playerId) {
        return renderState(playerId).reveal();
    }

    /**
     * A null or unknown id gives an all-zero state with no animation and visualPresent false.
     */
    public static RenderState renderState(final UUID playerId) {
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
        String forcedAnimation = null;
        double forcedAnimationTime = 0.0D;

        // While growing, TRANSFORM_ON is forced for the whole phase, but its time stays at 0 until
        // reveal reaches the handoff point. After that, the time is the fraction of the authored
        // second times the clip length; for example, timeline 2.4e9 gives alpha 0.5, which is half
        // the clip.
        if (state.phase == Phase.GROWING) {
            forcedAnimation = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((double) (timeline - PRE_ANIMATION_NANOS) / AUTHORED_ANIMATION_NANOS);
                forcedAnimationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            // While shrinking, timeline 2.9e9 gives alpha 0, the first frame, and timeline 1.9e9
            // gives alpha 1, the last frame. The removal clip therefore plays forward as the
            // timeline falls.
            forcedAnimation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((double) (TOTAL_TRANSFORM_NANOS - timeline) / AUTHORED_ANIMATION_NANOS);
                forcedAnimationTime = alpha * length;
            } else {
                // At or below the handoff reveal, hold the removal animation
                // at its final frame.
                forcedAnimationTime = length;
            }
        }

        // The cover is non-zero only below the handoff point while growing, or at or below it
        // while shrinking. It leads reveal by 0.02, so reveal 0.4 gives 0.42, and it is clamped to
        // 1.
        float hostCover = 0.0F;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            // Mirrors the growing phase: the cover returns once the reveal
            // drops to the handoff point.
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }

        // True whenever the phase is not OFF and either reveal is above 1e-4 or the phase is
        // SHRINKING. This keeps the visual present for the entire shrink down to zero, while a
        // GROWING phase that has just started at reveal 0 reports false.
        boolean visualPresent = state.phase != Phase.OFF && (reveal > 1.0e-4F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, forcedAnimation, forcedAnimationTime, visualPresent);
    }

    /**
     * Falls back to 1.0 when the model reports a length of zero or less, so the computed animation
     * time still has a non-zero scale.
     */
    private static double authoredLength(final String animationName) {
        double length = EclipseBlockbenchModel.animationLength(animationName);
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * Only GROWING and SHRINKING can finish, and a finish happens only when some reader calls
     * this. Each call moves at most one step.
     */
    private static void advance(final State state) {
        if (state.phase != Phase.GROWING && state.phase != Phase.SHRINKING) {
            return;
        }

        long elapsed = System.nanoTime() - state.startNanos;
        if (elapsed < state.durationNanos) {
            return;
        }

        // The new phase starts from a fresh clock read, so the time that ran past the old phase's
        // end is not carried over.
        long now = System.nanoTime();
        if (state.phase == Phase.GROWING) {
            // A finished grow leads to ACTIVE if the target is still on. Otherwise the state runs
            // a complete shrink from the end of the timeline.
            if (state.targetActive) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L, now, TOTAL_TRANSFORM_NANOS);
            }
            return;
        }

        // A finished shrink leads to a complete grow from zero if the target is on. Otherwise the
        // state settles in OFF.
        if (state.targetActive) {
            begin(state, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now, TOTAL_TRANSFORM_NANOS);
        } else {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        }
    }

    private static float rawReveal(final State state) {
        return switch (state.phase) {
            case OFF -> 0.0F;
            case ACTIVE -> 1.0F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(state));
        };
    }

    private static long timelinePosition(final State state) {
        if (state.phase == Phase.OFF) {
            return 0L;
        }
        if (state.phase == Phase.ACTIVE) {
            return TOTAL_TRANSFORM_NANOS;
        }

        // Linear interpolation between the endpoints, clamped to the timeline. For example, going
        // from 0.95e9 to 0 with half the duration elapsed gives 0.475e9.
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos
                + (double) (state.toTimelineNanos - state.fromTimelineNanos) * alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * The inverse of revealForTimeline. For example, reveal 0.4 gives 0.95e9, and reveal 0.9 gives
     * tail 0.5, which is 1.9e9 + 0.5e9 = 2.4e9.
     */
    private static long timelineForReveal(final float reveal) {
        float r = Math.max(0.0F, Math.min(1.0F, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(PRE_ANIMATION_NANOS
                    * (r / ANIMATION_HANDOFF_REVEAL));
        }
        float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1.0F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    /**
     * Piecewise linear mapping. Timeline 0.95e9 gives 0.8 × 0.5 = 0.4, and timeline 2.4e9 gives
     * 0.8 + 0.2 × 0.5 = 0.9.
     */
    private static float revealForTimeline(final long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1.0F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    /**
     * A duration of zero or less counts as already complete, which avoids dividing by zero.
     */
    private static float normalized(final long elapsed, final long duration) {
        if (duration <= 0L) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, (float) elapsed / duration));
    }

    private static double clamp01(final double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Overwrites every field of the phase, so no part of an older phase survives a restart. The
     * duration is kept at 1 or more.
     */
    private static void begin(final State state, final Phase phase,
                              final long fromTimeline, final long toTimeline,
                              final long start, final long duration) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Drops the state for every player at once, after which each reader sees OFF defaults.
     */
    public static void clear() {
        STATES.clear();
    }
}
