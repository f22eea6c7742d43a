/*
 * Tracks which player UUIDs are flagged as Nyctus in a concurrent set: set adds or removes an id
 * according to its flag, isNyctus tests membership and clear empties the set.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NyctusClientCache {
    private static final Set<UUID> NYCTUS = ConcurrentHashMap.newKeySet();

    private NyctusClientCache() {}

    public static boolean isNyctus(UUID playerId) {
        return NYCTUS.contains(playerId);
    }

    public static void set(UUID playerId, boolean isNyctus) {
        if (isNyctus) {
            NYCTUS.add(playerId);
        } else {
            NYCTUS.remove(playerId);
        }
    }

    public static void clear() {
        NYCTUS.clear();
    }
}
