/*
 * Orders the bond stages and maps a bond value to a stage by fixed thresholds.
 */
package com.obdenix.symbiotesunleashed.symbiote.tracker;

public enum BondStage {
    DORMANT,
    ATTACHED,
    INTEGRATED,
    COOPERATIVE,
    DOMINANT;

    public boolean isBonded() {
        return this != DORMANT;
    }

    /**
     * This never returns DORMANT, so every result counts as bonded. A bond of 399 gives
     * COOPERATIVE, and anything under 100, negatives included, gives ATTACHED.
     */
    public static BondStage forBond(int bond) {
        if (bond >= 400) {
            return DOMINANT;
        }
        if (bond >= 250) {
            return COOPERATIVE;
        }
        if (bond >= 100) {
            return INTEGRATED;
        }
        return ATTACHED;
    }
}
