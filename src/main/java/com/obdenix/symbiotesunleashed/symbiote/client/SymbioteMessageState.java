/*
 * Holds the latest symbiote message and a timed show window that the HUD polls each frame for
 * visibility and fade.
 */
package com.obdenix.symbiotesunleashed.symbiote.client;

public final class SymbioteMessageState {
    private static String message = "Symbiote quiet now.";
    private static long visibleFromMs;
    private static long visibleUntilMs;

    private SymbioteMessageState() {}

    public static void set(String value) {
        message = value == null || value.isBlank() ? "Symbiote quiet now." : value;
        long now = System.currentTimeMillis();
        // Lifetime is 2200 ms plus 38 ms per character, clamped to 2600..6200; e.g. 50 characters
        // last 4100 ms.
        long lifetime = Math.max(2600L, Math.min(6200L, 2200L + (message.length() * 38L)));
        visibleFromMs = now;
        visibleUntilMs = now + lifetime;
    }

    public static String get() {
        return message;
    }

    public static boolean isPopupVisible() {
        return System.currentTimeMillis() < visibleUntilMs;
    }

    public static float opacity() {
        long now = System.currentTimeMillis();
        // After clear both bounds are zero, so opacity stays 0 until the next set.
        if (now >= visibleUntilMs || visibleUntilMs <= visibleFromMs) {
            return 0f;
        }
        long age = now - visibleFromMs;
        long remain = visibleUntilMs - now;
        float in = Math.min(1f, Math.max(0f, age / 140f));
        float out = Math.min(1f, Math.max(0f, remain / 520f));
        // The message fades in over 140 ms and out over the last 520 ms, whichever is smaller.
        return Math.min(in, out);
    }

    public static void clear() {
        message = "Symbiote quiet now.";
        visibleFromMs = 0L;
        visibleUntilMs = 0L;
    }
}
