/*
 * Keeps the set of SymbioteProfile objects currently marked Noctyra. The set is weak-keyed and
 * synchronized, so unreferenced profiles drop out without explicit removal. NoctyraEvents marks
 * profiles on every tick, and isNoctyra answers false for null.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class NoctyraProfileRegistry {
    private static final Set<SymbioteProfile> NOCTYRA =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private NoctyraProfileRegistry() {
    }

    public static void mark(SymbioteProfile profile, boolean active) {
        if (profile == null) {
            return;
        }
        if (active) {
            NOCTYRA.add(profile);
        } else {
            NOCTYRA.remove(profile);
        }
    }

    public static boolean isNoctyra(SymbioteProfile profile) {
        return profile != null && NOCTYRA.contains(profile);
    }
}
