/*
 * Tracks which SymbioteProfile objects are flagged Nyctus. mark adds or removes a profile and
 * ignores null, and isNyctus reports membership, returning false for null.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class NyctusProfileRegistry {
    /**
     * Weak keys let an entry vanish once nothing else references the profile, and membership uses
     * the profile's equals and hashCode.
     */
    private static final Set<SymbioteProfile> NYCTUS = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private NyctusProfileRegistry() {
    }

    public static void mark(SymbioteProfile profile, boolean enabled) {
        if (profile == null) {
            return;
        }
        if (enabled) {
            NYCTUS.add(profile);
        } else {
            NYCTUS.remove(profile);
        }
    }

    public static boolean isNyctus(SymbioteProfile profile) {
        return profile != null && NYCTUS.contains(profile);
    }
}
