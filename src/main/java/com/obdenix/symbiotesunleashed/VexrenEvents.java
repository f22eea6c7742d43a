/*
 * Forge event handlers that drive the Vexren form for server players: a per-tick routine refreshes
 * registry marks, applies passive buffs and heat stress, and may take control through walk
 * seizures or autonomous tendril strikes. Two lowest-priority hurt handlers rewrite the damage the
 * player deals and takes. Predator mode, emotional control and impulsive aggression each keep
 * their own game-time stamps in the player's persistent data, and all three are skipped while
 * control is disrupted, which sonic damage triggers. A thread-local flag raised around each
 * autonomous hit lets the outgoing handler tell those hits apart from the player's own attacks.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class VexrenEvents {
    private VexrenEvents() {}

    /**
     * True only while this class's own damage call runs on the current thread; the try/finally
     * around each call resets it even if the hit throws.
     */
    private static final ThreadLocal<Boolean> VEXREN_AUTONOMOUS_HIT =
            ThreadLocal.withInitial(() -> false);

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!VexrenState.isVexren(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return;
        }
        // Marks are rewritten on every tick, so a profile is Vexren-marked again, and the listed
        // other forms unmarked, within one tick of any change made elsewhere.
        VexrenProfileRegistry.mark(profile, true);
        ApexProfileRegistry.mark(profile, false);
        PlasmaProfileRegistry.mark(profile, false);
        KikoProfileRegistry.mark(profile, false);
        ViridianProfileRegistry.mark(profile, false);
        MaeveProfileRegistry.mark(profile, false);
        TenacityProfileRegistry.mark(profile, false);
        ReaperProfileRegistry.mark(profile, false);
        RookProfileRegistry.mark(profile, false);
        NexusProfileRegistry.mark(profile, false);
        JuggernautProfileRegistry.mark(profile, false);
        BiohazardProfileRegistry.mark(profile, false);
        NoctyraProfileRegistry.mark(profile, false);
        NyctusProfileRegistry.mark(profile, false);
        VesperaProfileRegistry.mark(profile, false);

        long now = level.m_46467_();
        // Passive speed each second, stronger in predator mode; lost while exhausted.
        if (now % 20L == 0L && !isExhausted(profile)) {
            int amplifier = VexrenState.isPredatorMode(player) ? 2 : 1;
            // The 45-tick duration outlasts the 20-tick refresh, so the effect does not lapse
            // between refreshes.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 45, amplifier, true, false, false));
        }
        tickHeatWeakness(player, level, profile);
        // A disruption skips predator handling, control and aggression, but heat weakness and the
        // passive speed still run.
        boolean controlDisrupted = VexrenState.isControlDisrupted(player);
        if (!controlDisrupted) {
            tickPredatorMode(player, level, profile, now);
        }
        // isPredatorMode is read again after tickPredatorMode, so a tick that has just entered
        // predator mode already skips these checks.
        if (!controlDisrupted && !VexrenState.isPredatorMode(player)
                && now % ApexConfig.interval("vexren.controlCheck") == 0L) {
            tickEmotionalControl(player, level, profile, now);
        }
        if (!controlDisrupted && !VexrenState.isPredatorMode(player)
                && now % ApexConfig.interval("vexren.aggressionCheck") == 0L) {
            tickImpulsiveAggression(player, level, profile, now);
        }
    }

    /**
     * LOWEST priority runs after higher-priority listeners, and setAmount replaces their result:
     * autonomous and bare-hand hits ignore the incoming amount, while any other hit scales it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        if (!(source.m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        if (!VexrenState.isVexren(player) || event.getEntity() == player) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null) {
            return;
        }
        float amount;
        // Three cases: hits raised by this class use a flat configured damage chosen by mode;
        // direct hits with an empty main hand use the unarmed base, multiplied in predator mode;
        // any other hit keeps its amount and only gets the predator multiplier.
        if (VEXREN_AUTONOMOUS_HIT.get()) {
            amount = VexrenState.isPredatorMode(player)
                    ? ApexConfig.f("vexren.predatorModeTendrilDamage")
                    : ApexConfig.f("vexren.baseUnarmedDamage");
        } else if (source.m_7640_() == player && player.m_21205_().m_41619_()) {
            amount = ApexConfig.f("vexren.baseUnarmedDamage");
            if (VexrenState.isPredatorMode(player)) {
                amount *= ApexConfig.f("vexren.predatorModeDamageMult");
            }
        } else {
            amount = event.getAmount();
            if (VexrenState.isPredatorMode(player)) {
                amount *= ApexConfig.f("vexren.predatorModeDamageMult");
            }
        }
        // Exhaustion and heat multipliers stack on the case result; for example, an unarmed base
        // of 6, a predator multiplier of 1.5 and an exhaustion multiplier of 0.5 give 6 × 1.5 ×
        // 0.5 = 4.5.
        if (isExhausted(profile)) {
            amount *= ApexConfig.f("vexren.exhaustedDamageMult");
        }
        if (isHeatWeakened(player)) {
            amount *= ApexConfig.f("vexren.heatWeakenedOutgoingMultiplier");
        }
        event.setAmount(amount);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !VexrenState.isVexren(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return;
        }
        DamageSource source = event.getSource();
        // Sonic damage is recognised by its message id containing "sonic" in any letter case; a
        // null id counts as no match.
        String msg = source.m_19385_() == null
                ? "" : source.m_19385_().toLowerCase();
        boolean sonic = msg.contains("sonic");
        boolean fire = source.m_269533_(DamageTypeTags.f_268745_);

        // The sonic branch returns early, so sonic hits skip the fire multiplier and the heavy-hit
        // check.
        if (sonic) {
            event.setAmount(event.getAmount() * ApexConfig.f("vexren.sonicDamageMultiplier"));
            disruptControl(player, level, profile, "vexren_sonic_disruption");
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_,
                    ApexConfig.i("vexren.sonicWeaknessTicks"), 1, false, true, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    ApexConfig.i("vexren.sonicSlownessTicks"), 1, false, true, true));
            SymbioteTracker.adjustStress(level, player,
                    ApexConfig.i("vexren.sonicStressGain"), "vexren_sonic_disruption");
            return;
        }

        if (fire) {
            event.setAmount(event.getAmount() * ApexConfig.f("vexren.fireDamageMultiplier"));
            SymbioteTracker.adjustStress(level, player,
                    ApexConfig.i("vexren.fireStressGain"), "vexren_heat_weakness");
        }
        // Uses the amount after the fire multiplier. With a threshold of 8, health 10 and a
        // projected-health limit of 4, a 9-damage hit qualifies (10 − 9 = 1 ≤ 4). Stress is added
        // straight to the profile rather than through adjustStress.
        if (event.getAmount() >= ApexConfig.f("vexren.heavyHitThreshold")
                && player.m_21223_() - event.getAmount() <= ApexConfig.f("vexren.heavyProjectedHealth")) {
            profile.addStress(ApexConfig.i("vexren.heavyStressGain"));
        }
    }

    /**
     * The first block can start or extend predator mode on low health. The second runs only while
     * predator mode is on and a threat is in range, and it strikes at the configured interval.
     */
    private static void tickPredatorMode(ServerPlayer player, ServerLevel level,
                                         SymbioteProfile profile, long now) {
        List<LivingEntity> threats = hostileTargets(player, level, ApexConfig.d("vexren.predatorModeRange"));
        // Max keeps a later trigger from shortening a longer predator deadline. This repeats every
        // tick while health stays low, applying regeneration when none as strong is active and
        // retrying the escape whenever no walk seizure is running.
        if (player.m_21223_() <= ApexConfig.f("vexren.predatorModeHealth")) {
            // With 200 configured ticks at time 1000, a stored deadline of 1150 becomes 1200,
            // while one of 1250 is kept.
            long until = Math.max(player.getPersistentData().m_128454_("vexren_predator_mode_until"),
                    now + ApexConfig.i("vexren.predatorModeTicks"));
            player.getPersistentData().m_128356_("vexren_predator_mode_until", until);
            if (!profile.livingArmorActive) {
                LivingArmor.forceOn(player, level, profile);
            }
            MobEffectInstance regen = player.m_21124_(MobEffects.f_19605_);
            if (regen == null || regen.m_19564_() < ApexConfig.i("vexren.emergencyRegenAmplifier")) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
                        ApexConfig.i("vexren.emergencyRegenTicks"),
                        ApexConfig.i("vexren.emergencyRegenAmplifier"), false, true, true));
            }
            // Index 0 is the nearest threat because hostileTargets sorts by distance; with no
            // threat the seizure heads for an open-sky spot, and nothing starts if none is found.
            if (!WalkSeizure.isActive(player.m_20148_())) {
                if (!threats.isEmpty()) {
                    WalkSeizure.start(player, level, profile, threats.get(0).m_20183_(), false);
                } else {
                    BlockPos escape = WalkSeizure.findOpenSkySpot(
                            player, level, ApexConfig.i("vexren.escapeSearchRange"));
                    if (escape != null) {
                        WalkSeizure.start(player, level, profile, escape, false);
                    }
                }
            }
        }

        if (!VexrenState.isPredatorMode(player) || threats.isEmpty()) {
            return;
        }
        // An absent timestamp reads as zero, so the first attack is allowed once game time reaches
        // the interval.
        long lastAttack = player.getPersistentData().m_128454_("vexren_last_mode_attack");
        if (now - lastAttack < ApexConfig.i("vexren.predatorModeAttackInterval")) {
            return;
        }
        player.getPersistentData().m_128356_("vexren_last_mode_attack", now);
        // At most the three nearest threats are hit. A target the finisher handles is skipped
        // without a strike, and a null strike result ends the loop, leaving the remaining targets
        // untouched.
        int hits = Math.min(3, threats.size());
        for (int i = 0; i < hits; i++) {
            LivingEntity target = threats.get(i);
            float passiveDamage = ApexConfig.f("vexren.predatorModeTendrilDamage");
            if (TendrilMantle.tryPassiveFinisher(player, profile, target, passiveDamage)) {
                continue;
            }
            if (TendrilMantle.passiveStrike(player, level, target, 3, 3) == null) {
                break;
            }
            VEXREN_AUTONOMOUS_HIT.set(true);
            try {
                target.m_6469_(level.m_269111_().m_269075_(player), passiveDamage);
            } finally {
                VEXREN_AUTONOMOUS_HIT.set(false);
            }
        }
        // Separately from the low-health escape, a walk seizure is aimed at the nearest threat
        // every 40 ticks when none is running.
        if (!WalkSeizure.isActive(player.m_20148_()) && now % 40L == 0L) {
            WalkSeizure.start(player, level, profile, threats.get(0).m_20183_(), false);
        }
    }

    private static void tickEmotionalControl(ServerPlayer player, ServerLevel level,
                                             SymbioteProfile profile, long now) {
        if (WalkSeizure.isActive(player.m_20148_()) || DeepSeizure.isActive(player.m_20148_())) {
            return;
        }
        long last = player.getPersistentData().m_128454_("vexren_last_control");
        if (now - last < ApexConfig.i("vexren.controlCooldown")) {
            return;
        }
        List<LivingEntity> threats = hostileTargets(player, level, ApexConfig.d("vexren.emotionalThreatRange"));
        // Takes the larger of a flat floor and a fraction of max health: a flat 4 with a ratio of
        // 0.3 on 20 max health gives 6, so health of 6 or less counts as desperate.
        boolean desperate = player.m_21223_() <= Math.max(
                ApexConfig.f("vexren.desperateFlatHealth"),
                player.m_21233_() * ApexConfig.f("vexren.desperateHealthRatio"));
        boolean stressed = profile.stress >= ApexConfig.i("vexren.stressedThreshold");
        boolean extremeStress = profile.stress >= ApexConfig.i("vexren.extremeStressThreshold");
        if (!desperate && !stressed) {
            return;
        }
        // Extreme stress takes precedence over desperation, which takes precedence over plain
        // stress. A roll above the chance returns, so the chance is the probability of acting.
        double chance = extremeStress
                ? ApexConfig.d("vexren.controlChanceExtremeStress")
                : (desperate
                ? ApexConfig.d("vexren.controlChanceDesperate")
                : ApexConfig.d("vexren.controlChanceStressed"));
        if (player.m_217043_().m_188500_() > chance) {
            return;
        }
        BlockPos destination;
        if (!threats.isEmpty()) {
            destination = threats.get(0).m_20183_();
        } else {
            destination = WalkSeizure.findOpenSkySpot(player, level, ApexConfig.i("vexren.escapeSearchRange"));
            if (destination == null) {
                return;
            }
        }
        // The cooldown is stamped only when the seizure actually starts, so a refused start is
        // tried again at the next check.
        if (WalkSeizure.start(player, level, profile, destination, false)) {
            player.getPersistentData().m_128356_("vexren_last_control", now);
        }
    }

    private static void tickImpulsiveAggression(ServerPlayer player, ServerLevel level,
                                                SymbioteProfile profile, long now) {
        if (isExhausted(profile)) {
            return;
        }
        long last = player.getPersistentData().m_128454_("vexren_last_aggression");
        if (now - last < ApexConfig.i("vexren.aggressionCooldown")) {
            return;
        }
        List<LivingEntity> threats = hostileTargets(player, level, ApexConfig.d("vexren.impulsiveAttackRange"));
        if (threats.isEmpty() || player.m_217043_().m_188500_() > ApexConfig.d("vexren.impulsiveAttackChance")) {
            return;
        }
        LivingEntity target = threats.get(0);
        float passiveDamage = ApexConfig.f("vexren.baseUnarmedDamage");
        if (TendrilMantle.tryPassiveFinisher(player, profile, target, passiveDamage)) {
            // A finisher counts as the attack and starts the cooldown. A null strike result
            // returns without a stamp, so the next aggression check can try again.
            player.getPersistentData().m_128356_("vexren_last_aggression", now);
            return;
        }
        if (TendrilMantle.passiveStrike(player, level, target, 3, 3) == null) {
            return;
        }
        player.getPersistentData().m_128356_("vexren_last_aggression", now);
        VEXREN_AUTONOMOUS_HIT.set(true);
        try {
            target.m_6469_(level.m_269111_().m_269075_(player), passiveDamage);
        } finally {
            VEXREN_AUTONOMOUS_HIT.set(false);
        }
    }

    /**
     * Once per second: direct heat adds 4 stress and two 45-tick effects, while heat within the
     * radius adds 1. The nearby scan is skipped once direct heat is found.
     */
    private static void tickHeatWeakness(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (level.m_46467_() % 20L != 0L) {
            return;
        }
        boolean directHeat = isHeatWeakened(player);
        boolean nearbyHeat = directHeat || hasNearbyHeat(player, level, 3);
        if (!nearbyHeat) {
            return;
        }
        SymbioteTracker.adjustStress(level, player, directHeat ? 4 : 1,
                directHeat ? "vexren_extreme_heat" : "vexren_near_heat");
        if (directHeat) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 45, 1, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 0, true, false, false));
        }
    }

    /**
     * The predator deadline becomes the current time, so no future deadline remains, and control
     * stays disrupted for the next 120 ticks.
     */
    private static void disruptControl(ServerPlayer player, ServerLevel level,
                                       SymbioteProfile profile, String reason) {
        long now = level.m_46467_();
        player.getPersistentData().m_128356_("vexren_predator_mode_until", now);
        player.getPersistentData().m_128356_("vexren_control_disrupted_until", now + 120L);
        if (WalkSeizure.isActive(player.m_20148_())) {
            WalkSeizure.abort(player, level, profile, reason);
        }
        if (DeepSeizure.isActive(player.m_20148_())) {
            DeepSeizure.abort(player, level, profile, reason);
        }
    }

    /**
     * Stamina-based, unlike VesperaState.isExhausted: exhausted at or below the larger of 10 and
     * 20% of max. With a max of 100 the threshold is 20; with 30 it is 10, since 6 < 10; a max of
     * 0 or below is treated as 1.
     */
    private static boolean isExhausted(SymbioteProfile profile) {
        int max = Math.max(1, profile.staminaMax());
        return profile.stamina <= Math.max(10, (int) Math.floor(max * 0.2));
    }

    /**
     * Two entity state checks return early. Otherwise three block types are tested at the player's
     * position and one at the block beneath.
     */
    private static boolean isHeatWeakened(ServerPlayer player) {
        if (player.m_6060_() || player.m_20077_()) {
            return true;
        }
        ServerLevel level = player.m_284548_();
        return level.m_8055_(player.m_20183_()).m_60713_(Blocks.f_50083_)
                || level.m_8055_(player.m_20183_()).m_60713_(Blocks.f_50084_)
                || level.m_8055_(player.m_20183_()).m_60713_(Blocks.f_49991_)
                || level.m_8055_(player.m_20183_().m_7495_()).m_60713_(Blocks.f_50450_);
    }

    private static boolean hasNearbyHeat(ServerPlayer player, ServerLevel level, int radius) {
        BlockPos center = player.m_20183_();
        // The box spans radius blocks horizontally and 2 blocks vertically: with radius 3 that is
        // 7 × 5 × 7 = 245 positions, and all four block types are tested at each one.
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-radius, -2, -radius), center.m_7918_(radius, 2, radius))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)
                    || state.m_60713_(Blocks.f_49991_) || state.m_60713_(Blocks.f_50450_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The box is the player's bounds grown by range in each direction, so its corners reach past
     * range. It excludes all players and anything out of direct sight. Enemy instances always
     * qualify; any other entity qualifies only if it last hurt the player or the player last hurt
     * it. Results are sorted nearest first.
     */
    private static List<LivingEntity> hostileTargets(ServerPlayer player, ServerLevel level, double range) {
        AABB box = player.m_20191_().m_82400_(range);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> {
            if (e == player || !e.m_6084_()
                    || e instanceof ServerPlayer
                    || !TendrilPathing.hasDirectLineOfSight(player, e)) {
                return false;
            }
            if (e instanceof Enemy) {
                return true;
            }
            return e.m_21188_() == player || player.m_21188_() == e;
        });
        targets.sort(Comparator.comparingDouble(player::m_20280_));
        return targets;
    }
}
