/*
 * Holds the set of player UUIDs flagged as Rayquaza on the client; set adds or removes one, and
 * clear drops them all.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RayquazaClientCache {
    private static final Set<UUID> RAYQUAZA = ConcurrentHashMap.newKeySet();

    private RayquazaClientCache() {
    }

    public static boolean isRayquaza(UUID id) {
        // The set is a ConcurrentHashMap key set, so a null id throws NullPointerException here
        // and in set.
        return RAYQUAZA.contains(id);
    }

    public static void set(UUID id, boolean active) {
        if (active) {
            RAYQUAZA.add(id);
        } else {
            RAYQUAZA.remove(id);
        }
    }

    public static void clear() {
        RAYQUAZA.clear();
    }
}
