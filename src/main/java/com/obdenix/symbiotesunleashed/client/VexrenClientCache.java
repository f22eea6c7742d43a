/*
 * Holds a static concurrent set of UUIDs that set adds to or removes from and isVexren reads; an
 * entry stays until set(id, false) or clear, and adding a present id or removing an absent one
 * changes nothing.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side set of player UUIDs currently marked as Vexren hosts. */
public final class VexrenClientCache {
    private static final Set<UUID> VEXREN = ConcurrentHashMap.newKeySet();

    private VexrenClientCache() {}

    public static boolean isVexren(UUID id) { return VEXREN.contains(id); }

    public static void set(UUID id, boolean active) {
        if (active) {
            VEXREN.add(id);
        } else {
            VEXREN.remove(id);
        }
    }

    public static void clear() { VEXREN.clear(); }
}
