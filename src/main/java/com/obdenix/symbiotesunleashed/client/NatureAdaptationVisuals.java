/*
 * Per-player colour tint for nature-subclass armor and tendrils, packed 0xRRGGBB. It starts white
 * (no tint) and blends towards the colour of the environment the player's symbiote is adapting
 * to, by the adaptation progress that VaelthornAdaptationClientCache holds for that player; at
 * full adaptation the blend stops at 55% so the texture's own colours still show.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.UUID;

public final class NatureAdaptationVisuals {
    private static final int WHITE = 0xFFFFFF;
    private static final float MAX_BLEND = 0.55F;
    /**
     * Environment colours by adaptation type: 1 thermal, 2 frost, 3 aquatic, 4 arid, 5 end, 6 cave,
     * 7 sculk, 8 darkness.
     */
    private static final int[] COLOURS = {WHITE, 0xFF6A2A, 0x9FDFFF, 0x2FA8C8, 0xE3C27A, 0xB07BE8, 0x8C8C96,
            0x1F8C8C, 0x4A3F66};

    private NatureAdaptationVisuals() {
    }

    public static int tint(UUID playerId) {
        if (playerId == null) return WHITE;
        int type = VaelthornAdaptationClientCache.bioType(playerId);
        int progress = VaelthornAdaptationClientCache.bioProgress(playerId);
        if (type <= 0 || type >= COLOURS.length || progress <= 0) return WHITE;
        float blend = MAX_BLEND * Math.min(100, progress) / 100.0F;
        int colour = COLOURS[type];
        int r = mix(0xFF, (colour >> 16) & 0xFF, blend);
        int g = mix(0xFF, (colour >> 8) & 0xFF, blend);
        int b = mix(0xFF, colour & 0xFF, blend);
        return (r << 16) | (g << 8) | b;
    }

    private static int mix(int from, int to, float t) {
        return Math.round(from + (to - from) * t);
    }
}
