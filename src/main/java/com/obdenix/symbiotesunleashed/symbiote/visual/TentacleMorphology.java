/*
 * Maps a symbiote variant and an entity UUID to a stable tendril style index and its display name.
 * styleCount picks the size of the name list for the variant's mob phenotype, styleFor hashes the
 * UUID into that range, and name turns the index back into a label. VHARAXIS and PRAETYR have no
 * list and always get their own fixed name.
 */
package com.obdenix.symbiotesunleashed.symbiote.visual;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import java.util.UUID;

/** Deterministic, per-instance morphology for mob tendrils. */
public final class TentacleMorphology {
    /**
     * Returned by styleFor when a variant has no style list or the identity is null; name treats
     * any negative style as "Standard".
     */
    public static final int NONE = -1;
    private TentacleMorphology() {}
    /**
     * Array position is the style index, so reordering or inserting entries changes the name that
     * existing UUIDs resolve to, because styleFor picks by modulo the length.
     */
    private static final String[] GUARDIAN = {"Shield Tendrils","Hammer Tips","Root Tendrils","Armored Plates","Bulwark Arms","Anchor Tips","Rounded Crown","Braided Tendril","Knuckle Nodes","Guardian Hands","Shell Tendrils","Titan Tendrils"};
    private static final String[] PREDATOR = {"Raptor Claws","Harpoon Tendrils","Blade Tendrils","Whip Tendrils","Saw Ridges","Stinger Tip","Hook Tendrils","Scythe Tendrils","Ripper Fork","Spined Tendrils","Needle Cluster","Bone-Spear","Chain Whip","Mantis Blade","Fang Tip","Needle Whip"};
    private static final String[] ROYAL = {"Crown Tendrils","Blade Ridges","Forked Tips","Segmented Living Armor","Controlled Curves","Crown Fan","Vein Channels","Spear Tip"};
    private static final String[] ANOMALY = {"Asymmetrical","Split Tendrils","Micro-Tendrils","Glitching Shape","Broken Silhouette","False Joints","Triple Tips","Pulsating Nodes","Unstable Veins","Inner Tendril","Extreme Waviness","Unsynchronized Motion"};
    private static final String[] NEGATIVE = {"Bone-Smooth","Black Underside","Fingered Tips","Extraction Ribbons","Hollow Tip","Constrictor Coils","Bleaching Contact","Absorption Veins","Low Hanging Mantle","Flat Ribbon","Hookless","Healing Form"};

    public static int styleCount(SymbioteVariant variant) {
        // Zero styles here is what makes styleFor return NONE for these cases.
        if (variant == null || variant == SymbioteVariant.VHARAXIS || variant == SymbioteVariant.PRAETYR) return 0;
        return switch (variant.mobPhenotype()) { case GUARDIAN -> GUARDIAN.length; case PREDATOR -> PREDATOR.length; case ROYAL -> ROYAL.length; case ANOMALIES -> ANOMALY.length; case NEGATIVE -> NEGATIVE.length; default -> 0; };
    }

    public static int styleFor(SymbioteVariant variant, UUID identity) {
        int count = styleCount(variant);
        if (count <= 0 || identity == null) return NONE;
        // Both UUID halves feed the hash; rotating the low half stops a UUID with equal halves
        // from cancelling to zero.
        long mix = identity.getMostSignificantBits() ^ Long.rotateLeft(identity.getLeastSignificantBits(), 23);
        // The shift, xor and multiply steps spread every input bit across the word, so UUIDs that
        // differ in only a few bits still land on different styles.
        mix ^= mix >>> 33; mix *= 0xff51afd7ed558ccdL; mix ^= mix >>> 33;
        // Folds the high 32 bits into the low ones; floorMod keeps the result in [0, count) even
        // for a negative int, e.g. -5 with count 12 gives 7.
        return Math.floorMod((int) (mix ^ (mix >>> 32)), count);
    }

    public static String name(SymbioteVariant variant, int style) {
        if (variant == null) return "Standard";
        if (variant == SymbioteVariant.VHARAXIS) return "Vharaxis Harpoon";
        if (variant == SymbioteVariant.PRAETYR) return "Thorned Vine";
        if (style < 0) return "Standard";
        String[] names = switch (variant.mobPhenotype()) { case GUARDIAN -> GUARDIAN; case PREDATOR -> PREDATOR; case ROYAL -> ROYAL; case ANOMALIES -> ANOMALY; case NEGATIVE -> NEGATIVE; default -> null; };
        // Any style past the list end falls back too, e.g. index 12 for a GUARDIAN variant, whose
        // list holds indexes 0 to 11.
        return names != null && style < names.length ? names[style] : "Standard";
    }
}
