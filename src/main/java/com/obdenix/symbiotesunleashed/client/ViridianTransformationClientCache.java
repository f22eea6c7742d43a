/*
 * Keeps a per-UUID client-side transformation timeline of 2.9 seconds: a 1.9 s pre-animation span
 * during which reveal climbs to 0.80, then a 1.0 s authored animation span up to full reveal.
 * setArmor records the wanted state and starts a grow or shrink from wherever the current reveal
 * is. Readers call advance lazily, which moves a finished transition on to its next phase.
 * renderState then turns the phase and timeline position into reveal, host cover, a forced
 * animation name and its playback time.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ViridianTransformationClientCache {
    public static final String TRANSFORM_ON = "Transform on";
    public static final String TRANSFORM_OFF = "Transform off";
    public static final float ANIMATION_HANDOFF_REVEAL = 0.80F;

    private static final long PRE_ANIMATION_NANOS = 1_900_000_000L;
    private static final long AUTHORED_ANIMATION_NANOS = 1_000_000_000L;
    /**
     * Equals PRE_ANIMATION_NANOS plus AUTHORED_ANIMATION_NANOS (1.9 s + 1.0 s); timeline positions
     * are clamped to this range.
     */
    private static final long TOTAL_TRANSFORM_NANOS = 2_900_000_000L;
    /**
     * State objects are created on first setArmor and then mutated in place; only clear removes
     * them.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private enum Phase {
        OFF,
        GROWING,
        ACTIVE,
        SHRINKING
    }

    private static final class State {
        boolean targetActive;
        Phase phase = Phase.OFF;
        long fromTimelineNanos = 0L;
        long toTimelineNanos = 0L;
        long startNanos = System.nanoTime();
        long durationNanos = 1L;
    }

    public record RenderState(
            float reveal,
            float hostCover,
            String forcedAnimation,
            double forcedAnimationTime,
            boolean visualPresent) {
    }

    private ViridianTransformationClientCache() {
    }

    public static void setArmor(UUID id, boolean active) {
        if (id == null) {
            return;
        }
        // A new entry starts OFF with targetActive false, so setArmor(id, false) on an unknown id
        // only leaves an OFF entry behind.
        State state = STATES.computeIfAbsent(id, ignored -> new State());
        // Settles a transition whose time has run out before comparing targets, so the reversal
        // below starts from the real phase.
        advance(state);
        if (state.targetActive == active) {
            return;
        }

        // Captured before the target flips so a reversal restarts from the visible reveal, e.g.
        // reveal 0.9 maps to 2.4e9 ns and shrinking then takes 2.4e9 ns.
        float currentReveal = rawReveal(state);
        long currentTimeline = timelineForReveal(currentReveal);
        state.targetActive = active;
        long now = System.nanoTime();
        if (active) {
            if (currentReveal >= 0.999999F) {
                begin(state, Phase.ACTIVE, TOTAL_TRANSFORM_NANOS, TOTAL_TRANSFORM_NANOS, now, 1L);
                return;
            }
            // Duration is the remaining timeline, so growing from reveal 0.4 (0.95e9 ns) takes
            // 1.95e9 ns and keeps the same speed as a full grow.
            begin(state, Phase.GROWING, currentTimeline, TOTAL_TRANSFORM_NANOS, now, Math.max(1L, TOTAL_TRANSFORM_NANOS - currentTimeline));
            return;
        }
        if (currentReveal <= 0.000001F) {
            begin(state, Phase.OFF, 0L, 0L, now, 1L);
            return;
        }
        begin(state, Phase.SHRINKING, currentTimeline, 0L, now, Math.max(1L, currentTimeline));
    }

    public static boolean isArmorActive(UUID id) {
        State state = id == null ? null : STATES.get(id);
        // Reports the requested state, not the visual one, so it stays true during a grow and
        // becomes false as soon as a shrink starts.
        return state != null && state.targetActive;
    }

    public static boolean isArmorVisualPresent(UUID id) {
        return renderState(id).visualPresent();
    }

    public static boolean isTransforming(UUID id) {
        if (id == null) {
            return false;
        }
        State state = STATES.get(id);
        if (state == null) {
            return false;
        }
        // Without this, a finished grow or shrink would still count as transforming until another
        // call advanced it.
        advance(state);
        return state.phase == Phase.GROWING || state.phase == Phase.SHRINKING;
    }

    public static float armorRevealProgress(UUID id) {
        return renderState(id).reveal();
    }

    public static RenderState renderState(UUID id) {
        if (id == null) {
            return new RenderState(0F, 0F, null, 0D, false);
        }
        State state = STATES.get(id);
        if (state == null) {
            return new RenderState(0F, 0F, null, 0D, false);
        }
        advance(state);

        float reveal = rawReveal(state);
        long timeline = timelinePosition(state);
        String animation = null;
        double animationTime = 0D;

        if (state.phase == Phase.GROWING) {
            animation = TRANSFORM_ON;
            // Below the handoff the animation is forced but held at time 0; above it, for example
            // at timeline 2.4e9 ns, alpha is 0.5 of the authored length.
            if (reveal >= ANIMATION_HANDOFF_REVEAL) {
                double length = authoredLength(TRANSFORM_ON);
                double alpha = clamp01((timeline - PRE_ANIMATION_NANOS) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            }
        } else if (state.phase == Phase.SHRINKING) {
            animation = TRANSFORM_OFF;
            double length = authoredLength(TRANSFORM_OFF);
            if (reveal > ANIMATION_HANDOFF_REVEAL) {
                double alpha = clamp01((TOTAL_TRANSFORM_NANOS - timeline) / (double) AUTHORED_ANIMATION_NANOS);
                animationTime = alpha * length;
            } else {
                animationTime = length;
            }
        }

        float hostCover = 0F;
        if (state.phase == Phase.GROWING && reveal < ANIMATION_HANDOFF_REVEAL) {
            // Host cover only applies before the handoff and runs 0.02 ahead of reveal, capped at
            // 1.
            hostCover = Math.max(0F, Math.min(1F, reveal + 0.02F));
        } else if (state.phase == Phase.SHRINKING && reveal <= ANIMATION_HANDOFF_REVEAL) {
            hostCover = Math.max(0F, Math.min(1F, reveal + 0.02F));
        }

        // A shrink still counts as present even at near-zero reveal until advance turns it OFF.
        boolean present = state.phase != Phase.OFF && (reveal > 0.0001F || state.phase == Phase.SHRINKING);
        return new RenderState(reveal, hostCover, animation, animationTime, present);
    }

    private static double authoredLength(String name) {
        double length = ViridianBlockbenchModel.animationLength(name);
        // A non-positive length from the model falls back to 1, so animation times still scale
        // with alpha.
        return length > 0D ? length : 1D;
    }

    private static void advance(State state) {
        if (state.phase != Phase.GROWING && state.phase != Phase.SHRINKING) {
            return;
        }
        // Transitions end only here, lazily, once the elapsed time reaches the duration; nothing
        // completes them in the background.
        long elapsed = System.nanoTime() - state.startNanos;
        if (elapsed < state.durationNanos) {
            return;
        }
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
            case OFF -> 0F;
            case ACTIVE -> 1F;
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
        // Linear interpolation from the from position to the to position by elapsed fraction,
        // clamped to the valid timeline.
        float alpha = normalized(System.nanoTime() - state.startNanos, state.durationNanos);
        double value = state.fromTimelineNanos + (double) (state.toTimelineNanos - state.fromTimelineNanos) * alpha;
        return Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, Math.round(value)));
    }

    // Reveal up to the handoff point maps onto the pre-animation span; the rest onto the authored animation.
    private static long timelineForReveal(float reveal) {
        float r = Math.max(0F, Math.min(1F, reveal));
        if (r <= ANIMATION_HANDOFF_REVEAL) {
            // For example, reveal 0.4 gives 1.9e9 * 0.5 = 950,000,000 ns, and reveal 0.9 gives a
            // tail of 0.5 and 2,400,000,000 ns.
            return Math.round(PRE_ANIMATION_NANOS * (r / ANIMATION_HANDOFF_REVEAL));
        }
        float tail = (r - ANIMATION_HANDOFF_REVEAL) / (1F - ANIMATION_HANDOFF_REVEAL);
        return PRE_ANIMATION_NANOS + Math.round(AUTHORED_ANIMATION_NANOS * tail);
    }

    /**
     * Inverse of timelineForReveal: 950,000,000 ns gives 0.4, and 2.4e9 ns gives 0.8 + 0.2 * 0.5 =
     * 0.9.
     */
    private static float revealForTimeline(long timelineNanos) {
        long t = Math.max(0L, Math.min(TOTAL_TRANSFORM_NANOS, timelineNanos));
        if (t <= PRE_ANIMATION_NANOS) {
            return ANIMATION_HANDOFF_REVEAL * (t / (float) PRE_ANIMATION_NANOS);
        }
        float tail = (t - PRE_ANIMATION_NANOS) / (float) AUTHORED_ANIMATION_NANOS;
        return ANIMATION_HANDOFF_REVEAL + (1F - ANIMATION_HANDOFF_REVEAL) * tail;
    }

    private static float normalized(long elapsed, long duration) {
        // Returning 1 treats a zero-length transition as already finished.
        if (duration <= 0L) {
            return 1F;
        }
        return Math.max(0F, Math.min(1F, (float) elapsed / (float) duration));
    }

    private static double clamp01(double v) {
        return Math.max(0D, Math.min(1D, v));
    }

    private static void begin(State state, Phase phase, long fromTimeline, long toTimeline, long start, long duration) {
        state.phase = phase;
        state.fromTimelineNanos = fromTimeline;
        state.toTimelineNanos = toTimeline;
        state.startNanos = start;
        // The 1 ns floor means the instant phases (ACTIVE, OFF) count as finished on the next
        // advance.
        state.durationNanos = Math.max(1L, duration);
    }

    public static void clear() {
        // Drops every tracked entity, so afterwards every query returns the empty render state
        // until setArmor is called again.
        STATES.clear();
    }
}
