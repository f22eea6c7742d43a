/*
 * Stops void damage for players that AllBlackEvents.isAllBlack accepts, and keeps the DESTABILIZED
 * effect from being applied to them. Each handler applies only to ServerPlayer entities and runs
 * the isAllBlack test before anything else.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Cancels void damage and blocks the destabilized effect for All-Black players. */
public final class AllBlackVoidImmunity {
    private AllBlackVoidImmunity() {
    }

    /**
     * True when the damage source has the void damage type from DamageTypes.
     */
    private static boolean voidHit(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268724_);
    }

    /**
     * Cancelling at the attack stage stops the hit before any damage is worked out.
     */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && AllBlackEvents.isAllBlack(player) && voidHit(event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs the same test again at the hurt stage, so void damage is also stopped here if it gets
     * past the attack stage.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && AllBlackEvents.isAllBlack(player) && voidHit(event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * A DENY result on the Applicable event keeps the effect from being added. Any other effect,
     * and every player that fails isAllBlack, is left alone.
     */
    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Applicable event) {
        if (event.getEntity() instanceof ServerPlayer player
                && AllBlackEvents.isAllBlack(player)
                && event.getEffectInstance().m_19544_() == ModEffects.DESTABILIZED.get()) {
            event.setResult(Event.Result.DENY);
        }
    }
}
