/*
 * Builds and decodes hybrid symbiote genomes from two parent variants. create writes an NBT tag
 * with both parents, a seed, clamped stability, the four parent colours shuffled by the seed, and
 * a pattern index of 0–5. profileId packs the variant ids and the seed into a "|"-separated
 * string, and the decoders rebuild palette and pattern from that string alone by replaying the
 * same random sequence as create: one boolean draw, three shuffle draws, then the pattern draw.
 * Changing the draw order in create breaks every id-based decoder.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

/**
 * Hybrid genome built from both parents. Colours are never mixed or averaged;
 * the hybrid palette is the four parent colours in seed-selected order.
 */
public final class HybridGenome {
    public static final String PREFIX = "hybrid|";

    private HybridGenome() {}

    public static CompoundTag create(SymbioteVariant parentA, SymbioteVariant parentB,
                                     long seed, int stability) {
        CompoundTag tag = new CompoundTag();
        RandomSource random = RandomSource.m_216335_(seed);
        // This boolean must stay the first draw from the seeded source; the id decoders discard
        // one boolean to stay in step.
        boolean swap = random.m_188499_();
        SymbioteVariant dominant = swap ? parentB : parentA;
        SymbioteVariant recessive = swap ? parentA : parentB;
        int[] palette = {
                parentA.primaryColor(), parentA.secondaryColor(),
                parentB.primaryColor(), parentB.secondaryColor()
        };
        shuffle(palette, random);

        tag.m_128359_("ParentA", parentA.mobPhenotype().name());
        tag.m_128359_("ParentB", parentB.mobPhenotype().name());
        tag.m_128359_("ParentVariantA", parentA.id());
        tag.m_128359_("ParentVariantB", parentB.id());
        tag.m_128359_("Dominant", dominant.mobPhenotype().name());
        tag.m_128359_("Secondary", recessive.mobPhenotype().name());
        tag.m_128356_("PatternSeed", seed);
        // Stability is clamped to 0–100; for example, 150 is stored as 100 and -5 as 0.
        tag.m_128405_("Stability", Math.max(0, Math.min(100, stability)));
        tag.m_128405_("Color0", palette[0]);
        tag.m_128405_("Color1", palette[1]);
        tag.m_128405_("Color2", palette[2]);
        tag.m_128405_("Color3", palette[3]);
        // This is the fifth draw, after the boolean and the three shuffle draws; profilePattern
        // reproduces it in that position.
        tag.m_128405_("Pattern", random.m_188503_(6));
        return tag;
    }

    // Fisher-Yates: expression order is selected without blending pigments.
    private static void shuffle(int[] palette, RandomSource random) {
        for (int i = palette.length - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            int temporary = palette[i];
            palette[i] = palette[j];
            palette[j] = temporary;
        }
    }

    public static String profileId(CompoundTag tag) {
        // A null or empty tag yields a bare "hybrid" with no prefix, so the decoders below return
        // their fallbacks for it.
        if (tag == null || tag.m_128456_()) return "hybrid";
        // The seed is written as unsigned base 36 so negative seeds round-trip; -1 becomes the
        // base-36 form of 2^64−1, and parseUnsignedLong reads it back as -1.
        return PREFIX + tag.m_128461_("ParentVariantA") + "|" +
                tag.m_128461_("ParentVariantB") + "|" +
                Long.toUnsignedString(tag.m_128454_("PatternSeed"), 36);
    }

    public static String phenotypeLabel(String profileId) {
        if (profileId == null || !profileId.startsWith(PREFIX)) return "Hybrid";
        // parts[0] is the "hybrid" prefix text and parts[1] and [2] are the parent variant ids; an
        // unknown id falls back to prettifying the raw id text.
        String[] parts = profileId.split("\\|");
        if (parts.length < 3) return "Hybrid";
        SymbioteVariant variantA = SymbioteVariant.byId(parts[1]);
        SymbioteVariant variantB = SymbioteVariant.byId(parts[2]);
        String a = variantA == null ? pretty(parts[1]) : pretty(variantA.mobPhenotype().name());
        String b = variantB == null ? pretty(parts[2]) : pretty(variantB.mobPhenotype().name());
        return "Hybrid | " + a + "/" + b;
    }

    public static int[] paletteFromProfileId(String profileId) {
        int[] fallback = {0x7A2BCB, 0xD8A83D, 0x202020, 0xF0F0F0};
        if (profileId == null || !profileId.startsWith(PREFIX)) return fallback;
        String[] parts = profileId.split("\\|");
        // Both parents must resolve, otherwise the fixed fallback palette is used because the real
        // colours cannot be recovered.
        if (parts.length < 4) return fallback;
        SymbioteVariant variantA = SymbioteVariant.byId(parts[1]);
        SymbioteVariant variantB = SymbioteVariant.byId(parts[2]);
        if (variantA == null || variantB == null) return fallback;
        int[] palette = {
                variantA.primaryColor(), variantA.secondaryColor(),
                variantB.primaryColor(), variantB.secondaryColor()
        };
        long seed;
        try { seed = Long.parseUnsignedLong(parts[3], 36); }
        catch (Exception ignored) { seed = profileId.hashCode(); }
        RandomSource random = RandomSource.m_216335_(seed);
        // Discards the dominance draw so the shuffle below consumes the same values as shuffle did
        // in create.
        random.m_188499_();
        for (int i = palette.length - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            int temporary = palette[i];
            palette[i] = palette[j];
            palette[j] = temporary;
        }
        return palette;
    }

    public static int profilePattern(String profileId) {
        if (profileId == null) return 0;
        String[] parts = profileId.split("\\|");
        if (parts.length < 4) return 0;
        try {
            RandomSource random = RandomSource.m_216335_(Long.parseUnsignedLong(parts[3], 36));
            random.m_188499_();
            // Shuffling a throwaway array only burns the three shuffle draws, so the next value
            // equals create's Pattern.
            shuffle(new int[4], random);
            return random.m_188503_(6);
        }
        catch (Exception ignored) { return Math.floorMod(profileId.hashCode(), 6); }
    }

    public static int profilePrimaryColor(String profileId) {
        return paletteFromProfileId(profileId)[0];
    }

    private static String pretty(String value) {
        if (value == null || value.isBlank()) return "Unknown";
        String lower = value.toLowerCase(Locale.ROOT);
        // Only the first character is uppercased; for example, "GOLDEN_KNIGHT" becomes
        // "Golden_knight".
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
