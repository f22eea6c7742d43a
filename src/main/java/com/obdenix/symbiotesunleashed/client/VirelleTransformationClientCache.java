/*
 * Keeps one transformation timeline per player UUID on the client. The timeline runs 2.9 s of
 * nanoTime: the first 1.9 s map to reveal 0 to 0.8 and the last 1.0 s map to reveal 0.8 to 1.
 * setArmor records the requested target and starts a GROWING or SHRINKING segment from the current
 * reveal, so a reversal partway through continues from that point instead of restarting. Nothing
 * ticks the states; each query calls advance first, and renderState turns the position into a
 * reveal, a host-cover amount and a forced animation.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class VirelleTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * Reveal at which the stretched pre-animation part of the timeline gives way to the authored
     * animation; both mapping functions and the renderState branches split here.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * targetActive is the last requested state; the other fields describe the segment being
     * played, which timelinePosition interpolates linearly.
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
     * forcedAnimation is null outside GROWING and SHRINKING.
     */
    public record RenderState(float reveal, float hostCover, String forcedAnimation, double forcedAnimationTime, boolean visualPresent) {}

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private VirelleTransformationClientCache() {}

    public static void setArmor(UUID id, boolean active) {
        if (id == null) return;
        State state = STATES.computeIfAbsent(id, ignored -> new State());
        // Advancing first makes the reveal read below reflect a segment that may already have
        // finished.
        advance(state);
        if (state.targetActive == active) return;

        // Example: turning off at reveal 0.4 gives timeline 950,000,000 ns, so the shrink starts
        // there and lasts 0.95 s rather than 2.9 s.
        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();

        if (active) {
            // The tolerances treat a reveal within float error of 1 or 0 as finished and jump
            // straight to ACTIVE or OFF.
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now, Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else {
            if (currentReveal <= 0.000001F) {
                begin(state, Phase.OFF, 0L, 0L, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
            }
        }
    }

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
        // Reports the current phase rather than the requested target.
        if (state == null) return false;
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID id) {
        return renderState(id).reveal();
    }

    public static RenderState renderState(UUID id) {
        if (id == null) return new RenderState(0.0F, 0.0F, null, 0.0, false);
        State state = STATES.get(id);
        if (state == null) return new RenderState(0.0F, 0.0F, null, 0.0, false);
        advance(state);
        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);
        String animation = null;
        double animationTime = 0.0D;

        if (state.phase == Phase.GROWING) {
            animation = TRANSFORM_ON;
            // Transform on stays at time 0 through the pre-animation stretch and then follows the
            // timeline; at 2.4e9 ns alpha is 0.5, which is half its authored length.
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            // Transform off plays forward while the timeline runs backward: alpha is 0 at 2.9e9 ns
            // and 1 at 1.9e9 ns, and below the handoff the pose is held at its end.
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            } else {
                animationTime = length;
            }
        }

        float hostCover = 0.0F;
        // Host cover appears only in the pre-animation stretch and runs 0.02 ahead of reveal, so
        // reveal 0.5 gives 0.52.
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }
        // A shrink keeps the visual present even at zero reveal until advance switches it to OFF.
        boolean present = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, animation, animationTime, present);
    }

    private static double authoredLength(String name) {
        double length = VirelleBlockbenchModel.animationLength(name);
        // A nonpositive length falls back to 1.0 so animation time is never stuck at zero.
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * Makes one transition per call: a finished grow becomes ACTIVE, or a full shrink from the top
     * if the target is off; a finished shrink becomes OFF, or a full grow from 0 if the target is
     * on.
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
            case OFF -> 0.0F;
            case ACTIVE -> 1.0F;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(state));
        };
    }

    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) return 0L;
        if (state.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos + (double) (state.toTimelineNanos - state.fromTimelineNanos) * alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverse of revealForTimeline: reveal 0.9 gives tail 0.5, so 1.9e9 + 0.5e9 = 2.4e9 ns.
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

    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline, long start, long duration) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        // Keeps the duration at least 1 ns so the elapsed fraction is always defined.
        state.durationNanos = Math.max(1L, duration);
    }

    /**
     * Afterwards every id reads as OFF with an empty render state until setArmor is called again.
     */
    public static void clear() { STATES.clear(); }
}
