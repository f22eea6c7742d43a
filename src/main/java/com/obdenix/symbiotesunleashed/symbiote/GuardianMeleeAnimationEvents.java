/*
 * Passes every melee attack by a server-side player to the network layer as a guardian attack
 * notice, whatever the target or the player's bond state. The annotation registers it on the Forge
 * event bus.
 */
package com.obdenix.symbiotesunleashed.symbiote;

import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends a guardian attack notification when a server player attacks an entity.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardianMeleeAnimationEvents {
    private GuardianMeleeAnimationEvents() {}

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // The type check leaves out any player object that is not a server player, so only the
        // server sends.
        if (event.getEntity() instanceof ServerPlayer player) {
            ModNetwork.sendGuardianAttack(player);
        }
    }
}
