/*
 * Keeps one State per player UUID and derives every output from one timeline position between 0
 * and 2.9 s. That position is interpolated from System.nanoTime since the current run began.
 * setArmor records a new target and starts a run from the current position. advance runs lazily
 * inside each query and settles a finished run into ACTIVE or OFF, or reverses it when the target
 * flipped meanwhile. renderState converts the position into the reveal, the forced clip with its
 * time, the host-cover fraction and the presence flag.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-timed Vharaxis transformation state.
 *
 * While growing, the Transform on clip is held at frame 0 until the reveal
 * reaches the handoff point, then it is played across the last second of the
 * timeline. While shrinking, Transform off plays across the first second of
 * the way down to the handoff point and is then held on its final frame.
 *
 * This cache exposes a single reveal value, but remembers where on the 2.9s
 * Transform on/off timeline we are, so reversing mid-transform continues from
 * the current position. */
public final class VharaxisTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /**
     * Reveal 0.8 marks timeline 1.9 s, the boundary between the two nanosecond segments below.
     */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80f;

    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L; // 0.0 -> 0.80
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L; // 0.80 -> 1.0
    private static final long TOTAL_TRANSFORM_NANOS = PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;

    private enum Phase { OFF, GROWING, ACTIVE, SHRINKING }

    /**
     * One player's run: the timeline moves linearly from fromTimelineNanos to toTimelineNanos over
     * durationNanos, starting at startNanos. begin keeps the duration at 1 or more.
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
     * The hostCover field is nonzero only below the handoff while growing or shrinking.
     * visualPresent is what the render layer uses to decide whether to draw at all.
     */
    public record RenderState(float reveal, float hostCover, String forcedAnimation,
                              double forcedAnimationTime, boolean visualPresent) {}

    /**
     * Entries are created on first setArmor and removed only by clear, so lookups elsewhere may
     * find nothing.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private VharaxisTransformationClientCache() {}

    public static void setArmor(UUID id, boolean active) {
        if (id == null) return;
        State s = STATES.computeIfAbsent(id, ignored -> new State());
        // Advancing first means a run that already finished is settled before its reveal is read.
        advance(s);
        if (s.targetActive == active) return;
        // Reversal starts from the current reveal. A reveal of 0.4 maps to 0.4 / 0.8 × 1.9 s =
        // 0.95 s on the timeline.
        float nowReveal = rawReveal(s);
        long nowTimeline = timelineForReveal(nowReveal);
        s.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            // Growing runs to 2.9 s over only the remaining time, so 0.95 s becomes a 1.95 s run.
            // A reveal that is already full goes straight to ACTIVE.
            if (nowReveal >= 1.0f - 1.0e-6f) begin(s, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            else begin(s, Phase.GROWING, nowTimeline, TOTAL_TRANSFORM_NANOS, now, Math.max(1L, TOTAL_TRANSFORM_NANOS - nowTimeline));
        } else {
            // Shrinking takes the current position as its duration, so it runs down at the same
            // rate as growing.
            if (nowReveal <= 1.0e-6f) begin(s, Phase.OFF, 0L, 0L, now, 1L);
            else begin(s, Phase.SHRINKING, nowTimeline, 0L, now, Math.max(1L, nowTimeline));
        }
    }

    /**
     * This reports the requested target, which may still be mid-transition. isArmorVisualPresent
     * reports what is on screen.
     */
    public static boolean isArmorActive(UUID id) {
        State s = id == null ? null : STATES.get(id);
        return s != null && s.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID id) {
        return renderState(id).visualPresent();
    }

    public static boolean isTransforming(UUID id) {
        if (id == null) return false;
        State s = STATES.get(id);
        if (s == null) return false;
        advance(s);
        return s.phase == Phase.GROWING || s.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID id) {
        return renderState(id).reveal();
    }

    /** Returns the current reveal + animation state for renderers. */
    public static RenderState renderState(UUID id) {
        // An unknown or null id gives an all-zero, not-present state.
        if (id == null) return new RenderState(0f, 0f, null, 0.0, false);
        State s = STATES.get(id);
        if (s == null) return new RenderState(0f, 0f, null, 0.0, false);
        advance(s);
        float reveal = rawReveal(s);
        long timeline = timelinePosition(s);
        String anim = null;
        double forcedTime = 0.0;
        if (s.phase == Phase.GROWING) {
            // Before the handoff reveal, hold the clip at frame 0; after it,
            // map the last second of the timeline onto the clip.
            anim = TRANSFORM_ON;
            if (reveal < ANIMATION_HANDOFF_REVEAL) {
                forcedTime = 0.0;
            } else {
                double authoredLength = authoredLength(TRANSFORM_ON);
                // For example, a timeline of 2.4 s gives (2.4 - 1.9) / 1.0 = 0.5, which is halfway
                // through the clip.
                double normalized = clamp01((timeline - PRE_ANIMATION_NANOS) / (double) AUTHORED_ANIMATION_NANOS);
                forcedTime = normalized * authoredLength;
            }
        } else if (s.phase == Phase.SHRINKING) {
            anim = TRANSFORM_OFF;
            double authoredLength = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                // Above the handoff reveal the clip plays forward as the
                // timeline runs down from its end.
                double normalized = clamp01((TOTAL_TRANSFORM_NANOS - timeline) / (double) AUTHORED_ANIMATION_NANOS);
                forcedTime = normalized * authoredLength;
            } else {
                // Below it the clip is held on its final frame.
                forcedTime = authoredLength;
            }
        }
        // The host cover follows the reveal only below the handoff point.
        float hostCover = 0.0f;
        // The host cover is zero in ACTIVE and OFF and above the handoff; otherwise it runs 0.02
        // ahead of the reveal, so 0.5 gives 0.52.
        if (s.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0f, Math.min(1.0f, reveal + 0.02f));
        } else if (s.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0f, Math.min(1.0f, reveal + 0.02f));
        }
        // A shrinking run still counts as present at reveal 0 until advance moves it to OFF.
        boolean present = s.phase != Phase.OFF && (reveal > 1.0e-4f || s.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, anim, forcedTime, present);
    }

    private static double authoredLength(String name) {
        double length = VharaxisBlockbenchModel.animationLength(name);
        // A clip length that is not positive falls back to 1.0, so the forced time stays a
        // normalized 0..1 value.
        return length > 0.0 ? length : 1.0;
    }

    /**
     * Nothing happens until the run's duration has elapsed. A finished grow becomes ACTIVE, or a
     * full 2.9 s shrink if the target is now off. A finished shrink becomes OFF, or a full grow
     * from 0 if the target is now on.
     */
    private static void advance(State s) {
        if (s.phase != Phase.GROWING && s.phase != Phase.SHRINKING) return;
        long elapsed = System.nanoTime() - s.startNanos;
        if (elapsed < s.durationNanos) return;
        long now = System.nanoTime();
        if (s.phase == Phase.GROWING) {
            if (s.targetActive) begin(s, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
            else begin(s, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L, now, TOTAL_TRANSFORM_NANOS);
        } else {
            if (s.targetActive) begin(s, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now, TOTAL_TRANSFORM_NANOS);
            else begin(s, Phase.OFF, 0L, 0L, now, 1L);
        }
    }

    private static float rawReveal(State s) {
        return switch (s.phase) {
            case OFF -> 0f;
            case ACTIVE -> 1f;
            case GROWING, SHRINKING -> revealForTimeline(timelinePosition(s));
        };
    }

    private static long timelinePosition(State s) {
        if (s.phase == Phase.OFF) return 0L;
        if (s.phase == Phase.ACTIVE) return TOTAL_TRANSFORM_NANOS;
        // The elapsed fraction is clamped to 0..1 and then mapped linearly; the rounded result is
        // clamped to 0..2.9 s.
        float n = normalized(System.nanoTime() - s.startNanos, s.durationNanos);
        double value = s.fromTimelineNanos + ((double) (s.toTimelineNanos - s.fromTimelineNanos) * n);
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    private static long timelineForReveal(float reveal) {
        float r = Math.max(0.0f, Math.min(1.0f, reveal));
        // Above the handoff the tail is mapped onto the last second, so 0.9 gives tail 0.5 and 1.9
        // s + 0.5 s = 2.4 s.
        if (r <= ANIMATION_HANDOFF_REVEAL) return Math.round((r / ANIMATION_HANDOFF_REVEAL) * PRE_ANIMATION_NANOS);
        float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1.0f - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(tail * AUTHORED_ANIMATION_NANOS);
    }

    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        // This is the inverse of timelineForReveal: 0.95 s gives 0.4 and 2.4 s gives 0.9.
        if (t <= PRE_ANIMATION_NANOS) return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + ((1.0f - ANIMATION_HANDOFF_REVEAL) * tail);
    }

    private static float normalized(long elapsed, long duration) {
        // A non-positive duration counts as already complete.
        if (duration <= 0L) return 1.0f;
        return Math.max(0.0f, Math.min(1.0f, elapsed / (float) duration));
    }

    private static double clamp01(double v) { return Math.max(0.0, Math.min(1.0, v)); }

    private static void begin(State s, Phase phase, long fromTimelineNanos, long toTimelineNanos, long startNanos, long durationNanos) {
        s.phase = phase;
        s.fromTimelineNanos = fromTimelineNanos;
        s.toTimelineNanos = toTimelineNanos;
        s.startNanos = startNanos;
        // A duration floor of 1 ns keeps normalized from dividing by zero and lets advance settle
        // the run on the next query.
        s.durationNanos = Math.max(1L, durationNanos);
    }

    /**
     * This drops every player's state, so all later queries report OFF until setArmor is called
     * again.
     */
    public static void clear() { STATES.clear(); }
}
