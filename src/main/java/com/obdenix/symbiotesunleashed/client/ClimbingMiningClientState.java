/*
 * Keeps one client-side UUID marking the local player as supported. setSupported records the UUID
 * of whoever is the local player at call time, and isSupported accepts only that same player
 * object. Logging out clears the mark, so it never carries into the next session.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class ClimbingMiningClientState {
    /**
     * null means no player is marked.
     */
    private static UUID supportedPlayer;

    private ClimbingMiningClientState() {}

    /** Marks the current local player as supported, or clears the mark. */
    public static void setSupported(boolean supported) {
        Player player = Minecraft.m_91087_().f_91074_;
        // With no local player present, the mark is cleared even when supported is true.
        supportedPlayer = supported && player != null ? player.m_20148_() : null;
    }

    public static boolean isSupported(Player player) {
        return player != null
                && supportedPlayer != null
                && supportedPlayer.equals(player.m_20148_())
                && player == Minecraft.m_91087_().f_91074_;
    }

    @SubscribeEvent
    public static void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        supportedPlayer = null;
    }
}
