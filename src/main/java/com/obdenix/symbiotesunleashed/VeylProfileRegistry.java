/*
 * Keeps a process-wide set of the profiles currently treated as Veyl. The set is backed by a
 * synchronized WeakHashMap, so entries do not stop profiles from being garbage-collected, and it
 * is guarded for concurrent access. mark ignores null, and isVeyl returns false for null.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class VeylProfileRegistry {
    private static final Set<SymbioteProfile> VEYL = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    private VeylProfileRegistry() {}
    public static void mark(SymbioteProfile profile, boolean active) {
        if (profile == null) return;
        if (active) VEYL.add(profile); else VEYL.remove(profile);
    }
    public static boolean isVeyl(SymbioteProfile profile) { return profile != null && VEYL.contains(profile); }
}
