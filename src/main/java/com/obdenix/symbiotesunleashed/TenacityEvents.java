/*
 * Runs the Tenacity strain on the server through Forge event handlers. Hunt state sits in each
 * host's persistent data tags: the locked target UUID, a missing-since tick, adaptation stacks and
 * several timestamps. The tick, hurt and death handlers all read and write those tags. Each
 * end-of-tick pass refreshes buffs, applies submersion and low-health penalties, resolves or picks
 * prey, and turns adaptation stacks into attribute multipliers. Unless the host is critical or
 * disrupted, it also fires tendril strikes and bond-scaled walk seizures at the prey. Fire, sonic
 * and lightning hits are amplified and disrupt the host. Hurting or being hurt by something can
 * open a hunt, and the prey's death ends it.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Implementation of the Tenacity strain.
 *
 * Tenacity selects prey, adapts while chasing it, strikes it with autonomous tendrils,
 * can seize control of the host depending on bond, and suffers from fire, sonic,
 * lightning and prolonged submersion.
 */
public final class TenacityEvents {

    /**
     * Fixed modifier ids, one per attribute, let the adaptation bonus be looked up and replaced in
     * place rather than stacked. They also let the removal path find the modifiers after the hunt
     * state is gone.
     */
    private static final UUID ADAPT_DAMAGE_UUID      = UUID.fromString("963fd70c-6f02-4e25-b7df-23226bb2a3f2");
    private static final UUID ADAPT_SPEED_UUID       = UUID.fromString("2fdf27df-bb8d-4537-ae14-39d13c954b14");
    private static final UUID ADAPT_ATTACK_SPEED_UUID= UUID.fromString("f4a3da87-ad7f-47da-8af0-8466426bad85");

    private TenacityEvents() {}

    /**
     * Runs once per tick per player, only in the END phase and only for server players. A player
     * who is not Tenacity, or has no tracked profile, has the adaptation modifiers stripped every
     * tick, so leftover bonuses do not outlive a strain change. Order matters: the locked prey is
     * resolved before any scan for new prey.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!TenacityState.isTenacity(player)) {
            clearAdaptationModifiers(player);
            return;
        }

        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            clearAdaptationModifiers(player);
            return;
        }

        // Re-asserted every tick: Tenacity is marked and every other strain registry called in
        // markProfile is unmarked.
        markProfile(profile);
        // Keeps stamina within the current cap, which may have dropped since the last tick.
        if (profile.stamina > profile.staminaMax()) profile.stamina = profile.staminaMax();
        long now = level.m_46467_();

        // Baseline buffs are refreshed only on game-time multiples of the configured interval. The
        // flags make them ambient, with no particles and no icon. Night vision gets a duration
        // that SymbioteEffectUtil derives from both the configured length and the refresh
        // interval.
        if (now % ApexConfig.interval("tenacity.baselineRefreshInterval") == 0L) {
            int baselineRefresh = ApexConfig.interval("tenacity.baselineRefreshInterval");
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
                    ApexConfig.i("tenacity.baselineEffectRefreshTicks"), 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_,
                    ApexConfig.i("tenacity.baselineEffectRefreshTicks"), 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                    ApexConfig.i("tenacity.baselineEffectRefreshTicks"), 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
                    ApexConfig.i("tenacity.baselineEffectRefreshTicks"), 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_,
                    SymbioteEffectUtil.stableNightVisionDuration(
                            ApexConfig.i("tenacity.nightVisionDuration"), baselineRefresh), 0, true, false, false));
            // Checked on the same cadence; the flag inside limits the host-dominance line to a
            // single send.
            acknowledgeHostDominance(player, profile);
        }

        // Penalties run before hunting, so a host that drops to critical health this tick is
        // already blocked from scanning and attacking below.
        tickSubmersionWeakness(player, level, now);
        tickCriticalSurvival(player, level, profile, now);

        LivingEntity prey = resolveLockedPrey(player, level, now);
        // A new scan happens only when no UUID is stored at all. A target that is merely missing
        // keeps its slot until resolveLockedPrey drops it after the memory window. Critical hosts
        // never pick new prey.
        if (prey == null && !player.getPersistentData().m_128403_("tenacity_hunt_target")
                && now % ApexConfig.interval("tenacity.huntScanInterval") == 0L
                && !isCritical(player)) {
            prey = selectNewPrey(player, level);
            if (prey != null) beginHunt(player, prey, level, now);
        }

        // Resolved again so that a hunt begun just above is seen by adaptation and attacks in this
        // same tick.
        prey = resolveLockedPrey(player, level, now);
        tickAdaptation(player, level, prey, now);

        if (prey != null && prey.m_6084_()) {
            // Glow is reapplied only near expiry, at a threshold of half the duration clamped to
            // 1..10 ticks. A 40-tick glow is renewed once 10 or fewer ticks remain; a 6-tick glow
            // is renewed at 3.
            int glowDuration = Math.max(1, ApexConfig.i("tenacity.preyGlowDuration"));
            int glowRefresh = Math.max(1, Math.min(10, glowDuration / 2));
            MobEffectInstance currentGlow = prey.m_21124_(MobEffects.f_19619_);
            if (currentGlow == null || currentGlow.m_19557_() <= glowRefresh) {
                prey.m_7292_(new MobEffectInstance(MobEffects.f_19619_, glowDuration, 0, true, false, false));
            }

            // Tendril strikes and control seizures need the host above critical health and not
            // sense-disrupted. Control is rolled only on multiples of its interval.
            if (!isCritical(player) && !TenacityState.isControlDisrupted(player)) {
                tickAutonomousHuntAttack(player, level, profile, prey, now);
                if (now % ApexConfig.interval("tenacity.controlCheckInterval") == 0L) {
                    tickBondScaledControl(player, level, profile, prey, now);
                }
            }
        }
    }

    /**
     * Runs at lowest priority, so it scales the amount after other listeners have adjusted it.
     * Weaknesses are classified from the damage type tag, the lowercased message id and the source
     * entities. The multipliers compound: a hit matching both fire and lightning is multiplied by
     * both values, and both stress gains apply.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!TenacityState.isTenacity(player)) return;

        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) return;

        DamageSource source = event.getSource();
        // A null message id becomes an empty string, so every substring check below simply fails.
        String msg = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase();

        boolean fire = source.m_269533_(DamageTypeTags.f_268745_);
        // Sonic is recognised only by substrings of the message id, so any id containing one of
        // these words counts.
        boolean sonic = msg.contains("sonic")
                || msg.contains("sound")
                || msg.contains("shriek")
                || msg.contains("wail")
                || msg.contains("resonance");
        // Lightning matches a bolt as either the direct or the causing entity, or the word in the
        // message id.
        boolean lightning = source.m_7640_() instanceof LightningBolt
                || source.m_7639_() instanceof LightningBolt
                || msg.contains("lightning");

        if (fire) {
            event.setAmount(event.getAmount() * ApexConfig.f("tenacity.fireDamageMultiplier"));
            SymbioteTracker.adjustStress(level, player, ApexConfig.i("tenacity.fireStressGain"), "tenacity_fire_weakness");
        }

        if (sonic) {
            event.setAmount(event.getAmount() * ApexConfig.f("tenacity.sonicDamageMultiplier"));
            SymbioteTracker.adjustStress(level, player, ApexConfig.i("tenacity.sonicStressGain"), "tenacity_senses_overloaded");
            // Sonic disruption uses the milder amplifiers; the lightning branch below passes
            // severe as true.
            disruptSenses(player, level, profile, ApexConfig.i("tenacity.sonicDisruptTicks"), false);
        }

        if (lightning) {
            event.setAmount(event.getAmount() * ApexConfig.f("tenacity.lightningDamageMultiplier"));
            SymbioteTracker.adjustStress(level, player, ApexConfig.i("tenacity.lightningStressGain"), "tenacity_lightning_weakness");
            disruptSenses(player, level, profile, ApexConfig.i("tenacity.lightningDisruptTicks"), true);
        }

        // Retaliation: a living attacker becomes a hunt candidate, except a player while PvP is
        // off.
        if (source.m_7639_() instanceof LivingEntity living && living != player && living.m_6084_()) {
            if (living instanceof ServerPlayer && !level.m_7654_().m_129799_()) return;
            beginHuntIfMoreImportant(player, living, level, level.m_46467_());
        }
    }

    /**
     * Fires for any hurt event whose causing entity is a Tenacity server player, including the
     * direct tendril hit from tickAutonomousHuntAttack. Hitting something may start a hunt on it,
     * and damage to a bonded symbiote host is scaled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        if (!TenacityState.isTenacity(player)) return;

        LivingEntity target = event.getEntity();
        if (target == player) return;

        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        beginHuntIfMoreImportant(player, target, level, now);

        if (target instanceof ServerPlayer other && isBondedSymbiote(other)) {
            // Both multipliers apply only to bonded symbiote hosts; a marked host gets the marked
            // multiplier instead of the general one, never both.
            if (ApexState.isMarked(other))
                event.setAmount(event.getAmount() * (float) ApexConfig.d("tenacity.faesaralDamageMultiplier"));
            else
                event.setAmount(event.getAmount() * (float) ApexConfig.d("tenacity.symbioteDamageMultiplier"));
        }
    }

    /**
     * On any living death in a server level, walks the server's player list. It ends the hunt of
     * each Tenacity host in that same level whose locked UUID equals the dead entity. clearHunt
     * with false keeps the adaptation stacks, which then decay.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;
        // Hosts in other levels are skipped, matching resolveLockedPrey, which looks the UUID up
        // only in the host's own level.
        for (ServerPlayer hunter : level.m_7654_().m_6846_().m_11314_()) {
            if (hunter.m_9236_() != level) continue;
            if (!TenacityState.isTenacity(hunter)) continue;
            if (!hunter.getPersistentData().m_128403_("tenacity_hunt_target")) continue;
            if (!hunter.getPersistentData().m_128342_("tenacity_hunt_target").equals(dead.m_20148_())) continue;

            // Completion voiceline, only for the locked hunt target.
            ModNetwork.sendSubtitle(hunter, "symbiote.voice.tenacity.hunt_complete", 0,
                    SymbioteStrain.PREDATOR.ordinal());
            clearHunt(hunter, false);
        }
    }

    /**
     * Makes the profile exclusively Tenacity by marking it in the Tenacity registry and unmarking
     * it in each of the fifteen other strain registries.
     */
    private static void markProfile(SymbioteProfile profile) {
        TenacityProfileRegistry.mark(profile, true);
        ApexProfileRegistry.mark(profile, false);
        PlasmaProfileRegistry.mark(profile, false);
        KikoProfileRegistry.mark(profile, false);
        ViridianProfileRegistry.mark(profile, false);
        MaeveProfileRegistry.mark(profile, false);
        VexrenProfileRegistry.mark(profile, false);
        RayquazaProfileRegistry.mark(profile, false);
        ReaperProfileRegistry.mark(profile, false);
        RookProfileRegistry.mark(profile, false);
        NexusProfileRegistry.mark(profile, false);
        JuggernautProfileRegistry.mark(profile, false);
        BiohazardProfileRegistry.mark(profile, false);
        NoctyraProfileRegistry.mark(profile, false);
        NyctusProfileRegistry.mark(profile, false);
        VesperaProfileRegistry.mark(profile, false);

    }

    // -----------------------------------------------------------------
    // Hunt system
    // -----------------------------------------------------------------

    private static void acknowledgeHostDominance(ServerPlayer player, SymbioteProfile profile) {
        // Once bond reaches the dominance threshold, sends the host-dominant subtitle a single
        // time. Nothing in this class clears the flag, so falling below the threshold later does
        // not re-arm it.
        if (profile.bond < ApexConfig.i("tenacity.hostDominanceBond")) return;
        if (player.getPersistentData().m_128471_("tenacity_host_dominant_ack")) return;
        player.getPersistentData().m_128379_("tenacity_host_dominant_ack", true);
        ModNetwork.sendSubtitle(player, "symbiote.voice.tenacity.host_dominant", 3,
                SymbioteStrain.PREDATOR.ordinal());
    }

    /**
     * Returns the locked target only if it is a living, alive entity in this level; otherwise it
     * opens or checks a grace window. The first miss records the tick and returns null. Once the
     * configured memory has elapsed, the hunt is cleared but stacks are kept. Example: a target
     * lost at tick 1000 with a 200-tick memory is dropped on the first call at tick 1200 or later.
     * A stored 0 counts as no timestamp, the same value an absent key reads as.
     */
    private static LivingEntity resolveLockedPrey(ServerPlayer player, ServerLevel level, long now) {
        if (!player.getPersistentData().m_128403_("tenacity_hunt_target")) return null;
        UUID id = player.getPersistentData().m_128342_("tenacity_hunt_target");
        Entity found = level.m_8791_(id);
        if (found instanceof LivingEntity living && living.m_6084_()) {
            player.getPersistentData().m_128473_("tenacity_hunt_target_missing_since");
            return living;
        }

        long missingSince = player.getPersistentData().m_128454_("tenacity_hunt_target_missing_since");
        if (missingSince == 0L) {
            player.getPersistentData().m_128356_("tenacity_hunt_target_missing_since", now);
            return null;
        }
        if (now - missingSince >= ApexConfig.i("tenacity.missingTargetMemory")) {
            clearHunt(player, false);
        }
        return null;
    }

    /**
     * Takes the candidate only when no hunt stays locked. If a different hunt exists,
     * resolveLockedPrey runs first and may drop a long-missing target; the candidate is taken only
     * if that leaves the slot empty. Aggressor relations count here, unlike in the periodic scan.
     */
    private static void beginHuntIfMoreImportant(ServerPlayer player, LivingEntity candidate, ServerLevel level, long now) {
        if (!candidate.m_6084_() || candidate == player) return;
        if (player.getPersistentData().m_128403_("tenacity_hunt_target")) {
            UUID locked = player.getPersistentData().m_128342_("tenacity_hunt_target");
            if (locked.equals(candidate.m_20148_())) return;
            // Keep the current hunt unless the locked target has been missing long enough to be dropped.
            resolveLockedPrey(player, level, now);
            // Still locked means the current target is present or inside its memory window, so the
            // candidate is ignored.
            if (player.getPersistentData().m_128403_("tenacity_hunt_target")) return;
        }
        if (isValidPrey(player, candidate, true)) beginHunt(player, candidate, level, now);
    }

    /**
     * Stores the new target and resets every timer. Adaptation restarts at zero stacks with its
     * clock set to now, so the first stack arrives one full interval later. The subtitle depends
     * on the prey: a marked player, a bonded symbiote host, or anything else.
     */
    private static void beginHunt(ServerPlayer player, LivingEntity prey, ServerLevel level, long now) {
        player.getPersistentData().m_128362_("tenacity_hunt_target", prey.m_20148_());
        player.getPersistentData().m_128473_("tenacity_hunt_target_missing_since");
        player.getPersistentData().m_128356_("tenacity_hunt_started", now);
        player.getPersistentData().m_128356_("tenacity_last_hunt_hit", now);
        player.getPersistentData().m_128405_("tenacity_adapt_stacks", 0);
        player.getPersistentData().m_128356_("tenacity_last_adapt_tick", now);

        if (prey instanceof ServerPlayer other && ApexState.isMarked(other)) {
            ModNetwork.sendSubtitle(player, "symbiote.voice.tenacity.faesaral", 2,
                    SymbioteStrain.PREDATOR.ordinal());
        } else if (prey instanceof ServerPlayer other && isBondedSymbiote(other)) {
            ModNetwork.sendSubtitle(player, "symbiote.voice.tenacity.symbiote_prey", 2,
                    SymbioteStrain.PREDATOR.ordinal());
        } else {
            ModNetwork.sendSubtitle(player, "symbiote.voice.tenacity.prey_locked", 1,
                    SymbioteStrain.PREDATOR.ordinal());
        }
    }

    /**
     * Removes the hunt keys, including the tendril cooldown stamp, so a later hunt can strike at
     * once, since a missing long reads as 0. With false, stacks survive and decay through
     * tickAdaptation; with true, stacks and attribute modifiers are removed now.
     */
    private static void clearHunt(ServerPlayer player, boolean clearModifiersImmediately) {
        player.getPersistentData().m_128473_("tenacity_hunt_target");
        player.getPersistentData().m_128473_("tenacity_hunt_target_missing_since");
        player.getPersistentData().m_128473_("tenacity_hunt_started");
        player.getPersistentData().m_128473_("tenacity_last_hunt_hit");
        player.getPersistentData().m_128473_("tenacity_last_tendril");
        if (clearModifiersImmediately) {
            player.getPersistentData().m_128405_("tenacity_adapt_stacks", 0);
            clearAdaptationModifiers(player);
        }
    }

    /**
     * Gathers candidates from the inflated bounding box that pass isValidPrey without aggressor
     * history: Enemy mobs and, with PvP on, bonded hosts. With PvP on, it also adds bonded hosts
     * in the same level within the rival range. Each candidate needs direct line of sight. The
     * lowest priority value wins, and ties go to the nearest by squared distance.
     */
    private static LivingEntity selectNewPrey(ServerPlayer player, ServerLevel level) {
        List<LivingEntity> candidates = new ArrayList<>();
        AABB hostileBox = player.m_20191_().m_82400_(ApexConfig.d("tenacity.hostileScanRange"));
        candidates.addAll(level.m_6443_(LivingEntity.class, hostileBox,
                e -> isValidPrey(player, e, false) && TendrilPathing.hasDirectLineOfSight(player, e)));

        if (level.m_7654_().m_129799_()) {
            // Squared once, so it compares directly against the squared distance below.
            double maxDist = ApexConfig.d("tenacity.rivalScanRange") * ApexConfig.d("tenacity.rivalScanRange");
            for (ServerPlayer other : level.m_7654_().m_6846_().m_11314_()) {
                if (other == player || other.m_9236_() != level || !other.m_6084_()) continue;
                if (player.m_20280_(other) > maxDist) continue;
                if (!isBondedSymbiote(other)) continue;
                if (!TendrilPathing.hasDirectLineOfSight(player, other)) continue;
                candidates.add(other);
            }
        }

        if (candidates.isEmpty()) return null;
        candidates.sort(Comparator
                .comparingInt((LivingEntity e) -> preyPriority(player, e))
                .thenComparingDouble(player::m_20280_));
        return candidates.get(0);
    }

    /**
     * Rejects null, self, dead and allied entities. Players qualify only with PvP on: bonded hosts
     * always, others only when allowAggressor is set and one last hurt the other. Non-players
     * qualify if they implement Enemy, or, with allowAggressor, when either side last hurt the
     * other or the host last hit them.
     */
    private static boolean isValidPrey(ServerPlayer player, LivingEntity entity, boolean allowAggressor) {
        if (entity == null || entity == player || !entity.m_6084_()) return false;
        if (player.m_7307_(entity)) return false;

        if (entity instanceof ServerPlayer other) {
            if (!player.m_284548_().m_7654_().m_129799_()) return false;
            // Bonded symbiote hosts are always valid prey; other players only after an exchange of aggression.
            if (isBondedSymbiote(other)) return true;
            return allowAggressor && (player.m_21188_() == other || other.m_21188_() == player);
        }

        if (entity instanceof Enemy) return true;
        return allowAggressor && (player.m_21188_() == entity
                || entity.m_21188_() == player
                || player.m_21214_() == entity);
    }

    /**
     * Lower ranks first: 0 for whoever last hurt or was hurt by the host, then marked players,
     * then Enemy mobs, then bonded symbiote hosts, then anything else. A marked player who
     * attacked the host still ranks 0.
     */
    private static int preyPriority(ServerPlayer player, LivingEntity prey) {
        if (player.m_21188_() == prey || prey.m_21188_() == player) return 0;
        if (prey instanceof ServerPlayer other && ApexState.isMarked(other)) return 1;
        if (prey instanceof Enemy) return 2;
        if (prey instanceof ServerPlayer other && isBondedSymbiote(other)) return 3;
        return 4;
    }

    // -----------------------------------------------------------------
    // Adaptation and attack
    // -----------------------------------------------------------------

    private static void tickAdaptation(ServerPlayer player, ServerLevel level, LivingEntity prey, long now) {
        // Within the locked chase range, one stack is gained per interval up to the maximum, with
        // a separate interval against bonded symbiote hosts. The maximum-reached subtitle fires
        // only on the tick the count hits it. Outside range or without prey, stacks decay.
        // Example: 3 stacks, last change at tick 100, out of range at tick 140 leaves 2, then 1 at
        // tick 180.
        int stacks = player.getPersistentData().m_128451_("tenacity_adapt_stacks");
        if (prey != null && prey.m_6084_() && player.m_20280_(prey)
                <= ApexConfig.d("tenacity.lockedChaseRange") * ApexConfig.d("tenacity.lockedChaseRange")) {
            int interval = (prey instanceof ServerPlayer other && isBondedSymbiote(other))
                    ? ApexConfig.i("tenacity.symbioteAdaptInterval")
                    : ApexConfig.i("tenacity.normalAdaptInterval");
            long last = player.getPersistentData().m_128454_("tenacity_last_adapt_tick");
            if (now - last >= interval && stacks < ApexConfig.i("tenacity.maxAdaptStacks")) {
                stacks++;
                player.getPersistentData().m_128405_("tenacity_adapt_stacks", stacks);
                player.getPersistentData().m_128356_("tenacity_last_adapt_tick", now);
                if (stacks == ApexConfig.i("tenacity.maxAdaptStacks")) {
                    ModNetwork.sendSubtitle(player, "symbiote.voice.tenacity.adapted", 2,
                            SymbioteStrain.PREDATOR.ordinal());
                }
            }
        } else if (stacks > 0) {
            // Out of chase range: lose one stack every 40 ticks.
            long last = player.getPersistentData().m_128454_("tenacity_last_adapt_tick");
            if (now - last >= 40L) {
                stacks--;
                player.getPersistentData().m_128405_("tenacity_adapt_stacks", stacks);
                player.getPersistentData().m_128356_("tenacity_last_adapt_tick", now);
            }
        }

        // Modifiers follow the stack count only every 10 ticks, so a change can take up to 9 ticks
        // to show.
        if (now % 10L == 0L) updateAdaptationModifiers(player, stacks);
    }

    /**
     * Converts stacks into three bonuses, each the stack count times its per-stack value; zero
     * stacks removes all three through setScalingModifier.
     */
    private static void updateAdaptationModifiers(ServerPlayer player, int stacks) {
        setScalingModifier(player.m_21051_(Attributes.f_22281_), ADAPT_DAMAGE_UUID,
                "Tenacity sharpened claws", stacks * ApexConfig.d("tenacity.adaptDamagePerStack"));
        setScalingModifier(player.m_21051_(Attributes.f_22279_), ADAPT_SPEED_UUID,
                "Tenacity adaptive pursuit speed", stacks * ApexConfig.d("tenacity.adaptSpeedPerStack"));
        setScalingModifier(player.m_21051_(Attributes.f_22283_), ADAPT_ATTACK_SPEED_UUID,
                "Tenacity adaptive attack speed", stacks * ApexConfig.d("tenacity.adaptAttackSpeedPerStack"));
    }

    /**
     * Replaces the modifier with this id: any old one is removed first, then a MULTIPLY_TOTAL one
     * is added only for a positive amount. That multiplies the attribute's final value by 1 plus
     * the amount. Example: 4 stacks at 0.05 each give 0.2, so the value is multiplied by 1.2. A
     * missing attribute is ignored.
     */
    private static void setScalingModifier(AttributeInstance attribute, UUID id, String name, double amount) {
        if (attribute == null) return;
        AttributeModifier old = attribute.m_22111_(id);
        if (old != null) attribute.m_22130_(old);
        if (amount > 0.0) {
            attribute.m_22118_(new AttributeModifier(id, name, amount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Removes all three adaptation modifiers without touching the stored stack count.
     */
    private static void clearAdaptationModifiers(ServerPlayer player) {
        removeModifier(player.m_21051_(Attributes.f_22281_), ADAPT_DAMAGE_UUID);
        removeModifier(player.m_21051_(Attributes.f_22279_), ADAPT_SPEED_UUID);
        removeModifier(player.m_21051_(Attributes.f_22283_), ADAPT_ATTACK_SPEED_UUID);
    }

    private static void removeModifier(AttributeInstance attribute, UUID id) {
        if (attribute == null) return;
        AttributeModifier modifier = attribute.m_22111_(id);
        if (modifier != null) attribute.m_22130_(modifier);
    }

    /**
     * Strikes the prey with a tendril when it is within range and off cooldown, forcing living
     * armor on first. Damage scales with stacks: for example, base 4 with 3 stacks at 0.1 gives 4
     * × 1.3 = 5.2. The finisher gets the prey multiplier applied here, and if it succeeds the
     * normal strike is skipped. If passiveStrike returns null, nothing is stamped, so the attempt
     * repeats next tick.
     */
    private static void tickAutonomousHuntAttack(ServerPlayer player, ServerLevel level,
                                                 SymbioteProfile profile, LivingEntity prey, long now) {
        if (player.m_20280_(prey) > ApexConfig.d("tenacity.autoTendrilRange") * ApexConfig.d("tenacity.autoTendrilRange")) return;
        long last = player.getPersistentData().m_128454_("tenacity_last_tendril");
        if (now - last < ApexConfig.i("tenacity.autoTendrilCooldown")) return;
        if (!profile.livingArmorActive) LivingArmor.forceOn(player, level, profile);

        int stacks = player.getPersistentData().m_128451_("tenacity_adapt_stacks");
        float damage = ApexConfig.f("tenacity.autoTendrilBaseDamage")
                * (1.0f + (float)(stacks * ApexConfig.d("tenacity.adaptDamagePerStack")));
        // The direct hit below goes through onOutgoingDamage, which applies the prey multiplier itself.
        float directDamage = damage;
        if (prey instanceof ServerPlayer other && isBondedSymbiote(other)) {
            damage *= ApexState.isMarked(other)
                    ? (float) ApexConfig.d("tenacity.faesaralDamageMultiplier")
                    : (float) ApexConfig.d("tenacity.symbioteDamageMultiplier");
        }
        if (TendrilMantle.tryPassiveFinisher(player, profile, prey, damage)) {
            player.getPersistentData().m_128356_("tenacity_last_tendril", now);
            player.getPersistentData().m_128356_("tenacity_last_hunt_hit", now);
            return;
        }

        if (TendrilMantle.passiveStrike(player, level, prey, 3, 3) == null) return;
        player.getPersistentData().m_128356_("tenacity_last_tendril", now);
        // Dealt as a player attack credited to the host, after the cooldown stamp is already
        // written.
        prey.m_6469_(level.m_269111_().m_269075_(player), directDamage);
        player.getPersistentData().m_128356_("tenacity_last_hunt_hit", now);
    }

    /**
     * Rolls a walk seizure toward the prey's block position. It is skipped when control is
     * granted, bond is at or above host dominance, a seizure is running, or the cooldown has not
     * elapsed. A marked prey adds a bonus capped at 0.95. The roll passes when a uniform draw in
     * [0,1) is at most the chance. The cooldown and subtitle are recorded only if the seizure
     * starts.
     */
    private static void tickBondScaledControl(ServerPlayer player, ServerLevel level,
                                              SymbioteProfile profile, LivingEntity prey, long now) {
        if (ControlGrantState.isGranted(player)) return;
        if (profile.bond >= ApexConfig.i("tenacity.hostDominanceBond")) {
            // The host is dominant at this bond: no control seizures.
            return;
        }
        if (WalkSeizure.isActive(player.m_20148_()) || DeepSeizure.isActive(player.m_20148_())) return;
        long last = player.getPersistentData().m_128454_("tenacity_last_control");
        if (now - last < ApexConfig.i("tenacity.controlCooldown")) return;

        double chance = controlChanceForBond(profile.bond);
        if (prey instanceof ServerPlayer other && ApexState.isMarked(other)) {
            chance = Math.min(0.95, chance + ApexConfig.d("tenacity.faesaralControlBonus"));
        }
        if (player.m_217043_().m_188500_() > chance) return;

        if (!profile.livingArmorActive) LivingArmor.forceOn(player, level, profile);
        if (WalkSeizure.start(player, level, profile, prey.m_20183_(), false)) {
            player.getPersistentData().m_128356_("tenacity_last_control", now);
            ModNetwork.sendSubtitle(player, "symbiote.voice.tenacity.control_hunt", 2,
                    SymbioteStrain.PREDATOR.ordinal());
        }
    }

    /**
     * Picks the chance from bond thresholds, and the first match wins. With example thresholds of
     * 20 and 40 for tiers 1 and 2, bond 30 returns the tier-1 chance. Bonds at or above host
     * dominance get 0. The checks act as tiers only if the configured thresholds increase.
     */
    private static double controlChanceForBond(int bond) {
        if (bond < ApexConfig.i("tenacity.controlBondTier1")) return ApexConfig.d("tenacity.controlChanceTier0");
        if (bond < ApexConfig.i("tenacity.controlBondTier2")) return ApexConfig.d("tenacity.controlChanceTier1");
        if (bond < ApexConfig.i("tenacity.controlBondTier3")) return ApexConfig.d("tenacity.controlChanceTier2");
        if (bond < ApexConfig.i("tenacity.controlBondTier4")) return ApexConfig.d("tenacity.controlChanceTier3");
        if (bond < ApexConfig.i("tenacity.hostDominanceBond")) return ApexConfig.d("tenacity.controlChanceTier4");
        return 0.0;
    }

    // -----------------------------------------------------------------
    // Survival and submersion
    // -----------------------------------------------------------------

    private static void tickCriticalSurvival(ServerPlayer player, ServerLevel level,
                                             SymbioteProfile profile, long now) {
        // While critical, buffs and living armor are reapplied every tick, but the retreat runs
        // once per episode. The latch is set after one attempt and released only when health
        // climbs above the release fraction, leaving a gap between entering and leaving. Running
        // seizures are aborted before the retreat starts, and the latch is set even when no
        // retreat point is found.
        boolean critical = isCritical(player);
        boolean latched = player.getPersistentData().m_128471_("tenacity_critical_latch");
        if (!critical) {
            if (latched && player.m_21223_() > player.m_21233_()
                    * ApexConfig.f("tenacity.criticalReleaseFraction")) {
                player.getPersistentData().m_128379_("tenacity_critical_latch", false);
            }
            return;
        }

        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                ApexConfig.i("tenacity.criticalEffectDuration"), 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
                ApexConfig.i("tenacity.criticalEffectDuration"), 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_,
                ApexConfig.i("tenacity.criticalEffectDuration"), 1, true, false, false));
        if (!profile.livingArmorActive) LivingArmor.forceOn(player, level, profile);

        // A host under granted control keeps its buffs but is not walked away.
        if (latched || ControlGrantState.isGranted(player)) return;
        if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, level, profile, "tenacity_survival_retreat");
        if (DeepSeizure.isActive(player.m_20148_())) DeepSeizure.abort(player, level, profile, "tenacity_survival_retreat");

        // The locked prey, if present, is the threat to flee from.
        LivingEntity threat = resolveLockedPrey(player, level, now);
        BlockPos escape = findRetreatPoint(player, level, threat);
        if (escape != null) WalkSeizure.start(player, level, profile, escape, false);
        player.getPersistentData().m_128379_("tenacity_critical_latch", true);
        ModNetwork.sendSubtitle(player, "symbiote.voice.tenacity.survive", 1,
                SymbioteStrain.PREDATOR.ordinal());
    }

    /**
     * Critical means health at or below the larger of 2 and the fraction of max health. Max 20 at
     * 0.25 gives 5; at 0.05 the floor of 2 applies.
     */
    private static boolean isCritical(ServerPlayer player) {
        return player.m_21223_() <= Math.max(2.0f,
                player.m_21233_() * ApexConfig.f("tenacity.criticalHealthFraction"));
    }

    /**
     * Without a threat, it delegates to an open-sky search. Otherwise it moves retreatDistance
     * horizontally away from the threat and snaps to the column's surface. Example: player at x
     * 10, z 0, threat at x 7, z 4, distance 8. The offset (3, -4) normalizes to (0.6, -0.8) and
     * scales to (4.8, -6.4), giving block x 14, z -7.
     */
    private static BlockPos findRetreatPoint(ServerPlayer player, ServerLevel level, LivingEntity threat) {
        if (threat == null) {
            return WalkSeizure.findOpenSkySpot(player, level, ApexConfig.i("tenacity.escapeSearchRange"));
        }
        Vec3 away = player.m_20182_().m_82546_(threat.m_20182_());
        // A near-zero offset has no direction to normalize, so a fixed east vector is used
        // instead.
        if (away.m_82556_() < 0.01) away = new Vec3(1, 0, 0);
        away = new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_().m_82490_(ApexConfig.d("tenacity.retreatDistance"));
        Vec3 target = player.m_20182_().m_82549_(away);
        int x = (int) Math.floor(target.f_82479_);
        int z = (int) Math.floor(target.f_82481_);
        // Y is the heightmap position just above the highest motion-blocking block, ignoring
        // leaves.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /**
     * Records the disruption end as an absolute game tick (now plus ticks) and aborts any running
     * seizure. It then applies four effects for the same duration, which, unlike the baseline
     * buffs, show particles and icons. Severe raises two amplifiers to 2.
     */
    private static void disruptSenses(ServerPlayer player, ServerLevel level,
                                      SymbioteProfile profile, int ticks, boolean severe) {
        long now = level.m_46467_();
        player.getPersistentData().m_128356_("tenacity_control_disrupted_until", now + ticks);
        if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, level, profile, "tenacity_senses_disrupted");
        if (DeepSeizure.isActive(player.m_20148_())) DeepSeizure.abort(player, level, profile, "tenacity_senses_disrupted");
        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, ticks, 0, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, ticks, 0, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks,
                severe ? 2 : 1, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks,
                severe ? 2 : 0, false, true, true));
    }

    /**
     * Counts consecutive underwater ticks and resets to 0 as soon as isUnderWater is false. Three
     * configured thresholds escalate in turn: two sense effects, then two stronger penalties plus
     * periodic stress, then damage. Effects are re-added every tick past their threshold, so they
     * persist while submersion lasts.
     */
    private static void tickSubmersionWeakness(ServerPlayer player, ServerLevel level, long now) {
        if (!player.isUnderWater()) {
            player.getPersistentData().m_128405_("tenacity_water_ticks", 0);
            return;
        }
        int underwater = player.getPersistentData().m_128451_("tenacity_water_ticks") + 1;
        player.getPersistentData().m_128405_("tenacity_water_ticks", underwater);
        if (underwater >= ApexConfig.i("tenacity.waterSenseLossTicks")) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_216964_,
                    ApexConfig.i("tenacity.waterEffectRefreshTicks"), 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    ApexConfig.i("tenacity.waterEffectRefreshTicks"), 0, true, false, false));
        }
        if (underwater >= ApexConfig.i("tenacity.waterExhaustionTicks")) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_,
                    ApexConfig.i("tenacity.waterEffectRefreshTicks"), 1, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19599_,
                    ApexConfig.i("tenacity.waterEffectRefreshTicks"), 1, true, false, false));
            // Stress is added only on game-time multiples of its interval, not per tick spent
            // underwater.
            if (now % ApexConfig.interval("tenacity.waterStressInterval") == 0L) {
                SymbioteTracker.adjustStress(level, player, ApexConfig.i("tenacity.waterStressGain"),
                        "tenacity_prolonged_submersion");
            }
        }
        // Damage lands on game-time multiples of 40, so the first hit can come up to 39 ticks
        // after the threshold is reached.
        if (underwater >= ApexConfig.i("tenacity.waterDamageTicks") && now % 40L == 0L) {
            player.m_6469_(level.m_269111_().m_269063_(), ApexConfig.f("tenacity.waterDamage"));
        }
    }

    /**
     * True only for a tracked profile whose stage reports bonded and which is not dormant at the
     * current game time of the player's own level; a null player is false.
     */
    private static boolean isBondedSymbiote(ServerPlayer player) {
        if (player == null) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() && !profile.isDormant(player.m_284548_().m_46467_());
    }
}
