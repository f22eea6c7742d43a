/*
 * Forge-bus driver of ClimbingState: runs its tick for every server player at the end of the
 * player tick, releases the runtime on logout, carries the climbing preference over on clone,
 * and drops arms left in the old level after a dimension change. All climbing logic stays in
 * ClimbingState.
 */
package com.obdenix.symbiotesunleashed;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ClimbingEvents {

    private ClimbingEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Server players only, once per tick in the END phase, after movement has been applied.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        ClimbingState.tick(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ClimbingState.onLogout(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer oldPlayer && event.getEntity() instanceof ServerPlayer newPlayer) {
            ClimbingState.onClone(oldPlayer, newPlayer);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ClimbingState.onDimensionChange(player, event.getFrom());
        }
    }
}
