/*
 * Holds the player UUIDs flagged as Viridian on the client; set adds or removes an id, and the
 * concurrent key set allows reads and writes from different threads.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ViridianClientCache {
    private static final Set<UUID> VIRIDIAN = ConcurrentHashMap.newKeySet();

    private ViridianClientCache() {}

    public static boolean isViridian(UUID id) { return VIRIDIAN.contains(id); }
    public static void set(UUID id, boolean active) {
        if (active) VIRIDIAN.add(id);
        else VIRIDIAN.remove(id);
    }
    public static void clear() { VIRIDIAN.clear(); }
}
