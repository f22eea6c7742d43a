/*
 * Keeps a static, concurrent set of player UUIDs that are flagged as Juggernaut on the client.
 * set(id, true) adds the id and set(id, false) removes it, so repeated calls are harmless;
 * isJuggernaut tests membership and clear empties the whole set.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class JuggernautClientCache {

    private static final Set<UUID> JUGGERNAUT = ConcurrentHashMap.newKeySet();

    private JuggernautClientCache() {
    }

    public static boolean isJuggernaut(UUID playerId) {
        return JUGGERNAUT.contains(playerId);
    }

    public static void set(UUID playerId, boolean active) {
        if (active) {
            JUGGERNAUT.add(playerId);
        } else {
            JUGGERNAUT.remove(playerId);
        }
    }

    public static void clear() {
        JUGGERNAUT.clear();
    }

}
