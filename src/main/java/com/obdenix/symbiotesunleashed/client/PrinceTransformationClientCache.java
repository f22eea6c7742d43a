/*
 * Tracks, per player UUID, a transformation timeline of 2.9 seconds: 1.9 seconds ramping reveal to
 * 0.8, then 1.0 second in which an authored animation carries it to 1. Nothing ticks in the
 * background; each state stores a start time and a from/to timeline span, and every read
 * recomputes the position from System.nanoTime after advance settles any finished phase. setArmor
 * retargets from wherever the timeline is now, and renderState turns the position into reveal,
 * animation name and time, host cover and visibility. Entries are created only by setArmor.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PrinceTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";

    // The timeline ramps the reveal to 80% over 1.9s, then plays the authored animation for 1.0s.
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80f;
    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * During a phase the timeline position moves linearly from fromTimelineNanos to
     * toTimelineNanos over durationNanos, starting at startNanos.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    public record RenderState(float reveal, float hostCover, String forcedAnimation,
                              double forcedAnimationTime, boolean visualPresent) {}

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private PrinceTransformationClientCache() {}

    /**
     * advance runs first so the phase reflects the clock, and an unchanged target returns early so
     * repeated calls do not restart anything. A change starts from the reveal shown right now: at
     * reveal 0.4 the timeline sits at 0.95 s, so growing takes the remaining 1.95 s, while
     * shrinking from full reveal covers all 2.9 s.
     */
    public static void setArmor(UUID id, boolean active) {
        if (id == null) return;
        State s = STATES.computeIfAbsent(id, ignored -> new State());
        advance(s);
        if (s.targetActive == active) return;
        float currentReveal = rawReveal(s);
        long currentTimeline = timelineForReveal(currentReveal);
        s.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            // At either end the tolerances jump straight to ACTIVE or OFF instead of starting a
            // phase with almost nothing left to play.
            if (currentReveal >= 0.999999f) {
                begin(s, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(s, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS,
                        now, Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else {
            // Whether it is still expanding or already fully on, deactivating plays Transform off.
            if (currentReveal <= 0.000001f) {
                begin(s, Phase.OFF, 0L, 0L, now, 1L);
            } else {
                begin(s, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
            }
        }
    }

    /**
     * Reports the requested target, not what is on screen, and does not advance the state.
     */
    public static boolean isArmorActive(UUID id) {
        State s = id == null ? null : STATES.get(id);
        return s != null && s.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID id) {
        return renderState(id).visualPresent();
    }

    public static boolean isTransforming(UUID id) {
        if (id == null) return false;
        State s = STATES.get(id);
        if (s == null) return false;
        advance(s);
        return s.phase == Phase.GROWING || s.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID id) {
        return renderState(id).reveal();
    }

    public static RenderState renderState(UUID id) {
        // A null or unknown id gives an all-off state without creating an entry.
        if (id == null) return new RenderState(0f, 0f, null, 0d, false);
        State s = STATES.get(id);
        if (s == null) return new RenderState(0f, 0f, null, 0d, false);
        advance(s);
        float reveal = rawReveal(s);
        long t = timelinePosition(s);
        String animation = null;
        double animationTime = 0.0d;
        // While growing, the animation name is set from the start but its time stays 0 until
        // reveal reaches 0.8; then the last 1.0 s maps onto the authored length, so at 2.4 s it is
        // halfway through.
        if (s.phase == Phase.GROWING) {
            animation = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double phase = clamp01((t - PRE_ANIMATION_NANOS) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = phase * length;
            }
        } else if (s.phase == Phase.SHRINKING) {
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            // Shrinking plays the off animation while the timeline counts down through its top 1.0
            // s: at 2.9 s it is at time 0, at 1.9 s at its full length.
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double phase = clamp01((TOTAL_TRANSFORM_NANOS - t) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = phase * length;
            } else {
                // At or below the handoff reveal, hold the off animation at its final frame.
                animationTime = length;
            }
        }
        // Reveal plus 0.02, capped at 1, only below the handoff while growing or at or below it
        // while shrinking; otherwise 0.
        float hostCover = 0f;
        if (s.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0f, Math.min(1f, reveal + 0.02f));
        } else if (s.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0f, Math.min(1f, reveal + 0.02f));
        }
        // A shrinking state counts as visible even at reveal 0, until advance moves it to OFF.
        boolean visible = s.phase != Phase.OFF && (reveal > 0.0001f || s.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, animation, animationTime, visible);
    }

    /**
     * Falls back to 1.0 when the model reports a non-positive length.
     */
    private static double authoredLength(String name) {
        double length = PrinceBlockbenchModel.animationLength(name);
        return length > 0.0d ? length : 1.0d;
    }

    /**
     * A finished grow becomes ACTIVE if still wanted, otherwise a full 2.9 s shrink from the end;
     * a finished shrink becomes OFF, or a full grow from zero if the target is active again.
     */
    private static void advance(State s) {
        if (s.phase != Phase.GROWING && s.phase != Phase.SHRINKING) return;
        long elapsed = System.nanoTime() - s.startNanos;
        if (elapsed < s.durationNanos) return;
        long now = System.nanoTime();
        if (s.phase == Phase.GROWING) {
            if (s.targetActive) begin(s, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            else begin(s, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L, now, TOTAL_TRANSFORM_NANOS);
        } else {
            if (s.targetActive) begin(s, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now, TOTAL_TRANSFORM_NANOS);
            else begin(s, Phase.OFF, 0L, 0L, now, 1L);
        }
    }

    private static float rawReveal(State s) {
        return switch (s.phase) {
            case OFF -> 0f;
            case ACTIVE -> 1f;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(s));
        };
    }

    /**
     * A grow from 0 to 2.9 s that is 1.45 s in has alpha 0.5 and sits at 1.45 s.
     */
    private static long timelinePosition(State s) {
        if (s.phase == Phase.OFF) return 0L;
        if (s.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;
        float alpha = normalized(System.nanoTime() - s.startNanos, s.durationNanos);
        double value = s.fromTimelineNanos + (double) (s.toTimelineNanos - s.fromTimelineNanos) * alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of revealForTimeline, piecewise around the handoff: reveal 0.4 maps to 1.9 s × 0.5 =
     * 0.95 s, and reveal 0.9 to 1.9 s plus half of 1.0 s, or 2.4 s.
     */
    private static long timelineForReveal(float reveal) {
        float r = Math.max(0f, Math.min(1f, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(PRE_ANIMATION_NANOS * (r / ANIMATION_HANDOFF_REVEAL));
        }
        float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1f - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1f - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) return 1f;
        return Math.max(0f, Math.min(1f, elapsed / (float) duration));
    }

    private static double clamp01(double v) {
        return Math.max(0.0d, Math.min(1.0d, v));
    }

    private static void begin(State s, Phase phase, long from, long to, long start, long duration) {
        s.phase = phase;
        s.fromTimelineNanos = from;
        s.toTimelineNanos = to;
        s.startNanos = start;
        s.durationNanos = Math.max(1L, duration);
    }

    /**
     * Afterwards every id reads as off until setArmor is called again.
     */
    public static void clear() {
        STATES.clear();
    }
}
