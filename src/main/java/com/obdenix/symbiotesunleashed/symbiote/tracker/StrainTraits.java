/*
 * Looks up per-strain numeric bonuses; a null strain and the two reserved strains give zero.
 */
package com.obdenix.symbiotesunleashed.symbiote.tracker;

public final class StrainTraits {
    private StrainTraits() {}

    public static double intensityBonus(SymbioteStrain strain) {
        if (strain == null) return 0.0;
        // The switch expression names every SymbioteStrain constant and has no default, so adding
        // a strain fails compilation until it gets a case here.
        return switch (strain) {
            case PREDATOR -> 1.0;
            case GUARDIAN -> 0.55;
            case ROYAL -> 0.85;
            case RESERVED_A, RESERVED_B -> 0.0;
        };
    }

    public static double senseRangeBonus(SymbioteStrain strain) {
        if (strain == null) return 0.0;
        return switch (strain) {
            case PREDATOR -> 4.0;
            case GUARDIAN -> 2.0;
            case ROYAL -> 3.0;
            case RESERVED_A, RESERVED_B -> 0.0;
        };
    }

    public static double intensityBonus(SymbioteStrain strain, String variantId) {
        // The hyperion and noctyra variants override the strain with 0.75, even for a null strain.
        // A null variantId falls back to the strain value. Sense range has no variant override.
        if ("hyperion".equals(variantId) || "noctyra".equals(variantId)) return 0.75;
        return intensityBonus(strain);
    }
}
