/*
 * Keeps an in-memory set of profiles flagged as Apex, held weakly and behind a synchronized map.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Runtime registry of profiles currently marked as Apex. */
public final class ApexProfileRegistry {
    /**
     * Weak keys let profiles that nothing else still references leave the set without an explicit
     * unmark, and the synchronized map guards add, remove and contains.
     */
    private static final Set<SymbioteProfile> APEX =
        Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private ApexProfileRegistry() {}

    /**
     * A null profile is ignored, and marking twice or unmarking an absent profile changes nothing.
     */
    public static void mark(SymbioteProfile profile, boolean apex) {
        if (profile == null) return;
        if (apex) APEX.add(profile);
        else APEX.remove(profile);
    }

    public static boolean isApex(SymbioteProfile profile) {
        return profile != null && APEX.contains(profile);
    }
}
