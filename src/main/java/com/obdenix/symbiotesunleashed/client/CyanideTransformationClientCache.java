/*
 * Keeps per-player transformation state in a concurrent map keyed by UUID and works out time-based
 * values lazily, with no ticking. Every query first calls advance, which moves a finished GROWING
 * or SHRINKING phase on. A 2.9 s timeline maps to reveal in two linear pieces: the first 1.9 s
 * covers reveal 0 to 0.8, and the last 1 s covers 0.8 to 1. setArmor reverses a running change by
 * converting the current reveal back into a timeline position, so the motion continues from the
 * same point. renderState turns phase and timeline into reveal, host cover, forced Blockbench
 * animation and time, and a visual-present flag.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side reveal/animation state for the Cyanide Living Armor transformation. */
public final class CyanideTransformationClientCache {
    /**
     * Animation names passed to CyanideBlockbenchModel.animationLength and returned as
     * forcedAnimation.
     */
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /** Reveal value reached at the end of the pre-animation. */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.8F;

    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;

    /** 1.9 s pre-animation + 1 s authored animation, for both activation and return. */
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    /**
     * GROWING and SHRINKING are time-driven; OFF and ACTIVE sit fixed at timeline 0 and
     * TOTAL_TRANSFORM_NANOS.
     */
    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * A running phase moves the timeline from fromTimelineNanos to toTimelineNanos over
     * durationNanos, starting at startNanos; targetActive is the requested end state.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;

    }

    public record RenderState(float reveal,
                              float hostCover,
                              String forcedAnimation,
                              double forcedAnimationTime,
                              boolean visualPresent) {}

    /**
     * Entries are added by setArmor and removed only by clear.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private CyanideTransformationClientCache() {}

    /**
     * advance runs first so the phase reflects elapsed time, and an unchanged target returns
     * early, so calling this every frame never restarts an animation. Reversal example: growing at
     * timeline 1.0e9 gives reveal 0.8 * 1.0 / 1.9 ≈ 0.421. setArmor(false) maps that back to about
     * 1.0e9 and shrinks from 1.0e9 to 0 over 1.0e9 ns.
     */
    public static void setArmor(UUID id, boolean active) {
        if (id == null) {
            return;
        }

        State state = STATES.computeIfAbsent(id, ignored -> new State());
        advance(state);
        if (state.targetActive == active) {
            return;
        }

        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            // These tolerances treat a reveal that is almost full, or almost zero, as already at
            // the end.
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now,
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
     * Reports the requested target, which can be false while the shrink is still visible.
     */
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
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID id) {
        return renderState(id).reveal();
    }

    /**
     * A null or unknown id yields an all-zero RenderState with no animation and visualPresent
     * false.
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

        String forcedAnimation = null;
        double forcedAnimationTime = 0.0;
        // While growing, TRANSFORM_ON stays at time 0 until reveal reaches 0.8, then runs over the
        // last second. Example: timeline 2.4e9 gives alpha (2.4 - 1.9) / 1.0 = 0.5, which is half
        // the authored length.
        if (state.phase == Phase.GROWING) {
            forcedAnimation = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS)
                        / (double) AUTHORED_ANIMATION_NANOS);
                forcedAnimationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            // The timeline runs backward while shrinking, so 2.9e9 - timeline plays TRANSFORM_OFF
            // forward. At 2.9e9 it is at time 0, and at 1.9e9 it reaches the full length.
            forcedAnimation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                // The off animation plays across the authored part of the timeline.
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline)
                        / (double) AUTHORED_ANIMATION_NANOS);
                forcedAnimationTime = alpha * length;
            } else {
                // Below the handoff reveal, hold the final pose of the off animation.
                forcedAnimationTime = length;
            }
        }

        // Host cover follows the reveal, slightly ahead, only below the handoff point.
        float hostCover = 0.0F;
        // GROWING uses a strict < while SHRINKING uses <=, so exactly 0.8 gives a cover only on
        // the way down; OFF and ACTIVE always give 0.
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }

        // SHRINKING counts even at reveal 0 so the last frames of the off animation still draw;
        // ACTIVE always counts because its reveal is 1.
        boolean visualPresent = state.phase != Phase.OFF
                && (reveal > 1.0E-4F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, forcedAnimation, forcedAnimationTime, visualPresent);
    }

    /**
     * Falls back to 1.0 when the model reports a non-positive length.
     */
    private static double authoredLength(String name) {
        double length = CyanideBlockbenchModel.animationLength(name);
        return length > 0.0 ? length : 1.0;
    }

    /**
     * Only a phase whose duration has fully elapsed moves on. A finished grow becomes ACTIVE if
     * the target is still active, or else a full shrink; a finished shrink becomes a full regrow
     * if the target is active, or else OFF. Because this runs only on queries, the next phase
     * starts at query time rather than at the exact end.
     */
    private static void advance(State state) {
        if (state.phase != Phase.GROWING && state.phase != Phase.SHRINKING) {
            return;
        }
        long elapsed = System.nanoTime() - state.startNanos;
        if (elapsed < state.durationNanos) {
            return;
        }
        long now = System.nanoTime();
        if (state.phase == Phase.GROWING) {
            if (state.targetActive) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L, now, TOTAL_TRANSFORM_NANOS);
            }
        } else if (state.targetActive) {
            begin(state, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now, TOTAL_TRANSFORM_NANOS);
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

    /**
     * Linear interpolation between the phase's endpoints, rounded and clamped to [0,
     * TOTAL_TRANSFORM_NANOS].
     */
    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) {
            return 0L;
        }
        if (state.phase == Phase.ACTIVE) {
            return TOTAL_TRANSFORM_NANOS;
        }
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos
                + (state.toTimelineNanos - state.fromTimelineNanos) * (double) alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of revealForTimeline. Reveal 0.4 gives 1.9e9 * 0.5 = 0.95e9, and reveal 0.9 gives a
     * tail of 0.5, so 1.9e9 + 0.5e9 = 2.4e9.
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
     * Timeline 2.4e9 gives 0.8 + 0.2 * 0.5 = 0.9, and 0.95e9 gives 0.8 * 0.5 = 0.4.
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
     * A non-positive duration counts as already complete; otherwise the result is clamped to [0,
     * 1].
     */
    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, (float) elapsed / (float) duration));
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Restarts timing at start; duration is kept at least 1 ns.
     */
    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline,
                              long start, long duration) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Drops every player's state, so later queries return the all-zero RenderState until setArmor
     * runs again.
     */
    public static void clear() {
        STATES.clear();
    }
}
