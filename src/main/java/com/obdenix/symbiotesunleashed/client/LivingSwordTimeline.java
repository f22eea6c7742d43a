/*
 * Grow and retract timeline of the living sword, kept per string key (a player and a hand or view).
 * Each sample moves the key's extension toward 1 while the sword is wanted and toward 0 when it is
 * not, by the real time passed since that key's last sample (0.6 s to form, 0.45 s to withdraw),
 * and returns the frame to draw. A key that is fully withdrawn and not wanted is forgotten.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LivingSwordTimeline {
    private static final double GROW_NANOS = 600_000_000.0D;
    private static final double RETRACT_NANOS = 450_000_000.0D;
    /** Glow of a settled blade; a forming or withdrawing blade glows brighter. */
    private static final float REST_GLOW = 0.22F;

    /**
     * extension 0 to 1 reveals the blade, stage is the same in whole percent, glow 0 to 1 lights it,
     * and visible is false once nothing is left to draw.
     */
    public record Frame(float extension, int stage, float glow, boolean visible) {
    }

    private static final class State {
        float extension;
        long lastNanos;
    }

    private final Map<String, State> states = new ConcurrentHashMap<>();

    public Frame sample(String key, boolean wanted, long nanoTime) {
        State state = states.get(key);
        if (state == null) {
            if (!wanted) return frame(0.0F);
            state = new State();
            state.lastNanos = nanoTime;
            states.put(key, state);
        }
        // A clock that reads earlier than the last sample counts as no time passed.
        long elapsed = Math.max(0L, nanoTime - state.lastNanos);
        state.lastNanos = nanoTime;
        if (wanted) {
            state.extension = (float) Math.min(1.0D, state.extension + elapsed / GROW_NANOS);
        } else {
            state.extension = (float) Math.max(0.0D, state.extension - elapsed / RETRACT_NANOS);
            if (state.extension <= 0.0F) states.remove(key, state);
        }
        return frame(state.extension);
    }

    private static Frame frame(float extension) {
        return new Frame(extension, Math.round(extension * 100.0F),
                REST_GLOW + (1.0F - REST_GLOW) * 0.6F * (1.0F - extension), extension > 0.001F);
    }
}
