/*
 * Runs a per-player, time-based transformation timeline on the client. The timeline spans 2.9 s:
 * its first 1.9 s map linearly to a reveal of 0 to 0.8, and its last 1 s maps to a reveal of 0.8
 * to 1. setArmor sets the target and starts a GROWING or SHRINKING run. If a run is reversed
 * midway, the new run starts from the current timeline position, so motion speed stays constant.
 * advance is called lazily by every reader and moves a run that has finished into its next phase.
 * renderState turns the timeline into a reveal, a host-cover amount, a forced animation with its
 * time, and a visibility flag.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class JuggernautTransformationClientCache {

    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";

    /**
     * Reveal at which the authored animation takes over. Below it, host cover is rendered under
     * the model.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    /** Timeline portion before the authored animation starts. */
    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;

    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;

    private static final long TOTAL_TRANSFORM_NANOS =
            PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * A new State is OFF with a duration of 1 ns, so any division by the duration is well defined
     * before begin is first called.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos;
        long toTimelineNanos;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    public record RenderState(
            float reveal,
            float hostCover,
            String forcedAnimation,
            double forcedAnimationTime,
            boolean visualPresent
    ) {}

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private JuggernautTransformationClientCache() {}

    /**
     * Calls advance first, so the phase that is compared and reversed reflects any run that has
     * already finished. Example: a reversal at reveal 0.4 maps to a timeline of 0.95 s. A GROWING
     * run then lasts 1.95 s to reach 2.9 s, and a SHRINKING run lasts 0.95 s to reach 0.
     */
    public static void setArmor(UUID playerId, boolean active) {
        if (playerId == null) return;
        State state = STATES.computeIfAbsent(playerId, id -> new State());
        advance(state);
        if (state.targetActive == active) return;

        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();

        if (active) {
            // A reveal within 1e-6 of an end point jumps straight to ACTIVE or OFF instead of
            // starting a run of near-zero length.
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
                begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
            }
        }
    }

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
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID playerId) {
        return renderState(playerId).reveal();
    }

    /**
     * A null id or an unknown player yields a fully hidden state with no forced animation.
     */
    public static RenderState renderState(UUID playerId) {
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

        // While GROWING, "Transform on" is forced, but its time stays at 0 until the handoff.
        // After that the time follows the final 1 s of the timeline. Example: a timeline of 2.4 s
        // gives alpha 0.5 and a time of half the authored length.
        if (state.phase == Phase.GROWING) {
            forcedAnimation = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double authoredTime = authoredLength(TRANSFORM_ON);
                double localAlpha = clamp01(
                        (timeline - PRE_ANIMATION_NANOS) / (double) AUTHORED_ANIMATION_NANOS);
                forcedAnimationTime = localAlpha * authoredTime;
            }
        } else if (state.phase == Phase.SHRINKING) {
            forcedAnimation = TRANSFORM_OFF;
            double authoredTime = authoredLength(TRANSFORM_OFF);
            // While SHRINKING above the handoff, the animation time runs from 0 at full reveal up
            // to the full authored length at the handoff. Below the handoff it stays at the end
            // frame.
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double localAlpha = clamp01(
                        (TOTAL_TRANSFORM_NANOS - timeline) / (double) AUTHORED_ANIMATION_NANOS);
                forcedAnimationTime = localAlpha * authoredTime;
            } else {
                forcedAnimationTime = authoredTime;
            }
        }

        // Cover under the animation: pad slightly above reveal until the handoff.
        float hostCover = 0.0F;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }

        // A GROWING run that starts at timeline 0 is not yet visible while its reveal is about 0.
        // A SHRINKING run counts as visible right down to zero, so the retracting model is still
        // drawn.
        boolean visualPresent = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, forcedAnimation, forcedAnimationTime, visualPresent);
    }

    /**
     * Falls back to 1.0 when the model reports a non-positive length, so the animation times stay
     * finite.
     */
    private static double authoredLength(String animationName) {
        double authored = JuggernautBlockbenchModel.animationLength(animationName);
        return authored > 0.0D ? authored : 1.0D;
    }

    /**
     * Does nothing unless a run has reached its duration. A finished SHRINKING run whose target is
     * now active restarts a full 2.9 s GROWING run from 0.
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
     * Interpolates between the run's start and end positions by the elapsed fraction, clamped to
     * the range 0 to 1. The result is then clamped to the range 0 to 2.9 s.
     */
    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) return 0L;
        if (state.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double position = state.fromTimelineNanos
                + (state.toTimelineNanos - state.fromTimelineNanos) * (double) alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(position)));
    }

    /**
     * This is the inverse of revealForTimeline. Example: a reveal of 0.9 gives a tail of 0.5,
     * which maps to 1.9 s + 0.5 s = 2.4 s.
     */
    private static long timelineForReveal(float reveal) {
        float r = Math.max(0.0F, Math.min(1.0F, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(PRE_ANIMATION_NANOS * (r / ANIMATION_HANDOFF_REVEAL));
        }
        float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1.0F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1.0F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, (float) elapsed / (float) duration));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * The duration is clamped to at least 1 ns, so normalized never divides by zero.
     */
    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline,
                              long startNanos, long durationNanos) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = startNanos;
        state.durationNanos = Math.max(1L, durationNanos);
    }

    public static void clear() {
        STATES.clear();
    }
}
