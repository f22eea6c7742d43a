/*
 * Builds the ability names shown for a variant. A registered addon definition overrides
 * everything. Otherwise the Negative phenotype gets only Purification, then the kiko flag, a null
 * id and the per-id switch are tried in that order. "Living Fragment" is appended when separation
 * is unlocked, except for vaelthorn and all_black. Every result is a new array, so callers can
 * edit it without touching the shared constants.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.AllBlackEvolution;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteAbility;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import java.util.Arrays;

/** Single source for the ability names of each symbiote variant. */
public final class SymbioteAbilityCatalog {
    private static final String[] NONE = new String[0];
    private static final String[] KIKO = {"Kiko Tracking"};
    private static final String[] PRAETYR = {"Camouflage", "Recall Memory", "Nature Shaping", "Natural Dominion"};
    /**
     * Shares the array from AllBlackEvolution; the clone in names is what keeps callers from
     * changing it.
     */
    private static final String[] ALL_BLACK = AllBlackEvolution.ACTIONS;
    private static final String[] VHARAXIS = {"Apex Pursuit", "Rending Pounce", "Execution Tendril", "The Hunt Begins"};
    private static final String[] VIRELLE = {"Tendril Cultivation", "Tendril Fishing", "Recall Memory", "Nature Shaping", "Natural Dominion"};
    private static final String[] COLOSSUS = {"Colossus State", "Convert Biomass"};
    /** Slot 0 is the lance volley: picking a lance bank mode resets the selection to it. */
    private static final String[] LUXUMBRA = {"Tendril Lance Volley", "Void Swarm", "Crown of the Dark Sun", "Icarrion Hymn", "Dual Flare", "Will-o'-Wisp", "Coronal Cocoon",
            "Ender Pursuit", "Void Step", "Ender Echo", "Rift Lance", "Blink Counter", "Blackout / Sear", "Hard-Light / Uru Flame"};

    private SymbioteAbilityCatalog() {}

    /**
     * Same as the full overload with servants disabled and a stored count of 0.
     */
    public static String[] names(String variantId, boolean kiko, boolean separationUnlocked) {
        return names(variantId, kiko, separationUnlocked, false, 0);
    }

    public static String[] names(String variantId, boolean kiko, boolean separationUnlocked,
                                 boolean vaelServantsEnabled, int vaelStoredServants) {
        // Checked before native variants, so an addon using a native id replaces its list, and
        // addon lists never get "Living Fragment".
        AddonSymbioteDefinition external = AddonSymbioteRegistry.find(variantId);
        if (external != null) {
            return external.abilities().stream().map(AddonSymbioteAbility::name).toArray(String[]::new);
        }
        SymbioteVariant nativeVariant = SymbioteVariant.byId(variantId);
        // A Negative native variant gets Purification even when kiko is true; kiko wins over any
        // id otherwise.
        String[] base = nativeVariant != null && nativeVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE
                ? new String[]{"Purification"} : kiko ? KIKO : variantId == null ? NONE : switch (variantId) {
            // The servant count is clamped to 0..5, so 7 shows "Servants 5/5" and -2 shows
            // "Servants 0/5".
            case "praetyr" -> vaelServantsEnabled
                    ? new String[]{"Camouflage", "Servants " + Math.max(0, Math.min(5, vaelStoredServants)) + "/5", "Recall Memory", "Nature Shaping", "Natural Dominion"}
                    : PRAETYR;
            case "vaelthorn" -> vaelServantsEnabled
                    ? new String[]{"Adapt", "Servants " + Math.max(0, Math.min(5, vaelStoredServants)) + "/5", "D", "T", "Black Venom", "Venom Leech", "Toxic Dominion", "Paralytic Grip"}
                    : new String[]{"Adapt", "D", "T", "Black Venom", "Venom Leech", "Toxic Dominion", "Paralytic Grip"};
            case "all_black" -> ALL_BLACK;
            case "vharaxis" -> VHARAXIS;
            case "virelle" -> vaelServantsEnabled
                    ? new String[]{"Tendril Cultivation", "Tendril Fishing", "Servants " + Math.max(0, Math.min(5, vaelStoredServants)) + "/5", "Recall Memory", "Nature Shaping", "Natural Dominion"}
                    : VIRELLE;
            case "colossus" -> COLOSSUS;
            case "luxumbra" -> LUXUMBRA;
            case "viridian" -> new String[]{"Recall Memory", "Nature Shaping", "Natural Dominion"};
            default -> NONE;
        };
        // Cloning also covers the shared constant arrays, so every caller gets its own copy.
        if (!separationUnlocked || "vaelthorn".equals(variantId) || "all_black".equals(variantId)) return base.clone();
        // The copy has one extra slot at the end for "Living Fragment".
        String[] out = Arrays.copyOf(base, base.length + 1);
        out[out.length - 1] = "Living Fragment";
        return out;
    }
}
