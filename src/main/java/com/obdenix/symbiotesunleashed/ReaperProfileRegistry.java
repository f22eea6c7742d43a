/*
 * Tracks which symbiote profiles are in Reaper mode, in a synchronized set with weak keys, so a
 * profile no longer referenced elsewhere can drop out. A null profile is ignored by mark and never
 * counts as Reaper.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class ReaperProfileRegistry {
    private static final Set<SymbioteProfile> REAPER = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    private ReaperProfileRegistry() {}
    public static void mark(SymbioteProfile p, boolean active) { if (p == null) return; if (active) REAPER.add(p); else REAPER.remove(p); }
    public static boolean isReaper(SymbioteProfile p) { return p != null && REAPER.contains(p); }
}
