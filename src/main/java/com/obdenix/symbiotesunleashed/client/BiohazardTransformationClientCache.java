/*
 * Tracks a Biohazard armor target for each player UUID, along with a timeline position from 0 to
 * 2.9 billion nanoseconds. That position is converted into the reveal, host-cover value and forced
 * animation that renderers read. setArmor changes the target and starts a GROWING or SHRINKING
 * phase from the timeline point matching the current reveal, so reversing mid-transition continues
 * from where the visual is instead of jumping. Phases are not ticked: every read calls advance
 * first, which moves an expired transition to ACTIVE, OFF or the opposite transition. Entries stay
 * in a ConcurrentHashMap until clear removes them.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-only transformation state for the Biohazard one-shot animations.
 *
 * The total timeline is 2.9 seconds:
 *   0.0-1.9  reveal rises from 0 to the handoff reveal of 0.8;
 *   1.9-2.9  the authored model animation plays while reveal rises to 1.
 * Turning off runs the same timeline back to zero.
 */
public final class BiohazardTransformationClientCache {
    /**
     * Animation names handed to BiohazardBlockbenchModel, both as the forced animation and to look
     * up its authored length.
     */
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * Reveal at which the Blockbench model's authored animation takes over.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;
    /**
     * 1.9 s before the handoff plus 1.0 s of authored animation gives the 2.9 s total timeline.
     */
    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * Mutable transition for one player: the timeline moves linearly from fromTimelineNanos to
     * toTimelineNanos over durationNanos, starting at startNanos. durationNanos starts at 1 and
     * begin never lets it drop below 1, which keeps the division in normalized defined.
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

    private BiohazardTransformationClientCache() {
    }

    public static void setArmor(UUID id, boolean active) {
        if (id == null) return;
        // advance runs first so the reveal read below already reflects any expired transition. A
        // repeated call with the same target then changes nothing.
        State state = STATES.computeIfAbsent(id, ignored -> new State());
        advance(state);
        if (state.targetActive == active) return;

        float currentReveal = rawReveal(state);
        // Restarting from the current reveal's timeline point keeps the timeline moving at
        // real-time speed. Turning on at reveal 0.4 starts at 0.95 s and grows to 2.9 s over 1.95
        // s.
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            // Already fully revealed, so it jumps straight to ACTIVE with no transition.
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now,
                        Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else if (currentReveal <= 0.000001F) {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        } else {
            // Shrinking from timeline t to 0 takes t nanoseconds. For example, from reveal 0.9 it
            // takes 2.4 s.
            begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
        }
    }

    /**
     * Reports only the last requested target, not whether anything is still visible, and does not
     * call advance.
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

    public static float armorRevealProgress(UUID id) {
        return renderState(id).reveal();
    }

    public static RenderState renderState(UUID id) {
        // Null or unknown ids read as fully off with no animation.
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
            // Before the handoff the on animation is named but held at time 0. Past it, the time
            // is the fraction of the 1 s authored window already elapsed, so timeline 2.4 s gives
            // half the animation's length.
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS) / 1_000_000_000D);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            // At timeline 2.4 s (reveal 0.9) the off animation is at half its length, and it
            // reaches its end at 1.9 s. Below the handoff it is held at its full length.
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                // Shrinking past the handoff plays the off animation forward as the timeline falls.
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline) / 1_000_000_000D);
                animationTime = alpha * length;
            } else {
                animationTime = length;
            }
        }

        float hostCover = 0F;
        // Host cover is nonzero only below the handoff, where it runs 0.02 ahead of reveal and is
        // capped at 1; reveal 0.5 gives 0.52. Once the model animation takes over it is 0.
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0F, Math.min(1F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0F, Math.min(1F, reveal + 0.02F));
        }
        // A shrinking player stays present even at reveal near 0, so the off animation still
        // renders until advance moves it to OFF.
        boolean present = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, animation, animationTime, present);
    }

    private static double authoredLength(String name) {
        double length = BiohazardBlockbenchModel.animationLength(name);
        // Falls back to 1 when the model reports no positive length, so animation times are never
        // scaled by zero or a negative value.
        return length > 0D ? length : 1D;
    }

    private static void advance(State state) {
        // Only GROWING and SHRINKING expire. An ended grow becomes ACTIVE if the target is still
        // on, or a full 2.9 s shrink otherwise. An ended shrink becomes a full grow from 0 if the
        // target is on, or OFF otherwise.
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

    /**
     * Reveal in [0, 1] for the current phase; transitional phases follow the timeline position.
     */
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
        // Linear interpolation between the phase's endpoints, clamped to the 0 to 2.9 s timeline.
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos + (double) (state.toTimelineNanos - state.fromTimelineNanos) * alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of revealForTimeline, split at the handoff. Reveal 0.4 maps to 0.4/0.8 of 1.9 s,
     * which is 0.95 s. Reveal 0.9 maps to 1.9 s plus half of the 1 s tail, which is 2.4 s.
     */
    private static long timelineForReveal(float reveal) {
        float r = Math.max(0F, Math.min(1F, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round((r / ANIMATION_HANDOFF_REVEAL) * PRE_ANIMATION_NANOS);
        }
        float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(tail * AUTHORED_ANIMATION_NANOS);
    }

    /**
     * The first 1.9 s covers reveal 0 to 0.8 and the last 1 s covers 0.8 to 1, so timeline 0.95 s
     * gives 0.4 and 2.4 s gives 0.9.
     */
    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + ((1F - ANIMATION_HANDOFF_REVEAL) * tail);
    }

    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) return 1F;
        return Math.max(0F, Math.min(1F, (float) elapsed / (float) duration));
    }

    private static double clamp01(double v) { return Math.max(0D, Math.min(1D, v)); }

    /**
     * Every phase change goes through here and resets the start time, so the new transition begins
     * at its from point.
     */
    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline, long start, long duration) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Drops the state of every player, so later reads return the all-off render state until
     * setArmor is called again.
     */
    public static void clear() {
        STATES.clear();
    }
}
