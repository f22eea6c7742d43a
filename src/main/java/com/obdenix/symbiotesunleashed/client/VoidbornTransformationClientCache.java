/*
 * Tracks, per player UUID, where a Voidborn transformation sits on a 2.9-second timeline (1.9 s of
 * pre-animation then 1 s of authored animation) and turns that position into render values.
 * setArmor records the wanted on/off target and starts a GROWING or SHRINKING run from the current
 * position, so a reversal midway continues from where the visuals are rather than restarting.
 * Reads call advance first, which settles a run whose time is up according to the target.
 * renderState maps the position to a reveal fraction, a forced Transform on/off animation with its
 * playback time, and a host cover value. Entries stay in a concurrent map until clear is called.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client state for the Voidborn transformation.
 *
 * <p>Each player moves along a single timeline: a pre-animation segment followed by the authored
 * animation segment. Phases advance on {@link System#nanoTime()}.
 */
public final class VoidbornTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * Reveal at which the pre-animation segment ends: reveal 0..0.8 maps onto the first 1.9 s of
     * timeline and 0.8..1 onto the last 1 s.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.8F;

    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS =
            PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * One player's current run: the timeline position moves linearly from fromTimelineNanos to
     * toTimelineNanos over durationNanos, counted from startNanos.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    /**
     * reveal is 0..1, hostCover is 0 outside the pre-animation part of a run, and forcedAnimation
     * is null unless GROWING or SHRINKING.
     */
    public record RenderState(float reveal, float hostCover, String forcedAnimation,
            double forcedAnimationTime, boolean visualPresent) {}

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private VoidbornTransformationClientCache() {}

    /**
     * Null ids are ignored and an unchanged target returns right after advance, so calling this
     * every frame with the same value does not restart the run. The current reveal is turned back
     * into a timeline position for the new run's start. Example: switching off at reveal 0.4 gives
     * 950,000,000 ns, and SHRINKING runs from there to 0 over 0.95 s, the same speed as a full
     * run.
     */
    public static void setArmor(UUID playerId, boolean active) {
        if (playerId == null) return;
        State state = STATES.computeIfAbsent(playerId, ignored -> new State());
        advance(state);
        if (state.targetActive == active) return;

        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();

        if (active) {
            // A reveal already at 1, within a tiny tolerance, jumps straight to ACTIVE; otherwise
            // GROWING covers the remaining distance at real-time speed.
            if (currentReveal >= 1.0F - 0.000001F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                long duration = Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline);
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now, duration);
            }
        } else if (currentReveal <= 0.000001F) {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        } else {
            begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
        }
    }

    /**
     * Reports only the wanted target, not whether anything is still visible; isArmorVisualPresent
     * answers that.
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
        // advance runs first so a run whose time is up no longer counts as transforming.
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID playerId) {
        return renderState(playerId).reveal();
    }

    public static RenderState renderState(UUID playerId) {
        // Missing ids yield an all-zero, not-visible state. While GROWING below reveal 0.8
        // Transform on is held at time 0; past it playback follows the authored segment. Example:
        // timeline 2,400,000,000 ns gives alpha 0.5, so an authored length of 2.0 yields time 1.0.
        if (playerId == null) return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        State state = STATES.get(playerId);
        if (state == null) return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        advance(state);

        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);
        String forcedAnimation = null;
        double forcedAnimationTime = 0.0D;

        if (state.phase == Phase.GROWING) {
            forcedAnimation = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double animationLength = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS)
                        / (double) AUTHORED_ANIMATION_NANOS);
                forcedAnimationTime = alpha * animationLength;
            } else {
                forcedAnimationTime = 0.0D;
            }
        } else if (state.phase == Phase.SHRINKING) {
            // Transform off plays forward as the timeline falls from 2.9 s: alpha is the distance
            // travelled back from the end, and once reveal is at or below 0.8 the time holds at
            // the last frame.
            forcedAnimation = TRANSFORM_OFF;
            double animationLength = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline)
                        / (double) AUTHORED_ANIMATION_NANOS);
                forcedAnimationTime = alpha * animationLength;
            } else {
                forcedAnimationTime = animationLength;
            }
        }

        // Nonzero only in the pre-animation part of either run, as reveal plus 0.02 capped at 1,
        // e.g. reveal 0.5 gives 0.52.
        float hostCover;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else {
            hostCover = 0.0F;
        }
        // SHRINKING counts as present even at reveal near 0, so the last frames of the off
        // animation still draw.
        boolean visualPresent = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, forcedAnimation, forcedAnimationTime, visualPresent);
    }

    /**
     * Falls back to 1.0 when the model reports no positive length, so playback times stay finite.
     */
    private static double authoredLength(String id) {
        double length = VoidbornBlockbenchModel.animationLength(id);
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * Acts only once a GROWING or SHRINKING run has used its full duration; ACTIVE and OFF are
     * left as they are. A finished GROWING becomes ACTIVE if the target is on, else starts a full
     * shrink; a finished SHRINKING starts a full grow if the target is on, else becomes OFF.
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
     * Interpolates between the run's endpoints by elapsed fraction and clamps to the timeline
     * range, so a run past its duration reports its end point until advance settles it.
     */
    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) return 0L;
        if (state.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos
                + (double) (state.toTimelineNanos - state.fromTimelineNanos) * alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of revealForTimeline, piecewise linear with the break at reveal 0.8 and 1.9 s.
     * Example: reveal 0.9 gives tail 0.5 and 1,900,000,000 + 500,000,000 = 2,400,000,000 ns.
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
     * Example: 950,000,000 ns is half the pre-animation segment, giving 0.8 × 0.5 = 0.4.
     */
    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL
                + (1.0F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, elapsed / (float) duration));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Replaces the run wholesale; the duration is raised to at least 1 ns.
     */
    private static void begin(State state, Phase phase, long from, long to, long start, long duration) {
        state.phase = phase;
        state.fromTimelineNanos = from;
        state.toTimelineNanos = to;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Drops every player's timeline; later reads for those ids return the empty state until
     * setArmor is called again.
     */
    public static void clear() {
        STATES.clear();
    }
}
