/*
 * Multiplies a player's block-breaking speed by five when the climbing state reports the player as
 * supported for mining. Server players are checked against ClimbingState, and other players
 * against the client-side climbing state.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.client.ClimbingMiningClientState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class ClimbingMiningEvents {

    private ClimbingMiningEvents() {
    }

    /**
     * LOWEST priority makes this run after handlers of higher priority, so the factor applies to
     * their final speed: 2.0 becomes 10.0.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        // Any of these player checks, or a speed of zero or less, leaves the event untouched.
        if (player == null || player.m_20096_() || player.m_7500_()
                || player.m_5833_() || !player.m_150110_().f_35935_
                || event.getNewSpeed() <= 0.0F) {
            return;
        }
        boolean supported;
        if (player instanceof ServerPlayer serverPlayer) {
            supported = ClimbingState.isSupportedForMining(serverPlayer);
        } else {
            // A non-server player only counts when the level's f_46443_ flag is set.
            supported = player.m_9236_().f_46443_
                    && ClimbingMiningClientState.isSupported(player);
        }
        if (supported) {
            event.setNewSpeed(event.getNewSpeed() * 5.0F);
        }
    }
}
