package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Runtime classification for the Plasma buff. The NBT flag is saved; this set is only a tick cache. */
public final class PlasmaProfileRegistry {
    /**
     * Weak keys let dropped profiles be collected without an explicit unmark; the synchronized map
     * guards concurrent access.
     */
    private static final Set<SymbioteProfile> PLASMA = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    private PlasmaProfileRegistry() {}
    public static void mark(SymbioteProfile profile, boolean plasma) {
        // Null is ignored, so callers can pass an unresolved profile.
        if (profile == null) return;
        if (plasma) PLASMA.add(profile); else PLASMA.remove(profile);
    }
    public static boolean isPlasma(SymbioteProfile profile) {
        return profile != null && PLASMA.contains(profile);
    }
}
