/*
 * Tracks which SymbioteProfile objects are Rayquaza in a synchronized set with weak keys, so an
 * entry drops out once the profile is no longer referenced elsewhere. Membership follows the
 * profile's equals and hashCode.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class RayquazaProfileRegistry {
    private static final Set<SymbioteProfile> RAYQUAZA =
        Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private RayquazaProfileRegistry() {}

    public static void mark(SymbioteProfile profile, boolean active) {
        if (profile == null) return;
        if (active) RAYQUAZA.add(profile);
        else RAYQUAZA.remove(profile);
    }

    public static boolean isRayquaza(SymbioteProfile profile) {
        return profile != null && RAYQUAZA.contains(profile);
    }
}
