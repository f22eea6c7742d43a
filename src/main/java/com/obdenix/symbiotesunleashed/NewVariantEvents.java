/*
 * Applies per-variant passive effects and damage changes to bonded symbiote hosts on the server.
 * Both handlers look up the player's profile through SymbioteTracker and stop unless it exists and
 * its stage reports bonded. They then branch on SymbioteVariant.forPlayer. The tick handler
 * applies timed effects for NETHERRACK and ECLIPSE, and the hurt handler cancels or scales
 * incoming damage for NETHERRACK, DESICORIAN and ECLIPSE. Other variants pass through both
 * handlers unchanged.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class NewVariantEvents {
    private NewVariantEvents() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a server player is handled, so the body runs once per player tick
        // rather than once per phase.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
            return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded())
            return;
        SymbioteVariant v = SymbioteVariant.forPlayer(player);
        // Game time drives the modulo gates below: a 20-tick gate fires at times 0, 20, 40 and so
        // on, and the 40-tick gate fires on every second one of those.
        long now = player.m_284548_().m_46467_();
        if (v == SymbioteVariant.NETHERRACK) {
            // Once a second: refresh passive effects, put out fire, and grant fire resistance in lava.
            if (now % 20L == 0L) {
                // Each effect lasts 50 ticks but is reapplied every 20, so it stays on without
                // gaps while the variant and bond hold, and lapses within 50 ticks once either
                // ends.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 50, 0, true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 0, true, false, false));
                player.m_20095_();
                if (player.m_20077_())
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 240, 0, true, false, false));
            }
            // Fires only on game times divisible by 40, so this branch deals 1.5 damage at most
            // once per 40 ticks while its condition holds, and adds a 60-tick effect at amplifier
            // 1.
            if (player.m_20070_() && now % 40L == 0L) {
                player.m_6469_(
                    player.m_269291_().m_269063_(), 1.5F);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, true, false, false));
            }
        } else if (v == SymbioteVariant.ECLIPSE && p.livingArmorActive && now % 20L == 0L) {
            // Eclipse effects applied while living armor is active.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 50, 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 50, 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 0, true, false, false));
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded())
            return;
        SymbioteVariant v = SymbioteVariant.forPlayer(player);
        // The message id is lowercased with Locale.ROOT so the substring checks don't depend on
        // case or the default locale; any id containing sonic or sound counts as sonic.
        String id = event.getSource().m_19385_().toLowerCase(Locale.ROOT);
        boolean sonic = (id.contains("sonic") || id.contains("sound"));
        if (v == SymbioteVariant.NETHERRACK && event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            // Netherrack hosts ignore fire damage and are extinguished.
            event.setCanceled(true);
            player.m_20095_();
        } else if (v == SymbioteVariant.DESICORIAN) {
            // For DESICORIAN, sonic damage is cancelled outright and takes precedence; only
            // non-sonic damage carrying the tag is scaled, so 4.0 becomes 6.0.
            if (sonic) {
                event.setCanceled(true);
            } else if (event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
                event.setAmount(event.getAmount() * 1.5F);
            }
        } else if (v == SymbioteVariant.ECLIPSE && (
            event.getSource().m_269533_(DamageTypeTags.f_268745_) || sonic)) {
            // ECLIPSE takes 1.5 times the damage from either kind of source and has no
            // cancellation path.
            event.setAmount(event.getAmount() * 1.5F);
        }
    }
}
