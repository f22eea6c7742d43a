/*
 * Runs the per-tick behaviour and incoming-damage handling for players that NyctusState reports as
 * Nyctus, working on each player's SymbioteProfile from SymbioteTracker. onPlayerTick applies
 * baseline effects and decides whether control is granted or taken over automatically. It then
 * runs the apex, control-pressure and combat steps, or ends expired control. onIncomingDamage
 * scales damage by the source's type string, can disrupt senses, and can start automatic control
 * when a hit would bring the ratio down to the critical value. State carried between ticks sits in
 * the player's persistent data under nyctus_* keys, mostly as tick deadlines compared against the
 * level time.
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

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class NyctusEvents {
    private NyctusEvents() {
    }

    /**
     * Runs on the END phase and only for ServerPlayer instances. The order is deliberate: profile
     * marking and baseline effects happen even while senses are disrupted, but takeover, combat,
     * apex, stress recovery and chatter are all skipped for that time.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both START and END phases, so without the phase filter the
        // logic would run twice per tick. The pattern check skips client-side player objects.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!NyctusState.isNyctus(player)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return;
        }

        // Done before the disruption check, so the marking is kept on every tick the profile
        // exists.
        markProfile(profile);

        long now = level.m_46467_();
        
        // Effects are reapplied only on ticks that are multiples of 20. The refresh length
        // therefore needs to exceed 20 to avoid gaps: with 40, each application outlasts the next
        // refresh by 20 ticks.
        if (now % 20L == 0L) {
            // In constructor order, the trailing flags are ambient true, particles off and icon
            // off.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ApexConfig.i("nyctus.baselineEffectRefreshTicks"), ApexConfig.i("nyctus.baselineStrengthAmplifier"), true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ApexConfig.i("nyctus.baselineEffectRefreshTicks"), ApexConfig.i("nyctus.baselineResistanceAmplifier"), true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ApexConfig.i("nyctus.baselineEffectRefreshTicks"), ApexConfig.i("nyctus.baselineSpeedAmplifier"), true, false, false));
        }

        if (NyctusState.sensesDisrupted(player)) {
            return;
        }

        boolean manualControl = ControlGrantState.isGranted(player);
        boolean autoControl = NyctusState.isAutoControlling(player);
        // The divisor is floored at 1.0, so a zero second value cannot yield infinity or NaN; for
        // example, 6 over 20 gives 0.3.
        float healthRatio = player.m_21223_() / Math.max(1.0f, player.m_21233_());

        // A takeover is tried only when neither form of control holds. autoControl is re-read
        // afterwards so that control started on this tick also runs combat on this same tick.
        if (!manualControl && !autoControl) {
            maybeTakeControl(player, level, profile, now, healthRatio);
            autoControl = NyctusState.isAutoControlling(player);
        }

        boolean controlledNow = manualControl || autoControl;
        // Armor is forced on before the other steps. tickControlPressure runs after
        // maybeStartApex, so it can only extend, never shorten, the control deadline that apex
        // entry just wrote.
        if (controlledNow) {
            if (!profile.livingArmorActive) {
                LivingArmor.forceOn(player, level, profile);
            }
            maybeStartApex(player, level, profile, now, healthRatio);
            tickControlPressure(player, level, profile, now, healthRatio);
            tickCombat(player, level, profile, now, healthRatio);
        } else {
            cleanupExpiredControl(player, level, profile, now);
        }

        // This check sits outside the control branch, so apex still ticks on a tick where control
        // is not active.
        if (NyctusState.isApexMode(player)) {
            tickApex(player, level, profile, now);
        }
        tickCalmStressRecovery(player, level, profile, now, healthRatio);
        tickPersonality(player, now);
    }

    /**
     * HIGHEST priority scales the amount before lower-priority LivingHurtEvent listeners read it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !NyctusState.isNyctus(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return;
        }

        DamageSource source = event.getSource();
        // A null type is replaced, so the contains checks below cannot throw, and no keyword
        // matches it.
        String type = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase();

        // Matching is by substring, so any type containing a listed word counts. If both word sets
        // match, only the sound branch runs, because it returns early.
        boolean soundOverload = type.contains("sonic")
                || type.contains("sound")
                || type.contains("shriek")
                || type.contains("wail")
                || type.contains("resonance")
                || type.contains("explosion");
        boolean magmaOrLava = type.contains("lava")
                || type.contains("hotfloor")
                || type.contains("hot_floor")
                || type.contains("magma");

        // The sound branch skips the magma scaling and the critical-health takeover for this hit.
        // It sets the senses-disrupted deadline to now plus nyctus.soundDisruption, drops the
        // auto-control and apex deadlines, and aborts any running walk or deep seizure.
        if (soundOverload) {
            event.setAmount(event.getAmount() * ApexConfig.f("nyctus.soundDamageMultiplier"));
            SymbioteTracker.adjustStress(level, player, ApexConfig.i("nyctus.soundStressGain"), "nyctus_sound_overload");
            player.getPersistentData().m_128356_("nyctus_senses_disrupted_until", level.m_46467_() + ApexConfig.i("nyctus.soundDisruption"));
            player.getPersistentData().m_128473_("nyctus_auto_control_until");
            player.getPersistentData().m_128473_("nyctus_apex_until");
            if (WalkSeizure.isActive(player.m_20148_())) {
                WalkSeizure.abort(player, level, profile, "nyctus_sound_overload");
            }
            if (DeepSeizure.isActive(player.m_20148_())) {
                DeepSeizure.abort(player, level, profile, "nyctus_sound_overload");
            }
            // All three effects share the nyctus.soundDisruption length used for the disruption
            // deadline, at amplifiers 0, 1 and 1, with particles and icon shown.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, ApexConfig.i("nyctus.soundDisruption"), 0, false, true, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ApexConfig.i("nyctus.soundDisruption"), 1, false, true, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ApexConfig.i("nyctus.soundDisruption"), 1, false, true, true));
            VoiceLines.sendLiteral(player, "Too loud. Can't track anything.", 1);
            return;
        }

        // A magma or lava hit is scaled and adds stress, but still falls through to the
        // critical-health check.
        if (magmaOrLava) {
            event.setAmount(event.getAmount() * ApexConfig.f("nyctus.magmaLavaDamageMultiplier"));
            SymbioteTracker.adjustStress(level, player, ApexConfig.i("nyctus.magmaLavaStressGain"), "nyctus_magma_lava");
        }

        // The projection uses the amount after the multipliers above. For example, 8 minus 5, over
        // 20, gives 0.15, which goes on to a takeover when nyctus.criticalHealthRatio is 0.2.
        float projectedHealth = player.m_21223_() - event.getAmount();
        float projectedRatio = projectedHealth / Math.max(1.0f, player.m_21233_());
        if (projectedRatio > ApexConfig.f("nyctus.criticalHealthRatio")) {
            return;
        }
        // This path does not check nyctus.controlCooldown the way maybeTakeControl does. A
        // near-lethal hit can therefore start control right after earlier control, and it always
        // passes critical as true.
        if (ControlGrantState.isGranted(player) || NyctusState.isAutoControlling(player) || NyctusState.sensesDisrupted(player)) {
            return;
        }

        // The entity from source.m_7639_ is preferred when it is living and is not the player.
        // Otherwise nearestThreat chooses one, and a null result still starts control, just
        // without a stored target.
        LivingEntity target = source.m_7639_() instanceof LivingEntity living && living != player
                ? living
                : nearestThreat(player, level, ApexConfig.d("nyctus.threatRange"));
        beginAutoControl(player, level, profile, target, level.m_46467_(), true);
    }

    /**
     * Control is refused before the cooldown has elapsed since nyctus_last_control. For example,
     * with a cooldown of 600 and last control at tick 1000, nothing happens before tick 1600.
     * After that, critical health starts control even with no threat, while stress at or above
     * nyctus.stressTakeover alone also needs a threat.
     */
    private static void maybeTakeControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now, float healthRatio) {
        long lastControl = player.getPersistentData().m_128454_("nyctus_last_control");
        if (now - lastControl < ApexConfig.i("nyctus.controlCooldown")) {
            return;
        }

        boolean criticalHealth = healthRatio <= ApexConfig.f("nyctus.criticalHealthRatio");
        boolean stressTakeover = profile.stress >= ApexConfig.i("nyctus.stressTakeover");
        if (!criticalHealth && !stressTakeover) {
            return;
        }

        LivingEntity threat = nearestThreat(player, level, ApexConfig.d("nyctus.threatRange"));
        if (!criticalHealth && threat == null) {
            return;
        }

        beginAutoControl(player, level, profile, threat, now, criticalHealth);
    }

    private static void beginAutoControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, LivingEntity threat, long now, boolean critical) {
        // Each stress point above the takeover threshold adds 4 ticks. With a base of 200, a
        // threshold of 60 and stress of 75, the duration is 200 + 15*4 = 260 ticks.
        int stressBonus = Math.max(0, profile.stress - ApexConfig.i("nyctus.stressTakeover")) * 4;
        long duration = ApexConfig.i("nyctus.autoControlBase") + stressBonus;
        player.getPersistentData().m_128356_("nyctus_auto_control_until", now + duration);
        // This timestamp is what maybeTakeControl measures its cooldown from. The target UUID is
        // replaced, or removed when threat is null, so a stale target from earlier control is not
        // reused.
        player.getPersistentData().m_128356_("nyctus_last_control", now);
        if (threat != null) {
            player.getPersistentData().m_128362_("nyctus_control_target", threat.m_20148_());
        } else {
            player.getPersistentData().m_128473_("nyctus_control_target");
        }
        if (!profile.livingArmorActive) {
            LivingArmor.forceOn(player, level, profile);
        }
        VoiceLines.sendLiteral(player, critical ? "You're dying. My turn." : "Your pulse is too loud. Let me hunt.", 2);
    }

    /**
     * Keeps automatic control from lapsing while stress is at or above nyctus.stressTakeover. It
     * runs every 20 ticks, is skipped while control is granted, and only ever pushes the deadline
     * later.
     */
    private static void tickControlPressure(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now, float healthRatio) {
        if (ControlGrantState.isGranted(player) || profile.stress < ApexConfig.i("nyctus.stressTakeover")) {
            return;
        }
        if (now % 20L != 0L) {
            return;
        }
        boolean criticalHealth = healthRatio <= ApexConfig.f("nyctus.criticalHealthRatio");
        // At critical health no threat lookup is made, and the deadline is extended regardless of
        // targets.
        LivingEntity threat = criticalHealth ? null : activeThreat(player, level, ApexConfig.d("nyctus.threatRange"));
        if (!criticalHealth && threat == null) {
            return;
        }
        // Four seconds plus one per 5 stress points over the threshold, using integer division.
        // With a threshold of 60 and stress of 73 this gives 4 + 13/5 = 6 seconds, so at tick 2000
        // the minimum deadline is 2120.
        int pressureSeconds = 4 + Math.max(0, profile.stress - ApexConfig.i("nyctus.stressTakeover")) / 5;
        long minimumKeepUntil = now + pressureSeconds * 20L;
        long existing = player.getPersistentData().m_128454_("nyctus_auto_control_until");
        if (minimumKeepUntil > existing) {
            player.getPersistentData().m_128356_("nyctus_auto_control_until", minimumKeepUntil);
        }
    }

    /**
     * Entry needs the cooldown deadline passed and either health at or below
     * nyctus.apexHealthRatio or stress at or above nyctus.apexStress; stress alone also needs an
     * active threat. The cooldown is counted from entry, not exit. The control deadline is
     * overwritten with the apex end even if it was later before.
     */
    private static void maybeStartApex(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now, float healthRatio) {
        if (NyctusState.isApexMode(player)) {
            return;
        }
        long cooldown = player.getPersistentData().m_128454_("nyctus_apex_cooldown_until");
        if (now < cooldown) {
            return;
        }

        boolean criticalHealth = healthRatio <= ApexConfig.f("nyctus.apexHealthRatio");
        boolean criticalStress = profile.stress >= ApexConfig.i("nyctus.apexStress");
        if (!criticalHealth && !criticalStress) {
            return;
        }

        LivingEntity threat = criticalHealth ? null : activeThreat(player, level, ApexConfig.d("nyctus.threatRange"));
        if (!criticalHealth && threat == null) {
            return;
        }

        // Clearing the marker gives each apex run a fresh no-threat grace window in tickApex.
        player.getPersistentData().m_128473_("nyctus_apex_no_threat_since");
        player.getPersistentData().m_128356_("nyctus_apex_until", now + ApexConfig.i("nyctus.apexDuration"));
        player.getPersistentData().m_128356_("nyctus_apex_cooldown_until", now + ApexConfig.i("nyctus.apexCooldown"));
        player.getPersistentData().m_128356_("nyctus_auto_control_until", now + ApexConfig.i("nyctus.apexDuration"));
        SymbioteTracker.adjustStress(level, player, ApexConfig.i("nyctus.apexEntryStressGain"), "nyctus_apex_mode");
        VoiceLines.sendLiteral(player, "Apex. Don't blink.", 2);
    }

    /**
     * Apex ends early once neither critical health nor a threat has held for
     * nyctus.apexNoThreatGraceTicks, floored at 1. With a grace of 60 and the first threatless
     * tick at 500, exit comes at 560 or later; any threat or critical tick in between resets the
     * marker.
     */
    private static void tickApex(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        float healthRatio = player.m_21223_() / Math.max(1.0f, player.m_21233_());
        boolean critical = healthRatio <= ApexConfig.f("nyctus.apexHealthRatio");
        LivingEntity threat = activeThreat(player, level, ApexConfig.d("nyctus.threatRange"));
        if (!critical && threat == null) {
            long noThreatSince = player.getPersistentData().m_128454_("nyctus_apex_no_threat_since");
            // Zero or below means no threatless stretch has started yet, so the first such tick
            // only records the time.
            if (noThreatSince <= 0L) {
                player.getPersistentData().m_128356_("nyctus_apex_no_threat_since", now);
            } else if (now - noThreatSince >= Math.max(1, ApexConfig.i("nyctus.apexNoThreatGraceTicks"))) {
                player.getPersistentData().m_128473_("nyctus_apex_until");
                player.getPersistentData().m_128473_("nyctus_apex_no_threat_since");
                // Granted control is left alone. Otherwise the control deadline is capped at 20
                // ticks ahead, and Math.min keeps a sooner deadline, so cleanupExpiredControl
                // releases control shortly after.
                if (!ControlGrantState.isGranted(player)) {
                    long keepUntil = player.getPersistentData().m_128454_("nyctus_auto_control_until");
                    player.getPersistentData().m_128356_("nyctus_auto_control_until", Math.min(keepUntil, now + 20L));
                }
                return;
            }
        } else {
            player.getPersistentData().m_128473_("nyctus_apex_no_threat_since");
        }

        if (!profile.livingArmorActive) {
            LivingArmor.forceOn(player, level, profile);
        }

        TendrilMantle.ensureUp(player, level, profile, 45);

        // Apex reuses the baseline amplifiers with the nyctus.apexEffectRefreshTicks length, adds
        // a fourth effect, and reapplies them on every apex tick rather than every 20.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ApexConfig.i("nyctus.apexEffectRefreshTicks"), ApexConfig.i("nyctus.baselineStrengthAmplifier"), true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ApexConfig.i("nyctus.apexEffectRefreshTicks"), ApexConfig.i("nyctus.baselineResistanceAmplifier"), true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ApexConfig.i("nyctus.apexEffectRefreshTicks"), ApexConfig.i("nyctus.baselineSpeedAmplifier"), true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, ApexConfig.i("nyctus.apexEffectRefreshTicks"), ApexConfig.i("nyctus.apexRegenerationAmplifier"), true, false, false));

        // Stress rises only while health is critical or a threat is present, on ticks that are
        // multiples of the nyctus.apexStressInterval value.
        if (critical || threat != null) {
            if (now % ApexConfig.interval("nyctus.apexStressInterval") == 0L) {
                SymbioteTracker.adjustStress(level, player, ApexConfig.i("nyctus.apexStressGain"), "nyctus_apex_pressure");
            }
        }
    }

    /**
     * Finds a target from the stored UUID, falling back to nearestThreat and storing the result.
     * Then, in order, it roams when there is no target, retreats when outmatched, and otherwise
     * paths toward the target and tries a tendril and then a melee hit, each behind its own gap.
     */
    private static void tickCombat(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now, float healthRatio) {
        LivingEntity target = resolveTarget(player, level);
        if (target == null) {
            target = nearestThreat(player, level, ApexConfig.d("nyctus.threatRange"));
            if (target != null) {
                player.getPersistentData().m_128362_("nyctus_control_target", target.m_20148_());
            }
        }

        if (target == null) {
            // Roaming starts only on nyctus.roamInterval boundaries and never interrupts a walk
            // seizure already running.
            if (!WalkSeizure.isActive(player.m_20148_()) && now % ApexConfig.interval("nyctus.roamInterval") == 0L) {
                BlockPos roam = WalkSeizure.findOpenSkySpot(player, level, ApexConfig.i("nyctus.roamRange"));
                if (roam != null) {
                    WalkSeizure.start(player, level, profile, roam, false);
                }
            }
            return;
        }

        // Outmatched means a health ratio at or below nyctus.fleeHealthRatio, or at least
        // nyctus.surroundedCount visible Enemy mobs within nyctus.surroundedRange. With a count of
        // 3, three such mobs force a retreat at any health.
        boolean outmatched = healthRatio <= ApexConfig.f("nyctus.fleeHealthRatio")
                || nearbyHostileCount(player, level, ApexConfig.d("nyctus.surroundedRange")) >= ApexConfig.i("nyctus.surroundedCount");

        if (outmatched) {
            // Every 20 ticks any walk is aborted and a new retreat point is computed from the
            // target's current position, so the escape direction follows the target.
            if (now % 20L == 0L) {
                if (WalkSeizure.isActive(player.m_20148_())) {
                    WalkSeizure.abort(player, level, profile, "nyctus_retreat_repath");
                }
                BlockPos retreatPoint = retreatPoint(player, target);
                if (retreatPoint != null) {
                    WalkSeizure.start(player, level, profile, retreatPoint, false);
                }
            }
            return;
        }

        double distanceSquared = player.m_20280_(target);
        // A walk toward the target's block starts only when neither seizure is running, so an
        // existing path is not re-aimed each tick.
        if (!WalkSeizure.isActive(player.m_20148_()) && !DeepSeizure.isActive(player.m_20148_())) {
            WalkSeizure.start(player, level, profile, target.m_20183_(), false);
        }

        long lastTendril = player.getPersistentData().m_128454_("nyctus_last_tendril");
        // Distances are compared squared, so a tendril range of 6 allows distanceSquared up to 36.
        // tryPassiveFinisher goes first; if it returns false, passiveStrike is tried and, when
        // non-null, the damage is applied here. The gap timestamp is written only on success, so a
        // failed attempt retries on the next tick.
        if (distanceSquared <= (ApexConfig.d("nyctus.tendrilRange") * ApexConfig.d("nyctus.tendrilRange")) && now - lastTendril >= ApexConfig.i("nyctus.tendrilGap")) {
            float tendrilDamage = ApexConfig.f("nyctus.tendrilDamage");
            if (TendrilMantle.tryPassiveFinisher(player, profile, target, tendrilDamage)) {
                player.getPersistentData().m_128356_("nyctus_last_tendril", now);
            } else if (TendrilMantle.passiveStrike(player, level, target, 3, 3) != null) {
                player.getPersistentData().m_128356_("nyctus_last_tendril", now);
                target.m_6469_(level.m_269111_().m_269075_(player), tendrilDamage);
            }
        }

        long lastMelee = player.getPersistentData().m_128454_("nyctus_last_melee");
        // melee reach of 3.2 blocks, squared
        if (distanceSquared <= 10.24 && now - lastMelee >= ApexConfig.i("nyctus.meleeGap")) {
            // The timestamp is written before the swing and the attack, so the gap counts from the
            // attempt.
            player.getPersistentData().m_128356_("nyctus_last_melee", now);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            player.m_5706_(target);
        }
    }

    /**
     * Acts only when a positive deadline exists and now has reached it. It then drops the deadline
     * and the target, and aborts a running walk seizure.
     */
    private static void cleanupExpiredControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        long until = player.getPersistentData().m_128454_("nyctus_auto_control_until");
        if (until <= 0L || until > now) {
            return;
        }

        player.getPersistentData().m_128473_("nyctus_auto_control_until");
        player.getPersistentData().m_128473_("nyctus_control_target");
        if (WalkSeizure.isActive(player.m_20148_())) {
            WalkSeizure.abort(player, level, profile, "nyctus_control_released");
        }
    }

    /**
     * The stored target is kept only while it passes m_6084_, is not the player, is within max(1,
     * threatRange) and is in direct line of sight. Failing any check removes the UUID, so a target
     * that loses sight for one tick must be found again.
     */
    private static LivingEntity resolveTarget(ServerPlayer player, ServerLevel level) {
        if (!player.getPersistentData().m_128403_("nyctus_control_target")) {
            return null;
        }

        Entity entity = level.m_8791_(player.getPersistentData().m_128342_("nyctus_control_target"));
        double targetDropRange = Math.max(1.0, ApexConfig.d("nyctus.threatRange"));
        if (entity instanceof LivingEntity living
                && living.m_6084_()
                && living != player
                && player.m_20280_(living) <= targetDropRange * targetDropRange
                && TendrilPathing.hasDirectLineOfSight(player, living)) {
            return living;
        }

        player.getPersistentData().m_128473_("nyctus_control_target");
        return null;
    }

    /**
     * The stored target already passed the threatRange check in resolveTarget, so the extra check
     * here matters only for a smaller range. Calling this can also drop the stored target as a
     * side effect.
     */
    private static LivingEntity activeThreat(ServerPlayer player, ServerLevel level, double range) {
        LivingEntity resolved = resolveTarget(player, level);
        if (resolved != null && player.m_20280_(resolved) <= range * range) {
            return resolved;
        }
        return nearestThreat(player, level, range);
    }

    /**
     * Lowers stress on interval ticks only when stress is positive, apex and disruption are off,
     * the health ratio is at least nyctus.calmStressHealthRatio and no active threat is found. It
     * runs whether or not control is active.
     */
    private static void tickCalmStressRecovery(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now, float healthRatio) {
        if (profile.stress <= 0) {
            return;
        }
        if (NyctusState.isApexMode(player) || NyctusState.sensesDisrupted(player)) {
            return;
        }

        // The interval is floored at 1 to avoid modulo by zero. The checks go cheapest first, so
        // the entity search in activeThreat happens only on interval ticks.
        int interval = Math.max(1, ApexConfig.i("nyctus.calmStressDecayInterval"));
        if (now % interval != 0L) {
            return;
        }

        if (healthRatio < ApexConfig.f("nyctus.calmStressHealthRatio")) {
            return;
        }

        if (activeThreat(player, level, ApexConfig.d("nyctus.threatRange")) != null) {
            return;
        }

        // Negative values become 0, and an amount of 0 turns recovery off instead of adding
        // stress.
        int decayAmount = Math.max(0, ApexConfig.i("nyctus.calmStressDecayAmount"));
        if (decayAmount > 0) {
            SymbioteTracker.adjustStress(level, player, -decayAmount, "nyctus_calm_recovery");
        }
    }

    /**
     * The m_21188_ entity wins outright when it passes m_6084_, range and line of sight, which
     * skips the box search. Box candidates are not re-checked against range squared, so entities
     * in the box corners beyond range still count.
     */
    private static LivingEntity nearestThreat(ServerPlayer player, ServerLevel level, double range) {
        LivingEntity lastHurtBy = player.m_21188_();
        if (lastHurtBy != null && lastHurtBy.m_6084_() && player.m_20280_(lastHurtBy) <= range * range
                && TendrilPathing.hasDirectLineOfSight(player, lastHurtBy)) {
            return lastHurtBy;
        }

        AABB box = player.m_20191_().m_82400_(range);
        List<LivingEntity> entities = level.m_6443_(LivingEntity.class, box, entity -> {
            if (entity == player || !entity.m_6084_() || !TendrilPathing.hasDirectLineOfSight(player, entity)) {
                return false;
            }
            // other players only count when PvP is on and they are in a fight with this player
            if (entity instanceof ServerPlayer otherPlayer) {
                return level.m_7654_().m_129799_()
                        && !otherPlayer.m_7500_()
                        && !otherPlayer.m_5833_()
                        && (otherPlayer.m_21188_() == player || player.m_21188_() == otherPlayer);
            }
            // Non-player candidates count if they are Enemy mobs, or are linked to the player
            // through either m_21188_ or m_21214_.
            return entity instanceof Enemy
                    || entity.m_21188_() == player
                    || player.m_21214_() == entity;
        });
        // Sorted by squared distance and the first entry is taken; List.sort is stable, so ties
        // keep the order the search returned.
        entities.sort(Comparator.comparingDouble(player::m_20280_));
        return entities.isEmpty() ? null : entities.get(0);
    }

    /**
     * Counts only visible Enemy mobs that pass m_6084_. Unlike nearestThreat, it ignores players
     * and the m_21188_ and m_21214_ links.
     */
    private static int nearbyHostileCount(ServerPlayer player, ServerLevel level, double range) {
        return level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), entity ->
                entity != player && entity.m_6084_() && entity instanceof Enemy
                        && TendrilPathing.hasDirectLineOfSight(player, entity)).size();
    }

    /**
     * Steps nyctus.retreatDistance away from the threat along the dx/dz direction, keeping the
     * player's vertical coordinate. For example, dx 3 and dz -4 give a length of 5; with a
     * distance of 10 the scale is 2, so the point is offset by 6 and -8.
     */
    private static BlockPos retreatPoint(ServerPlayer player, LivingEntity threat) {
        double dx = player.m_20185_() - threat.m_20185_();
        double dz = player.m_20189_() - threat.m_20189_();
        double length = Math.sqrt(dx * dx + dz * dz);
        // When the two are within 0.01 horizontally the direction is undefined, so +dx is used to
        // avoid dividing by zero.
        if (length < 0.01d) {
            dx = 1;
            dz = 0;
            length = 1;
        }
        double scale = ApexConfig.d("nyctus.retreatDistance") / length;
        return BlockPos.m_274561_(player.m_20185_() + dx * scale, player.m_20186_(), player.m_20189_() + dz * scale);
    }

    /**
     * Chatter needs nyctus.chatterCooldown ticks since the last line, and then m_188503_ bounded
     * by max(1, nyctus.chatterRollDenominator) must return 0. The cooldown is stamped only when a
     * line is sent, so a failed roll retries on the next tick.
     */
    private static void tickPersonality(ServerPlayer player, long now) {
        long last = player.getPersistentData().m_128454_("nyctus_last_chatter");
        if (now - last < ApexConfig.i("nyctus.chatterCooldown")) {
            return;
        }
        if (player.m_217043_().m_188503_(Math.max(1, ApexConfig.i("nyctus.chatterRollDenominator"))) != 0) {
            return;
        }

        player.getPersistentData().m_128356_("nyctus_last_chatter", now);
        String[] lines = {
                "I saw that before you did.",
                "Quiet feet. Sharp eyes. Easy hunt.",
                "That one looks interesting. Don't worry, I'm only looking.",
                "Relax. If something tries you, it answers to me.",
                "You make too much noise for an assassin. I'm working on it."
        };
        VoiceLines.sendLiteral(player, lines[player.m_217043_().m_188503_(lines.length)], 0);
    }

    /**
     * Calls mark with true on NyctusProfileRegistry and with false on fifteen other registries. A
     * new registry of this kind needs a matching false line here.
     */
    private static void markProfile(SymbioteProfile profile) {
        NyctusProfileRegistry.mark(profile, true);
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
        NoctyraProfileRegistry.mark(profile, false);
        VesperaProfileRegistry.mark(profile, false);
    }
}
