/*
 * Keeps a thread-safe set of entity UUIDs flagged as plasma; set adds the id when active is true
 * and removes it otherwise, isPlasma tests membership and clear empties the set.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlasmaClientCache {
    private static final Set<UUID> PLASMA = ConcurrentHashMap.newKeySet();
    private PlasmaClientCache() {}
    public static boolean isPlasma(UUID id) { return PLASMA.contains(id); }
    public static void set(UUID id, boolean active) { if (active) PLASMA.add(id); else PLASMA.remove(id); }
    public static void clear() { PLASMA.clear(); }
}
