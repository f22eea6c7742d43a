/*
 * Holds a client-wide set of player UUIDs flagged as APEX, which set updates and isApex queries.
 * The concurrent set lets different threads use it without locking.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side cache of which players are currently transformed into an APEX form.
 */
public final class ApexClientCache {
    private static final Set<UUID> APEX = ConcurrentHashMap.newKeySet();

    private ApexClientCache() {}

    public static boolean isApex(UUID id) {
        return APEX.contains(id);
    }

    /**
     * Adding an id already present or removing one that is absent changes nothing, so repeated
     * updates are harmless.
     */
    public static void set(UUID id, boolean active) {
        if (active) {
            APEX.add(id);
        } else {
            APEX.remove(id);
        }
    }

    public static void clear() {
        APEX.clear();
    }
}
