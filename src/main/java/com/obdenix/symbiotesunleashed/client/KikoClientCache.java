/*
 * Static concurrent UUID set. set adds the id when active is true and removes it otherwise, isKiko
 * tests membership, and clear empties the set in one call.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side set of players with Kiko active. */
public final class KikoClientCache {

    private static final Set<UUID> KIKO = ConcurrentHashMap.newKeySet();

    private KikoClientCache() {
    }

    public static boolean isKiko(UUID playerUuid) {
        return KIKO.contains(playerUuid);
    }

    public static void set(UUID playerUuid, boolean active) {
        if (active) {
            KIKO.add(playerUuid);
        } else {
            KIKO.remove(playerUuid);
        }
    }

    public static void clear() {
        KIKO.clear();
    }
}
