/*
 * Computes millisecond deadlines for a suppression effect and reports whether one is still
 * running.
 */
package com.obdenix.symbiotesunleashed.compat;

public final class SuppressionExpiry {
    private SuppressionExpiry() {
    }

    public static boolean active(long deadlineMs, long nowMs) {
        return deadlineMs > nowMs;
    }

    /**
     * Unless refresh is set, a running deadline is kept; otherwise seconds is clamped to 1..3600,
     * so 0 gives now + 1000 ms.
     */
    public static long afterHit(long priorDeadlineMs, long nowMs, int seconds, boolean refresh) {
        if (!refresh && active(priorDeadlineMs, nowMs)) {
            return priorDeadlineMs;
        }
        long durationMs = Math.max(1, Math.min(3600, seconds)) * 1000L;
        // Saturate instead of overflowing past Long.MAX_VALUE.
        return nowMs > Long.MAX_VALUE - durationMs ? Long.MAX_VALUE : nowMs + durationMs;
    }

    public static int remainingSeconds(long deadlineMs, long nowMs) {
        if (!active(deadlineMs, nowMs)) {
            return 0;
        }
        long remainingMs = deadlineMs - nowMs;
        // Rounds up and caps at 3600: 1001 ms left reports 2 s.
        return (int) Math.min(3600L, (remainingMs + 999L) / 1000L);
    }
}
