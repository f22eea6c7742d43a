/*
 * Keeps a process-wide set of symbiote profiles flagged as biohazard; mark adds or removes a
 * profile, isBiohazard checks it, and both ignore null.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class BiohazardProfileRegistry {
    /**
     * The weak keys let a profile drop out once nothing else references it, and the synchronized
     * map guards each add, remove and contains call.
     */
    private static final Set<SymbioteProfile> BIOHAZARD =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private BiohazardProfileRegistry() {}

    public static void mark(SymbioteProfile profile, boolean active) {
        if (profile == null) {
            return;
        }
        if (active) {
            BIOHAZARD.add(profile);
        } else {
            BIOHAZARD.remove(profile);
        }
    }

    public static boolean isBiohazard(SymbioteProfile profile) {
        return profile != null && BIOHAZARD.contains(profile);
    }
}
