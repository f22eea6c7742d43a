/*
 * Concurrent set of player UUIDs flagged for the biohazard variant, filled through set and read by
 * the client variant checks.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BiohazardClientCache {
    private static final Set<UUID> BIOHAZARD = ConcurrentHashMap.newKeySet();

    private BiohazardClientCache() {}

    public static boolean isBiohazard(UUID id) { return BIOHAZARD.contains(id); }
    /**
     * Adding a present id or removing an absent one changes nothing; a null id throws, since
     * ConcurrentHashMap key sets reject null.
     */
    public static void set(UUID id, boolean active) { if (active) BIOHAZARD.add(id); else BIOHAZARD.remove(id); }
    public static void clear() { BIOHAZARD.clear(); }
}
