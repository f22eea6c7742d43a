/*
 * Fixed set of symbiote strains, each with a lowercase id that serves as its serialized name and a
 * display color.
 */
package com.obdenix.symbiotesunleashed.symbiote.tracker;

import net.minecraft.util.StringRepresentable;

public enum SymbioteStrain implements StringRepresentable {
    GUARDIAN("guardian", 0xE8EEF7),
    PREDATOR("predator", 0x9E1B23),
    RESERVED_A("reserved_a", 0x707070),
    RESERVED_B("reserved_b", 0x707070),
    ROYAL("royal", 0x7D45C5);

    private final String id;
    private final int displayColor;

    SymbioteStrain(String id, int displayColor) {
        this.id = id;
        this.displayColor = displayColor;
    }

    @Override
    public String m_7912_() {
        return id;
    }

    public int getDisplayColor() {
        return displayColor;
    }

    /**
     * Finds a strain by id, ignoring case; a null or unknown id falls back to PREDATOR.
     */
    public static SymbioteStrain byName(String id) {
        if (id != null) {
            for (SymbioteStrain strain : values()) {
                if (strain.id.equalsIgnoreCase(id)) return strain;
            }
        }
        return PREDATOR;
    }
}
