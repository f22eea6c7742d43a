/*
 * Holds the one key prompt of a timed contest that the client shows. prompt stores clamped values
 * and marks the prompt active. tick counts the timeout down once per call and calls clear at zero,
 * which also restores the defaults that the getters report. All callers share this static state,
 * and title picks the heading from the stored mode.
 */
package com.obdenix.symbiotesunleashed.symbiote.client;

public final class BondOverrideClientState {
    private static boolean active;
    private static char expected = 'W';
    private static int step;
    private static int total;
    private static int ticksLeft;
    private static String mode = "BOND";
    private static int mistakes;
    private static int maxMistakes = 3;

    private BondOverrideClientState() {}

    public static void prompt(char key, int currentStep, int totalSteps, int timeoutTicks) {
        prompt(key, currentStep, totalSteps, timeoutTicks, "BOND", 0, 3);
    }

    public static void prompt(char key, int currentStep, int totalSteps, int timeoutTicks, String contestMode) {
        prompt(key, currentStep, totalSteps, timeoutTicks, contestMode, 0, 3);
    }

    /**
     * The clamps keep the display consistent. A step of 0 becomes 1, and total never drops below
     * step, so step 4 with total 2 reads 4 of 4. A null or blank mode falls back to BOND, and the
     * mistake limit is at least 1.
     */
    public static void prompt(char key, int currentStep, int totalSteps, int timeoutTicks, String contestMode, int mistakeCount, int mistakeLimit) {
        active = true;
        expected = Character.toUpperCase(key);
        step = Math.max(1, currentStep);
        total = Math.max(step, totalSteps);
        ticksLeft = Math.max(1, timeoutTicks);
        mode = contestMode != null && !contestMode.isBlank() ? contestMode.toUpperCase() : "BOND";
        mistakes = Math.max(0, mistakeCount);
        maxMistakes = Math.max(1, mistakeLimit);
    }
    public static void tick() {
        if (!active) return;
        // A 20-tick timeout clears on the twentieth call. Because prompt forces at least 1 tick, a
        // zero timeout still survives until the next tick.
        ticksLeft--;
        if (ticksLeft <= 0) clear();
    }
    public static void clear() {
        active = false;
        ticksLeft = 0;
        total = 0;
        step = 0;
        expected = 'W';
        mode = "BOND";
        mistakes = 0;
        maxMistakes = 3;
    }
    public static boolean isActive() { return active; }
    public static char expected() { return expected; }
    public static int step() { return step; }
    public static int total() { return total; }
    public static int ticksLeft() { return ticksLeft; }
    public static int mistakes() { return mistakes; }
    public static int maxMistakes() { return maxMistakes; }
    /**
     * prompt upper-cases the mode, so "negative" passed in still matches here.
     */
    public static boolean isNegativeExorcism() { return "NEGATIVE".equals(mode); }
    public static String title() { return isNegativeExorcism() ? "NEGATIVE EXORCISM" : "BOND OVERRIDE"; }
}
