/*
 * Tracks a predator transformation per player UUID on the client as a position on a 2.9-second
 * timeline: 1.9 seconds of reveal before the authored animation, then 1.0 second of authored
 * animation. setArmor records the wanted state and starts moving the timeline from wherever it is
 * now. There is no tick: each query first calls advance, which finishes a segment once its time
 * has run out and moves through the OFF, GROWING, ACTIVE and SHRINKING phases. renderState turns
 * the timeline position into a reveal, a host cover value, a forced animation name and that
 * animation's time. The map is concurrent, and entries stay until clear is called.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side visual state for the predator Living Armor transformation.
 *
 * Disabling rewinds the timeline from its current position before the armor
 * visual is released.
 */
public final class PredatorTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";

    /** Reveal at which the authored animation takes over; it plays over the last second of the 2.9-second timeline. */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    /**
     * The two segments add up to TOTAL_TRANSFORM_NANOS, and the end of the first segment is where
     * reveal reaches ANIMATION_HANDOFF_REVEAL.
     */
    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * targetActive is what setArmor last asked for; phase can lag behind it until the running
     * segment ends.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;

        /** Fixed source/destination positions keep reversal continuous. */
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        /**
         * begin keeps this at least 1, so normalized never divides by zero.
         */
        long durationNanos = 1L;
    }

    public record RenderState(
            float reveal,
            float hostCover,
            String forcedAnimation,
            double forcedAnimationTime,
            boolean visualPresent
    ) {}

    /**
     * Entries are created only by setArmor and removed only by clear.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private PredatorTransformationClientCache() {}

    /**
     * advance runs first so the phase reflects elapsed time before the comparison, and an
     * unchanged target returns without restarting anything. Otherwise the new segment starts at
     * the current timeline position, and its duration equals the distance still to travel, so the
     * timeline keeps moving at real-time speed. For example, turning on while shrinking at reveal
     * 0.4 starts growing from 0.95 s and reaches 2.9 s after 1.95 s.
     */
    public static void setArmor(UUID playerUuid, boolean active) {
        if (playerUuid == null) return;
        State state = STATES.computeIfAbsent(playerUuid, ignored -> new State());
        advance(state);
        if (state.targetActive == active) return;

        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();

        if (active) {
            // Already fully revealed, so the state goes straight to ACTIVE without a growing
            // segment.
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
                return;
            }
            begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS,
                    now, Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            return;
        }

        // Already at zero, so the state goes straight to OFF without a shrinking segment.
        if (currentReveal <= 0.000001F) {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
            return;
        }
        begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
    }

    /**
     * Reports the target and does not advance, so it is true as soon as setArmor(true) runs, even
     * while reveal is still 0.
     */
    public static boolean isArmorActive(UUID playerUuid) {
        State state = playerUuid == null ? null : STATES.get(playerUuid);
        return state != null && state.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID playerUuid) {
        return renderState(playerUuid).visualPresent();
    }

    public static boolean isTransforming(UUID playerUuid) {
        if (playerUuid == null) return false;
        State state = STATES.get(playerUuid);
        if (state == null) return false;
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID playerUuid) {
        return renderState(playerUuid).reveal();
    }

    public static RenderState renderState(UUID playerUuid) {
        // A null or unknown UUID gets an empty state whose visualPresent is false.
        if (playerUuid == null) return new RenderState(0.0F, 0.0F, null, 0.0, false);
        State state = STATES.get(playerUuid);
        if (state == null) return new RenderState(0.0F, 0.0F, null, 0.0, false);
        advance(state);

        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);
        String forcedAnimation = null;
        double forcedTime = 0.0;
        // While growing, TRANSFORM_ON is always forced, but its time stays 0 until the handoff; at
        // a timeline of 2.4 s the fraction is (2.4 - 1.9) / 1.0 = 0.5 of the authored length.
        if (state.phase == Phase.GROWING) {
            forcedAnimation = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double animLength = authoredLength(TRANSFORM_ON);
                double animAlpha = clamp01((timeline - PRE_ANIMATION_NANOS)
                        / (double) AUTHORED_ANIMATION_NANOS);
                forcedTime = animAlpha * animLength;
            }
        } else if (state.phase == Phase.SHRINKING) {
            forcedAnimation = TRANSFORM_OFF;
            double animLength = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double animAlpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline)
                        / (double) AUTHORED_ANIMATION_NANOS);
                forcedTime = animAlpha * animLength;
            } else {
                forcedTime = animLength;
            }
        }

        // The host cover is non-zero only before the handoff (strictly below it while growing, at
        // or below it while shrinking) and leads reveal by 0.02, so 0.30 gives 0.32. ACTIVE and
        // OFF give 0.
        float hostCover = 0.0F;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }
        // Shrinking counts as present even at reveal 0, so the visual remains until advance
        // switches to OFF. Growing at timeline 0 is not yet present.
        boolean visualPresent = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, forcedAnimation, forcedTime, visualPresent);
    }

    /**
     * Falls back to 1.0 when the model reports a length of 0 or less, so forced times are still
     * scaled by a positive length.
     */
    private static double authoredLength(String animationName) {
        double length = PredatorBlockbenchModel.animationLength(animationName);
        return length > 0.0 ? length : 1.0;
    }

    /**
     * Makes at most one transition per call, and the next segment starts at the time of the call,
     * not at the moment the previous segment ended. An ended grow becomes ACTIVE, or a full shrink
     * from 2.9 s if the target is off; an ended shrink becomes OFF, or a full grow if the target
     * is on.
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
            case OFF -> 0.0F;
            case ACTIVE -> 1.0F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(state));
        };
    }

    /**
     * Interpolates linearly from the start to the end position by the elapsed fraction and clamps
     * the result to the timeline; for example, going from 0.95 s to 0 over 0.95 s, after 0.5 s the
     * position is about 0.45 s.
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
     * Inverse of revealForTimeline: a reveal of 0.4 maps to 1.9 s × 0.5 = 0.95 s, and 0.9 maps to
     * 1.9 s plus half of the 1.0 s tail, which is 2.4 s.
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
     * The reveal rises linearly to 0.8 over 1.9 s, then to 1.0 over the remaining second; 0.95 s
     * gives 0.4 and 2.4 s gives 0.9.
     */
    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1.0F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    private static float normalized(long elapsed, long duration) {
        // A non-positive duration counts as already finished.
        if (duration <= 0L) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, elapsed / (float) duration));
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * All transitions go through here, which resets the segment's start time and keeps its
     * duration at least 1.
     */
    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline,
                              long start, long duration) {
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
