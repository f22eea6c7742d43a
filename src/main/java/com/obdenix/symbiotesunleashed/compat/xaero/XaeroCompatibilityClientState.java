/*
 * Keeps one client-side flag that the sync packet sets and the map mixins read to decide whether
 * to hide other players.
 */
package com.obdenix.symbiotesunleashed.compat.xaero;

public final class XaeroCompatibilityClientState {

    /**
     * Volatile so a write made on one thread is seen by reads on any other.
     */
    private static volatile boolean hideOtherPlayers;

    private XaeroCompatibilityClientState() {}

    public static boolean hideOtherPlayers() {
        return hideOtherPlayers;
    }

    public static void setHideOtherPlayers(boolean value) {
        hideOtherPlayers = value;
    }

    public static void clear() {
        hideOtherPlayers = false;
    }
}
