/*
 * Tracks player UUIDs flagged as Rook in a concurrent set; set adds the id on true and removes it
 * on false, isRook tests membership and clear forgets them all.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RookClientCache {
    private static final Set<UUID> ROOK = ConcurrentHashMap.newKeySet();

    private RookClientCache() {
    }

    public static boolean isRook(UUID id) {
        return ROOK.contains(id);
    }

    public static void set(UUID id, boolean active) {
        if (active) {
            ROOK.add(id);
        } else {
            ROOK.remove(id);
        }
    }

    public static void clear() {
        ROOK.clear();
    }
}
