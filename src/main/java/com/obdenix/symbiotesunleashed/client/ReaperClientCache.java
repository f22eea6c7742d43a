/*
 * Tracks player UUIDs flagged as Reaper in a concurrent set; set adds or removes an id according
 * to its flag, isReaper tests membership and clear forgets every id.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ReaperClientCache {
    private static final Set<UUID> REAPER = ConcurrentHashMap.newKeySet();

    private ReaperClientCache() {
    }

    public static boolean isReaper(UUID id) {
        return REAPER.contains(id);
    }

    public static void set(UUID id, boolean active) {
        if (active) {
            REAPER.add(id);
        } else {
            REAPER.remove(id);
        }
    }

    public static void clear() {
        REAPER.clear();
    }
}
