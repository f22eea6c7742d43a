/*
 * Keeps a process-wide set of profiles currently marked as Vespera. mark adds or removes a profile
 * and ignores null, and isVespera reports membership.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class VesperaProfileRegistry {
    /**
     * Weak keys let unreferenced profiles drop out on their own; the synchronized wrapper makes
     * each single call atomic.
     */
    private static final Set<SymbioteProfile> ACTIVE = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private VesperaProfileRegistry() {}

    public static void mark(SymbioteProfile profile, boolean active) {
        if (profile == null) return;
        if (active) ACTIVE.add(profile); else ACTIVE.remove(profile);
    }

    public static boolean isVespera(SymbioteProfile profile) {
        return profile != null && ACTIVE.contains(profile);
    }
}
