/*
 * Wardens leave a Virelle host in peace. Virelle moves without sound (VirelleEvents silences its
 * host's sounds) and is immune to sonic harm, so a warden, which hunts by sound, never picks a
 * Virelle-bonded player as its target: the change of target is cancelled.
 */
package com.obdenix.symbiotesunleashed;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class VirelleWardenPeace {

    private VirelleWardenPeace() {
    }

    /**
     * HIGHEST priority, so no lower listener acts on a target the warden will never take.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onWardenTarget(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Warden && event.getNewTarget() instanceof ServerPlayer player
                && VirelleState.isVirelle(player)) {
            event.setCanceled(true);
        }
    }
}
