/*
 * Drives Nexus behaviour for a player each server tick and adjusts the damage it takes.
 * onPlayerTick confirms Nexus status, keeps the profile marked only in the Nexus registry and
 * clamps stamina. It then runs nether weakness, protection and the curiosity ending, in that
 * order, and on a configured interval rolls to start curiosity. Protection and curiosity share
 * timers in the player's persistent data and both drive WalkSeizure: protection at low health
 * cancels curiosity, and neither aborts movement the other still needs. Every threshold, interval
 * and multiplier comes from an ApexConfig key under nexus.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class NexusEvents {
    private NexusEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
            return;
        if (!NexusState.isNexus(player))
            return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null)
            return;
        // The registry marks are re-asserted every tick, so the profile stays in the Nexus set and
        // out of each variant registry listed here, even if another path marked it.
        NexusProfileRegistry.mark(profile, true);
        ApexProfileRegistry.mark(profile, false);
        PlasmaProfileRegistry.mark(profile, false);
        KikoProfileRegistry.mark(profile, false);
        ViridianProfileRegistry.mark(profile, false);
        MaeveProfileRegistry.mark(profile, false);
        VexrenProfileRegistry.mark(profile, false);
        TenacityProfileRegistry.mark(profile, false);
        RayquazaProfileRegistry.mark(profile, false);
        ReaperProfileRegistry.mark(profile, false);
        RookProfileRegistry.mark(profile, false);
        JuggernautProfileRegistry.mark(profile, false);
        BiohazardProfileRegistry.mark(profile, false);
        NoctyraProfileRegistry.mark(profile, false);
        NyctusProfileRegistry.mark(profile, false);
        VesperaProfileRegistry.mark(profile, false);
        // Stamina is only capped down to staminaMax here; a lower value is left alone.
        if (profile.stamina > profile.staminaMax())
            profile.stamina = profile.staminaMax();
        long now = level.m_46467_();
        tickNetherWeakness(player, level, now);
        // tickProtection runs before the curiosity steps, so on a low-health tick
        // nexus_protect_until is already extended when the curiosity roll checks the timers.
        tickProtection(player, level, profile, now);
        tickCuriosity(player, level, profile, now);
        // The roll happens only when game time is a multiple of the configured interval; with an
        // interval of 100, rolls are attempted at 0, 100, 200 and so on.
        if (now % ApexConfig.interval("nexus.curiosityRollInterval") == 0L)
            maybeStartCuriosity(player, level, profile, now);
    }

    /**
     * LOWEST priority makes this handler scale the amount after listeners of higher priority have
     * changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !NexusState.isNexus(player))
            return;
        DamageSource source = event.getSource();
        // A null message id is treated as matching no keyword.
        String msg = (source.m_19385_() == null) ? "" : source.m_19385_().toLowerCase();
        boolean sonic = (msg.contains("sonic") || msg.contains("sound") || msg.contains("shriek") || msg.contains("wail"));
        // Lava is checked first, so a hit that also looks sonic gets only the lava multiplier and
        // lava stress; at most one multiplier applies per hit.
        boolean lava = (player.m_20077_() || msg.contains("lava"));
        if (lava) {
            event.setAmount(event.getAmount() * ApexConfig.f("nexus.lavaMultiplier"));
            SymbioteTracker.adjustStress(player.m_284548_(), player, ApexConfig.i("nexus.lavaStressGain"), "nexus_lava_weakness");
        } else if (sonic) {
            event.setAmount(event.getAmount() * ApexConfig.f("nexus.sonicMultiplier"));
            SymbioteTracker.adjustStress(player.m_284548_(), player, ApexConfig.i("nexus.soundStressGain"), "nexus_sound_weakness");
        }
    }

    /**
     * Acts only in the dimension matched against Level.f_46429_. The effect is reapplied on game
     * times divisible by 20, while stress is rate-limited by the stored nexus_last_nether_stress
     * time: with an interval of 200 and a stored value of 1000, stress is added again at time 1200
     * or later.
     */
    private static void tickNetherWeakness(ServerPlayer player, ServerLevel level, long now) {
        if (!level.m_46472_().equals(Level.f_46429_))
            return;
        if (now % 20L == 0L) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ApexConfig.i("nexus.netherWeaknessDuration"), ApexConfig.i("nexus.netherWeaknessAmplifier"), true, false, false));
        }
        long last = player.getPersistentData().m_128454_("nexus_last_nether_stress");
        if (now - last >= ApexConfig.i("nexus.netherStressInterval")) {
            player.getPersistentData().m_128356_("nexus_last_nether_stress", now);
            SymbioteTracker.adjustStress(level, player, ApexConfig.i("nexus.netherStressGain"), "nexus_nether_heat");
        }
    }

    /**
     * Starts a curiosity walk only when every gate passes: no control grant, health above the
     * protection threshold, neither timer running, no seizure active, the cooldown elapsed, the
     * random roll passing and a destination found. Timestamps are written only after a destination
     * exists, so a failed search doesn't use up the cooldown.
     */
    private static void maybeStartCuriosity(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (ControlGrantState.isGranted(player))
            return;
        if (player.m_21223_() <= ApexConfig.f("nexus.protectHealthThreshold"))
            return;
        if (isProtectiveActive(player, now) || isCuriosityActive(player, now))
            return;
        if (WalkSeizure.isActive(player.m_20148_()) || DeepSeizure.isActive(player.m_20148_()))
            return;
        long last = player.getPersistentData().m_128454_("nexus_last_curiosity_control");
        if (now - last < ApexConfig.i("nexus.curiosityCooldown"))
            return;
        // Skips when the random value is greater than the configured chance.
        if (player.m_217043_().m_188500_() > ApexConfig.d("nexus.curiosityChance"))
            return;
        BlockPos destination = curiosityDestination(player, level);
        if (destination == null)
            return;
        player.getPersistentData().m_128356_("nexus_last_curiosity_control", now);
        player.getPersistentData().m_128356_("nexus_curiosity_until", now + ApexConfig.i("nexus.curiosityDuration"));
        WalkSeizure.start(player, level, profile, destination, false);
    }

    /**
     * Ends curiosity in two cases. At or below the protection threshold, the timer key is removed
     * and the walk is aborted so protection can take over. Otherwise, once the timer has expired
     * but its key still exists, the key is removed and the walk is aborted, unless protection is
     * still running. Removing the key makes each abort happen once instead of on every tick after
     * expiry.
     */
    private static void tickCuriosity(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (player.m_21223_() <= ApexConfig.f("nexus.protectHealthThreshold")) {
            if (isCuriosityActive(player, now)) {
                player.getPersistentData().m_128473_("nexus_curiosity_until");
                if (!ControlGrantState.isGranted(player) && WalkSeizure.isActive(player.m_20148_()))
                    WalkSeizure.abort(player, level, profile, "nexus_protection_overrides_curiosity");
            }
            return;
        }
        if (!isCuriosityActive(player, now) && player.getPersistentData().m_128441_("nexus_curiosity_until")) {
            player.getPersistentData().m_128473_("nexus_curiosity_until");
            if (!ControlGrantState.isGranted(player) && !isProtectiveActive(player, now) && WalkSeizure.isActive(player.m_20148_()))
                WalkSeizure.abort(player, level, profile, "nexus_curiosity_satisfied");
        }
    }

    /**
     * At or below the health threshold, protection forces living armor on, keeps or replaces its
     * target, extends nexus_protect_until on every such tick, walks toward the target and attacks
     * it. The stored target is replaced when it is missing, fails the m_6084_ check or lies beyond
     * protectRange. That distance is compared squared, so a range of 8 allows up to 64.
     */
    private static void tickProtection(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (player.m_21223_() <= ApexConfig.f("nexus.protectHealthThreshold")) {
            if (!profile.livingArmorActive)
                LivingArmor.forceOn(player, level, profile);
            LivingEntity target = currentProtectTarget(player, level);
            if (target == null || !target.m_6084_() || player.m_20280_(target) > ApexConfig.d("nexus.protectRange") * ApexConfig.d("nexus.protectRange")) {
                target = nearestThreat(player, level, ApexConfig.d("nexus.protectRange"));
                if (target != null)
                    player.getPersistentData().m_128362_("nexus_protect_target", target.m_20148_());
            }
            player.getPersistentData().m_128356_("nexus_protect_until", now + ApexConfig.i("nexus.protectDuration"));
            if (target != null) {
                if (!ControlGrantState.isGranted(player) && !WalkSeizure.isActive(player.m_20148_()) && !DeepSeizure.isActive(player.m_20148_()))
                    WalkSeizure.start(player, level, profile, target.m_20183_(), false);
                long lastAttack = player.getPersistentData().m_128454_("nexus_last_protect_attack");
                // Like the range check above, this compares against a squared value: 12.25 is 3.5
                // squared. An attack also needs at least protectAttackGap ticks since the stored
                // last attack time.
                if (player.m_20280_(target) <= 12.25D && now - lastAttack >= ApexConfig.i("nexus.protectAttackGap")) {
                    player.getPersistentData().m_128356_("nexus_last_protect_attack", now);
                    player.m_21011_(InteractionHand.MAIN_HAND, true);
                    player.m_5706_(target);
                }
            }
            return;
        }
        // Protection is released only above protectReleaseHealth. If that is set higher than the
        // trigger threshold, health between the two keeps protection running until its timer
        // lapses. Seizures are aborted only when there is no control grant and curiosity is not
        // still using the movement.
        if (player.m_21223_() > ApexConfig.f("nexus.protectReleaseHealth") && isProtectiveActive(player, now)) {
            player.getPersistentData().m_128473_("nexus_protect_target");
            player.getPersistentData().m_128473_("nexus_protect_until");
            if (!ControlGrantState.isGranted(player) && !isCuriosityActive(player, now)) {
                if (WalkSeizure.isActive(player.m_20148_()))
                    WalkSeizure.abort(player, level, profile, "nexus_host_safe");
                if (DeepSeizure.isActive(player.m_20148_()))
                    DeepSeizure.abort(player, level, profile, "nexus_host_safe");
            }
        }
    }

    /**
     * Both timer checks count a timer as running only while its stored time is strictly after now,
     * so an equal value counts as expired.
     */
    private static boolean isCuriosityActive(ServerPlayer player, long now) {
        return (player.getPersistentData().m_128454_("nexus_curiosity_until") > now);
    }

    private static boolean isProtectiveActive(ServerPlayer player, long now) {
        return (player.getPersistentData().m_128454_("nexus_protect_until") > now);
    }

    /**
     * Returns null when no target id is stored or the entity found for that id is not a
     * LivingEntity.
     */
    private static LivingEntity currentProtectTarget(ServerPlayer player, ServerLevel level) {
        if (!player.getPersistentData().m_128403_("nexus_protect_target"))
            return null;
        UUID id = player.getPersistentData().m_128342_("nexus_protect_target");
        Entity entity = level.m_8791_(id);
        return (entity instanceof LivingEntity living) ? living : null;
    }

    /**
     * Returns the player's m_21188_ entity if it passes the m_6084_, range and line-of-sight
     * checks. Otherwise it scans the bounding box grown by range for non-player living entities in
     * sight that are Enemy, or a Mob whose m_5448_ is this player, skipping tamed tamables. That
     * box is a cube, so box results are not limited by the squared-range test.
     */
    private static LivingEntity nearestThreat(ServerPlayer player, ServerLevel level, double range) {
        LivingEntity attacker = player.m_21188_();
        if (attacker != null && attacker.m_6084_() && player.m_20280_(attacker) <= range * range && TendrilPathing.hasDirectLineOfSight(player, attacker))
            return attacker;
        AABB box = player.m_20191_().m_82400_(range);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> {
            if (e == player || !e.m_6084_() || e instanceof ServerPlayer)
                return false;
            if (!TendrilPathing.hasDirectLineOfSight(player, e))
                return false;
            if (e instanceof TamableAnimal tame && tame.m_21824_())
                return false;
            if (e instanceof Enemy)
                return true;
            if (e instanceof Mob mob)
                return (mob.m_5448_() == player);
            return false;
        });
        if (targets.isEmpty())
            return null;
        // Sorting by m_20280_ from the player puts the nearest candidate first.
        targets.sort(Comparator.comparingDouble(player::m_20280_));
        return targets.get(0);
    }

    /**
     * Picks a random entity among the nearest curiosityTargetLimit candidates: with 7 candidates
     * and a limit of 3, one of the three nearest is chosen. With no candidates it falls back to
     * WalkSeizure.findOpenSkySpot, and the caller treats a null result as no destination.
     */
    private static BlockPos curiosityDestination(ServerPlayer player, ServerLevel level) {
        AABB box = player.m_20191_().m_82400_(ApexConfig.d("nexus.curiosityRange"));
        List<LivingEntity> interesting = level.m_6443_(LivingEntity.class, box, e -> {
            if (e == player || !e.m_6084_() || e instanceof ServerPlayer)
                return false;
            if (e instanceof TamableAnimal tame && tame.m_21824_())
                return false;
            return true;
        });
        if (!interesting.isEmpty()) {
            interesting.sort(Comparator.comparingDouble(player::m_20280_));
            int limit = Math.min(ApexConfig.i("nexus.curiosityTargetLimit"), interesting.size());
            return interesting.get(player.m_217043_().m_188503_(limit)).m_20183_();
        }
        return WalkSeizure.findOpenSkySpot(player, level, ApexConfig.i("nexus.roamSearchRange"));
    }
}
