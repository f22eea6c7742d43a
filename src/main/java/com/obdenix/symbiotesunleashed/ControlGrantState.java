package com.obdenix.symbiotesunleashed;

import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player control-grant flag, stored in the player's persistent data.
 */
public final class ControlGrantState {
    /**
     * NBT key stored on the player's persistent data that indicates the player has granted the
     * symbiote control.
     */
    public static final String KEY = "symexp_control_given";

    private ControlGrantState() {}

    public static boolean isGranted(ServerPlayer player) {
        // A null player counts as not granted.
        return player != null && player.getPersistentData().m_128471_(KEY);
    }

    public static void setGranted(ServerPlayer player, boolean granted) {
        if (player == null) return;
        // This key is separate from rayquaza_control_given, which toggle mirrors only for marked
        // players.
        player.getPersistentData().m_128379_(KEY, granted);
    }
}
