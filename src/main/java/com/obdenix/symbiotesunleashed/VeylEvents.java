/*
 * Drives the per-tick and damage-time behaviour of players flagged as Veyl, sharing state through
 * VeylState's persistent-data keys and the player's SymbioteProfile. At the end of each server
 * player tick, it re-registers the profile, drops any punishment once bond reaches the late
 * threshold, and pulses active punishment. Once every 20 ticks it also drains stamina and commands
 * nearby symbiote masses. onDemandIgnored opens a punishment window that tickPunishment then
 * consumes. At the lowest priority, onIncomingDamage scales fire and sonic damage, and sonic
 * damage forces a temporary separation. Changes to the profile are saved through
 * SymbioteTracker.persist, and the ones that change abilities are also synced to the client.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VeylEvents {
    private VeylEvents() {}

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server side is handled, so each player is processed once per
        // tick and never on the client.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        if (!VeylState.isMarked(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        // Re-adding the profile every tick keeps the weak registry pointing at whichever profile
        // instance the tracker currently returns.
        VeylProfileRegistry.mark(profile, true);
        long now = level.m_46467_();
        // Once bond reaches the late threshold, both punishment keys are erased, so no window
        // started earlier can keep pulsing.
        if (profile.bond >= ApexConfig.i("veyl.lateBondThreshold")) {
            player.getPersistentData().m_128473_(VeylState.PUNISH_UNTIL);
            player.getPersistentData().m_128473_(VeylState.LAST_PUNISH_HIT);
        }
        tickPunishment(player, level, profile, now);
        // Both once-per-second checks run on the same tick, whenever the game time is a multiple
        // of 20. Energy is charged before authority.
        if (now % 20L == 0L) tickEnergyCost(player, level, profile);
        if (now % 20L == 0L) tickRoyalAuthority(player, level, profile, now);
    }

    public static void onDemandIgnored(ServerPlayer player, SymbioteProfile profile) {
        if (player == null || profile == null || !VeylState.isMarked(player)) return;
        // Players at or past the late bond threshold are exempt, so ignoring a demand starts no
        // window and adds no stress for them.
        if (profile.bond >= ApexConfig.i("veyl.lateBondThreshold")) return;
        long now = player.m_284548_().m_46467_();
        // The window runs from now for the configured duration, floored at 1 tick. For example, at
        // tick 1000 with 200 ticks it lasts until tick 1200.
        player.getPersistentData().m_128356_(VeylState.PUNISH_UNTIL, now + Math.max(1, ApexConfig.i("veyl.punishmentDurationTicks")));
        // The last hit is backdated by one full pulse, so the pulse gap is already met and the
        // first punishment lands on the next tick instead of one interval later.
        player.getPersistentData().m_128356_(VeylState.LAST_PUNISH_HIT, now - Math.max(1, ApexConfig.i("veyl.punishmentPulseTicks")));
        profile.addStress(ApexConfig.i("veyl.ignoredDemandStress"));
        ModNetwork.sendGuiMessage(player, "I gave you an order, sovereign. Do not ignore me.");
        SymbioteTracker.get(player.m_284548_()).persist(player);
    }

    private static void tickPunishment(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        long until = player.getPersistentData().m_128454_(VeylState.PUNISH_UNTIL);
        // Punishment stops once the window has passed, or once bond reaches the late threshold,
        // whichever comes first.
        if (until <= now || profile.bond >= ApexConfig.i("veyl.lateBondThreshold")) return;
        long last = player.getPersistentData().m_128454_(VeylState.LAST_PUNISH_HIT);
        // Pulses are spaced at least punishmentPulseTicks apart, floored at 1. The stamp is
        // written before the resistance roll, so a resisted pulse still uses up the interval.
        if (now - last < Math.max(1, ApexConfig.i("veyl.punishmentPulseTicks"))) return;
        player.getPersistentData().m_128356_(VeylState.LAST_PUNISH_HIT, now);
        // Willpower combines trust and bond percentage, each as a fraction of 100 times its
        // weight, and is capped by maxWillResistance. For example, trust 50 and bond 60% with
        // weights 0.4 and 0.5 give 0.2 + 0.3 = 0.5, so about half of the pulses are resisted.
        double will = Math.min(ApexConfig.d("veyl.maxWillResistance"), profile.trust / 100.0 * ApexConfig.d("veyl.trustResistanceWeight")
                + BondScale.toPercent(profile.bond) / 100.0 * ApexConfig.d("veyl.bondResistanceWeight"));
        // A resisted pulse costs only 2 stress. A failed roll brings damage, weakness and 4
        // stress.
        if (player.m_217043_().m_188500_() < will) { profile.addStress(2); return; }
        player.m_6469_(level.m_269111_().m_269264_(), (float) ApexConfig.d("veyl.punishmentDamage"));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, Math.max(1, ApexConfig.i("veyl.punishmentWeaknessTicks")), 0, false, true, true));
        profile.addStress(4);
    }

    private static void tickEnergyCost(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        // Upkeep counts 1 for passive attack, 1 for the helper and 2 for an unfurled mantle, so at
        // most 4 stamina is drained per second.
        int activeSystems = 0;
        if (profile.passiveAttackEnabled) activeSystems++;
        if (profile.helperEnabled) activeSystems++;
        if (!profile.mantleFurled) activeSystems += 2;
        // With every system off, no stamina or hunger is taken.
        if (activeSystems <= 0) return;
        profile.stamina = Math.max(0, profile.stamina - activeSystems);
        // Because this method runs only on multiples of 20, the 40-tick check adds one hunger cost
        // every second call.
        if (level.m_46467_() % 40L == 0L) profile.addHunger(-1);
        // Shutdown happens once stamina hits 0. For example, stamina 3 with all systems on drops
        // by 4, is clamped to 0, and every system is turned off.
        if (profile.stamina > 0) return;
        profile.passiveAttackEnabled = false;
        profile.helperEnabled = false;
        profile.mantleFurled = true;
        com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle.clearPassiveDefensePrimaries(player, level);
        com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle.clearHelperPrimaries(player, level);
        com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle.dismiss(player, level);
        ModNetwork.sendGuiMessage(player, "Enough. I need energy.");
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    private static void tickRoyalAuthority(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // The search box grows the player's bounding box by the authority range, which is never
        // below 1 block.
        net.minecraft.world.phys.AABB box = player.m_20191_().m_82400_(Math.max(1.0, ApexConfig.d("veyl.authorityRange")));
        List<SymbioteMassEntity> masses = level.m_6443_(SymbioteMassEntity.class, box, mass -> mass.m_6084_() && !mass.isFormerPlayerDrop());
        if (masses.isEmpty()) return;
        // Masses are sorted nearest first by squared distance, so the feedback branch below reacts
        // to the closest mass that targets the player.
        masses.sort(java.util.Comparator.comparingDouble(player::m_20280_));
        net.minecraft.world.entity.LivingEntity commandedTarget = player.m_21214_();
        // The player's own target is used unless it is missing, dead or the player; in those cases
        // the entity that last hurt the player is used instead.
        if (commandedTarget == null || !commandedTarget.m_6084_() || commandedTarget == player) commandedTarget = player.m_21188_();
        for (SymbioteMassEntity mass : masses) {
            var phenotype = mass.getVariant().mobPhenotype();
            if (phenotype == com.obdenix.symbiotesunleashed.item.SymbioteVariant.MobPhenotype.GUARDIAN
                    || phenotype == com.obdenix.symbiotesunleashed.item.SymbioteVariant.MobPhenotype.PREDATOR) {
                // GUARDIAN and PREDATOR masses are aimed at the commanded target, but never at
                // themselves.
                if (commandedTarget != null && commandedTarget.m_6084_() && commandedTarget != mass) mass.m_6710_(commandedTarget);
                else {
                    // With no usable target, the mass drops its target and is sent to a station
                    // point on the far side from the player.
                    mass.m_6710_(null);
                    net.minecraft.world.phys.Vec3 away = mass.m_20182_().m_82546_(player.m_20182_());
                    // Masses within 0.1 blocks of the player (squared length under 0.01) are sent
                    // along +x, because a near-zero vector has no usable direction.
                    if (away.m_82556_() < 0.01) away = new net.minecraft.world.phys.Vec3(1, 0, 0);
                    // The station is the player's position plus the unit offset times the station
                    // distance, floored at 1. For example, an offset of (3,0,4) and a distance of
                    // 4 give a station at the player plus (2.4,0,3.2).
                    net.minecraft.world.phys.Vec3 station = player.m_20182_().m_82549_(away.m_82541_().m_82490_(Math.max(1.0, ApexConfig.d("veyl.authorityStationDistance"))));
                    mass.m_21573_().m_26519_(station.f_82479_, station.f_82480_, station.f_82481_, 1.1);
                }
            } else if (mass.m_5448_() == player) {
                long cooldown = player.getPersistentData().m_128454_(VeylState.AUTHORITY_FEEDBACK_COOLDOWN);
                // While the cooldown runs, rejecting masses are skipped. Once it has passed, the
                // break below limits feedback to one mass per call.
                if (now < cooldown) continue;
                player.getPersistentData().m_128356_(VeylState.AUTHORITY_FEEDBACK_COOLDOWN, now + Math.max(1, ApexConfig.i("veyl.authorityFeedbackCooldownTicks")));
                player.m_6469_(level.m_269111_().m_269264_(), 2.0F);
                profile.addStress(12);
                ModNetwork.sendGuiMessage(player, "That one rejects my authority.");
                break;
            }
        }
    }

    /**
     * Running at the lowest priority means the multipliers apply to the amount as left by the
     * other listeners.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onIncomingDamage(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !VeylState.isMarked(player)) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        net.minecraft.world.damagesource.DamageSource source = event.getSource();
        // A null message id becomes an empty string, which matches none of the sonic substrings.
        String id = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase();
        // Sonic damage is recognised only by substrings of the damage source's message id.
        boolean sonic = id.contains("sonic") || id.contains("sound") || id.contains("shriek") || id.contains("wail");
        boolean fire = source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_);
        // Fire damage and sonic damage are checked separately, so a source that is both gets both
        // multipliers in turn, fire first.
        if (fire) {
            event.setAmount(event.getAmount() * (float) ApexConfig.d("veyl.fireDamageMultiplier"));
            profile.addStress(12);
        }
        if (sonic) {
            event.setAmount(event.getAmount() * (float) ApexConfig.d("veyl.sonicDamageMultiplier"));
            forceTemporarySeparation(player, player.m_284548_(), profile);
        }
    }

    private static void forceTemporarySeparation(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        // The separation length is floored at 1 tick.
        long until = level.m_46467_() + Math.max(1, ApexConfig.i("veyl.sonicSeparationTicks"));
        // Math.max only ever lengthens an existing grieving period; a shorter separation never
        // cuts it short.
        profile.grievingUntil = Math.max(profile.grievingUntil, until);
        // The flags are cleared before the mantle is dismissed and the helper is disabled, so
        // those calls already see the systems as off. The profile is saved and synced after that.
        profile.bodySeized = false;
        profile.passiveAttackEnabled = false;
        profile.helperEnabled = false;
        profile.mantleFurled = true;
        player.getPersistentData().m_128356_(VeylState.SONIC_SEPARATED_UNTIL, until);
        com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle.dismiss(player, level);
        com.obdenix.symbiotesunleashed.symbiote.helper.SymbioteHelper.setAutonomousEnabled(player, level, profile, false);
        profile.addStress(25);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
        ModNetwork.sendGuiMessage(player, "The sound tears Veyl away from your nervous system.");
    }
}
