/*
 * Tracks the profiles in Rook form for isRook; RookState.set and the Rook tick handler add and
 * remove them.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Runtime set of profiles currently in ROOK form, weakly keyed and synchronized.
 */
public final class RookProfileRegistry {
    /**
     * Weak keys let an unreferenced profile drop out, and the synchronized map guards concurrent
     * calls.
     */
    private static final Set<SymbioteProfile> ROOK =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private RookProfileRegistry() {}

    public static void mark(SymbioteProfile p, boolean active) {
        if (p == null) return;
        if (active) ROOK.add(p);
        else ROOK.remove(p);
    }

    public static boolean isRook(SymbioteProfile p) {
        return p != null && ROOK.contains(p);
    }
}
