/*
 * Keeps the set of profiles currently marked Viridian, held weakly so that an unreferenced profile
 * can be collected without being unmarked. mark adds or removes and ignores null, while isViridian
 * tests membership; the backing map is synchronized.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class ViridianProfileRegistry {
    private static final Set<SymbioteProfile> VIRIDIAN = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private ViridianProfileRegistry() {
    }

    public static void mark(SymbioteProfile profile, boolean active) {
        if (profile == null) return;
        if (active) {
            VIRIDIAN.add(profile);
        } else {
            VIRIDIAN.remove(profile);
        }
    }

    public static boolean isViridian(SymbioteProfile profile) {
        return profile != null && VIRIDIAN.contains(profile);
    }
}
