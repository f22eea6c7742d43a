/*
 * Returns a night-vision duration of at least the configured length and at least 240 ticks past
 * the refresh interval, clamping both inputs to 1.
 */
package com.obdenix.symbiotesunleashed;

public final class SymbioteEffectUtil {
    private SymbioteEffectUtil() {
    }

    public static int stableNightVisionDuration(int configuredDurationTicks, int refreshIntervalTicks) {
        int refresh = Math.max(1, refreshIntervalTicks);
        int configured = Math.max(1, configuredDurationTicks);

        int anchoredWindow = refresh + 240; // outlasts the next refresh by 240 ticks
        return Math.max(configured, anchoredWindow);
    }
}
