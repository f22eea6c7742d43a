/*
 * Which players the client knows to wear Faesaral's beast form (variant faesaral, living armor on
 * and beast set, as sent by ApexSyncPacket); read by the first-person arms, emptied on logout.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side set of players whose Faesaral armor is in its beast form. */
public final class FaesaralFormClientCache {

    /**
     * Concurrent set, so lookups and updates need no external locking. Null ids throw
     * NullPointerException because the set rejects null keys.
     */
    private static final Set<UUID> BEAST = ConcurrentHashMap.newKeySet();

    private FaesaralFormClientCache() {
    }

    public static boolean isBeast(UUID playerUuid) {
        return BEAST.contains(playerUuid);
    }

    public static void set(UUID playerUuid, boolean active) {
        if (active) {
            BEAST.add(playerUuid);
        } else {
            BEAST.remove(playerUuid);
        }
    }

    public static void clear() {
        BEAST.clear();
    }
}
