/*
 * Deterministic, per-symbiote surface pattern for tentacles. forIdentity folds a species id and a
 * symbiote UUID into one small int (the same pair always gives the same pattern); the id travels
 * to clients, where brightness(pattern, u, v) gives the colour scale at a texture UV. -1 (NONE)
 * means no pattern. An id packs a kind (stripes, rings, spots, diagonal veins, checker), a
 * frequency and a phase.
 */
package com.obdenix.symbiotesunleashed.symbiote.visual;

import java.util.UUID;

public final class TentaclePattern {
    public static final int NONE = -1;
    private static final int KINDS = 5;
    private static final int FREQUENCIES = 4;
    private static final int PHASES = 16;
    /** Every valid id is below this bound. */
    private static final int COUNT = KINDS * FREQUENCIES * PHASES;
    /** Darkest and brightest scale a pattern applies; the base colour stays recognisable. */
    private static final float LOW = 0.72F;
    private static final float HIGH = 1.12F;

    private TentaclePattern() {}

    public static int forIdentity(String speciesId, UUID identity) {
        if (speciesId == null || speciesId.isBlank() || identity == null) return NONE;
        // The species hash salts the UUID, so one symbiote id gives different patterns per species.
        long mix = identity.getMostSignificantBits() ^ Long.rotateLeft(identity.getLeastSignificantBits(), 17)
                ^ ((long) speciesId.hashCode() * 0x9e3779b97f4a7c15L);
        mix ^= mix >>> 33; mix *= 0xc4ceb9fe1a85ec53L; mix ^= mix >>> 33;
        return Math.floorMod((int) (mix ^ (mix >>> 32)), COUNT);
    }

    public static boolean valid(int pattern) {
        return pattern >= 0 && pattern < COUNT;
    }

    /** Colour scale at texture coordinates (u, v); 1.0 for an invalid pattern. */
    public static float brightness(int pattern, float u, float v) {
        if (!valid(pattern)) return 1.0F;
        int kind = pattern % KINDS;
        float freq = 2.0F + 2.0F * ((pattern / KINDS) % FREQUENCIES);
        float phase = ((pattern / (KINDS * FREQUENCIES)) % PHASES) / (float) PHASES;
        float t = switch (kind) {
            case 0 -> wave(u * freq + phase);                          // stripes along the length
            case 1 -> wave(v * freq + phase);                          // rings around the tube
            case 2 -> wave(u * freq + phase) * wave(v * freq * 2.0F);  // spots
            case 3 -> wave((u + v) * freq + phase);                    // diagonal veins
            default -> (((int) Math.floor(u * freq + phase) + (int) Math.floor(v * freq)) & 1) == 0 ? 1.0F : 0.0F;
        };
        return LOW + (HIGH - LOW) * t;
    }

    /** Smooth 0..1 wave with period 1. */
    private static float wave(float x) {
        return 0.5F + 0.5F * (float) Math.cos(x * Math.PI * 2.0D);
    }
}
