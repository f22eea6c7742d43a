/*
 * Decides from a fixed table whether a symbiote variant fears an apex variant, mostly by the
 * subject's mob phenotype.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

/** Hardcoded hierarchy of which variants fear which apex, based on mob phenotype. */
public final class ApexPhenotypeHierarchy {
    private ApexPhenotypeHierarchy() {}

    /**
     * Returns false for null input or a matching pair; otherwise PRAETYR is feared by Predator and
     * Guardian phenotypes, the other three apexes each by one phenotype, VAELTHORN by every other
     * variant, and any remaining apex by none.
     */
    public static boolean fears(SymbioteVariant subject, SymbioteVariant apex) {
        if (subject == null || apex == null || subject == apex) return false;
        return switch (apex) {
            case PRAETYR -> subject.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR
                || subject.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN;
            case AGENT -> subject.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN;
            case LUXUMBRA -> subject.mobPhenotype() == SymbioteVariant.MobPhenotype.ANOMALIES;
            case RAVOK -> subject.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE;
            case VAELTHORN -> true;
            default -> false;
        };
    }
}
