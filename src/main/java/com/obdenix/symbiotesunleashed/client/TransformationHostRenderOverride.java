/*
 * Provides two visibility checks for drawing a player during transformations.
 */
package com.obdenix.symbiotesunleashed.client;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Host-renderer visibility checks used during transformations.
 */
public final class TransformationHostRenderOverride {
    private TransformationHostRenderOverride() {
    }

    public static boolean isTemporarilyHidden(AbstractClientPlayer player) {
        return false;
    }

    /**
     * A null player gives false; otherwise the result is the negation of the player's m_20145_
     * check.
     */
    public static boolean canRenderSymbioteLayer(AbstractClientPlayer player) {
        return player != null && !player.m_20145_();
    }
}
