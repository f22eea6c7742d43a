/*
 * Tracks a per-player Mirra transformation as a position on a 2.9 s nanosecond timeline. The first
 * 1.9 s move reveal from 0 to 0.8, and the last 1.0 s move it from 0.8 to 1. setArmor records the
 * target and starts a GROWING or SHRINKING run from the current reveal. Nothing ticks in the
 * background: advance and the readers recompute progress from System.nanoTime on each query and
 * change phase once a run's duration has passed. renderState turns the position into reveal, host
 * cover, and a forced animation name and time for the renderers.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MirraTransformationClientCache {
    /**
     * These strings are both the forced animation names handed to the renderer and the keys passed
     * to MirraBlockbenchModel.animationLength.
     */
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    /** Host shell needs most of the reveal; the animation only covers the tail. */
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    /**
     * Timeline: 1.9s of host-shell growth followed by the 1.0s authored animation.
     */
    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    /**
     * The total is 2,900,000,000 ns.
     */
    private static final long TOTAL_TRANSFORM_NANOS =
        PRE_ANIMATION_NANOS + AUTHORED_ANIMATION_NANOS;
    /**
     * Entries are created on the first setArmor and removed only by clear.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    public record RenderState(
        float reveal,
        float hostCover,
        String forcedAnimation,
        double forcedAnimationTime,
        boolean visualPresent
    ) {}

    private enum Phase {
        OFF,
        GROWING,
        ACTIVE,
        SHRINKING
    }

    /**
     * The timeline runs linearly from fromTimelineNanos to toTimelineNanos over durationNanos,
     * counted from startNanos; begin keeps durationNanos at least 1.
     */
    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    private MirraTransformationClientCache() {}

    /**
     * advance runs first so the phase is current, and an unchanged target returns without touching
     * the run. For example, GROWING stopped at timeline 1.0e9 (reveal about 0.421) reverses as
     * SHRINKING from 1.0e9 to 0 over 1.0e9 ns, so undoing takes as long as the progress made.
     */
    public static void setArmor(UUID playerId, boolean active) {
        if (playerId == null) {
            return;
        }
        State state = STATES.computeIfAbsent(playerId, ignored -> new State());
        advance(state);
        if (state.targetActive == active) {
            return;
        }
        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();

        if (active) {
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS,
                    TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                // The duration equals the remaining timeline, so a partial grow moves at the same
                // speed as a full one.
                begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now,
                    Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            }
        } else {
            if (currentReveal <= 0.000001F) {
                begin(state, Phase.OFF, 0L, 0L, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, currentTimeline, 0L, now,
                    Math.max(1L, currentTimeline));
            }
        }
    }

    public static boolean isArmorActive(UUID playerId) {
        State state = playerId == null ? null : STATES.get(playerId);
        return state != null && state.targetActive;
    }

    /** True for the whole bidirectional handoff window, even after toggle-off. */
    public static boolean isArmorVisualPresent(UUID playerId) {
        return renderState(playerId).visualPresent();
    }

    /**
     * advance runs first, so a run whose time is up reports its next phase rather than still
     * transforming.
     */
    public static boolean isTransforming(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        State state = STATES.get(playerId);
        if (state == null) {
            return false;
        }
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID playerId) {
        return renderState(playerId).reveal();
    }

    /**
     * A null id or a player with no entry gives an all-zero state. During SHRINKING, visualPresent
     * stays true even at near-zero reveal, until advance switches the phase to OFF.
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
        String animation = null;
        double animationTime = 0.0D;
        boolean visualPresent = state.phase != Phase.OFF
            && (reveal > 0.0001F || state.phase == Phase.SHRINKING);

        // TRANSFORM_ON is named for the whole grow, but its time stays 0 until reveal reaches 0.8.
        // For example, timeline 2.4e9 gives alpha 0.5, which is time 1.0 when the length is 2.0.
        if (state.phase == Phase.GROWING) {
            animation = TRANSFORM_ON;
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS)
                    / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            // TRANSFORM_OFF plays forward as the timeline runs back: it is time 0 at 2.9e9 and the
            // full length at 1.9e9. At or below the handoff it holds on its last frame.
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline)
                    / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            } else {
                animationTime = length;
            }
        }

        // Host cover is reveal plus 0.02, capped at 1, only in the shell part of a run; GROWING
        // excludes exactly 0.8 but SHRINKING includes it.
        float hostCover = 0.0F;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0.0F, Math.min(1.0F, reveal + 0.02F));
        }
        return new RenderState(reveal, hostCover, animation, animationTime, visualPresent);
    }

    /**
     * Falls back to 1.0 when the model reports a non-positive length.
     */
    private static double authoredLength(String name) {
        double length = MirraBlockbenchModel.animationLength(name);
        return length > 0.0D ? length : 1.0D;
    }

    /**
     * When GROWING ends with the target still on, the phase becomes ACTIVE; with the target off,
     * it becomes a full 2.9 s SHRINKING run. When SHRINKING ends with the target on, a full
     * GROWING run starts from 0; with the target off, the phase becomes OFF.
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
            if (state.targetActive) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS,
                    TOTAL_TRANSFORM_NANOS, now, 1L);
            } else {
                begin(state, Phase.SHRINKING, TOTAL_TRANSFORM_NANOS, 0L,
                    now, TOTAL_TRANSFORM_NANOS);
            }
        } else if (state.targetActive) {
            begin(state, Phase.GROWING, 0L, TOTAL_TRANSFORM_NANOS, now,
                TOTAL_TRANSFORM_NANOS);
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
     * The position is linearly interpolated by elapsed fraction, rounded, and kept within [0,
     * 2.9e9].
     */
    private static long timelinePosition(State state) {
        if (state.phase == Phase.OFF) {
            return 0L;
        }
        if (state.phase == Phase.ACTIVE) {
            return TOTAL_TRANSFORM_NANOS;
        }
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos
            + (state.toTimelineNanos - state.fromTimelineNanos) * (double) alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    /**
     * Inverts revealForTimeline; for example, reveal 0.9 gives tail 0.5 and timeline 1.9e9 + 0.5e9
     * = 2.4e9.
     */
    private static long timelineForReveal(float reveal) {
        float r = Math.max(0.0F, Math.min(1.0F, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL) {
            return Math.round(PRE_ANIMATION_NANOS
                * (r / ANIMATION_HANDOFF_REVEAL));
        }
        float tail = (r - ANIMATION_HANDOFF_REVEAL)
            / (1.0F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    /**
     * For example, t = 0.95e9 gives 0.8 * 0.5 = 0.4, and t = 2.4e9 gives 0.8 + 0.2 * 0.5 = 0.9.
     */
    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL
                * (t / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL
            + (1.0F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    /**
     * A non-positive duration counts as already finished; otherwise the fraction is kept within
     * [0, 1].
     */
    private static float normalized(long elapsed, long duration) {
        if (duration <= 0L) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, (float) elapsed / duration));
    }

    private static double clamp01(double v) {
        return Math.max(0.0D, Math.min(1.0D, v));
    }

    /**
     * Overwrites every timing field at once, so a new run never mixes with the previous one.
     */
    private static void begin(
        State state,
        Phase phase,
        long fromTimeline,
        long toTimeline,
        long start,
        long duration
    ) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        state.durationNanos = Math.max(1L, duration);
    }

    public static void clear() {
        STATES.clear();
    }
}
