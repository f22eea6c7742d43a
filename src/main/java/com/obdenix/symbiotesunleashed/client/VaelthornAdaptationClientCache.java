/*
 * Keeps each player's adaptation values in memory, keyed by UUID, and turns them into short status
 * strings. set clamps every field into a fixed range and then either stores a fresh State or, when
 * every value is zero, drops the player entirely. A second map remembers the bio type that was
 * replaced during a switch between two real bio types. For players with no entry, every getter
 * returns 0 and every status method returns a neutral text. Both maps are ConcurrentHashMaps, so
 * writers and readers need no outside locking.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;

public final class VaelthornAdaptationClientCache
{
    /**
     * Immutable snapshot of one player. set replaces it as a whole, so a reader never sees fields
     * from two different updates mixed together.
     */
    private record State(int progress, int direction, int bioType, int bioProgress,
                         int hybridType, int hybridProgress, int masteryPacked, int mutationMask,
                         int memoryA, int memoryB, int memoryC, int environmentType) {}

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Holds the bio type a player is switching away from. It is present only while such a switch
     * is in progress, and previousBioType reports 0 otherwise.
     */
    private static final Map<UUID, Integer> PREVIOUS_BIO_TYPES = new ConcurrentHashMap<>();

    private VaelthornAdaptationClientCache()
    {
    }

    public static void set(UUID playerId,
                           int progress, int direction,
                           int bioType, int bioProgress,
                           int hybridType, int hybridProgress,
                           int masteryPacked, int mutationMask,
                           int memoryA, int memoryB, int memoryC, int environmentType)
    {
        // A null id is ignored, so no entry is ever created without a key.
        if (playerId == null) {
            return;
        }
        int clampedProgress = Mth.m_14045_(progress, 0, 100);
        int clampedDirection = Mth.m_14045_(direction, -1, 1);
        int clampedBioType = Mth.m_14045_(bioType, 0, 8);
        int clampedBioProgress = Mth.m_14045_(bioProgress, 0, 100);
        int clampedHybridType = Mth.m_14045_(hybridType, 0, 5);
        int clampedHybridProgress = Mth.m_14045_(hybridProgress, 0, 100);

        // Compares against the stored, already clamped type. The old type is kept only when it was
        // real, had progress and is replaced by another real type. For example, type 1 at 60%
        // changing to type 2 stores 1, while type 1 changing to 0 forgets it.
        State prior = STATES.get(playerId);
        if (prior != null && prior.bioType != clampedBioType) {
            if (prior.bioType > 0 && prior.bioProgress > 0 && clampedBioType > 0) {
                PREVIOUS_BIO_TYPES.put(playerId, prior.bioType);
            } else {
                PREVIOUS_BIO_TYPES.remove(playerId);
            }
        }
        // Runs after the switch check, so a switch that arrives already at 100%, or to type 0,
        // leaves nothing remembered.
        if (clampedBioProgress >= 100 || clampedBioType == 0) {
            PREVIOUS_BIO_TYPES.remove(playerId);
        }

        // When everything is zero the entry is removed rather than stored. Getters then return the
        // same zeros from their null branch, and the map does not keep idle players.
        if (clampedProgress == 0 && clampedDirection == 0 && clampedBioType == 0 && clampedBioProgress == 0
            && clampedHybridType == 0 && clampedHybridProgress == 0 && masteryPacked == 0
            && mutationMask == 0 && memoryA == 0 && memoryB == 0 && memoryC == 0 && environmentType == 0) {
            STATES.remove(playerId);
        } else {
            // Negative mastery becomes 0. The mutation mask keeps only bits 1 to 8, so bit 0 and
            // all higher bits are dropped. The memory and environment values are limited to 0..8.
            STATES.put(playerId, new State(clampedProgress, clampedDirection, clampedBioType, clampedBioProgress,
                clampedHybridType, clampedHybridProgress, Math.max(0, masteryPacked), mutationMask & 0x1FE,
                Mth.m_14045_(memoryA, 0, 8), Mth.m_14045_(memoryB, 0, 8),
                Mth.m_14045_(memoryC, 0, 8), Mth.m_14045_(environmentType, 0, 8)));
        }
    }

    public static int progress(UUID playerId)
    {
        State s = STATES.get(playerId);
        return s == null ? 0 : s.progress;
    }

    public static int direction(UUID playerId)
    {
        State s = STATES.get(playerId);
        return s == null ? 0 : s.direction;
    }

    public static int bioType(UUID playerId)
    {
        State s = STATES.get(playerId);
        return s == null ? 0 : s.bioType;
    }

    public static int previousBioType(UUID playerId)
    {
        return PREVIOUS_BIO_TYPES.getOrDefault(playerId, 0);
    }

    public static int bioProgress(UUID playerId)
    {
        State s = STATES.get(playerId);
        return s == null ? 0 : s.bioProgress;
    }

    public static int environmentType(UUID playerId)
    {
        State s = STATES.get(playerId);
        return s == null ? 0 : s.environmentType;
    }

    /**
     * Uses the same 1..8 numbering as bioStatus. Any other value, including 0 for an unknown
     * player, reads as NEUTRAL.
     */
    public static String environmentStatus(UUID playerId)
    {
        int type = environmentType(playerId);
        return switch (type) {
            case 1 -> "THERMAL";
            case 2 -> "FROST";
            case 3 -> "AQUATIC";
            case 4 -> "ARID";
            case 5 -> "END";
            case 6 -> "CAVE";
            case 7 -> "SCULK";
            case 8 -> "DARKNESS";
            default -> "NEUTRAL";
        };
    }


    public static int hybridType(UUID playerId)
    {
        State s = STATES.get(playerId);
        return s == null ? 0 : s.hybridType;
    }

    public static int hybridProgress(UUID playerId)
    {
        State s = STATES.get(playerId);
        return s == null ? 0 : s.hybridProgress;
    }

    public static int mutationMask(UUID playerId)
    {
        State s = STATES.get(playerId);
        return s == null ? 0 : s.mutationMask;
    }

    /**
     * Mastery is packed as eight 3-bit fields, with type 1 in bits 0-2 and type 8 in bits 21-23,
     * so each value is 0..7. For type 3 the shift is 6, so a packed value of 0b101000000 gives 5.
     * Types outside 1..8 give 0.
     */
    public static int mastery(UUID playerId, int type)
    {
        State s = STATES.get(playerId);
        if (s == null || type < 1 || type > 8) return 0;
        return (s.masteryPacked >> ((type - 1) * 3)) & 0x7;
    }

    /**
     * Shows NONE until there is both a type and progress. For example, type 1 at 40% gives
     * "GLACIAL 40%", and at 100% gives just "GLACIAL".
     */
    public static String hybridStatus(UUID playerId)
    {
        int type = hybridType(playerId);
        int p = hybridProgress(playerId);
        if (type == 0 || p <= 0) return "NONE";
        String name = switch (type) {
            case 1 -> "GLACIAL";
            case 2 -> "VOLCANIC";
            case 3 -> "VOIDSTONE";
            case 4 -> "SWAMP";
            case 5 -> "PERMAFROST";
            default -> "NONE";
        };
        return p >= 100 ? name : name + " " + p + "%";
    }

    /**
     * Slots are read in order, and the first empty slot ends the list. So A=2, B=0, C=5 gives
     * "FROST", and C is never shown.
     */
    public static String memoryStatus(UUID playerId)
    {
        State s = STATES.get(playerId);
        if (s == null) return "NONE";
        String a = shortType(s.memoryA), b = shortType(s.memoryB), c = shortType(s.memoryC);
        if (s.memoryA == 0) return "NONE";
        if (s.memoryB == 0) return a;
        if (s.memoryC == 0) return a + " / " + b;
        return a + " / " + b + " / " + c;
    }

    /**
     * Shorter labels than environmentStatus, used so that three of them fit on one line.
     */
    private static String shortType(int type)
    {
        return switch (type) {
            case 1 -> "THERM";
            case 2 -> "FROST";
            case 3 -> "AQUA";
            case 4 -> "ARID";
            case 5 -> "END";
            case 6 -> "CAVE";
            case 7 -> "SCULK";
            case 8 -> "DARKNESS";
            default -> "-";
        };
    }

    /**
     * Unlike hybridStatus, this shows a type even at 0% progress. Type 1 with progress 0 gives
     * "THERMAL 0%".
     */
    public static String bioStatus(UUID playerId)
    {
        int type = bioType(playerId);
        int progress = bioProgress(playerId);
        if (type == 0) {
            return "NONE";
        }
        String name = switch (type) {
            case 1 -> "THERMAL";
            case 2 -> "FROST";
            case 3 -> "AQUATIC";
            case 4 -> "ARID";
            case 5 -> "END";
            case 6 -> "CAVE";
            case 7 -> "SCULK";
            case 8 -> "DARKNESS";
            default -> "NONE";
        };
        return progress >= 100 ? name : name + " " + progress + "%";
    }

    /**
     * The order of checks decides the label. 100% wins over any direction. With p=0, d=1 gives
     * "ADAPTING 0%" but d=-1 gives NORMAL. With p=40, d=0 gives "PAUSED 40%".
     */
    public static String status(UUID playerId)
    {
        int p = progress(playerId);
        int d = direction(playerId);

        if (p >= 100) {
            return "UMBRAL";
        }

        if (p <= 0 && d <= 0) {
            return "NORMAL";
        }

        if (d > 0) {
            return "ADAPTING " + p + "%";
        }

        if (d < 0) {
            return "RESTORING " + p + "%";
        }

        return "PAUSED " + p + "%";
    }

    /**
     * Empties both maps, so every player reads as having no adaptation until set is called again.
     */
    public static void clear()
    {
        STATES.clear();
        PREVIOUS_BIO_TYPES.clear();
    }
}
