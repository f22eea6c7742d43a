/*
 * Drives the Rook form for server players. A per-tick handler re-asserts registry membership,
 * applies the stress death, throttles neglect stress, and keeps up or ends the assassin urge. On
 * interval ticks it may also roll a new urge. An urge shares state through the player's persistent
 * data (target id, expiry, last control and attack ticks) and takes control through forced living
 * armor and walk seizures aimed at the target. Two lowest-priority hurt handlers scale outgoing
 * bare-hand hits, adding poison, and scale incoming hits, with fire or sound ones also adding
 * stress.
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

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Event handlers that drive the ROOK form's mechanics:
 * bare-hand blight poison, assassin urges that take tendril control,
 * fire/sound weakness and resistance to everything else, neglect stress
 * and the stress-triggered self-kill.
 */
public final class RookEvents {

    private RookEvents() {}

    /**
     * Runs at the END phase and only for live Rook players, so a dormant Rook skips all upkeep.
     * Each tick it puts the profile into the Rook set and takes it out of every other set. Upkeep
     * runs before the interval roll, so an urge started here is first maintained on a later tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!RookState.isRook(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) return;
        RookProfileRegistry.mark(profile, true);
        ApexProfileRegistry.mark(profile, false);
        PlasmaProfileRegistry.mark(profile, false);
        KikoProfileRegistry.mark(profile, false);
        ViridianProfileRegistry.mark(profile, false);
        MaeveProfileRegistry.mark(profile, false);
        VexrenProfileRegistry.mark(profile, false);
        TenacityProfileRegistry.mark(profile, false);
        RayquazaProfileRegistry.mark(profile, false);
        ReaperProfileRegistry.mark(profile, false);
        NexusProfileRegistry.mark(profile, false);
        JuggernautProfileRegistry.mark(profile, false);
        BiohazardProfileRegistry.mark(profile, false);
        NoctyraProfileRegistry.mark(profile, false);
        NyctusProfileRegistry.mark(profile, false);
        VesperaProfileRegistry.mark(profile, false);

        long now = level.m_46467_();

        tickStressDeath(player, level, profile);
        tickNeglectStress(player, level, profile, now);
        tickAssassinState(player, level, profile, now);

        if (now % ApexConfig.interval("blight.assassinRollInterval") == 0) {
            maybeStartAssassinUrge(player, level, profile, now);
        }
    }

    /**
     * Bare-hand-only blight. Scales bare-hand damage by the configured multiplier, applies poison,
     * and leaves every other attack source mundane.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        // Only damage whose source resolves to a server player in Rook form counts, and the
        // player's hits on itself are ignored.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        if (!RookState.isRook(player) || event.getEntity() == player) return;
        LivingEntity target = event.getEntity();
        // All three checks must hold: both hand stacks, and the source's second entity reference
        // equal to the player. Otherwise the hit passes through unscaled and without poison.
        boolean bareHands = player.m_21205_().m_41619_()
                && player.m_21206_().m_41619_()
                && event.getSource().m_7640_() == player;
        if (!bareHands) return;
        // LOWEST priority makes the multiplier apply to the amount left by earlier handlers; for
        // example, 4.0 with a multiplier of 1.5 becomes 6.0.
        event.setAmount(event.getAmount() * (float) ApexConfig.d("blight.bareHandDamageMultiplier"));
        target.m_147207_(new MobEffectInstance(
                MobEffects.f_19614_,
                ApexConfig.i("blight.poisonTicks"),
                ApexConfig.i("blight.poisonAmplifier"),
                false, true, true
        ), player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !RookState.isRook(player)) return;
        DamageSource src = event.getSource();
        // The source's text id is lowercased for keyword matching, and a null id becomes empty,
        // which matches no keyword.
        String msg = src.m_19385_() == null ? "" : src.m_19385_().toLowerCase();
        boolean fire = src.m_269533_(DamageTypeTags.f_268745_);
        // Sound comes only from keywords in that id; for example, an id lowercased to
        // "wardenshriek" matches "shriek". Fire comes from the damage-type tag and wins the stress
        // reason when both match.
        boolean sound = msg.contains("sonic") || msg.contains("sound")
                || msg.contains("shriek") || msg.contains("wail");
        if (fire || sound) {
            event.setAmount(event.getAmount() * (float) ApexConfig.d("blight.fireSoundDamageMultiplier"));
            SymbioteTracker.adjustStress(player.m_284548_(), player,
                    ApexConfig.i("blight.weaknessStressGain"), fire ? "rook_fire_weakness" : "rook_sound_weakness");
        } else {
            event.setAmount(event.getAmount() * (float) ApexConfig.d("blight.normalResistanceMultiplier"));
        }
    }

    /**
     * Neglect punishment: adds stress when hunger is low or the last feeding is too long ago.
     */
    private static void tickNeglectStress(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // The new check tick is stored before the hunger tests, so a check that finds nothing
        // still restarts the interval.
        long lastCheck = player.getPersistentData().m_128454_(RookState.LAST_NEGLECT_STRESS);
        if (now - lastCheck < ApexConfig.i("blight.neglectCheckInterval")) return;
        player.getPersistentData().m_128356_(RookState.LAST_NEGLECT_STRESS, now);
        boolean lowHunger = profile.hunger < ApexConfig.i("blight.neglectHungerThreshold");
        boolean badlyHungry = profile.hunger < ApexConfig.i("blight.hardNeglectHungerThreshold");
        // A lastFeedTick of zero means never fed, so it cannot trigger the long-unfed case.
        boolean longUnfed = profile.lastFeedTick > 0L && now - profile.lastFeedTick > ApexConfig.l("blight.longUnfedTicks");
        if (!lowHunger && !longUnfed) return;
        // For example, with thresholds 6 and 3: hunger 2 is severe, hunger 5 while long unfed is
        // medium, and hunger 8 while long unfed is minor. The severe case is only reached past the
        // early return above.
        int stress = badlyHungry ? ApexConfig.i("blight.neglectStressSevere") :
                lowHunger && longUnfed ? ApexConfig.i("blight.neglectStressMedium") :
                        ApexConfig.i("blight.neglectStressMinor");
        SymbioteTracker.adjustStress(level, player, stress, "rook_neglect");
    }

    /**
     * Skips the roll while control is granted, an urge is live or either seizure runs. Stress at
     * or above the stressed threshold switches both the cooldown and the chance. The roll passes
     * when the random value is at most the chance, so 0.3 against 0.25 fails.
     */
    private static void maybeStartAssassinUrge(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (ControlGrantState.isGranted(player)) return;
        if (isAssassinActive(player, now)) return;
        if (WalkSeizure.isActive(player.m_20148_()) || DeepSeizure.isActive(player.m_20148_())) return;

        boolean stressed = profile.stress >= ApexConfig.i("blight.stressedThreshold");
        int cooldown = stressed ? ApexConfig.i("blight.stressedAssassinCooldown") : ApexConfig.i("blight.normalAssassinCooldown");
        double chance = stressed ? ApexConfig.d("blight.stressedAssassinChance") : ApexConfig.d("blight.normalAssassinChance");
        long lastControl = player.getPersistentData().m_128454_(RookState.LAST_ASSASSIN_CONTROL);
        if (now - lastControl < cooldown) return;
        if (player.m_217043_().m_188500_() > chance) return;

        LivingEntity target = nearestAssassinTarget(player, level, ApexConfig.d("blight.assassinRange"));
        if (target == null) return;
        beginAssassinUrge(player, level, profile, target, now);
    }

    /**
     * Stores the target, an expiry of now plus the duration, and the control tick that feeds the
     * cooldown, then forces living armor and starts a walk seizure toward the target's position.
     */
    private static void beginAssassinUrge(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                          LivingEntity target, long now) {
        player.getPersistentData().m_128362_(RookState.ASSASSIN_TARGET, target.m_20148_());
        player.getPersistentData().m_128356_(RookState.ASSASSIN_UNTIL, now + ApexConfig.i("blight.assassinDuration"));
        player.getPersistentData().m_128356_(RookState.LAST_ASSASSIN_CONTROL, now);
        if (!profile.livingArmorActive) {
            LivingArmor.forceOn(player, level, profile);
        }
        WalkSeizure.start(player, level, profile, target.m_20183_(), false);
    }

    /**
     * With no live urge, no target key, or a target that is missing or not alive, the urge is
     * cleared with a reason. Otherwise armor is re-forced and a walk seizure restarted if neither
     * seizure runs.
     */
    private static void tickAssassinState(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (!isAssassinActive(player, now)) {
            clearAssassinState(player, level, profile, "rook_assassin_urge_ended");
            return;
        }
        if (!player.getPersistentData().m_128403_(RookState.ASSASSIN_TARGET)) {
            clearAssassinState(player, level, profile, "rook_assassin_target_missing");
            return;
        }
        UUID targetId = player.getPersistentData().m_128342_(RookState.ASSASSIN_TARGET);
        LivingEntity target = findLiving(level, targetId);
        if (target == null || !target.m_6084_()) {
            clearAssassinState(player, level, profile, "rook_assassin_target_dead");
            return;
        }

        if (!profile.livingArmorActive) {
            LivingArmor.forceOn(player, level, profile);
        }
        if (!WalkSeizure.isActive(player.m_20148_()) && !DeepSeizure.isActive(player.m_20148_())) {
            WalkSeizure.start(player, level, profile, target.m_20183_(), false);
        }

        // The range is compared squared; for example, range 3 gives 9, so distSq 8 with the gap
        // elapsed strikes and records the tick.
        double distSq = player.m_20280_(target);
        int attackGap = profile.stress >= ApexConfig.i("blight.stressedThreshold")
                ? ApexConfig.i("blight.stressedAttackGap") : ApexConfig.i("blight.normalAttackGap");
        long lastAttack = player.getPersistentData().m_128454_(RookState.LAST_ASSASSIN_ATTACK);
        if (distSq <= Math.pow(ApexConfig.d("blight.meleeAttackRange"), 2) && now - lastAttack >= attackGap) {
            player.getPersistentData().m_128356_(RookState.LAST_ASSASSIN_ATTACK, now);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            player.m_5706_(target);
        }
    }

    private static boolean isAssassinActive(ServerPlayer player, long now) {
        return player.getPersistentData().m_128454_(RookState.ASSASSIN_UNTIL) > now;
    }

    /**
     * Keeps the last-control tick, so the cooldown still runs after the urge ends; seizures are
     * left alone while control is granted.
     */
    private static void clearAssassinState(ServerPlayer player, ServerLevel level, SymbioteProfile profile, String reason) {
        player.getPersistentData().m_128473_(RookState.ASSASSIN_TARGET);
        player.getPersistentData().m_128473_(RookState.ASSASSIN_UNTIL);
        if (!ControlGrantState.isGranted(player)) {
            if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, level, profile, reason);
            if (DeepSeizure.isActive(player.m_20148_())) DeepSeizure.abort(player, level, profile, reason);
        }
    }

    /**
     * Candidates are alive non-player Mobs in direct line of sight inside the player's box grown
     * by range; tamable animals that pass the tame check are dropped.
     */
    private static LivingEntity nearestAssassinTarget(ServerPlayer player, ServerLevel level, double range) {
        AABB box = player.m_20191_().m_82400_(range);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                e -> {
                    if (e == player || !e.m_6084_() || e instanceof ServerPlayer) return false;
                    if (!TendrilPathing.hasDirectLineOfSight(player, e)) return false;
                    if (e instanceof Mob) {
                        if (e instanceof TamableAnimal tame && tame.m_21824_()) return false;
                        return true;
                    }
                    return false;
                });
        if (targets.isEmpty()) return null;
        // Villagers first, then others, then mobs that last hurt the player; ties by distance.
        targets.sort(Comparator
                .<LivingEntity>comparingInt(e -> e instanceof Villager ? 0 : e.m_21188_() == player ? 2 : 1)
                .thenComparingDouble(player::m_20280_));
        // For example, a villager ten blocks away beats a zombie two blocks away.
        return targets.get(0);
    }

    /**
     * Returns null when the id finds no entity or a non-living one.
     */
    private static LivingEntity findLiving(ServerLevel level, UUID id) {
        Entity e = level.m_8791_(id);
        return e instanceof LivingEntity le ? le : null;
    }

    /**
     * Kills once per excursion: at or above the threshold it latches, resets and persists stress,
     * then deals maximal damage. The latch clears only below the threshold, so staying above it
     * never repeats the kill.
     */
    private static void tickStressDeath(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        boolean latched = player.getPersistentData().m_128471_(RookState.STRESS_KILL_LATCH);
        if (profile.stress < ApexConfig.i("blight.stressKillThreshold")) {
            if (latched) player.getPersistentData().m_128379_(RookState.STRESS_KILL_LATCH, false);
            return;
        }
        if (latched) return;
        player.getPersistentData().m_128379_(RookState.STRESS_KILL_LATCH, true);
        profile.setStress(ApexConfig.i("blight.postKillStress"));
        SymbioteTracker.get(level).persist(player);
        player.m_6469_(level.m_269111_().m_269425_(), Float.MAX_VALUE);
    }
}
