/*
 * Holds the set of profiles marked as Kiko. KikoState.set and KikoEvents.onPlayerTick add to it,
 * and isKiko reports membership, returning false for null.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class KikoProfileRegistry {
    private static final Set<SymbioteProfile> KIKO =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private KikoProfileRegistry() {
    }

    public static void mark(SymbioteProfile profile, boolean kiko) {
        // A null profile is ignored, so callers may pass an unresolved peek result. Removing a
        // profile that is not in the set does nothing.
        if (profile == null) return;
        if (kiko) KIKO.add(profile);
        else KIKO.remove(profile);
    }

    public static boolean isKiko(SymbioteProfile profile) {
        return profile != null && KIKO.contains(profile);
    }
}
