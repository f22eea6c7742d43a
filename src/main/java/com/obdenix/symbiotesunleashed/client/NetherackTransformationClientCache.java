/*
 * Tracks each player's netherrack transformation timing on the client, keyed by UUID in a
 * concurrent map. One 2.9 s timeline is split in two: the first 1.9 s maps to reveal 0..0.8, where
 * the host cover shows, and the last 1.0 s maps to 0.8..1, where the authored animation plays.
 * setArmor sets the target and starts a GROWING or SHRINKING run from the current timeline
 * position, so a reversal part-way through continues from where the visuals already are. Callers
 * run advance before reading phase, which moves a finished run into its next phase; state
 * therefore only changes when something reads or writes it.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NetherackTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * This reveal value is where the cover stops and the authored animation takes over. It is used
     * both for the reveal/timeline mapping and for choosing which visual shows.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80f;

    // The host cover covers the first part of the timeline; the authored
    // Blockbench animation covers the remainder after the handoff reveal.
    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    /**
     * 2.9 s in total.
     */
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * Mutable per-player run: the timeline moves linearly from fromTimelineNanos to
     * toTimelineNanos over durationNanos, starting at startNanos; begin keeps the duration at 1 or
     * more.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    public record RenderState(float reveal, float hostCover, String forcedAnimation, double forcedAnimationTime, boolean visualPresent) {}

    private static final Map<java.util.UUID, State> STATES = new ConcurrentHashMap<>();

    private NetherackTransformationClientCache() {}

    public static void setArmor(java.util.UUID playerId, boolean active) {
        if (playerId == null) return;
        // Advancing first makes the current reveal reflect any run that has already ended.
        State state = STATES.computeIfAbsent(playerId, ignored -> new State());
        advance(state);
        if (state.targetActive == active) return;

        // Example: growing is reversed at reveal 0.4, giving timeline 0.4/0.8 × 1.9 s = 0.95 s.
        // SHRINKING then runs from 0.95 s to 0 over 0.95 s, so the timeline keeps moving at
        // real-time speed.
        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            // Near-full reveal is treated as finished, so no zero-length run is started.
            if (currentReveal >= 0.999999f) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now,
                        Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else if (currentReveal <= 0.000001f) {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        } else {
            begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
        }
    }

    /**
     * Reports only the requested target, not whether anything is visible, and does not advance the
     * state.
     */
    public static boolean isArmorActive(java.util.UUID playerId) {
        State state = playerId == null ? null : STATES.get(playerId);
        return state != null && state.targetActive;
    }

    public static boolean isArmorVisualPresent(java.util.UUID playerId) {
        return renderState(playerId).visualPresent();
    }

    /**
     * True only while a run is still in progress after advancing.
     */
    public static boolean isTransforming(java.util.UUID playerId) {
        if (playerId == null) return false;
        State state = STATES.get(playerId);
        if (state == null) return false;
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(java.util.UUID playerId) {
        return renderState(playerId).reveal();
    }

    /**
     * A null or unknown player gets an empty state: zero reveal, no animation, not present.
     */
    public static RenderState renderState(java.util.UUID playerId) {
        if (playerId == null) return new RenderState(0f, 0f, null, 0.0, false);
        State state = STATES.get(playerId);
        if (state == null) return new RenderState(0f, 0f, null, 0.0, false);

        advance(state);
        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);
        String animation = null;
        double animationTime = 0.0;
        // While growing, the animation time stays 0 until reveal reaches the handoff and then
        // follows the timeline past 1.9 s. Example: timeline 2.4 s gives alpha 0.5, which is half
        // the authored length.
        if (state.phase == Phase.GROWING) {
            animation = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            // While shrinking, the time rises from 0 at timeline 2.9 s to the full length at 1.9
            // s, so TRANSFORM_OFF plays forward as the timeline falls.
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            } else {
                // Below the handoff the animation is held at its last frame.
                animationTime = length;
            }
        }

        // The cover is nonzero only below the handoff (strictly below while growing, at or below
        // while shrinking) and sits 0.02 ahead of reveal: reveal 0.5 gives 0.52. ACTIVE and OFF
        // give 0.
        float hostCover = 0f;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0f, Math.min(1f, reveal + 0.02f));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0f, Math.min(1f, reveal + 0.02f));
        }
        // SHRINKING counts as present even at reveal 0; GROWING needs reveal above 0.0001.
        boolean present = state.phase != Phase.OFF && (reveal > 0.0001f || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, animation, animationTime, present);
    }

    /**
     * Falls back to 1.0 when the model reports no positive length, so animation times stay finite
     * and positive.
     */
    private static double authoredLength(String name) {
        double length = NetherackBlockbenchModel.animationLength(name);
        return length > 0.0 ? length : 1.0;
    }

    /**
     * Only a finished GROWING or SHRINKING run moves on. Growing lands in ACTIVE if the target is
     * true, or else shrinks from full over the whole timeline. Shrinking regrows from 0 if the
     * target is true, or else goes OFF.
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
        } else if (state.targetActive) {
            begin(state, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now, TOTAL_TRANSFORM_NANOS);
        } else {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        }
    }

    private static float rawReveal(State state) {
        return switch (state.phase) {
            case OFF -> 0f;
            case ACTIVE -> 1f;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(state));
        };
    }

    /**
     * Linear interpolation clamped to 0..TOTAL. Example: a run from 0.95 s to 0 over 0.95 s, 0.5 s
     * in, gives alpha ≈0.526 and a position of ≈0.45 s.
     */
    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) return 0L;
        if (state.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos + (double) (state.toTimelineNanos - state.fromTimelineNanos) * alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * The inverse of revealForTimeline, with its bend at reveal 0.8 / 1.9 s. Example: reveal 0.9
     * gives tail 0.5, so 1.9 s + 0.5 s = 2.4 s.
     */
    private static long timelineForReveal(float reveal) {
        float r = Math.max(0f, Math.min(1f, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(PRE_ANIMATION_NANOS * (r / ANIMATION_HANDOFF_REVEAL));
        }
        float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1f - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    /**
     * Example: 0.95 s is half of 1.9 s, giving reveal 0.4.
     */
    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1f - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    /**
     * A non-positive duration counts as already complete.
     */
    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) return 1f;
        return Math.max(0f, Math.min(1f, elapsed / (float) duration));
    }

    private static double clamp01(double v) { return Math.max(0.0, Math.min(1.0, v)); }

    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline,
                              long start, long duration) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Drops every player's entry; afterwards all players read as OFF until setArmor is called
     * again.
     */
    public static void clear() { STATES.clear(); }
}
