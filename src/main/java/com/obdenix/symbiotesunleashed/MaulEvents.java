/*
 * Applies passive behaviour to server players bonded to a symbiote that SymbioteVariant.forPlayer
 * reports as MAUL. Both handlers use the same gate: a tracked profile must exist and be bonded,
 * and the variant must be MAUL. The tick handler refreshes effects on a fixed schedule and toggles
 * two profile flags based on health. The hurt handler cancels one tagged class of damage.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MaulEvents {
    private MaulEvents() {}

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in two phases, and acting only at END runs the body once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded() || SymbioteVariant.forPlayer(player) != SymbioteVariant.MAUL) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        // Each effect lasts 50 ticks but is refreshed every 20, so it never lapses; each refresh
        // lands 30 ticks before expiry. The flags passed are ambient true, visible false and icon
        // false.
        if (now % 20L == 0L) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 50, 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 50, 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 50, 0, true, false, false));
            player.m_20095_();
        }
        // Because it is tied to now % 40, the 2-point hit lands at most once every 40 ticks while
        // that effect is present.
        if (player.m_21023_(MobEffects.f_19614_) && now % 40L == 0L) {
            player.m_6469_(player.m_269291_().m_269425_(), 2f);
        }
        // Worked threshold: with a maximum of 20, a value of 5 or less sets both flags. Recovering
        // above the threshold clears only bodySeized, so livingArmorActive stays true once this
        // branch has set it.
        if (player.m_21223_() <= player.m_21233_() * 0.25f) {
            p.bodySeized = true;
            p.livingArmorActive = true;
        } else if (p.bodySeized) {
            p.bodySeized = false;
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded() || SymbioteVariant.forPlayer(player) != SymbioteVariant.MAUL) {
            return;
        }
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            event.setCanceled(true);
            player.m_20095_();
        }
    }
}
