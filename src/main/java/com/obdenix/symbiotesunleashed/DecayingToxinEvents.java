package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Applies the decaying toxin effect, adding to any duration the target already has.
 */
public final class DecayingToxinEvents {
    private DecayingToxinEvents() {}

    /** 10 seconds of toxin per application. */
    public static final int APPLICATION_TICKS = 200;

    /** Additively applies a fresh application's worth of the toxin. Null/dead targets ignored. */
    public static void apply(LivingEntity victim, LivingEntity source) {
        applyStacking(victim, source, APPLICATION_TICKS);
    }

    /** Re-applies the toxin with the existing duration plus the added ticks, capped at Integer.MAX_VALUE. */
    public static void applyStacking(LivingEntity victim, LivingEntity source, int addedTicks) {
        // Zero or negative ticks return before the remove/re-add, so the existing instance stays
        // as it is.
        if (victim == null || !victim.m_6084_() || addedTicks <= 0) return;
        MobEffectInstance existing = victim.m_21124_(ModEffects.DECAYING_TOXIN.get());
        int current = existing == null ? 0 : existing.m_19557_();
        // Saturates instead of overflowing. For example, MAX_VALUE - 100 plus 200 gives MAX_VALUE.
        int next = current > Integer.MAX_VALUE - addedTicks ? Integer.MAX_VALUE : current + addedTicks;
        // Remove and re-add so the combined duration replaces the current instance.
        victim.m_21195_(ModEffects.DECAYING_TOXIN.get());
        // The new instance always has amplifier 0 and takes this source, so any previous amplifier
        // is dropped.
        victim.m_147207_(new MobEffectInstance(
                ModEffects.DECAYING_TOXIN.get(), next, 0, false, true, true), source);
    }
}
