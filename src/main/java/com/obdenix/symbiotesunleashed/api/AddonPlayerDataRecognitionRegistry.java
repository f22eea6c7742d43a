/*
 * Links a player name to a registered addon species so that later lookups by username and variant
 * string can return that pairing's dialogue, display name and auto-armor flag. Pairs live in an
 * insertion-ordered map keyed by species ID plus lower-cased player name, guarded by the class
 * lock. Registration requires the species to already exist in AddonSymbioteRegistry, so that
 * registry must be filled first. Every lookup also re-checks the species there and returns null
 * for unknown ones.
 */
package com.obdenix.symbiotesunleashed.api;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * SymbiotesUnleashed PlayerData integration for addon symbiotes.
 *
 * The pairing is two-step: an addon registers its species ID first,
 * then separately maps a PlayerData player name to that same ID.
 */
public final class AddonPlayerDataRecognitionRegistry {
    private AddonPlayerDataRecognitionRegistry() {}

    /**
     * @param skipAutoArmorAt75Percent true means automatic Living Armor activation at
     *     75 percent is skipped for this pairing.
     */
    public record RememberedPair(ResourceLocation speciesId, String playerName, String displayName,
                                 String rememberedDialogue, boolean skipAutoArmorAt75Percent) {
        /**
         * Blank names are rejected before trimming, so a name made only of spaces fails instead of
         * becoming empty. A null dialogue becomes an empty string, which rememberedDialogue later
         * treats as absent.
         */
        public RememberedPair {
            Objects.requireNonNull(speciesId, "speciesId");
            if (playerName == null || playerName.isBlank()) throw new IllegalArgumentException("playerName cannot be blank");
            if (displayName == null || displayName.isBlank()) throw new IllegalArgumentException("displayName cannot be blank");
            playerName = playerName.trim();
            displayName = displayName.trim();
            rememberedDialogue = rememberedDialogue == null ? "" : rememberedDialogue;
        }
    }

    private static final Map<String, RememberedPair> PAIRS = new LinkedHashMap<>();

    /**
     * Only the player name is lower-cased, so species a:b with player Steve gives the key
     * a:b|steve. The species part must already be in ResourceLocation string form to match the key
     * built at registration.
     */
    private static String key(String speciesId, String playerName) {
        return speciesId + "|" + playerName.toLowerCase(Locale.ROOT);
    }

    /** Call after the matching {@link AddonSymbioteRegistry#register} during the addon constructor. */
    public static synchronized void register(RememberedPair pair) {
        Objects.requireNonNull(pair, "pair");
        if (AddonSymbioteRegistry.find(pair.speciesId()) == null) {
            throw new IllegalArgumentException("Register addon species before its PlayerData pair: " + pair.speciesId());
        }
        // The key uses the name after the record's trim, so " Steve " and "steve" collide as
        // duplicates.
        String key = key(pair.speciesId().toString(), pair.playerName());
        if (PAIRS.containsKey(key)) throw new IllegalArgumentException("Duplicate PlayerData pairing: " + key);
        PAIRS.put(key, pair);
    }

    /** @return the registered pair, or null for an invalid/unknown species or player. */
    public static synchronized RememberedPair find(String username, String variantId) {
        // Null or non-namespaced strings return null before any key is built.
        if (username == null || variantId == null || !AddonSymbioteRegistry.isNamespacedId(variantId)) return null;
        if (AddonSymbioteRegistry.find(variantId) == null) return null;
        return PAIRS.get(key(variantId, username));
    }

    /** Whether the player is paired with this addon species. */
    public static boolean matches(String username, String variantId) {
        return find(username, variantId) != null;
    }

    public static boolean skipAutoArmorAt75Percent(String username, String variantId) {
        RememberedPair pair = find(username, variantId);
        return pair != null && pair.skipAutoArmorAt75Percent();
    }

    public static String rememberedDialogue(String username, String variantId) {
        RememberedPair pair = find(username, variantId);
        // Blank dialogue counts as none, so callers get null rather than an empty line.
        return pair == null || pair.rememberedDialogue().isBlank() ? null : pair.rememberedDialogue();
    }

    /** Display name of the first pair registered for this addon species. */
    public static synchronized String displayNameFor(String variantId) {
        if (variantId == null || AddonSymbioteRegistry.find(variantId) == null) return null;
        // Insertion order decides which pair wins when several players are paired with one
        // species.
        for (RememberedPair pair : PAIRS.values()) {
            if (pair.speciesId().toString().equals(variantId)) return pair.displayName();
        }
        // Fall back to the species' own display name.
        AddonSymbioteDefinition species = AddonSymbioteRegistry.find(variantId);
        return species == null ? null : species.displayName();
    }
}
