/*
 * Keeps a process-wide set of profiles marked as Nexus, written by mark and read by isNexus. The
 * set is backed by a synchronized WeakHashMap, so access is serialized and a profile drops out
 * once nothing else references it. Null profiles are ignored on both paths.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class NexusProfileRegistry {
    private static final Set<SymbioteProfile> NEXUS =
        Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private NexusProfileRegistry() {
    }

    public static void mark(SymbioteProfile profile, boolean active) {
        if (profile == null) return;
        if (active) {
            NEXUS.add(profile);
        } else {
            NEXUS.remove(profile);
        }
    }

    public static boolean isNexus(SymbioteProfile profile) {
        return (profile != null && NEXUS.contains(profile));
    }
}
