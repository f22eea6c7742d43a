/*
 * Holds the set of profiles flagged as Tenacity, with per-profile mark and query calls.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * In-memory set of profiles currently marked as Tenacity; profiles are weakly held.
 */
public final class TenacityProfileRegistry {
    /**
     * The synchronized map makes each single add, remove and contains call thread-safe, and weak
     * keys let an entry vanish once nothing else references the profile.
     */
    private static final Set<SymbioteProfile> TENACITY =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private TenacityProfileRegistry() {}

    public static void mark(SymbioteProfile profile, boolean active) {
        // A null profile is ignored, and isTenacity answers false for null.
        if (profile == null) return;
        if (active) TENACITY.add(profile); else TENACITY.remove(profile);
    }

    public static boolean isTenacity(SymbioteProfile profile) {
        return profile != null && TENACITY.contains(profile);
    }
}
