/*
 * Tracks which symbiote profiles count as Juggernaut. JuggernautState.set fills and empties this
 * weakly keyed set, and KikoEvents.onPlayerTick empties it each tick while Kiko is active.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class JuggernautProfileRegistry {
    /**
     * Weak keys let an entry disappear once nothing else holds the profile. Each add, remove or
     * contains goes through the synchronized map's lock.
     */
    private static final Set<SymbioteProfile> JUGGERNAUT =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private JuggernautProfileRegistry() {}

    public static void mark(SymbioteProfile profile, boolean active) {
        if (profile == null) return;
        if (active) {
            JUGGERNAUT.add(profile);
        } else {
            JUGGERNAUT.remove(profile);
        }
    }

    public static boolean isJuggernaut(SymbioteProfile profile) {
        return profile != null && JUGGERNAUT.contains(profile);
    }
}
