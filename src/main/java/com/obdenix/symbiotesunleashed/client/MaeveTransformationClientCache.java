/*
 * Tracks each player's transformation on a shared 2.9-second timeline measured in nanoseconds. The
 * first 1.9 seconds of pre-animation map to reveal 0 to 0.8, and the next second of authored
 * animation maps to 0.8 to 1. setArmor sets the target and starts a grow or shrink from wherever
 * the timeline currently sits, so reversing mid-transition never jumps. Nothing ticks: each query
 * first calls advance, which moves a finished grow or shrink to its next phase. renderState then
 * derives reveal, host cover, and the forced animation name and time from System.nanoTime().
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MaeveTransformationClientCache
{
    /**
     * These animation names are looked up through MaeveBlockbenchModel.animationLength and handed
     * out as RenderState.forcedAnimation.
     */
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";

    // Reveal fraction at which the authored animation takes over from the pre-animation phase.
    public static final float ANIMATION_HANDOFF_REVEAL = 0.8F;

    /**
     * Timeline lengths in nanoseconds. Their sum, 2_900_000_000, is the end position at which
     * ACTIVE rests.
     */
    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase
    {
        OFF,
        GROWING,
        ACTIVE,
        SHRINKING
    }

    /**
     * Mutable per-player record: a phase plus a linear run from fromTimelineNanos to
     * toTimelineNanos that starts at startNanos and lasts durationNanos. A new State is OFF with
     * its target false.
     */
    private static final class State
    {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    /**
     * Snapshot for one frame. hostCover is reveal plus 0.02 while reveal is below the handoff and
     * 0 otherwise; forcedAnimationTime is in the units that animationLength returns.
     */
    public record RenderState(
            float reveal,
            float hostCover,
            String forcedAnimation,
            double forcedAnimationTime,
            boolean visualPresent)
    {
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private MaeveTransformationClientCache()
    {
    }

    /**
     * Null ids are ignored. advance runs first so that a finished transition settles before the
     * current reveal is read.
     */
    public static void setArmor(final UUID playerId, final boolean active)
    {
        if (playerId == null)
        {
            return;
        }

        final State state = STATES.computeIfAbsent(playerId, ignored -> new State());
        advance(state);

        // An unchanged target is a no-op, so the renderer can call this every frame without
        // restarting a transition.
        if (state.targetActive == active)
        {
            return;
        }

        final float currentReveal = rawReveal(state);
        final long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        final long now = System.nanoTime();

        // Each duration equals the timeline distance left, so transitions run at real-time speed.
        // Example: a grow at timeline 1.0e9 that is turned off shrinks from 1.0e9 to 0 over 1
        // second. Turned on again from there, it grows to 2.9e9 over 1.9 seconds.
        if (active)
        {
            // When reveal is already at an end, the state jumps straight to the resting phase
            // instead of running a zero-length transition.
            if (currentReveal >= 0.999999F)
            {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            }
            else
            {
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now,
                        Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        }
        else
        {
            if (currentReveal <= 0.000001F)
            {
                begin(state, Phase.OFF, 0L, 0L, now, 1L);
            }
            else
            {
                begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
            }
        }
    }

    public static boolean isArmorActive(final UUID playerId)
    {
        final State state = playerId == null ? null : STATES.get(playerId);
        return state != null && state.targetActive;
    }

    /**
     * Goes through renderState, so it also advances the state.
     */
    public static boolean isArmorVisualPresent(final UUID playerId)
    {
        return renderState(playerId).visualPresent();
    }

    public static boolean isTransforming(final UUID playerId)
    {
        if (playerId == null)
        {
            return false;
        }

        final State state = STATES.get(playerId);
        if (state == null)
        {
            return false;
        }

        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(final UUID playerId)
    {
        return renderState(playerId).reveal();
    }

    /**
     * A null or unknown id gives an all-zero, not-present state and creates no entry.
     */
    public static RenderState renderState(final UUID playerId)
    {
        if (playerId == null)
        {
            return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        }

        final State state = STATES.get(playerId);
        if (state == null)
        {
            return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        }

        advance(state);

        final float reveal = rawReveal(state);
        final long timeline = timelinePosition(state);
        String forced = null;
        double forcedTime = 0.0D;

        // A grow names "Transform on" from the start, but its time stays 0 until reveal reaches
        // 0.8 and then follows the authored second. Example: timeline 2.4e9 gives alpha (2.4e9 −
        // 1.9e9) / 1e9 = 0.5, which is half the authored length.
        if (state.phase == Phase.GROWING)
        {
            forced = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL)
            {
                final double length = authoredLength(TRANSFORM_ON);
                final double alpha = clamp01((timeline - PRE_ANIMATION_NANOS) / (double) AUTHORED_ANIMATION_NANOS);
                forcedTime = alpha * length;
            }
        }
        else if (state.phase == Phase.SHRINKING)
        {
            // A shrink plays "Transform off" forward as the timeline falls: timeline 2.4e9 gives
            // (2.9e9 − 2.4e9) / 1e9 = 0.5 of its length. At or below the handoff, the time holds
            // at the full length.
            forced = TRANSFORM_OFF;
            final double length = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL)
            {
                final double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline) / (double) AUTHORED_ANIMATION_NANOS);
                forcedTime = alpha * length;
            }
            else
            {
                forcedTime = length;
            }
        }

        float hostCover = 0.0F;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL)
        {
            hostCover = Math.max(0.0F, Math.min(1.0F,
                    reveal + 0.02F));
        }
        else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL)
        {
            hostCover = Math.max(0.0F, Math.min(1.0F,
                    reveal + 0.02F));
        }

        // A shrink counts as present even at reveal 0, so the visual stays until advance moves the
        // state to OFF. ACTIVE always counts because its reveal is 1.
        final boolean present = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, forced, forcedTime, present);
    }

    /**
     * Falls back to 1.0 when the model reports no positive length, so forced times still scale.
     */
    private static double authoredLength(final String animation)
    {
        final double length = MaeveBlockbenchModel.animationLength(animation);
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * Only grow and shrink phases can finish. A finished grow becomes ACTIVE, or a full 2.9-second
     * shrink if the target is off. A finished shrink becomes OFF, or a full grow from 0 if the
     * target is on.
     */
    private static void advance(final State state)
    {
        if (state.phase != Phase.GROWING && state.phase != Phase.SHRINKING)
        {
            return;
        }

        final long elapsed = System.nanoTime() - state.startNanos;
        if (elapsed < state.durationNanos)
        {
            return;
        }

        final long now = System.nanoTime();
        if (state.phase == Phase.GROWING)
        {
            if (state.targetActive)
            {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            }
            else
            {
                begin(state, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L, now, TOTAL_TRANSFORM_NANOS);
            }
        }
        else if (state.targetActive)
        {
            begin(state, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now, TOTAL_TRANSFORM_NANOS);
        }
        else
        {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        }
    }

    private static float rawReveal(final State state)
    {
        return switch (state.phase)
        {
            case OFF -> 0.0F;
            case ACTIVE -> 1.0F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(state));
        };
    }

    /**
     * OFF and ACTIVE are pinned to 0 and to the full length. Other phases interpolate from start
     * to end by the elapsed fraction of the duration, clamped to the timeline ends.
     */
    private static long timelinePosition(final State state)
    {
        if (state.phase == Phase.OFF)
        {
            return 0L;
        }
        if (state.phase == Phase.ACTIVE)
        {
            return TOTAL_TRANSFORM_NANOS;
        }

        final float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        final double value = state.fromTimelineNanos
                + ((double) (state.toTimelineNanos - state.fromTimelineNanos) * alpha);
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of revealForTimeline, linear on each of the two segments. Example: reveal 0.4 gives
     * 1.9e9 × 0.5 = 0.95e9; reveal 0.9 gives 1.9e9 + 1e9 × 0.5 = 2.4e9.
     */
    private static long timelineForReveal(final float reveal)
    {
        final float r = Math.max(0.0F, Math.min(1.0F, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL)
        {
            return Math.round(PRE_ANIMATION_NANOS * (r / ANIMATION_HANDOFF_REVEAL));
        }

        final float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1.0F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    /**
     * Example: timeline 0.95e9 gives 0.8 × 0.5 = 0.4, and timeline 2.4e9 gives 0.8 + 0.2 × 0.5 =
     * 0.9.
     */
    private static float revealForTimeline(final long timelineNanos)
    {
        final long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS)
        {
            return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        }

        final float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1.0F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    /**
     * A non-positive duration counts as complete.
     */
    private static float normalized(final long elapsed, final long duration)
    {
        if (duration <= 0L)
        {
            return 1.0F;
        }

        return Math.max(0.0F, Math.min(1.0F, (float) elapsed / (float) duration));
    }

    private static double clamp01(final double value)
    {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * The duration is forced to at least 1 ns, so every stored duration is positive.
     */
    private static void begin(final State state, final Phase phase, final long fromTimeline,
            final long toTimeline, final long start, final long duration)
    {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Drops every per-player state; afterwards each id reads as not present until setArmor is
     * called again.
     */
    public static void clear()
    {
        STATES.clear();
    }
}
