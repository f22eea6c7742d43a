/*
 * Keeps a synchronized, weakly keyed set of profiles flagged as Maeve. A profile leaves it when
 * marked false or once it is no longer strongly reachable, and both methods ignore null.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class MaeveProfileRegistry {
    private static final Set<SymbioteProfile> MAEVE = Collections.newSetFromMap(
            Collections.synchronizedMap(new WeakHashMap<>()));

    private MaeveProfileRegistry() {}

    public static void mark(SymbioteProfile profile, boolean maeve) {
        if (profile == null) return;
        if (maeve) MAEVE.add(profile);
        else MAEVE.remove(profile);
    }

    public static boolean isMaeve(SymbioteProfile profile) {
        return profile != null && MAEVE.contains(profile);
    }
}
