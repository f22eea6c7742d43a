/*
 * Keeps a concurrent set of player UUIDs: set(id, true) adds the id, set(id, false) removes it,
 * isMirra tests whether it is present, and clear empties the set.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MirraClientCache {

    private static final Set<UUID> MIRRA = ConcurrentHashMap.newKeySet();

    private MirraClientCache() {
    }

    public static boolean isMirra(UUID playerId) {
        return MIRRA.contains(playerId);
    }

    public static void set(UUID playerId, boolean mirra) {
        if (mirra) {
            MIRRA.add(playerId);
        } else {
            MIRRA.remove(playerId);
        }
    }

    public static void clear() {
        MIRRA.clear();
    }
}
