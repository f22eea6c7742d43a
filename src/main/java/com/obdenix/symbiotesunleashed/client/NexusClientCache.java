/*
 * Keeps a concurrent set of player UUIDs switched on through set; isNexus reports membership, set
 * with false removes the id, and clear empties the set.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NexusClientCache {
    private static final Set<UUID> NEXUS = ConcurrentHashMap.newKeySet();

    private NexusClientCache() {
    }

    public static boolean isNexus(UUID id) {
        return NEXUS.contains(id);
    }

    /**
     * Setting an id that is already in its requested state changes nothing.
     */
    public static void set(UUID id, boolean active) {
        if (active) NEXUS.add(id);
        else NEXUS.remove(id);
    }

    public static void clear() {
        NEXUS.clear();
    }
}
