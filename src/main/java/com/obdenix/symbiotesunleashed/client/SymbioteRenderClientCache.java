/*
 * Keeps the symbiote render state the client last received for each player, keyed by player UUID
 * in a concurrent map. set stores or drops an entry, the getters return defaults for players with
 * no entry, and clear drops everything. Static tables of variant names decide which variants count
 * as full-body or Guardian-family.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side cache of each player's symbiote render state. */
public final class SymbioteRenderClientCache {
    /**
     * Variant id, living-armor flag and tentacle pattern id stored for one player.
     */
    private record State(String variantId, boolean livingArmor, int tentaclePatternId) {}

    /**
     * A concurrent map, so entries can be written and read from different threads without extra
     * locking.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private SymbioteRenderClientCache() {
    }

    public static void set(UUID playerId, String variantId, boolean livingArmor, int tentaclePatternId) {
        if (playerId == null) return;
        // A null variant is stored as an empty string, so getVariantId never returns null.
        String safe = variantId == null ? "" : variantId;
        // A blank variant without living armor removes the entry, so later reads fall back to "",
        // -1 and false.
        if (safe.isBlank() && !livingArmor) {
            STATES.remove(playerId);
        } else {
            STATES.put(playerId, new State(safe, livingArmor, tentaclePatternId));
        }
    }

    public static boolean isLivingArmorActive(UUID playerId) {
        State s = STATES.get(playerId);
        return s != null && s.livingArmor();
    }

    public static int getTentaclePatternId(UUID playerId) {
        State s = STATES.get(playerId);
        // -1 means no state is stored for the player.
        return s == null ? -1 : s.tentaclePatternId();
    }

    public static String getVariantId(UUID playerId) {
        State s = STATES.get(playerId);
        return s == null ? "" : s.variantId();
    }

    public static boolean isBasicGuardianArmor(UUID playerId) {
        State s = STATES.get(playerId);
        // Needs living armor and the exact id "guardian"; other Guardian-family variants do not
        // match.
        return s != null && s.livingArmor() && "guardian".equals(s.variantId());
    }

    public static boolean isAgentArmor(UUID playerId) {
        State s = STATES.get(playerId);
        return s != null && s.livingArmor() && "agent".equals(s.variantId());
    }

    public static boolean isFullBodyLivingArmorVariant(String rawVariantId) {
        // The match is exact and case-sensitive; null is treated as "" and gives false.
        return switch (rawVariantId == null ? "" : rawVariantId) {
            case "guardian", "viridian", "virelle", "netherrack", "eclipse", "rose",
                 "voidborn", "praetyr", "biohazard", "predator", "juggernaut", "nyctus",
                 "royal",
                 "reaper", "vharaxis", "cyanide", "maul", "vespera", "orryx", "maeve",
                 "veyl", "nexus", "desicorian", "mirra", "plasma", "thalasel", "hybrid", "all_black",
                 "faesaral" -> true;
            default -> false;
        };
    }

    public static boolean shouldRepositionLivingArmorTendrils(UUID playerId) {
        State s = STATES.get(playerId);
        if (s == null || !s.livingArmor()) return false;
        // Only Guardian-family variants and Void-Born reposition their tendrils.
        return isGuardianFamilyVariant(s.variantId()) || "voidborn".equals(s.variantId());
    }

    /**
     * All six ids here also appear in the full-body list above.
     */
    public static boolean isGuardianFamilyVariant(String rawVariantId) {
        return switch (rawVariantId == null ? "" : rawVariantId) {
            case "guardian", "viridian", "virelle", "netherrack", "eclipse", "rose" -> true;
            default -> false;
        };
    }

    public static void clear() {
        STATES.clear();
    }
}
