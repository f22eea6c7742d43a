/*
 * Holds the set of symbiote profiles currently marked as Vexren, written by mark and queried
 * through isVexren.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class VexrenProfileRegistry {
    private VexrenProfileRegistry() {}

    /**
     * Weak keys let a profile drop out once nothing else references it. The synchronized map
     * guards each add, remove and contains call.
     */
    private static final Set<SymbioteProfile> VEXREN =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    public static void mark(SymbioteProfile profile, boolean active) {
        if (profile == null) {
            return;
        }
        if (active) {
            VEXREN.add(profile);
        } else {
            VEXREN.remove(profile);
        }
    }

    public static boolean isVexren(SymbioteProfile profile) {
        return profile != null && VEXREN.contains(profile);
    }
}
