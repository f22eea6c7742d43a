/*
 * Which players the client knows to be bonded to Tenacity, as sent by ApexSyncPacket; read by the
 * renderers to pick textures and variants, emptied on logout.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side set of players with Tenacity active. */
public final class TenacityClientCache {

    /**
     * Concurrent set, so lookups and updates need no external locking. Null ids throw
     * NullPointerException because the set rejects null keys.
     */
    private static final Set<UUID> TENACITY = ConcurrentHashMap.newKeySet();

    private TenacityClientCache() {
    }

    public static boolean isTenacity(UUID playerUuid) {
        return TENACITY.contains(playerUuid);
    }

    public static void set(UUID playerUuid, boolean active) {
        if (active) {
            TENACITY.add(playerUuid);
        } else {
            TENACITY.remove(playerUuid);
        }
    }

    public static void clear() {
        TENACITY.clear();
    }
}
