/*
 * Holds a static concurrent set of UUIDs that set adds to or removes from and isVespera reads; an
 * entry stays until set(id, false) or clear, and adding a present id or removing an absent one
 * changes nothing.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side set of player UUIDs currently marked as Vespera hosts. */
public final class VesperaClientCache {
    private static final Set<UUID> VESPERA = ConcurrentHashMap.newKeySet();

    private VesperaClientCache() {}

    public static boolean isVespera(UUID id) { return VESPERA.contains(id); }

    public static void set(UUID id, boolean active) {
        if (active) {
            VESPERA.add(id);
        } else {
            VESPERA.remove(id);
        }
    }

    public static void clear() { VESPERA.clear(); }
}
