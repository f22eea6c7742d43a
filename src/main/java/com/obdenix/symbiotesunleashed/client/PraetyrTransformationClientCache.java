/*
 * Tracks a client-side armor transformation for each entity UUID. It runs along a 2.9-second
 * timeline: 1.9 s of pre-animation takes reveal up to 0.8, then 1 s of authored animation takes it
 * to 1. setArmor records the target and restarts motion from the current timeline point, so
 * reversing mid-way continues smoothly. Query methods call advance first, which settles a GROWING
 * or SHRINKING phase that has run out. renderState then derives reveal, host cover, and which
 * authored animation to force at what time. Entries stay in a shared concurrent map until clear
 * empties it.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PraetyrTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * Reveal at which the pre-animation span hands off to the authored animation;
     * timelineForReveal and revealForTimeline both split the timeline at this value.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * Per-entity progress: the timeline moves linearly from fromTimelineNanos to toTimelineNanos
     * over durationNanos, starting at startNanos, while targetActive holds the last requested
     * state.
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

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    private PraetyrTransformationClientCache() {}

    public static void setArmor(UUID id, boolean active) {
        if (id == null) return;
        State state = STATES.computeIfAbsent(id, ignored -> new State());
        // Settling first means the reveal sampled below comes from a phase that has not already
        // run out.
        advance(state);
        // Repeating the current target returns early, so calling this every tick does not restart
        // motion.
        if (state.targetActive == active) return;

        // Converting the current reveal back to a timeline point lets the new phase resume where
        // the old one stood. For example, shrinking at reveal 0.4 gives 950 ms, and growing then
        // runs from 950 ms to 2.9 s over 1.95 s, keeping the same one-nanosecond-per-nanosecond
        // speed.
        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            // Reveals within a millionth of full snap straight to ACTIVE, and near-zero ones snap
            // to OFF below, instead of starting a phase with almost no distance to cover.
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now, Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else if (currentReveal <= 1.0E-6F) {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
        } else {
            begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
        }
    }

    public static boolean isArmorActive(UUID id) { State s = id == null ? null : STATES.get(id); return s != null && s.targetActive; }
    public static boolean isArmorVisualPresent(UUID id) { return renderState(id).visualPresent(); }

    public static boolean isTransforming(UUID id) {
        if (id == null) return false;
        State s = STATES.get(id);
        if (s == null) return false;
        advance(s);
        return s.phase == Phase.GROWING || s.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID id) { return renderState(id).reveal(); }

    public static RenderState renderState(UUID id) {
        // A null or unknown id renders as absent, with no forced animation.
        if (id == null) return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        State state = STATES.get(id);
        if (state == null) return new RenderState(0.0F, 0.0F, null, 0.0D, false);
        advance(state);
        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);

        String animation = null;
        double animationTime = 0.0D;
        // While growing, the on-animation is named from the start but held at time zero until
        // reveal reaches the handoff. After that its time follows the authored span; for example,
        // timeline 2.4 s gives alpha 0.5 and half the authored length.
        if (state.phase == Phase.GROWING) {
            animation = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            // Shrinking plays the off-animation forward as the timeline falls from 2.9 s to 1.9 s,
            // so timeline 2.65 s gives alpha 0.25. At or below the handoff the animation is held
            // at its full length.
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            } else {
                animationTime = length;
            }
        }

        // Host cover applies only within the pre-animation span and leads reveal by 0.02, so
        // reveal 0.5 gives 0.52; past the handoff, and in OFF or ACTIVE, it stays 0.
        float hostCover = 0.0F;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }
        // A shrinking entity counts as present even at near-zero reveal, keeping the visual until
        // advance moves it to OFF.
        boolean present = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, animation, animationTime, present);
    }

    private static double authoredLength(String name) {
        double length = PraetyrBlockbenchModel.animationLength(name);
        // A non-positive reported length falls back to 1.0 so animation times still scale.
        return length > 0.0D ? length : 1.0D;
    }

    private static void advance(State state) {
        // Only moving phases can expire. Once elapsed reaches durationNanos, the phase becomes its
        // endpoint, or a full run the other way if targetActive disagrees.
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

    private static float rawReveal(State s) {
        return switch (s.phase) {
            case OFF -> 0.0F;
            case ACTIVE -> 1.0F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(s));
        };
    }

    private static long timelinePosition(State s) {
        if (s.phase == Phase.OFF) return 0L;
        if (s.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;
        // Interpolates linearly between the phase's endpoints, then clamps the result to the
        // timeline range and rounds it to whole nanoseconds.
        float alpha = normalized(System.nanoTime() - s.startNanos, s.durationNanos);
        double value = s.fromTimelineNanos + (s.toTimelineNanos - s.fromTimelineNanos) * (double) alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    // Inverse of revealForTimeline: reveal up to the handoff maps onto the pre-animation span,
    // the remainder onto the authored animation span.
    private static long timelineForReveal(float reveal) {
        float r = Math.max(0.0F, Math.min(1.0F, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL) {
            // Reveal 0.4 is half the handoff, giving 950 ms; reveal 0.9 takes the other branch,
            // giving 1.9 s plus half of 1 s, which is 2.4 s.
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
        // A non-positive duration counts as already finished.
        if (duration <= 0L) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, elapsed / (float) duration));
    }

    private static double clamp01(double v) { return Math.max(0.0D, Math.min(1.0D, v)); }

    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline, long start, long duration) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        // Keeping the duration at least 1 ns means normalized never sees a zero duration.
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Drops every entity's state, so those ids report absent until setArmor is called again.
     */
    public static void clear() { STATES.clear(); }
}
