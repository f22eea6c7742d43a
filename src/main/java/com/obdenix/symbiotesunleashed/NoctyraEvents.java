/*
 * Runs the Noctyra symbiote's server-side behavior through Forge event handlers: a movement-speed
 * modifier, stress from bright light, damage scaling in both directions, and unprompted curiosity
 * and danger responses. State shared between the tick handler and the incoming-damage handler
 * lives in the player's persistent data under "noctyra_*" keys: deadlines, target UUIDs and
 * last-roll times. Each end-phase tick checks in priority order: disrupted senses stop all
 * autonomous behavior, an active danger window runs fighting or fleeing, granted control runs
 * manual curiosity, and otherwise curiosity is ticked and periodically rolled. Movement goes
 * through WalkSeizure, and lower-priority walks are aborted whenever a higher-priority state takes
 * over.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.voice.VoiceLines;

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
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Static holder for event handlers; the private constructor keeps it from being instantiated.
 */
public final class NoctyraEvents {
    /**
     * Fixed identifier for the speed modifier, so updateSpeed can find and replace it and
     * removeAttributes can strip it; a different value would not match modifiers already on
     * players.
     */
    private static final UUID SPEED_UUID =
            UUID.fromString("e50de338-89dd-4c40-aa41-1f0e671fb332");

    private NoctyraEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, in the END phase, and only for ServerPlayer instances.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Players who are not Noctyra lose the speed modifier on every tick, so switching away
        // clears it without a separate hook.
        if (!NoctyraState.isNoctyra(player)) {
            removeAttributes(player);
            return;
        }

        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        // Without a tracked profile nothing else runs, and the modifier is removed as for a
        // non-Noctyra player.
        if (profile == null) {
            removeAttributes(player);
            return;
        }

        // Re-marks the profile on every tick so the registries stay in agreement even if another
        // symbiote's handler marked it earlier.
        markProfile(profile);
        updateSpeed(player, level);

        // Clamps stamina down to staminaMax, so a lowered maximum takes effect on the next tick.
        if (profile.stamina > profile.staminaMax()) {
            profile.stamina = profile.staminaMax();
        }

        long now = level.m_46467_();
        // Light stress is applied before the disruption check, so bright light keeps adding stress
        // while senses are disrupted.
        tickLightStress(player, level, now);

        if (NoctyraState.sensesDisrupted(player)) {
            return;
        }

        // The early returns set the priority: danger outranks granted control, and granted control
        // outranks automatic curiosity.
        if (isDangerActive(player, now)) {
            tickDangerControl(player, level, profile, now);
            return;
        }

        if (ControlGrantState.isGranted(player)) {
            tickManualCuriosity(player, level, profile, now);
            return;
        }

        tickCuriosity(player, level, profile, now);

        // A new curiosity is only tried on ticks where now is an exact multiple of the interval;
        // with an interval of 100, that is ticks 100, 200 and so on.
        if (now % ApexConfig.interval("noctyra.curiosityRollInterval") == 0L) {
            maybeStartCuriosity(player, level, profile, now);
        }
    }

    /**
     * LOWEST priority makes this run after other handlers, so the multiplier scales the amount
     * they have already adjusted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !NoctyraState.isNoctyra(player)) {
            return;
        }
        // Self-inflicted damage keeps its amount.
        if (event.getEntity() == player) {
            return;
        }
        // The multiplier depends on the light at the attacking player's position, not at the
        // victim's.
        event.setAmount(event.getAmount() * (isOverwhelmingLight(player)
                ? ApexConfig.f("noctyra.brightDamageMultiplier")
                : ApexConfig.f("noctyra.normalDamageMultiplier")));
    }

    /**
     * HIGHEST priority makes these multipliers, and the danger roll based on the resulting amount,
     * run before other handlers change the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !NoctyraState.isNoctyra(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return;
        }

        DamageSource source = event.getSource();
        // A null message becomes the empty string, so every keyword test below is false. The
        // lowercasing makes the match case-insensitive, and "explosion" is counted as sonic too.
        String msg = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase();
        boolean sonic = msg.contains("sonic")
                || msg.contains("sound")
                || msg.contains("shriek")
                || msg.contains("wail")
                || msg.contains("resonance")
                || msg.contains("explosion");
        // A sonic hit stacks three consequences: scaled damage, added stress and a sense
        // disruption, which also aborts any walk and clears the curiosity and danger deadlines.
        if (sonic) {
            event.setAmount(event.getAmount()
                    * ApexConfig.f("noctyra.sonicDamageMultiplier"));
            SymbioteTracker.adjustStress(level, player,
                    ApexConfig.i("noctyra.soundStressGain"),
                    "noctyra_sound_overload");
            disruptSenses(player, level, profile,
                    ApexConfig.i("noctyra.sonicDisruption"));
        }
        // Bright light multiplies on top of any sonic multiplier already applied.
        if (isOverwhelmingLight(player)) {
            event.setAmount(event.getAmount()
                    * ApexConfig.f("noctyra.brightIncomingMultiplier"));
        }

        // The floor of 1 keeps the later projected / maxHealth division away from zero. The
        // projected health is clamped so it is never negative.
        float maxHealth = Math.max(1.0F, player.m_21233_());
        float projected = Math.max(0.0F, player.m_21223_() - event.getAmount());
        // Either condition counts as heavy. For example, with maxHealth 20 and heavyHitRatio 0.25,
        // any hit of 5 or more qualifies, whatever the current health.
        boolean lotsOfDamage = event.getAmount()
                        >= maxHealth * ApexConfig.f("noctyra.heavyHitRatio")
                || projected
                        <= maxHealth * ApexConfig.f("noctyra.heavyProjectedHealthRatio");
        if (!lotsOfDamage || NoctyraState.sensesDisrupted(player)) {
            return;
        }

        long now = level.m_46467_();
        long last = player.getPersistentData().m_128454_("noctyra_last_danger_roll");
        if (now - last < ApexConfig.i("noctyra.dangerRollCooldown")
                || isDangerActive(player, now)) {
            return;
        }
        // The timestamp is written before the chance roll, so a failed roll still uses up the
        // cooldown.
        player.getPersistentData().m_128356_("noctyra_last_danger_roll", now);
        // A roll above dangerChance cancels the response; with a chance of 0.4, a roll of 0.55
        // does nothing.
        if (player.m_217043_().m_188500_() > ApexConfig.d("noctyra.dangerChance")) {
            return;
        }

        // Prefers the living entity behind the damage source, unless that is the player. Otherwise
        // it falls back to the nearest visible threat within dangerRange.
        LivingEntity threat = source.m_7639_() instanceof LivingEntity living && living != player
                ? living
                : nearestThreat(player, level, ApexConfig.d("noctyra.dangerRange"));
        if (threat == null) {
            return;
        }
        // Passes the health fraction left after the hit; 4 projected of 20 max gives 0.2.
        beginDangerControl(player, level, profile, threat,
                projected / maxHealth, now);
    }

    private static void maybeStartCuriosity(ServerPlayer player, ServerLevel level,
            SymbioteProfile profile, long now) {
        // Curiosity never interrupts a walk or deep seizure that is already running.
        if (WalkSeizure.isActive(player.m_20148_())
                || DeepSeizure.isActive(player.m_20148_())) {
            return;
        }
        long last = player.getPersistentData().m_128454_("noctyra_last_curiosity_roll");
        if (now - last < ApexConfig.i("noctyra.curiosityCooldown")) {
            return;
        }
        LivingEntity target = interestingCreature(player, level,
                ApexConfig.d("noctyra.curiosityRange"));
        // Unlike the danger path, the roll timestamp is saved only after a target is found and the
        // roll passes, so failures retry at the next interval.
        if (target == null
                || player.m_217043_().m_188500_()
                        > ApexConfig.d("noctyra.curiosityChance")) {
            return;
        }

        // These three keys are what tickCuriosity reads on later ticks.
        player.getPersistentData().m_128356_("noctyra_last_curiosity_roll", now);
        player.getPersistentData().m_128356_("noctyra_curiosity_until",
                now + ApexConfig.i("noctyra.curiosityDuration"));
        player.getPersistentData().m_128362_("noctyra_curiosity_target",
                target.m_20148_());
        VoiceLines.sendLiteral(player, curiosityLine(player), 0);
        walkToObserve(player, level, profile, target);
    }

    private static void tickCuriosity(ServerPlayer player, ServerLevel level,
            SymbioteProfile profile, long now) {
        // Once the deadline has passed, the leftover keys are cleared only if the deadline key
        // still exists, so the walk is aborted just once, on the first expired tick.
        if (!isCuriosityActive(player, now)) {
            if (player.getPersistentData().m_128441_("noctyra_curiosity_until")) {
                player.getPersistentData().m_128473_("noctyra_curiosity_until");
                player.getPersistentData().m_128473_("noctyra_curiosity_target");
                if (WalkSeizure.isActive(player.m_20148_())) {
                    WalkSeizure.abort(player, level, profile,
                            "noctyra_finished_examining");
                }
            }
            return;
        }
        LivingEntity target = resolveTarget(player, level,
                "noctyra_curiosity_target");
        // A target that can't be resolved or fails m_6084_ ends curiosity early, with the same
        // cleanup as expiry.
        if (target == null || !target.m_6084_()) {
            player.getPersistentData().m_128473_("noctyra_curiosity_until");
            player.getPersistentData().m_128473_("noctyra_curiosity_target");
            if (WalkSeizure.isActive(player.m_20148_())) {
                WalkSeizure.abort(player, level, profile,
                        "noctyra_finished_examining");
            }
            return;
        }
        // Every 20 ticks, if no walk is running, the observation spot is recomputed from the
        // target's current position, so the player follows a moving creature.
        if (now % 20L == 0L
                && !WalkSeizure.isActive(player.m_20148_())
                && !DeepSeizure.isActive(player.m_20148_())) {
            walkToObserve(player, level, profile, target);
        }
    }

    /**
     * Under granted control, every 20 ticks when idle, this walks toward a nearby creature.
     * Without one, it walks to whatever findOpenSkySpot returns for the argument 14, if anything.
     */
    private static void tickManualCuriosity(ServerPlayer player, ServerLevel level,
            SymbioteProfile profile, long now) {
        if (now % 20L != 0L
                || WalkSeizure.isActive(player.m_20148_())
                || DeepSeizure.isActive(player.m_20148_())) {
            return;
        }
        LivingEntity target = interestingCreature(player, level,
                ApexConfig.d("noctyra.curiosityRange"));
        if (target != null) {
            walkToObserve(player, level, profile, target);
            return;
        }
        BlockPos destination = WalkSeizure.findOpenSkySpot(player, level, 14);
        if (destination != null) {
            WalkSeizure.start(player, level, profile, destination, false);
        }
    }

    /**
     * Switches the player into danger mode: it forces armor on, aborts both kinds of walk and
     * replaces any curiosity state with the danger keys.
     */
    private static void beginDangerControl(ServerPlayer player, ServerLevel level,
            SymbioteProfile profile, LivingEntity threat,
            float projectedHealthRatio, long now) {
        if (!profile.livingArmorActive) {
            LivingArmor.forceOn(player, level, profile);
        }
        if (WalkSeizure.isActive(player.m_20148_())) {
            WalkSeizure.abort(player, level, profile,
                    "noctyra_danger_override");
        }
        if (DeepSeizure.isActive(player.m_20148_())) {
            DeepSeizure.abort(player, level, profile,
                    "noctyra_danger_override");
        }

        // Fight or flight is decided once here and stored. tickDangerControl reuses the stored
        // flag for the whole window, even after retargeting.
        boolean flee = threatIsOverwhelming(player, level, threat,
                projectedHealthRatio);
        player.getPersistentData().m_128473_("noctyra_curiosity_until");
        player.getPersistentData().m_128473_("noctyra_curiosity_target");
        player.getPersistentData().m_128356_("noctyra_danger_until",
                now + ApexConfig.i("noctyra.dangerDuration"));
        player.getPersistentData().m_128362_("noctyra_danger_target",
                threat.m_20148_());
        player.getPersistentData().m_128379_("noctyra_danger_flee", flee);
        // The voice line and its final argument, 1 or 2, both follow the flee flag.
        VoiceLines.sendLiteral(player, flee
                ? "Too much. We survive first."
                : "I can handle this. Stay behind me.", flee ? 1 : 2);
    }

    private static void tickDangerControl(ServerPlayer player, ServerLevel level,
            SymbioteProfile profile, long now) {
        // Armor is forced back on every tick while danger lasts, in case it was switched off.
        if (!profile.livingArmorActive) {
            LivingArmor.forceOn(player, level, profile);
        }
        LivingEntity threat = resolveTarget(player, level,
                "noctyra_danger_target");
        // A lost or m_6084_-failing target is replaced by the nearest threat. If there is none,
        // danger ends before its deadline.
        if (threat == null || !threat.m_6084_()) {
            threat = nearestThreat(player, level,
                    ApexConfig.d("noctyra.dangerRange"));
            if (threat == null) {
                finishDanger(player, level, profile);
                return;
            }
            player.getPersistentData().m_128362_("noctyra_danger_target",
                    threat.m_20148_());
        }

        boolean flee = player.getPersistentData().m_128471_("noctyra_danger_flee");
        // While fleeing, every 20 ticks the current walk is aborted and restarted toward a fresh
        // retreat point, so the direction follows the threat as it moves. A running deep seizure
        // is never interrupted.
        if (flee) {
            if (now % 20L == 0L && !DeepSeizure.isActive(player.m_20148_())) {
                if (WalkSeizure.isActive(player.m_20148_())) {
                    WalkSeizure.abort(player, level, profile,
                            "noctyra_repath_flee");
                }
                BlockPos retreat = retreatPoint(player, level, threat);
                if (retreat != null) {
                    WalkSeizure.start(player, level, profile, retreat, false);
                }
            }
            return;
        }

        // When fighting, a walk toward the threat's position starts only when idle; a walk already
        // running is not retargeted.
        double distanceSq = player.m_20280_(threat);
        if (!WalkSeizure.isActive(player.m_20148_())
                && !DeepSeizure.isActive(player.m_20148_())) {
            WalkSeizure.start(player, level, profile,
                    threat.m_20183_(), false);
        }

        long lastTendril = player.getPersistentData().m_128454_("noctyra_last_tendril");
        // The range is squared to match distanceSq. The finisher is tried first; otherwise a
        // passive strike that returns non-null also deals the configured damage directly. The gap
        // timestamp advances only when one of them succeeds.
        if (distanceSq <= ApexConfig.d("noctyra.fightTendrilRange")
                        * ApexConfig.d("noctyra.fightTendrilRange")
                && now - lastTendril >= ApexConfig.i("noctyra.fightTendrilGap")) {
            float passiveDamage = ApexConfig.f("noctyra.fightTendrilDamage");
            if (TendrilMantle.tryPassiveFinisher(player, profile, threat,
                    passiveDamage)) {
                player.getPersistentData().m_128356_("noctyra_last_tendril", now);
            } else if (TendrilMantle.passiveStrike(player, level, threat,
                    3, 3) != null) {
                player.getPersistentData().m_128356_("noctyra_last_tendril", now);
                threat.m_6469_(level.m_269111_().m_269075_(player),
                        passiveDamage);
            }
        }

        long lastAttack = player.getPersistentData().m_128454_("noctyra_last_attack");
        // 12.25 is 3.5 squared, compared against the squared distance. The melee gap is timed
        // separately from the tendril gap, so both can fire on the same tick.
        if (distanceSq <= 12.25D
                && now - lastAttack >= ApexConfig.i("noctyra.fightMeleeGap")) {
            player.getPersistentData().m_128356_("noctyra_last_attack", now);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            player.m_5706_(threat);
        }
    }

    private static void finishDanger(ServerPlayer player, ServerLevel level,
            SymbioteProfile profile) {
        player.getPersistentData().m_128473_("noctyra_danger_until");
        player.getPersistentData().m_128473_("noctyra_danger_target");
        player.getPersistentData().m_128473_("noctyra_danger_flee");
        // Under granted control, walks are left running so manual movement isn't cut off when
        // danger ends.
        if (!ControlGrantState.isGranted(player)) {
            if (WalkSeizure.isActive(player.m_20148_())) {
                WalkSeizure.abort(player, level, profile,
                        "noctyra_safe_again");
            }
            if (DeepSeizure.isActive(player.m_20148_())) {
                DeepSeizure.abort(player, level, profile,
                        "noctyra_safe_again");
            }
        }
    }

    private static boolean threatIsOverwhelming(ServerPlayer player,
            ServerLevel level, LivingEntity threat,
            float projectedHealthRatio) {
        // Any single check is enough to flee, tested in order. For example, with
        // fleeEnemyHealthRatio 1.5 and a player maximum of 20, a threat with 30 maximum triggers
        // flight.
        if (projectedHealthRatio <= ApexConfig.f("noctyra.fleeCriticalHealthRatio")) {
            return true;
        }
        if (threat.m_21233_() >= player.m_21233_()
                * ApexConfig.f("noctyra.fleeEnemyHealthRatio")) {
            return true;
        }
        AttributeInstance attack = threat.m_21051_(Attributes.f_22281_);
        if (attack != null
                && attack.m_22135_() >= ApexConfig.d("noctyra.fleeEnemyAttackDamage")) {
            return true;
        }
        AABB swarm = player.m_20191_().m_82400_(
                ApexConfig.d("noctyra.swarmCheckRange"));
        // Counts visible Enemy entities in the expanded box, including the threat itself. The box
        // is a cube, so corners reach beyond swarmCheckRange.
        int hostiles = level.m_6443_(LivingEntity.class, swarm,
                e -> e != player
                        && e.m_6084_()
                        && e instanceof Enemy
                        && TendrilPathing.hasDirectLineOfSight(player, e)).size();
        return hostiles >= ApexConfig.i("noctyra.swarmCount");
    }

    private static LivingEntity nearestThreat(ServerPlayer player,
            ServerLevel level, double range) {
        // The entity returned by m_21188_ wins if it is alive, within range (squared comparison)
        // and in line of sight, even if another candidate is closer.
        LivingEntity recent = player.m_21188_();
        if (recent != null
                && recent.m_6084_()
                && player.m_20280_(recent) <= range * range
                && TendrilPathing.hasDirectLineOfSight(player, recent)) {
            return recent;
        }
        AABB box = player.m_20191_().m_82400_(range);
        // Fallback candidates are Enemy instances or entities whose m_21188_ is this player. Box
        // corners are not re-checked against the radius, so the nearest result can lie slightly
        // beyond range.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                e -> e != player
                        && e.m_6084_()
                        && TendrilPathing.hasDirectLineOfSight(player, e)
                        && (e instanceof Enemy || e.m_21188_() == player));
        if (targets.isEmpty()) {
            return null;
        }
        // Sorting by squared distance gives the same order as true distance.
        targets.sort(Comparator.comparingDouble(player::m_20280_));
        return targets.get(0);
    }

    private static LivingEntity interestingCreature(ServerPlayer player,
            ServerLevel level, double range) {
        AABB box = player.m_20191_().m_82400_(range);
        // Armor stands are excluded, and so are players for whom m_7500_ or m_5833_ is true.
        List<LivingEntity> creatures = level.m_6443_(LivingEntity.class, box,
                e -> e != player
                        && e.m_6084_()
                        && !(e instanceof ArmorStand)
                        && TendrilPathing.hasDirectLineOfSight(player, e)
                        && !(e instanceof ServerPlayer other
                                && (other.m_7500_() || other.m_5833_())));
        if (creatures.isEmpty()) {
            return null;
        }
        creatures.sort(Comparator.comparingDouble(player::m_20280_));
        // Picks at random among the closest candidates; with a limit of 3 and 5 candidates, one of
        // the 3 nearest is chosen.
        int limit = Math.min(ApexConfig.i("noctyra.curiosityTargetLimit"),
                creatures.size());
        return creatures.get(player.m_217043_().m_188503_(limit));
    }

    private static LivingEntity resolveTarget(ServerPlayer player,
            ServerLevel level, String key) {
        // A missing or non-UUID key gives null, and so does an entity that isn't living.
        if (!player.getPersistentData().m_128403_(key)) {
            return null;
        }
        Entity entity = level.m_8791_(player.getPersistentData().m_128342_(key));
        return entity instanceof LivingEntity living ? living : null;
    }

    private static void walkToObserve(ServerPlayer player, ServerLevel level,
            SymbioteProfile profile, LivingEntity target) {
        // Builds a flat direction from the target toward the player, scaled to observeDistance and
        // added to the target's position. A player at x=10 and a target at x=0 with a distance of
        // 6 gives x=6. Identical positions fall back to +x.
        Vec3 away = player.m_20182_().m_82546_(target.m_20182_());
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_)
                .m_82541_()
                .m_82490_(ApexConfig.d("noctyra.observeDistance"));
        Vec3 spot = target.m_20182_().m_82549_(away);
        int x = (int) Math.floor(spot.f_82479_);
        int z = (int) Math.floor(spot.f_82481_);
        // The height comes from the MOTION_BLOCKING_NO_LEAVES heightmap at the chosen column, not
        // from the target's own height.
        int y = level.m_6924_(
                Heightmap.Types
                        .MOTION_BLOCKING_NO_LEAVES, x, z);
        WalkSeizure.start(player, level, profile, new BlockPos(x, y, z), false);
    }

    private static BlockPos retreatPoint(ServerPlayer player, ServerLevel level,
            LivingEntity threat) {
        // Same construction as walkToObserve, but measured from the player and pointing away from
        // the threat. A player at x=0 and a threat at x=5 with fleeDistance 10 gives x=-10.
        Vec3 away = player.m_20182_().m_82546_(threat.m_20182_());
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_)
                .m_82541_()
                .m_82490_(ApexConfig.d("noctyra.fleeDistance"));
        Vec3 target = player.m_20182_().m_82549_(away);
        int x = (int) Math.floor(target.f_82479_);
        int z = (int) Math.floor(target.f_82481_);
        int y = level.m_6924_(
                Heightmap.Types
                        .MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    private static void disruptSenses(ServerPlayer player, ServerLevel level,
            SymbioteProfile profile, int ticks) {
        long now = level.m_46467_();
        // Stores the disruption deadline. The curiosity and danger deadlines are removed but their
        // target keys are kept; they are overwritten when a new state starts.
        player.getPersistentData().m_128356_("noctyra_senses_disrupted_until",
                now + ticks);
        player.getPersistentData().m_128473_("noctyra_curiosity_until");
        player.getPersistentData().m_128473_("noctyra_danger_until");
        if (WalkSeizure.isActive(player.m_20148_())) {
            WalkSeizure.abort(player, level, profile,
                    "noctyra_senses_overloaded");
        }
        if (DeepSeizure.isActive(player.m_20148_())) {
            DeepSeizure.abort(player, level, profile,
                    "noctyra_senses_overloaded");
        }
        // Three effects last exactly as many ticks as the disruption, at amplifier 0.
        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_,
                ticks, 0, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19604_,
                ticks, 0, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                ticks, 0, false, true, true));
    }

    private static void tickLightStress(ServerPlayer player, ServerLevel level,
            long now) {
        if (!isOverwhelmingLight(player)) {
            return;
        }
        long last = player.getPersistentData().m_128454_("noctyra_last_light_stress");
        // Rate-limited, so bright light adds lightStressGain at most once per lightStressInterval.
        if (now - last >= ApexConfig.i("noctyra.lightStressInterval")) {
            player.getPersistentData().m_128356_("noctyra_last_light_stress", now);
            SymbioteTracker.adjustStress(level, player,
                    ApexConfig.i("noctyra.lightStressGain"),
                    "noctyra_light_overload");
        }
    }

    private static boolean isOverwhelmingLight(ServerPlayer player) {
        // Compares the value from m_46803_ at the player's position against
        // overwhelmingLightLevel.
        return player != null
                && player.m_284548_().m_46803_(player.m_20183_())
                        >= ApexConfig.i("noctyra.overwhelmingLightLevel");
    }

    private static boolean isCuriosityActive(ServerPlayer player, long now) {
        // A strict comparison, so the state is already over on the tick equal to the stored
        // deadline.
        return player.getPersistentData().m_128454_("noctyra_curiosity_until") > now;
    }

    private static boolean isDangerActive(ServerPlayer player, long now) {
        return player.getPersistentData().m_128454_("noctyra_danger_until") > now;
    }

    private static String curiosityLine(ServerPlayer player) {
        String[] lines = {
            "What is that? I want a closer look.",
            "Hold on. I've never seen one of those up close.",
            "Interesting... let me see it.",
            "So many living things here. I need to understand this one."
        };
        // Picks one of the four lines uniformly.
        return lines[player.m_217043_().m_188503_(lines.length)];
    }

    private static void markProfile(SymbioteProfile profile) {
        // Marks the profile as Noctyra and calls mark with false on fourteen other registries.
        NoctyraProfileRegistry.mark(profile, true);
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
        NexusProfileRegistry.mark(profile, false);
        JuggernautProfileRegistry.mark(profile, false);
        BiohazardProfileRegistry.mark(profile, false);
        VesperaProfileRegistry.mark(profile, false);
    }

    private static void updateSpeed(ServerPlayer player, ServerLevel level) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }
        double wanted = level.m_46462_()
                ? ApexConfig.d("noctyra.nightSpeed")
                : ApexConfig.d("noctyra.daySpeed");
        AttributeModifier current = speed.m_22111_(SPEED_UUID);
        // Values within 1.0E-6 are treated as equal, which avoids removing and re-adding the
        // modifier on every tick. A changed value, such as the switch chosen by m_46462_, replaces
        // it.
        if (current != null && Math.abs(current.m_22218_() - wanted) < 1.0E-6D) {
            return;
        }
        if (current != null) {
            speed.m_22120_(SPEED_UUID);
        }
        // MULTIPLY_TOTAL scales the final speed by one plus the amount, so 0.2 gives ×1.2 and -0.1
        // gives ×0.9.
        speed.m_22118_(new AttributeModifier(SPEED_UUID, "Noctyra mobility",
                wanted, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Public and null-tolerant; it only removes the modifier identified by SPEED_UUID.
     */
    public static void removeAttributes(ServerPlayer player) {
        if (player == null) {
            return;
        }
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(SPEED_UUID);
        }
    }
}
