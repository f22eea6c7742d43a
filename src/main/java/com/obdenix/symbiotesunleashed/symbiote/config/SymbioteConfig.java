package com.obdenix.symbiotesunleashed.symbiote.config;

/**
 * Minimal holder for tunable settings.
 */
public final class SymbioteConfig {

    /** Integer setting holder. */
    public record IntSetting(int value) {
        /** Current value. */
        public int get() {
            return value;
        }
    }

    private SymbioteConfig() {}

    /**
     * Fixed at 24. IntSetting is immutable, so this value never changes at runtime.
     */
    public static final IntSetting PREDATOR_SENSE_RANGE = new IntSetting(24);
}
