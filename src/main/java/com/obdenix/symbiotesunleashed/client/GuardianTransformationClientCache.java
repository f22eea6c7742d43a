/*
 * Per-player state machine, keyed by UUID and timed with System.nanoTime, for the guardian armor
 * transformation. setArmor records the target and starts a GROWING or SHRINKING run on a 2.9 s
 * timeline, resuming from the current reveal so that a reversal mid-way stays continuous. Every
 * reader calls advance first, which moves a finished run on to ACTIVE, OFF or a run in the other
 * direction. renderState maps the timeline position to a reveal value, rising from 0 to 0.8 over
 * the first 1.9 s and from 0.8 to 1 over the last 1 s. It also names the forced animation with its
 * time and gives a host-cover amount.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GuardianTransformationClientCache
{
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * Reveal at the boundary between the 1.9 s pre-animation part and the 1 s authored part;
     * TOTAL_TRANSFORM_NANOS is the sum of the two parts.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;
    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS = 2_900_000_000L;

    private enum Phase
    {
        OFF,
        GROWING,
        ACTIVE,
        SHRINKING
    }

    private static final class State
    {
        /**
         * targetActive is the last requested value, while phase tracks where the visual currently
         * is.
         */
        boolean targetActive;
        Phase phase = Phase.OFF;
        /**
         * A run moves linearly from fromTimelineNanos to toTimelineNanos over durationNanos,
         * starting at startNanos.
         */
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    public record RenderState(float reveal, float hostCover, String forcedAnimation, double forcedAnimationTime, boolean visualPresent)
    {
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private GuardianTransformationClientCache()
    {
    }

    public static void setArmor(UUID id, boolean active)
    {
        if (id == null) return;
        State state = STATES.computeIfAbsent(id, ignored -> new State());
        advance(state);
        // A repeated request with the same value does nothing, so calling this every frame does
        // not restart a run.
        if (state.targetActive == active) return;

        // The new run starts from the current position. SHRINKING at reveal 0.4 sits at timeline
        // 950,000,000 ns, and switching to active then grows over the remaining 1.95 s.
        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();

        if (active) {
            // Values within 1e-6 of the end snap straight to the terminal phase.
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now,
                        Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else {
            if (currentReveal <= 0.000001F) {
                begin(state, Phase.OFF, 0L, 0L, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
            }
        }
    }

    public static boolean isArmorActive(UUID id)
    {
        State state = id == null ? null : STATES.get(id);
        return state != null && state.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID id)
    {
        return renderState(id).visualPresent();
    }

    public static boolean isTransforming(UUID id)
    {
        if (id == null) return false;
        State state = STATES.get(id);
        if (state == null) return false;
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID id)
    {
        return renderState(id).reveal();
    }

    public static RenderState renderState(UUID id)
    {
        // A null or unknown id yields an all-zero state that is not present.
        if (id == null) return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        State state = STATES.get(id);
        if (state == null) return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        advance(state);

        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);
        String animation = null;
        double animationTime = 0.0D;
        if (state.phase == Phase.GROWING) {
            animation = TRANSFORM_ON;
            // While growing, the animation time stays 0 until reveal reaches 0.8, then follows the
            // last second: timeline 2.4e9 gives alpha 0.5 of the authored length.
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS) / (double)AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            // Shrinking plays the same mapping backwards, so timeline 2.4e9 gives (2.9 - 2.4) / 1
            // = 0.5 of the length. At or below the handoff point the time is held at the full
            // length.
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline) / (double)AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            } else {
                animationTime = length;
            }
        }
        float hostCover = 0.0F;
        // The cover is only set in the pre-animation part of either run, 2 percent ahead of
        // reveal.
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        // Shrinking counts as present even at zero reveal, until advance moves the state to OFF.
        boolean present = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, animation, animationTime, present);
    }

    private static double authoredLength(String name)
    {
        double length = GuardianBlockbenchModel.animationLength(name);
        // Falls back to 1.0 s when the model reports no length.
        return length > 0.0D ? length : 1.0D;
    }

    private static void advance(State state)
    {
        // Only the moving phases can end, and a run ends once the elapsed time reaches its
        // duration.
        if (state.phase != Phase.GROWING && state.phase != Phase.SHRINKING) return;
        if (System.nanoTime() - state.startNanos < state.durationNanos) return;

        long now = System.nanoTime();
        // A finished run settles into the phase that matches the target. If the target disagrees,
        // a full-length run in the other direction starts from the end just reached.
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

    private static float rawReveal(State state)
    {
        return switch (state.phase) {
            case OFF -> 0.0F;
            case ACTIVE -> 1.0F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(state));
        };
    }

    private static long timelinePosition(State state)
    {
        if (state.phase == Phase.OFF) return 0L;
        if (state.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;
        // Going from 950,000,000 to 2,900,000,000 and halfway through, this gives 1,925,000,000;
        // the result is clamped to 0..TOTAL.
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos + (state.toTimelineNanos - state.fromTimelineNanos) * (double)alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    private static long timelineForReveal(float reveal)
    {
        float r = Math.max(0.0F, Math.min(1.0F, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL) {
            // Reveal 0.4 maps to 0.5 × 1.9e9 = 950,000,000. Reveal 0.9 gives tail 0.5 and maps to
            // 1.9e9 + 0.5e9 = 2.4e9.
            return Math.round(PRE_ANIMATION_NANOS * (r / ANIMATION_HANDOFF_REVEAL));
        }
        float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1.0F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    private static float revealForTimeline(long timelineNanos)
    {
        // Inverse of timelineForReveal: 2.4e9 gives 0.8 + 0.2 × 0.5 = 0.9.
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * ((float)t / (float)PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS) / (float)AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1.0F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    private static float normalized(long elapsed, long duration)
    {
        // A zero or negative duration counts as finished.
        if (duration <= 0L) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, (float)elapsed / (float)duration));
    }

    private static double clamp01(double v)
    {
        return Math.max(0.0D, Math.min(1.0D, v));
    }

    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline, long start, long duration)
    {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        // A duration of at least 1 ns means a newly begun run is not treated as finished by
        // advance at the same instant, and normalized never divides by zero.
        state.durationNanos = Math.max(1L, duration);
    }

    public static void clear()
    {
        STATES.clear();
    }
}
