/*
 * Keeps one mutable state per player UUID and turns it into a RenderState when queried, reading
 * System.nanoTime rather than a tick. setArmor changes the target and starts a phase that moves a
 * timeline position between two nanosecond points. advance settles a phase whose time has run out
 * into ACTIVE, OFF or the opposite phase. Reveal, host cover and animation time are all derived
 * from that one position.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks Vespera's in-place armour transformation per player.
 *
 * A single 2.9s timeline drives both reveal progress and the forced Blockbench animation: the first
 * 1.9s reveal up to the handoff point, the final 1.0s plays the authored transform animation. A
 * retrigger converts the current reveal back to a timeline position and continues from there.
 */
public final class VesperaTransformationClientCache {
    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }
    public static final String TRANSFORM_ON = "Transform on", TRANSFORM_OFF = "Transform off";
    // Reveal at which the authored Blockbench animation takes over.
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;
    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    public record RenderState(float reveal, float hostCover, String forcedAnimation,
                              double forcedAnimationTime, boolean visualPresent) {}

    /**
     * durationNanos starts at 1 and begin keeps it at least 1, so the elapsed/duration division
     * never divides by zero.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L, toTimelineNanos = 0L;
        long startNanos = System.nanoTime(), durationNanos = 1L;
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private VesperaTransformationClientCache() {}

    /**
     * advance runs first so that an expired phase is settled before the reveal is read. Setting
     * the same target again returns here and leaves the running phase alone.
     */
    public static void setArmor(UUID id, boolean active) {
        if (id == null) return;
        State state = STATES.computeIfAbsent(id, ignored -> new State());
        advance(state);
        if (state.targetActive == active) return;
        // Reversal example: growing at reveal 0.4 is at timeline 0.95 s. Switching off then
        // shrinks from 0.95 s to 0 over 0.95 s, and switching back on grows from there to 2.9 s
        // over 1.95 s.
        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            // States already fully revealed or fully hidden jump straight to ACTIVE or OFF with a
            // 1 ns duration instead of animating a zero-length span.
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now,
                        Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else if (currentReveal <= 0.000001F) {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        } else {
            begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
        }
    }

    /**
     * Returns only the requested target without advancing, so it can be true while the reveal is
     * still growing.
     */
    public static boolean isArmorActive(UUID id) {
        State state = id == null ? null : STATES.get(id);
        return state != null && state.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID id) {
        return renderState(id).visualPresent();
    }

    public static boolean isTransforming(UUID id) {
        if (id == null) return false;
        State state = STATES.get(id);
        if (state == null) return false;
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID id) { return renderState(id).reveal(); }

    public static RenderState renderState(UUID id) {
        if (id == null) return new RenderState(0F, 0F, null, 0D, false);
        State state = STATES.get(id);
        if (state == null) return new RenderState(0F, 0F, null, 0D, false);
        advance(state);
        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);
        String animation = null;
        double animationTime = 0D;
        if (state.phase == Phase.GROWING) {
            animation = TRANSFORM_ON;
            // Before the handoff the clip is held at time 0. After it, timeline 1.9..2.9 s maps
            // onto 0..length, so 2.4 s with a 2.0 s clip gives 1.0.
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            // Timeline 2.9 s gives clip time 0 and 2.4 s gives half the clip. At or below the
            // handoff the clip holds its last frame.
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                // Play Transform off over the final second of the timeline as it shrinks.
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            } else animationTime = length;
        }
        float hostCover = 0F;
        // Only at or below the handoff is hostCover nonzero, where it runs 0.02 ahead of reveal
        // and is capped at 1. ACTIVE and OFF report 0.
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL)
            hostCover = Math.max(0F, Math.min(1F, reveal + 0.02F));
        else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL)
            hostCover = Math.max(0F, Math.min(1F, reveal + 0.02F));
        // SHRINKING counts as present even at reveal 0, so the armor stays drawn until advance
        // moves the state to OFF.
        boolean present = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, animation, animationTime, present);
    }

    private static double authoredLength(String name) {
        double length = VesperaBlockbenchModel.animationLength(name);
        return length > 0D ? length : 1D;
    }

    /**
     * When a phase ends, GROWING becomes ACTIVE if still targeted and otherwise shrinks over the
     * full 2.9 s. SHRINKING becomes OFF, or regrows from 0 over 2.9 s if the target is on again.
     */
    private static void advance(State state) {
        if (state.phase != Phase.GROWING && state.phase != Phase.SHRINKING) return;
        long elapsed = System.nanoTime() - state.startNanos;
        if (elapsed < state.durationNanos) return;
        long now = System.nanoTime();
        if (state.phase == Phase.GROWING) {
            if (state.targetActive) begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            else begin(state, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L, now, TOTAL_TRANSFORM_NANOS);
        } else {
            if (state.targetActive) begin(state, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now, TOTAL_TRANSFORM_NANOS);
            else begin(state, Phase.OFF, 0L, 0L, now, 1L);
        }
    }

    private static float rawReveal(State state) {
        return switch (state.phase) {
            case OFF -> 0F;
            case ACTIVE -> 1F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(state));
        };
    }

    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) return 0L;
        if (state.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos + (state.toTimelineNanos - state.fromTimelineNanos) * (double) alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * This is the inverse of revealForTimeline: reveal 0.4 gives 0.95 s, and reveal 0.9 gives 1.9
     * + 0.5 × 1.0 = 2.4 s.
     */
    private static long timelineForReveal(float reveal) {
        float r = Math.max(0F, Math.min(1F, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL)
            return Math.round((r / ANIMATION_HANDOFF_REVEAL) * PRE_ANIMATION_NANOS);
        float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(tail * AUTHORED_ANIMATION_NANOS);
    }

    /**
     * Reveal rises to 0.8 over the first 1.9 s and covers the last 0.2 in the final second, so the
     * handoff lands exactly at 1.9 s.
     */
    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS)
            return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) return 1F;
        return Math.max(0F, Math.min(1F, elapsed / (float) duration));
    }

    private static double clamp01(double v) { return Math.max(0D, Math.min(1D, v)); }

    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline, long start, long duration) {
        state.phase = phase; state.fromTimelineNanos = fromTimeline; state.toTimelineNanos = toTimeline;
        state.startNanos = start; state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Drops every player's state, so later queries return the empty RenderState until setArmor
     * creates a new entry.
     */
    public static void clear() { STATES.clear(); }
}
