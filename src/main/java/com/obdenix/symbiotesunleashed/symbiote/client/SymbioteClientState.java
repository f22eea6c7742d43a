/*
 * Mirrors a player's symbiote status on the client. apply overwrites every main field in one call,
 * while applyLostSymbiote sets the lost-symbiote marker on its own. clear resets both groups.
 * Rendering code reads the copy through the getters, and tickSeparation runs the separation
 * countdown locally between updates. setSelectedAbilityClient changes the selection only until the
 * next apply, which overwrites it.
 */
package com.obdenix.symbiotesunleashed.symbiote.client;

import com.obdenix.symbiotesunleashed.symbiote.tracker.BondStage;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;

public final class SymbioteClientState {
    /**
     * Before the first apply or clear, trust, staminaMax and hunger read 0. clear sets them to 25,
     * 100 and 100 instead.
     */
    private static int bond;
    private static int compatibility;
    private static int trust;
    private static int stress;
    private static int stamina;
    private static int staminaMax;
    private static int hunger;
    private static boolean livingArmorActive;
    private static boolean bodySeized;
    private static boolean mantleFurled = true;
    private static boolean collectionEnabled = false;
    private static boolean interactionEnabled = true;
    private static boolean farmingEnabled;
    private static boolean breedingEnabled;
    private static boolean cropsEnabled;
    private static boolean helperEnabled;
    private static boolean jumpAutoCatchEnabled;
    private static boolean fullHiding;
    private static boolean separationActive;
    private static int separationTicksRemaining;
    private static SymbioteStrain strain = SymbioteStrain.PREDATOR;
    private static BondStage stage = BondStage.DORMANT;
    private static String variantId = "";
    private static int allBlackDominion;
    private static int allBlackAbility;
    private static int allBlackStoredFollowers;
    private static int vaelStoredServants;
    private static int selectedAbility;
    private static int colossusBiomass;
    private static int colossusState;
    private static boolean vaelExcavationEnabled;
    private static boolean vaelToxinFocusEnabled;
    /**
     * apply never touches these lost-symbiote fields. Only applyLostSymbiote and clear change
     * them.
     */
    private static boolean lostSymbioteActive; private static double lostSymbioteX; private static double lostSymbioteY; private static double lostSymbioteZ; private static String lostSymbioteDimension = ""; private static int lostSymbioteVariant;

    private SymbioteClientState() { }

    /**
     * apply clamps only some fields. Compatibility and dominion are bounded to 0..100, the ability
     * to 0..9, followers to 0..6, servants to 0..5, the selected ability to 0..19 and the colossus
     * state to 0..2. Biomass and separation ticks are floored at 0, and bond, trust, stress,
     * stamina and hunger are stored as given. For example, a compat of 130 becomes 100 and -5
     * becomes 0.
     */
    public static void apply(int bond, int compat, int trust, int stress, int stamina, int staminaMax, int hunger,
                             boolean livingArmorActive, boolean bodySeized, boolean mantleFurled, boolean collectionEnabled, boolean interactionEnabled, boolean farmingEnabled, boolean breedingEnabled, boolean cropsEnabled, boolean helperEnabled, boolean jumpAutoCatchEnabled, boolean fullHiding, boolean separationActive, int separationTicksRemaining,
                             SymbioteStrain strain, BondStage stage, String variantId, int allBlackDominion, int allBlackAbility, int allBlackStoredFollowers, int vaelStoredServants, boolean vaelExcavationEnabled, boolean vaelToxinFocusEnabled, int selectedAbility, int colossusBiomass, int colossusState) {
        SymbioteClientState.bond = bond;
        SymbioteClientState.compatibility = Math.max(0, Math.min(100, compat));
        SymbioteClientState.trust = trust;
        SymbioteClientState.stress = stress;
        SymbioteClientState.stamina = stamina;
        SymbioteClientState.staminaMax = staminaMax;
        SymbioteClientState.hunger = hunger;
        SymbioteClientState.livingArmorActive = livingArmorActive;
        SymbioteClientState.bodySeized = bodySeized;
        SymbioteClientState.mantleFurled = mantleFurled;
        SymbioteClientState.collectionEnabled = collectionEnabled;
        SymbioteClientState.interactionEnabled = interactionEnabled;
        SymbioteClientState.farmingEnabled = farmingEnabled;
        SymbioteClientState.breedingEnabled = breedingEnabled;
        SymbioteClientState.cropsEnabled = cropsEnabled;
        SymbioteClientState.helperEnabled = helperEnabled;
        SymbioteClientState.jumpAutoCatchEnabled = jumpAutoCatchEnabled;
        SymbioteClientState.fullHiding = fullHiding;
        SymbioteClientState.separationActive = separationActive;
        SymbioteClientState.separationTicksRemaining = Math.max(0, separationTicksRemaining);
        // Strain and stage are stored unchecked, so a null argument makes getStrain or getStage
        // return null until the next apply or clear.
        SymbioteClientState.strain = strain;
        SymbioteClientState.stage = stage;
        // A null variant becomes an empty string, so getVariantId never returns null.
        SymbioteClientState.variantId = variantId == null ? "" : variantId;
        SymbioteClientState.allBlackDominion = Math.max(0, Math.min(100, allBlackDominion));
        SymbioteClientState.allBlackAbility = Math.max(0, Math.min(9, allBlackAbility));
        SymbioteClientState.allBlackStoredFollowers = Math.max(0, Math.min(6, allBlackStoredFollowers));
        SymbioteClientState.vaelStoredServants = Math.max(0, Math.min(5, vaelStoredServants));
        SymbioteClientState.vaelExcavationEnabled = vaelExcavationEnabled;
        SymbioteClientState.vaelToxinFocusEnabled = vaelToxinFocusEnabled;
        SymbioteClientState.selectedAbility = Math.max(0, Math.min(19, selectedAbility));
        SymbioteClientState.colossusBiomass = Math.max(0, colossusBiomass);
        SymbioteClientState.colossusState = Math.max(0, Math.min(2, colossusState));
    }

    /**
     * Resets both the main fields and the lost-symbiote marker to the same values the field
     * initializers use, except that trust, staminaMax and hunger become 25, 100 and 100.
     */
    public static void clear() {
        stamina = 0;
        stress = 0;
        compatibility = 0;
        bond = 0;
        trust = 25;
        staminaMax = 100;
        hunger = 100;
        livingArmorActive = false;
        bodySeized = false;
        mantleFurled = true;
        collectionEnabled = false;
        interactionEnabled = true;
        farmingEnabled = false;
        breedingEnabled = false;
        cropsEnabled = false;
        helperEnabled = false;
        jumpAutoCatchEnabled = false;
        fullHiding = false;
        separationActive = false;
        separationTicksRemaining = 0;
        strain = SymbioteStrain.PREDATOR;
        stage = BondStage.DORMANT;
        variantId = "";
        colossusState = 0;
        colossusBiomass = 0;
        selectedAbility = 0;
        vaelStoredServants = 0;
        allBlackStoredFollowers = 0;
        allBlackAbility = 0;
        allBlackDominion = 0;
        vaelExcavationEnabled = false;
        vaelToxinFocusEnabled = false;
        lostSymbioteActive = false;
        lostSymbioteZ = 0;
        lostSymbioteY = 0;
        lostSymbioteX = 0;
        lostSymbioteDimension = "";
        lostSymbioteVariant = 0;
    }

    /**
     * The coordinates are stored unchecked. A null dimension becomes an empty string, and a
     * negative variant becomes 0.
     */
    public static void applyLostSymbiote(boolean active, double x, double y, double z, String dimension, int variant) {
        lostSymbioteActive = active;
        lostSymbioteX = x;
        lostSymbioteY = y;
        lostSymbioteZ = z;
        lostSymbioteDimension = dimension == null ? "" : dimension;
        lostSymbioteVariant = Math.max(0, variant);
    }

    public static int getBond() {
        return bond;
    }

    public static int getCompatibility() {
        return compatibility;
    }

    public static int getTrust() {
        return trust;
    }

    public static int getStress() {
        return stress;
    }

    public static int getStamina() {
        return stamina;
    }

    public static int getStaminaMax() {
        return staminaMax;
    }

    public static int getHunger() {
        return hunger;
    }

    public static boolean isLivingArmorActive() {
        return livingArmorActive;
    }

    public static boolean isBodySeized() {
        return bodySeized;
    }

    public static boolean isMantleFurled() {
        return mantleFurled;
    }

    public static boolean isCollectionEnabled() {
        return collectionEnabled;
    }

    public static boolean isInteractionEnabled() { return interactionEnabled; }
    public static boolean isFarmingEnabled() { return farmingEnabled; }
    public static boolean isBreedingEnabled() { return breedingEnabled; }
    public static boolean isCropsEnabled() { return cropsEnabled; }
    public static boolean isHelperEnabled() { return helperEnabled; }
    public static boolean isJumpAutoCatchEnabled() { return jumpAutoCatchEnabled; }
    public static boolean isFullHiding() { return fullHiding; }
    public static boolean isSeparationActive() { return separationActive; }
    public static int getSeparationTicksRemaining() { return separationTicksRemaining; }
    /**
     * Integer.MAX_VALUE marks a separation with no timeout that never counts down. With 3 ticks
     * left, the calls leave 2, then 1, then 0, and the third call clears the flag. An active
     * separation already at 0 ends on the first call.
     */
    public static void tickSeparation() {
        if (separationTicksRemaining == Integer.MAX_VALUE) return;
        if (separationTicksRemaining > 0) separationTicksRemaining--;
        if (separationTicksRemaining <= 0 && separationActive) separationActive = false;
    }

    public static SymbioteStrain getStrain() {
        return strain;
    }

    public static BondStage getStage() {
        return stage;
    }

    public static String getVariantId() { return variantId; }
    /**
     * The match is exact and case-sensitive against the stored variant id.
     */
    public static boolean isAllBlack() { return "all_black".equals(variantId); }
    public static int getAllBlackDominion() { return allBlackDominion; }
    public static int getAllBlackAbility() { return allBlackAbility; }
    public static int getAllBlackStoredFollowers() { return allBlackStoredFollowers; }
    public static int getVaelStoredServants() { return vaelStoredServants; }
    public static boolean isVaelExcavationEnabled() { return vaelExcavationEnabled; }
    public static boolean isVaelToxinFocusEnabled() { return vaelToxinFocusEnabled; }
    public static int getSelectedAbility() { return selectedAbility; }
    public static int getColossusBiomass() { return colossusBiomass; }
    public static int getColossusState() { return colossusState; }
    /**
     * Uses the same 0..19 clamp as apply, so 25 becomes 19 and -1 becomes 0.
     */
    public static void setSelectedAbilityClient(int selected) { selectedAbility = Math.max(0, Math.min(19, selected)); }
    /**
     * The coordinates, dimension and variant mean something only while hasLostSymbiote is true.
     * After clear they read 0, an empty string and 0.
     */
    public static boolean hasLostSymbiote() { return lostSymbioteActive; } public static double getLostSymbioteX() { return lostSymbioteX; } public static double getLostSymbioteY() { return lostSymbioteY; } public static double getLostSymbioteZ() { return lostSymbioteZ; } public static String getLostSymbioteDimension() { return lostSymbioteDimension; } public static int getLostSymbioteVariant() { return lostSymbioteVariant; }
}
