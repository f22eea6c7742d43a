package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class IvyVirusEvents {

    public static final int FOCUS_HIT_TICKS = 300;

    private IvyVirusEvents() {}

    /**
     * Adds to the remaining ivy virus duration instead of resetting it, and
     * applies slowness for the same combined duration.
     */
    public static void applyStacking(LivingEntity target, LivingEntity source, int addedTicks) {
        // Non-positive additions, dead targets and Vael entities are ignored.
        if (target == null || !target.m_6084_() || addedTicks <= 0
                || VaelthornVenomAbilities.isVael(target)) return;

        MobEffectInstance existing = target.m_21124_(ModEffects.IVY_VIRUS.get());
        int base = existing == null ? 0 : existing.m_19557_();
        // Saturates instead of overflowing. Example: base Integer.MAX_VALUE - 10 plus 100 stays at
        // Integer.MAX_VALUE.
        int total = base > Integer.MAX_VALUE - addedTicks ? Integer.MAX_VALUE : base + addedTicks;

        // A full replacement is what makes the timer represent combined
        // infection pressure rather than whichever hit happened to be larger.
        target.m_21195_(ModEffects.IVY_VIRUS.get());
        target.m_147207_(new MobEffectInstance(
                ModEffects.IVY_VIRUS.get(), total, 0, false, true, true), source);
        target.m_147207_(new MobEffectInstance(
                MobEffects.f_19597_, total, 0, false, true, true), source);
    }

    /**
     * Keeps slowness in step with the ivy virus duration and deals periodic
     * damage to infected entities.
     */
    @SubscribeEvent
    public static void entityTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || VaelthornVenomAbilities.isVael(entity)) return;

        MobEffectInstance virus = entity.m_21124_(ModEffects.IVY_VIRUS.get());
        if (virus == null) return;
        int duration = virus.m_19557_();
        MobEffectInstance mobility = entity.m_21124_(MobEffects.f_19597_);
        // Slowness is reapplied when it is missing, has a negative amplifier, or trails the virus
        // by more than 5 ticks. The slack stops it being replaced every tick as both count down.
        if (mobility == null || mobility.m_19564_() < 0 ||
                mobility.m_19557_() < duration - 5) {
            entity.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, duration, 0, false, true, true));
        }

        // Damage once per second, offset by entity id so infected entities
        // are not all hurt on the same tick.
        if (entity.f_19797_ % 20 == Math.floorMod(entity.m_19879_(), 20)) {
            // Two damage per second. Example: entity id 43 gives floorMod 3, so it is hurt on
            // ticks where f_19797_ % 20 == 3.
            entity.m_6469_(entity.m_269291_().m_269425_(), 2.0F);
        }
    }
}
