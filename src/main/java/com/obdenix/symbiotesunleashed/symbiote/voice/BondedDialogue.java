package com.obdenix.symbiotesunleashed.symbiote.voice;

import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Degrades a fluent line for bonded players with incomplete bond.
 *
 * Below full bond a line is either passed through (with a chance that grows
 * with bond) or reduced to a limited vocabulary: low-value words such as
 * articles, conjunctions, prepositions and pronouns are dropped and the line is
 * capped to a bond-dependent word count. The all-black variant always keeps the
 * fluent line.
 */
public final class BondedDialogue {

    /**
     * Matched against the lowercased word with everything but a-z and apostrophes stripped, so
     * "The," matches "the".
     */
    private static final Set<String> LOW_VALUE = Set.of(
        "a", "an", "the", "and", "or", "but", "to", "of", "in", "on",
        "at", "for", "with", "from", "that", "this", "these", "those",
        "is", "are", "was", "were", "be", "been", "being",
        "i", "you", "we", "it", "they", "them", "our", "your", "my", "me", "us",
        "do", "does", "did", "have", "has", "had",
        "can", "could", "would", "should", "will",
        "just", "very", "than", "as", "if"
    );

    private BondedDialogue() {}

    /**
     * Fluent at full bond; progressively stranger and shorter as bond drops.
     */
    public static String adapt(ServerPlayer player, String fluent) {
        if (player == null || fluent == null || fluent.isBlank()) return fluent;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded()) return fluent;
        if ("all_black".equals(p.variantId)) return fluent; // full form = full comprehensibility
        int bond = BondScale.toPercent(p.bond);
        // Full bond skips the random roll entirely.
        if (bond >= 100) return fluent;
        // Pass-through chance rises steeply with bond. For example, bond 50 gives 0.5^1.45 ≈ 0.37.
        // The 0.02 floor keeps bond 0 fluent 2% of the time.
        double fluentChance = Math.max(0.02, Math.pow(bond / 100.0, 1.45));
        if (player.m_217043_().m_188500_() < fluentChance) return fluent;
        return limitedVocabulary(fluent, bond);
    }

    private static String limitedVocabulary(String fluent, int bond) {
        String clean = fluent.replaceAll("[\\r\\n]+", " ").trim();
        if (clean.isEmpty()) return fluent;
        String[] words = clean.split("\\s+");
        double retainLowValue = bond >= 70 ? 0.90 : bond >= 45 ? 0.72 : bond >= 20 ? 0.50 : 0.18;
        // The ceiling counts kept words, low-value ones included.
        int ceiling = bond >= 70 ? 14 : bond >= 45 ? 10 : bond >= 20 ? 7 : 4;
        List<String> out = new ArrayList<>();
        for (String word : words) {
            String key = word.toLowerCase().replaceAll("[^a-z']", "");
            boolean low = LOW_VALUE.contains(key);
            // Hashing the line, word and kept-count makes keep/drop repeatable for the same line
            // and bond, unlike the fluent roll above.
            int h = Math.abs((clean + "|" + word + "|" + out.size()).hashCode());
            if (!low || (h % 1000) < (int) (retainLowValue * 1000)) out.add(word);
            if (out.size() >= ceiling) break;
        }
        // If every word was dropped, the first word is kept so the result is never empty.
        if (out.isEmpty()) out.add(words[0]);
        // Trailing clause punctuation is removed before a terminal mark is appended. Below bond 45
        // the line ends in "...".
        String result = String.join(" ", out).replaceAll("[,;:]+$", "");
        if (!result.endsWith(".") && !result.endsWith("!") && !result.endsWith("?")) result += bond < 45 ? "..." : ".";
        return result;
    }

}
