/*
 * Keeps a concurrent set of player UUIDs switched on through set; isNoctyra reports membership,
 * set with false removes the id, and clear empties the set.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NoctyraClientCache {
    private static final Set<UUID> NOCTYRA = ConcurrentHashMap.newKeySet();

    private NoctyraClientCache() {
    }

    public static boolean isNoctyra(UUID id) {
        return NOCTYRA.contains(id);
    }

    /**
     * Setting an id that is already in its requested state changes nothing.
     */
    public static void set(UUID id, boolean active) {
        if (active) NOCTYRA.add(id);
        else NOCTYRA.remove(id);
    }

    public static void clear() {
        NOCTYRA.clear();
    }
}
