/*
 * Tracks each player's transformation on one 2.9-second timeline, keyed by UUID in a concurrent
 * map. The first 1.9 s map reveal 0 to 0.8, and the last 1.0 s map 0.8 to 1 while the authored
 * animation plays. Nothing ticks: `setArmor` records a target and starts a segment from the
 * current timeline position. Each query calls `advance` to close a finished segment, then computes
 * position from `System.nanoTime`. `renderState` turns that position into reveal, host cover,
 * forced animation name and time, and presence. `clear` drops every entry.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side state machine for the Orryx transformation.
 *
 * <p>The timeline holds for a pre-animation delay and then plays the authored
 * Blockbench growth/shrink animation.</p>
 */
public final class OrryxTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";

    /** Reveal at which the timeline passes from the pre-animation hold into the authored animation. */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    /**
     * Hold of 1.9 s, then 1.0 s of authored animation, for 2.9 s in total.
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
     * One segment moves the timeline linearly from `fromTimelineNanos` to `toTimelineNanos` over
     * `durationNanos` starting at `startNanos`. The duration is kept at least 1 so normalizing
     * never divides by zero.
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
                              double forcedAnimationTime, boolean visualPresent) {
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private OrryxTransformationClientCache() {
    }

    public static void setArmor(UUID id, boolean active) {
        if (id == null) {
            return;
        }
        // A new entry starts OFF. `advance` runs first so the reveal taken below reflects any
        // segment that already finished.
        State s = STATES.computeIfAbsent(id, ignored -> new State());
        advance(s);
        // A repeated target is a no-op, so calling this every frame never restarts a segment.
        if (s.targetActive == active) {
            return;
        }

        // Reveal and timeline are read before the target flips, so the new segment starts exactly
        // where the old one stood.
        float currentReveal = rawReveal(s);
        long currentTimeline = timelineForReveal(currentReveal);
        s.targetActive = active;
        long now = System.nanoTime();

        if (active) {
            // Durations equal the distance left, so speed is always one timeline nanosecond per
            // real nanosecond. For example, reversing at 1.0 s grows from 1.0 s to 2.9 s over 1.9
            // s.
            if (currentReveal >= 0.999999F) {
                begin(s, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                // Continue from the current timeline position instead of restarting.
                begin(s, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now,
                        Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else {
            if (currentReveal <= 0.000001F) {
                begin(s, Phase.OFF, 0L, 0L, now, 1L);
            } else {
                // For example, switching off at reveal 0.9 gives timeline 2.4 s, so the shrink
                // takes 2.4 s back to zero.
                begin(s, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
            }
        }
    }

    /**
     * Reports the requested target, which can differ from what is shown while a segment runs.
     */
    public static boolean isArmorActive(UUID id) {
        State s = id == null ? null : STATES.get(id);
        return s != null && s.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID id) {
        return renderState(id).visualPresent();
    }

    /**
     * `advance` first, so a segment whose time has passed reads as finished rather than still
     * running.
     */
    public static boolean isTransforming(UUID id) {
        if (id == null) {
            return false;
        }
        State s = STATES.get(id);
        if (s == null) {
            return false;
        }
        advance(s);
        return s.phase == Phase.GROWING || s.phase == Phase.SHRINKING;
    }

    /** Current reveal, 0..1. */
    public static float armorRevealProgress(UUID id) {
        return renderState(id).reveal();
    }

    /**
     * A null id or an unknown player yields an all-zero state with no forced animation and nothing
     * present.
     */
    public static RenderState renderState(UUID id) {
        if (id == null) {
            return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        }
        State s = STATES.get(id);
        if (s == null) {
            return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        }
        advance(s);

        float reveal = rawReveal(s);
        long timeline = timelinePosition(s);
        String forced = null;
        double forcedTime = 0.0D;
        // While growing, the time stays 0 during the hold, so the animation sits on its first
        // frame. From the handoff on, time follows the last 1.0 s. For example, timeline 2.4 s
        // gives (2.4 − 1.9) / 1.0 = 0.5 of the animation length.
        if (s.phase == Phase.GROWING) {
            forced = TRANSFORM_ON;
            // Past the pre-animation hold, drive the authored animation from the timeline position.
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double duration = authoredLength(TRANSFORM_ON);
                double progress = clamp01((timeline - PRE_ANIMATION_NANOS)
                        / (double) AUTHORED_ANIMATION_NANOS);
                forcedTime = progress * duration;
            }
        } else if (s.phase == Phase.SHRINKING) {
            // While shrinking, `TRANSFORM_OFF` plays as the timeline falls from 2.9 s to 1.9 s.
            // For example, 2.4 s gives 0.5 of its length. At or below the handoff it holds its
            // last frame.
            forced = TRANSFORM_OFF;
            double duration = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double progress = clamp01((TOTAL_TRANSFORM_NANOS - timeline)
                        / (double) AUTHORED_ANIMATION_NANOS);
                forcedTime = progress * duration;
            } else {
                forcedTime = duration; // hold the end of the animation
            }
        }

        // Host cover is only non-zero during the hold part of a grow or shrink, leading reveal by
        // 0.02. For example, reveal 0.40 gives 0.42. It is 0 when ACTIVE or OFF.
        float hostCover = 0.0F;
        if (s.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (s.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }

        // OFF is never present and SHRINKING always is, even at reveal 0. GROWING and ACTIVE need
        // reveal above 0.0001, so a grow just begun reads absent until time moves it.
        boolean present = (s.phase != Phase.OFF) && (reveal > 0.0001F || s.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, forced, forcedTime, present);
    }

    /**
     * Falls back to 1.0 when `OrryxBlockbenchModel` gives a non-positive length, so the forced
     * time still scales.
     */
    private static double authoredLength(String animationName) {
        double length = OrryxBlockbenchModel.animationLength(animationName);
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * Closes at most one finished segment per call. A grow ends in ACTIVE if still wanted, or else
     * a full 2.9 s shrink. A shrink ends in OFF, or else a full grow from zero.
     */
    private static void advance(State s) {
        if (s.phase != Phase.GROWING && s.phase != Phase.SHRINKING) {
            return;
        }
        long elapsed = System.nanoTime() - s.startNanos;
        if (elapsed < s.durationNanos) {
            return;
        }

        long now = System.nanoTime();
        if (s.phase == Phase.GROWING) {
            if (s.targetActive) {
                begin(s, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(s, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L, now, TOTAL_TRANSFORM_NANOS);
            }
        } else {
            if (s.targetActive) {
                begin(s, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now, TOTAL_TRANSFORM_NANOS);
            } else {
                begin(s, Phase.OFF, 0L, 0L, now, 1L);
            }
        }
    }

    private static float rawReveal(State s) {
        return switch (s.phase) {
            case OFF -> 0.0F;
            case ACTIVE -> 1.0F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(s));
        };
    }

    /**
     * Linear interpolation between the segment ends, clamped to 0 through 2.9 s. OFF and ACTIVE
     * pin the position to 0 and to 2.9 s.
     */
    private static long timelinePosition(State s) {
        if (s.phase == Phase.OFF) {
            return 0L;
        }
        if (s.phase == Phase.ACTIVE) {
            return TOTAL_TRANSFORM_NANOS;
        }
        float alpha = normalized(System.nanoTime() - s.startNanos, s.durationNanos);
        double value = s.fromTimelineNanos
                + (s.toTimelineNanos - s.fromTimelineNanos) * (double) alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of `revealForTimeline`. For example, reveal 0.4 gives 1.9 s × 0.5 = 0.95 s, and
     * reveal 0.9 gives 1.9 s + 0.5 × 1.0 s = 2.4 s.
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
     * Piecewise linear. For example, 0.95 s gives 0.8 × 0.5 = 0.4, and 2.4 s gives 0.8 + 0.2 × 0.5
     * = 0.9.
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
     * A non-positive duration counts as complete, and the result is clamped to 0..1.
     */
    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, elapsed / (float) duration));
    }

    private static double clamp01(double v) {
        return Math.max(0.0D, Math.min(1.0D, v));
    }

    /**
     * Overwrites every segment field at once, so no stale end point or start time survives a phase
     * change.
     */
    private static void begin(State s, Phase phase, long fromTimeline, long toTimeline,
                              long start, long duration) {
        s.phase = phase;
        s.fromTimelineNanos = fromTimeline;
        s.toTimelineNanos = toTimeline;
        s.startNanos = start;
        s.durationNanos = Math.max(1L, duration);
    }

    public static void clear() {
        STATES.clear();
    }
}
