/*
 * Defines a harmful effect that applies a −15% total multiplier to one attribute. Each server tick
 * it also deals periodic damage that stops at 1 health, drains a little exhaustion from players
 * and keeps nausea running. Damage is 16 rather than 6 when the server-side symbiote tracker
 * reports the player's stage as bonded. Because m_6584_ returns true, the tick method runs every
 * tick, and the 25-tick check paces the damage.
 */
package com.obdenix.symbiotesunleashed.symbiote.effect;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class DecayingToxinEffect extends MobEffect {

    public DecayingToxinEffect() {
        super(MobEffectCategory.HARMFUL, 0x4E8E35);
        // MULTIPLY_TOTAL with -0.15 scales the attribute's final value by 0.85. The UUID string
        // identifies this modifier so it can be removed when the effect ends.
        this.m_19472_(Attributes.f_22279_,
                "6D550E42-5D68-4D36-BD49-7C61C3D4A9A1",
                -0.15D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    // ----------------------------------------------------------------------
    // APPLY EFFECT
    // ----------------------------------------------------------------------
    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {

        if (entity.m_9236_().f_46443_)
            return; // Server-side only

        // --------------------------------------------------------------
        // 1. Internal bleeding / rot pulses
        //
        // Unbonded: up to 6 HP.
        // Bonded stage: up to 16 HP.
        // Applied every 25 ticks (1.25 seconds).
        // Never kills.
        // --------------------------------------------------------------
        if (entity.f_19797_ % 25 == 0 && entity.m_21223_() > 1.0F) {

            // Non-players, and players whose stage is not bonded, take the lower amount.
            boolean bonded = false;

            // Server-side bonded detection (SymbioteTracker is server-authoritative)
            if (entity instanceof ServerPlayer sp) {
                var st = SymbioteTracker.get(sp.m_284548_())
                        .getOrLoad(sp);
                bonded = st.stage.isBonded();
            }

            float dmg = bonded ? 16f : 6f;
            // Damage is capped at health minus 1, so a pulse never drops the target below 1
            // health; 5 health while bonded gives min(16, 4) = 4. Timing uses the entity's own
            // tick count, so the first pulse can land anywhere within 25 ticks of the effect
            // starting.
            entity.m_6469_(entity.m_269291_().m_269425_(), Math.min(dmg, entity.m_21223_() - 1.0F));
        }

        // --------------------------------------------------------------
        // 2. Hunger malus
        //
        // A tiny, continuous exhaustion drain for players.
        // --------------------------------------------------------------
        if (entity instanceof Player player) {
            // This runs every tick, so the drain adds up to 0.2 exhaustion per second.
            player.m_36399_(0.01F);
        }

        // --------------------------------------------------------------
        // 3. Keep nausea topped up
        // --------------------------------------------------------------
        MobEffectInstance nausea = entity.m_21124_(MobEffects.f_19604_);
        // Refreshing only when under 20 ticks remain keeps nausea from expiring without restarting
        // it every tick. The refresh lasts 30 ticks at level 0, with particles and icon shown.
        if (nausea == null || nausea.m_19557_() < 20) {
            entity.m_7292_(
                    new MobEffectInstance(
                            MobEffects.f_19604_,
                            30, 0,
                            false, true, true
                    )
            );
        }
    }

    // ----------------------------------------------------------------------
    // Allow repeated application every tick
    // ----------------------------------------------------------------------
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returning true whatever the duration and amplifier leaves all pacing to the tick method.
        return true;
    }

    /**
     * An empty list means no item, milk included, clears this effect.
     */
    @Override public List<ItemStack> getCurativeItems() { return Collections.emptyList(); }
}
