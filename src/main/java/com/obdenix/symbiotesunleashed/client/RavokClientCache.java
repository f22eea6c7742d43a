/*
 * Which players the client knows to be bonded to Ravok, as sent by ApexSyncPacket; read by the
 * renderers to pick textures and variants, emptied on logout.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side set of players with Ravok active. */
public final class RavokClientCache {

    /**
     * Concurrent set, so lookups and updates need no external locking. Null ids throw
     * NullPointerException because the set rejects null keys.
     */
    private static final Set<UUID> RAVOK = ConcurrentHashMap.newKeySet();

    private RavokClientCache() {
    }

    public static boolean isRavok(UUID playerUuid) {
        return RAVOK.contains(playerUuid);
    }

    public static void set(UUID playerUuid, boolean active) {
        if (active) {
            RAVOK.add(playerUuid);
        } else {
            RAVOK.remove(playerUuid);
        }
    }

    public static void clear() {
        RAVOK.clear();
    }
}
