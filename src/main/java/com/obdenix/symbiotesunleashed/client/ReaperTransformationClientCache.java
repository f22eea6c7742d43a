/*
 * Runs a per-player reveal timeline for the Reaper armor, keyed by UUID in a concurrent map.
 * setArmor records the requested state and starts a GROWING or SHRINKING run from the current
 * timeline position, so reversing mid-way retraces only the distance already covered. Phases
 * advance lazily: setArmor, isTransforming and renderState call advance first, which settles a
 * finished run into ACTIVE, OFF or a new run. renderState turns the sampled timeline into a
 * reveal, a host-cover value and a forced animation name and playhead. timelineForReveal and
 * revealForTimeline are the two directions of one piecewise-linear mapping.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side transition state for the Reaper living-armor transformation.
 * The timeline runs from 0 s to 2.9 s: the first 1.9 s cover reveal 0 -> 0.8,
 * the last 1.0 s cover reveal 0.8 -> 1.0 and drive the authored animation.
 */
public final class ReaperTransformationClientCache {
    /**
     * These names serve as the forced animation and as keys for
     * ReaperBlockbenchModel.animationLength; authoredLength falls back to 1.0 when no positive
     * length is reported.
     */
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";

    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS =
            PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase {
        /**
         * No visual components are rendered.
         */
        OFF,
        /**
         * The timeline is advancing toward its end.
         */
        GROWING,
        /**
         * Fully visible.
         */
        ACTIVE,
        /**
         * The timeline is running back toward zero.
         */
        SHRINKING
    }

    public record RenderState(float reveal, float hostCover, String forcedAnimation,
                              double forcedAnimationTime, boolean visualPresent) {
    }

    /**
     * A running phase moves the timeline linearly from fromTimelineNanos to toTimelineNanos over
     * durationNanos, starting at startNanos, a System.nanoTime reading; targetActive holds the
     * last requested state.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private ReaperTransformationClientCache() {
    }

    public static void setArmor(UUID id, boolean active) {
        if (id == null) {
            return;
        }
        // An unknown UUID starts as OFF. advance settles a finished run before targets are
        // compared, and a repeated request with the same value leaves a running transition
        // untouched.
        State state = STATES.computeIfAbsent(id, ignored -> new State());
        advance(state);
        if (state.targetActive == active) {
            return;
        }

        // The new run starts where the old one visibly was. Switching off at reveal 0.4 maps to
        // 0.95 s, and the shrink runs from 0.95 s to 0 over 0.95 s; switching on from there grows
        // over the remaining 1.95 s.
        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            // Within 0.000001 of either end, the state jumps straight to ACTIVE or OFF instead of
            // starting a near-zero run.
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS,
                        TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now,
                        Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else if (currentReveal <= 0.000001F) {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        } else {
            begin(state, Phase.SHRINKING, currentTimeline, 0L, now,
                    Math.max(1L, currentTimeline));
        }
    }

    /**
     * Returns the requested armor state, independent of the visual transition.
     */
    public static boolean isArmorActive(UUID id) {
        State state = id == null ? null : STATES.get(id);
        return state != null && state.targetActive;
    }

    /**
     * Whether any Reaper transformation visuals should be drawn for this player.
     */
    public static boolean isArmorVisualPresent(UUID id) {
        return renderState(id).visualPresent();
    }

    /**
     * advance runs first, so a run whose duration has elapsed reports false rather than waiting
     * for the next render.
     */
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

    /**
     * Returns model reveal progress in [0, 1].
     */
    public static float armorRevealProgress(UUID id) {
        return renderState(id).reveal();
    }

    /**
     * Samples the reveal and the forced animation playhead for one render frame.
     */
    public static RenderState renderState(UUID id) {
        // A null or unknown id gives an empty state with no animation and visualPresent false.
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
        // ACTIVE and OFF leave the animation null and its time at 0.
        String forcedAnimation = null;
        double forcedTime = 0.0D;
        if (state.phase == Phase.GROWING) {
            /*
             * Before the handoff reveal Transform on stays at its first frame; after it,
             * the playhead follows the authored part of the timeline.
             */
            forcedAnimation = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double authoredLength = authoredLength(TRANSFORM_ON);
                // A timeline of 2.4 s is 0.5 into the 1.0 s authored segment, so with a 2.0 s
                // animation the playhead is at 1.0 s.
                double openerProgress = clamp01((timeline - PRE_ANIMATION_NANOS)
                        / (double) AUTHORED_ANIMATION_NANOS);
                forcedTime = openerProgress * authoredLength;
            }
        } else if (state.phase == Phase.SHRINKING) {
            /*
             * Above the handoff reveal Transform off plays forward as the timeline runs
             * back; below it, the animation is held at its last frame.
             */
            forcedAnimation = TRANSFORM_OFF;
            double authoredLength = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                // The playhead is measured back from the end: 2.4 s gives (2.9 - 2.4) / 1.0 = 0.5,
                // and it reaches 1.0 at the 1.9 s handoff, where the hold at full length takes
                // over.
                double openerProgress = clamp01(
                        (TOTAL_TRANSFORM_NANOS - timeline) / (double) AUTHORED_ANIMATION_NANOS);
                forcedTime = openerProgress * authoredLength;
            } else {
                forcedTime = authoredLength;
            }
        }

        // The cover leads the reveal by 0.02 only before the handoff (reveal 0.5 gives 0.52) and
        // is 0 otherwise; growing excludes exactly 0.8, shrinking includes it.
        float hostCover = 0.0F;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }
        // A shrinking state stays visible even at reveal 0 until advance moves it to OFF; ACTIVE
        // has reveal 1 and so is visible.
        boolean visualPresent = state.phase != Phase.OFF && (reveal > 0.0001F
                || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, forcedAnimation, forcedTime,
                visualPresent);
    }

    /**
     * With the 1.0 fallback, forcedTime is simply the 0..1 progress.
     */
    private static double authoredLength(String name) {
        double length = ReaperBlockbenchModel.animationLength(name);
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * Only running phases can finish, and nothing changes until durationNanos has elapsed since
     * startNanos; the next phase starts from a fresh nanoTime reading.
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
            // A finished grow becomes ACTIVE if still requested; otherwise it shrinks from full
            // over the whole 2.9 s.
            if (state.targetActive) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS,
                        TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L, now,
                        TOTAL_TRANSFORM_NANOS);
            }
        } else if (state.targetActive) {
            // Shrinking reached zero while the armor was requested again: grow anew.
            begin(state, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now,
                    TOTAL_TRANSFORM_NANOS);
        } else {
            // A finished shrink with no request ends OFF at timeline 0.
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        }
    }

    private static float rawReveal(State state) {
        return switch (state.phase) {
            case OFF -> 0.0F;
            case ACTIVE -> 1.0F;
            // Running phases sample the interpolated timeline and map it through
            // revealForTimeline.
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
        // A shrink from 0.95 s to 0 over 0.95 s, sampled 0.475 s in, gives alpha 0.5 and a
        // position of 0.475 s; the result is clamped to [0, 2.9 s].
        float alpha = normalized(System.nanoTime() - state.startNanos,
                state.durationNanos);
        double value = state.fromTimelineNanos + (state.toTimelineNanos - state.fromTimelineNanos)
                * (double) alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of revealForTimeline, with the reveal limited to [0, 1] first: 0.4 maps to 1.9 s *
     * 0.5 = 0.95 s, and 0.9 maps to (0.9 - 0.8) / 0.2 = 0.5 of the authored second, so 2.4 s.
     */
    private static long timelineForReveal(float reveal) {
        float rawReveal = Math.max(0.0F, Math.min(1.0F, reveal));
        if (rawReveal <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(PRE_ANIMATION_NANOS
                    * (rawReveal / ANIMATION_HANDOFF_REVEAL));
        }
        float openerReveal = (rawReveal - ANIMATION_HANDOFF_REVEAL)
                / (1.0F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS
                + Math.round(AUTHORED_ANIMATION_NANOS * openerReveal);
    }

    /**
     * Piecewise linear: 0.95 s maps to 0.8 * 0.5 = 0.4, and 2.4 s maps to 0.8 + 0.2 * 0.5 = 0.9;
     * the input clamp keeps the result within [0, 1].
     */
    private static float revealForTimeline(long timelineNanos) {
        long timeline = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (timeline <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL
                    * (timeline / (float) PRE_ANIMATION_NANOS);
        }
        float openerProgress = (timeline - PRE_ANIMATION_NANOS)
                / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1.0F - ANIMATION_HANDOFF_REVEAL)
                * openerProgress;
    }

    /**
     * Elapsed over duration, limited to [0, 1]; a non-positive duration counts as finished and
     * returns 1.
     */
    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, elapsed / (float) duration));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Overwrites every timeline field; durationNanos is kept at 1 or more, so normalized divides
     * by a positive value.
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
     * Drops every per-player state, so later queries see all players as OFF until setArmor is
     * called again.
     */
    public static void clear() {
        STATES.clear();
    }
}
