/*
 * Runs server-side Forge event handlers for players whose symbiote is in the Juggernaut state. At
 * the end of each player tick it keeps passive effects in place: natural armor attribute
 * modifiers, regeneration, and removal of worn armor and held weapons. It then runs timed
 * behaviours on several cadences: rescue control, granted control, stress-driven rage, hero
 * tendril strikes, villager watch, pet fixation and predator rivalry. The damage and death
 * handlers feed the same state through juggernaut_* keys in the player's persistent data, which
 * hold game-tick timestamps, and through the SymbioteProfile. A thread-local flag marks tendril
 * damage so the damage handlers can tell it apart from weapon or victim damage.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.voice.VoiceLines;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * High-frequency Juggernaut passives and reactions.
 */
public final class JuggernautEvents {
    /**
     * Key of a persistent flag that is set while the player is a Juggernaut. On the first tick
     * after the state ends, it makes onPlayerTick strip the natural armor once and then clear the
     * flag.
     */
    private static final String RUNTIME_ACTIVE = "su_juggernaut_runtime_active";
    /**
     * These UUIDs are fixed so that each tick finds the same modifier, and ensureModifier or
     * removeNaturalArmor can replace or remove it instead of adding another copy.
     */
    private static final UUID NATURAL_ARMOR_UUID = UUID.fromString("dfd11e28-7bf7-4a31-a0ca-f55ebbc0a2fe");
    private static final UUID NATURAL_TOUGHNESS_UUID = UUID.fromString("7e88f912-345c-4f9a-9b95-e3fcb9c26c8e");
    /**
     * Per-thread flag that is true only while dealTendrilDamage's hurt call runs. onOutgoingDamage
     * uses it to skip weapon refusal, and onNearbyVictimHurt uses it to ignore the hit, so a
     * tendril strike never starts another rescue.
     */
    private static final ThreadLocal<Boolean> JUGGERNAUT_TENDRIL_DAMAGE = ThreadLocal.withInitial(() -> false);

    /**
     * tickChatter draws one line from this pool uniformly at random each time its timer comes due.
     */
    private static final String[] CHATTER = {
        "Do you think villages feel safer when someone is watching over them?",
        "Why do creepers hiss first? Is that supposed to be a warning?",
        "Do you think cats know how impressive they are?",
        "We should check on that village again sometime.",
        "What is your favorite place we've been?",
        "Why do people build doors when I can just go around them?",
        "Do wolves understand when we tell them they're good?",
        "If we save enough people, do you think they remember us?",
        "What do you think the moon is looking at?",
        "I don't understand why some things choose to hurt weaker things.",
        "Do you think iron golems ever get tired?",
        "Can we find a cat? Just for a minute."
    };

    /**
     * tickPetFixation picks one of these uniformly at random for each petting.
     */
    private static final String[] PET_LINES = {
        "Look at them. We have to say hello.",
        "Can we keep this one?",
        "Good. Very good. Perfect, actually.",
        "I like this one.",
        "They deserve attention. This is important."
    };

    /**
     * Holds static handlers only, so no instances are created.
     */
    private JuggernautEvents() {}

    /**
     * Main per-tick driver. Passive upkeep runs every tick, the 5-tick and 20-tick blocks run on
     * level game time so all players share the cadence, and the scans run on intervals read from
     * config.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a server player is handled, so client ticks and the START phase
        // are ignored.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // A non-Juggernaut player has the modifiers stripped on the first tick after the flag was
        // set, and also on a staggered 100-tick sweep so modifiers are removed even when the flag
        // was never set. Example: tick count 250 and entity id 50 give floorMod(300, 100) = 0, so
        // that tick sweeps; adding the id spreads players over different ticks.
        if (!JuggernautState.isJuggernaut(player)) {
            boolean wasActive = player.getPersistentData().m_128471_(RUNTIME_ACTIVE);
            if (wasActive || Math.floorMod(player.f_19797_ + player.m_19879_(), 100) == 0) {
                removeNaturalArmor(player);
            }
            if (wasActive) {
                player.getPersistentData().m_128473_(RUNTIME_ACTIVE);
            }
            return;
        }

        // The flag is written only when it is missing, so the data is not rewritten every tick.
        if (!player.getPersistentData().m_128471_(RUNTIME_ACTIVE)) {
            player.getPersistentData().m_128379_(RUNTIME_ACTIVE, true);
        }

        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        // Without a tracked profile there is nothing to drive, so the armor bonus is removed and
        // the tick stops here.
        if (profile == null) {
            removeNaturalArmor(player);
            return;
        }
        markProfile(profile);
        updateNaturalArmor(player);
        // Stamina is clamped down when staminaMax() is lower than the stored value; it is never
        // raised here.
        if (profile.stamina > profile.staminaMax()) {
            profile.stamina = profile.staminaMax();
        }

        long now = level.m_46467_();
        if (now % 5L == 0L) {
            ejectVanillaArmor(player, now);
            ejectWeaponsFromHands(player, now);
        }

        if (now % 20L == 0L) {
            int amplifier = player.m_21223_() <= player.m_21233_()
                    * ApexConfig.f("juggernaut.regenUpgradeHealthRatio") ? 1 : 0;
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19605_,
                    ApexConfig.i("juggernaut.regenerationRefreshTicks"), amplifier, true, false, false));
            tickExtraHunger(player, level, profile, now);
            tickSleepReminder(player, level, now);
            tickChatter(player, level, now);
        }

        // These three run every tick and carry their own guards. Rescue control and granted
        // control each stop early while rage is active, so rage takes over steering.
        tickRescueControl(player, level, profile, now);
        tickGrantedControl(player, level, profile, now);
        tickStressRage(player, level, profile, now);

        // Both scans share one interval. Each skips while raging and has its own timestamp
        // cooldown on top of the interval.
        if (now % ApexConfig.interval("juggernaut.heroScanInterval") == 0L) {
            tickHeroTendrils(player, level, profile, now);
            tickVillagerWatch(player, level, profile, now);
        }
        if (now % ApexConfig.interval("juggernaut.petScanInterval") == 0L) {
            tickPetFixation(player, level, profile, now);
        }
        if (now % ApexConfig.interval("juggernaut.rivalStressInterval") == 0L) {
            tickPredatorRivalry(player, level, profile, now);
        }
    }

    /**
     * Registered at lowest priority, so the zeroing and multiplying here apply to the amount left
     * by handlers with higher priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !JuggernautState.isJuggernaut(player)) {
            return;
        }
        // Damage a Juggernaut deals to itself is left unchanged.
        if (event.getEntity() == player) {
            return;
        }
        // Weapon refusal applies only to damage that is not from tendrils. Any AbstractArrow
        // projectile counts whatever is held, and a direct hit counts only while a weapon is in
        // the main hand. Both are set to 0 and throttled with a warning.
        if (!JUGGERNAUT_TENDRIL_DAMAGE.get()) {
            boolean rangedWeapon = event.getSource().m_7640_() instanceof AbstractArrow;
            boolean meleeWeapon = event.getSource().m_7640_() == player
                    && isWeapon(player.m_21205_());
            if (rangedWeapon || meleeWeapon) {
                event.setAmount(0.0F);
                warnWeaponRefusal(player, player.m_284548_().m_46467_());
                return;
            }
        }
        // This check sits outside the tendril guard, so both fist and tendril damage against a
        // bonded, non-dormant Predator-strain player is multiplied.
        if (event.getEntity() instanceof ServerPlayer target && isPredatorBranch(target)) {
            event.setAmount(event.getAmount()
                    * (float) ApexConfig.d("juggernaut.predatorDamageMultiplier"));
        }
    }

    /** Make loud damage remember that Juggernaut hates to hear. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJuggernautHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !JuggernautState.isJuggernaut(player)) {
            return;
        }
        DamageSource source = event.getSource();
        // A null message id becomes an empty string that matches no keyword. The check is a
        // lower-cased substring match, so any id containing "explosion" or "sonic" counts as loud.
        String msg = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase();
        boolean loud = msg.contains("sonic") || msg.contains("sound") || msg.contains("shriek")
                || msg.contains("wail") || msg.contains("explosion");
        if (!loud) return;

        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // Each loud hit overwrites the expiry with now plus soundMemory. tickStressRage treats
        // sound as recent while this value is greater than now, which lets a stressed Juggernaut
        // enter rage below the extreme threshold.
        player.getPersistentData().m_128356_("juggernaut_sound_overload_until",
                now + ApexConfig.i("juggernaut.soundMemory"));
        SymbioteTracker.adjustStress(level, player,
                ApexConfig.i("juggernaut.soundStressGain"), "juggernaut_sound_overload");
    }

    /**
     * Rescue trigger: a player or villager hurt near a Juggernaut pulls in the nearest one. The
     * response is rate-limited by the same juggernaut_last_rescue timestamp that tickVillagerWatch
     * uses.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onNearbyVictimHurt(LivingHurtEvent event) {
        // Tendril hits are ignored so a rescue strike cannot trigger another rescue.
        if (JUGGERNAUT_TENDRIL_DAMAGE.get()) return;
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        if (!(victim instanceof ServerPlayer) && !(victim instanceof Villager)) return;

        // The attacker is used as the threat only when it is an Enemy. Otherwise the threat is
        // looked up later.
        LivingEntity sourceThreat = event.getSource().m_7639_() instanceof LivingEntity living
                && living instanceof Enemy ? living : null;
        ServerPlayer responder = nearestJuggernaut(victim, level, ApexConfig.d("juggernaut.rescueRange"));
        // A Juggernaut is not dispatched to rescue itself.
        if (responder == null || responder == victim) return;

        SymbioteProfile profile = SymbioteTracker.get(level).peek(responder.m_20148_());
        if (profile == null) return;
        long now = level.m_46467_();
        long last = responder.getPersistentData().m_128454_("juggernaut_last_rescue");
        // An unset timestamp reads as 0, the same state tickExtraHunger tests for, so the first
        // rescue always passes. Example: cooldown 200, last 1000 and now 1150 give 150 < 200, so
        // the rescue is skipped.
        if (now - last < ApexConfig.i("juggernaut.rescueCooldown")) return;

        // The fallback searches around the victim and needs line of sight. It can still return
        // null, and rescueEntity accepts a null threat.
        LivingEntity threat = sourceThreat != null ? sourceThreat
                : nearestHostileAround(victim, level, ApexConfig.d("juggernaut.rescueThreatFallbackRange"));
        rescueEntity(responder, victim, threat, level, profile, now);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;

        // The branch tagged juggernaut_baby_kill needs all of these: a Juggernaut player as the
        // damage source, an ageable mob that passes the age check, and a mob that is not an Enemy.
        // Bond and trust fall and stress rises by configured amounts.
        if (event.getSource().m_7639_() instanceof ServerPlayer killer
                && JuggernautState.isJuggernaut(killer)
                && dead instanceof AgeableMob ageable
                && ageable.m_6162_()
                && !(dead instanceof Enemy)) {
            SymbioteTracker.adjustBond(level, killer,
                    -ApexConfig.i("juggernaut.babyKillBondLoss"), "juggernaut_baby_kill");
            SymbioteTracker.adjustTrust(level, killer,
                    -ApexConfig.i("juggernaut.babyKillTrustLoss"), "juggernaut_baby_kill");
            SymbioteTracker.adjustStress(level, killer,
                    ApexConfig.i("juggernaut.babyKillStressGain"), "juggernaut_baby_kill");
            VoiceLines.sendLiteral(killer,
                    "No. They were a child. I won't pretend that was acceptable.", 4);
        }

        // Mourning is independent of who killed the entity. Every Juggernaut in range grieves, and
        // the dead entity is excluded in case it was a Juggernaut itself.
        if (!shouldMourn(dead)) return;
        AABB box = dead.m_20191_().m_82400_(ApexConfig.d("juggernaut.mournRange"));
        List<ServerPlayer> witnesses = level.m_6443_(ServerPlayer.class, box,
                p -> p != dead && JuggernautState.isJuggernaut(p));
        for (ServerPlayer witness : witnesses) {
            SymbioteProfile profile = SymbioteTracker.get(level).peek(witness.m_20148_());
            if (profile == null) continue;
            // Math.max makes overlapping deaths extend grief but never shorten it. Example:
            // grievingUntil 5000, now 4000 and duration 600 give 4600, so the value stays 5000.
            profile.grievingUntil = Math.max(profile.grievingUntil,
                    level.m_46467_() + ApexConfig.i("juggernaut.mournDuration"));
            // The profile was changed directly, so it is persisted for each witness.
            SymbioteTracker.get(level).persist(witness);

            if (dead instanceof ServerPlayer) {
                VoiceLines.sendLiteral(witness, "...They were here a moment ago. I don't like this.", 4);
            } else if (dead instanceof Cat || dead instanceof Wolf) {
                VoiceLines.sendLiteral(witness, "No... not them. We should have protected them.", 4);
            } else {
                VoiceLines.sendLiteral(witness, "I don't understand why death has to be the end of so many things.", 4);
            }
        }
    }

    /**
     * Marks this profile for the Juggernaut registry and unmarks it in the other fifteen
     * registries, every tick, so the Juggernaut registry is the only one left marked.
     */
    private static void markProfile(SymbioteProfile profile) {
        JuggernautProfileRegistry.mark(profile, true);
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
        BiohazardProfileRegistry.mark(profile, false);
        NoctyraProfileRegistry.mark(profile, false);
        NyctusProfileRegistry.mark(profile, false);
        VesperaProfileRegistry.mark(profile, false);
    }

    /**
     * Automatic strike on the nearest visible hostile. The timestamp is written before the damage
     * call, so a strike that passiveStrike declines still uses up the cooldown.
     */
    private static void tickHeroTendrils(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (isRaging(player, now)) return;
        long last = player.getPersistentData().m_128454_("juggernaut_last_auto_tendril");
        if (now - last < ApexConfig.i("juggernaut.autoTendrilCooldown")) return;
        LivingEntity target = nearestHostileAround(player, level, ApexConfig.d("juggernaut.heroRange"));
        if (target == null) return;
        player.getPersistentData().m_128356_("juggernaut_last_auto_tendril", now);
        // A lifetime of 18 maps to min(3, max(1, 18 / 6)) = 3 in dealTendrilDamage.
        dealTendrilDamage(player, target, level, profile,
                ApexConfig.f("juggernaut.heroTendrilDamage"), 18);
    }

    /**
     * Villagers are checked nearest-first, and the first one with a visible hostile within danger
     * range is chosen. The rescue cooldown is checked at that point, and the scan ends whether or
     * not the rescue runs.
     */
    private static void tickVillagerWatch(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (isRaging(player, now)) return;
        AABB box = player.m_20191_().m_82400_(ApexConfig.d("juggernaut.villagerScanRange"));
        List<Villager> villagers = level.m_6443_(Villager.class, box, LivingEntity::m_6084_);
        if (villagers.isEmpty()) return;
        villagers.sort(Comparator.comparingDouble(player::m_20280_));

        for (Villager villager : villagers) {
            LivingEntity threat = nearestHostileAround(villager, level,
                    ApexConfig.d("juggernaut.villagerDangerRange"));
            if (threat == null) continue;
            long last = player.getPersistentData().m_128454_("juggernaut_last_rescue");
            if (now - last < ApexConfig.i("juggernaut.rescueCooldown")) return;
            rescueEntity(player, villager, threat, level, profile, now);
            return;
        }
    }

    /**
     * Writes the rescue state that tickRescueControl reads on later ticks. An old threat key is
     * removed when no threat is known, so the control loop does not chase a previous target.
     */
    private static void rescueEntity(
        ServerPlayer rescuer, LivingEntity victim, LivingEntity threat,
        ServerLevel level, SymbioteProfile profile, long now
    ) {
        rescuer.getPersistentData().m_128356_("juggernaut_last_rescue", now);
        rescuer.getPersistentData().m_128362_("juggernaut_rescue_target", victim.m_20148_());
        rescuer.getPersistentData().m_128356_("juggernaut_rescue_until",
                now + ApexConfig.i("juggernaut.rescueDuration"));
        if (threat != null) rescuer.getPersistentData().m_128362_("juggernaut_rescue_threat", threat.m_20148_());
        else rescuer.getPersistentData().m_128473_("juggernaut_rescue_threat");

        if (!profile.livingArmorActive) LivingArmor.forceOn(rescuer, level, profile);
        // The grab effect is placed at 55% of the victim's height.
        TendrilFxEntity.spawnGrabAtPoint(level, rescuer,
            victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.55, 0.0),
            18, profile.strain);

        // The victim is pushed before the seizure starts, away from the threat, or away from the
        // rescuer when there is no threat.
        pushToSafety(victim, threat, rescuer);
        // A walk seizure toward the threat starts only when the player has not been granted
        // control and no seizure is running, so an active one is not restarted.
        if (threat != null && !ControlGrantState.isGranted(rescuer)
                && !WalkSeizure.isActive(rescuer.m_20148_())
                && !DeepSeizure.isActive(rescuer.m_20148_())) {
            WalkSeizure.start(rescuer, level, profile, threat.m_20183_(), false);
        }

        if (victim instanceof ServerPlayer) {
            VoiceLines.sendLiteral(rescuer, "I've got them. Find the threat.", 1);
        }
    }

    /**
     * Runs each tick while a rescue window is open: it keeps armor and blindness on, retargets the
     * threat, walks toward it and strikes within melee range.
     */
    private static void tickRescueControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        long until = player.getPersistentData().m_128454_("juggernaut_rescue_until");
        // A missing key also reads as a past time. The key check makes clearRescue run once when
        // the window expires, not on every later tick.
        if (until <= now) {
            if (player.getPersistentData().m_128441_("juggernaut_rescue_until")) {
                clearRescue(player, level, profile, "juggernaut_rescue_complete");
            }
            return;
        }
        // During rage the rescue window keeps running down, but rage handles steering and attacks.
        if (isRaging(player, now)) return;
        if (!profile.livingArmorActive) LivingArmor.forceOn(player, level, profile);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                ApexConfig.i("juggernaut.blindnessTicks"), 0, true, false, false));

        // When the stored threat is gone, dead or not an Enemy, the nearest visible hostile around
        // the player (not the victim) within heroRange replaces it and is stored.
        LivingEntity threat = resolveLiving(player, level, "juggernaut_rescue_threat");
        if (threat == null || !threat.m_6084_() || !(threat instanceof Enemy)) {
            threat = nearestHostileAround(player, level, ApexConfig.d("juggernaut.heroRange"));
            if (threat != null) player.getPersistentData().m_128362_("juggernaut_rescue_threat", threat.m_20148_());
        }
        // With no threat left the rescue ends early and its seizure is released.
        if (threat == null) {
            clearRescue(player, level, profile, "juggernaut_rescue_no_threat");
            return;
        }
        if (!ControlGrantState.isGranted(player)
                && !WalkSeizure.isActive(player.m_20148_())
                && !DeepSeizure.isActive(player.m_20148_())) {
            WalkSeizure.start(player, level, profile, threat.m_20183_(), false);
        }
        // Squared distances are compared to avoid a square root. Example: a melee range of 3
        // allows a squared distance up to 9.
        if (player.m_20280_(threat) > Math.pow(ApexConfig.d("juggernaut.controlMeleeRange"), 2.0)) return;
        long lastAttack = player.getPersistentData().m_128454_("juggernaut_last_rage_attack");
        // Rescue, granted control and rage all use juggernaut_last_rage_attack, so together they
        // strike at most once per controlAttackGap.
        if (now - lastAttack < ApexConfig.i("juggernaut.controlAttackGap")) return;
        player.getPersistentData().m_128356_("juggernaut_last_rage_attack", now);
        dealTendrilDamage(player, threat, level, profile,
            ApexConfig.f("juggernaut.heroTendrilDamage"), 18);
    }

    /**
     * While control is granted and rage is not active, keeps armor and blindness on and strikes
     * the nearest visible hostile in melee range. Unlike rescue it stores no threat, starts no
     * seizure and has no expiry of its own.
     */
    private static void tickGrantedControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (!ControlGrantState.isGranted(player) || isRaging(player, now)) return;
        if (!profile.livingArmorActive) LivingArmor.forceOn(player, level, profile);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                ApexConfig.i("juggernaut.blindnessTicks"), 0, true, false, false));
        LivingEntity threat = nearestHostileAround(player, level, ApexConfig.d("juggernaut.heroRange"));
        if (threat == null || player.m_20280_(threat) > Math.pow(ApexConfig.d("juggernaut.controlMeleeRange"), 2.0)) return;
        long lastAttack = player.getPersistentData().m_128454_("juggernaut_last_rage_attack");
        if (now - lastAttack < ApexConfig.i("juggernaut.controlAttackGap")) return;
        player.getPersistentData().m_128356_("juggernaut_last_rage_attack", now);
        dealTendrilDamage(player, threat, level, profile,
            ApexConfig.f("juggernaut.heroTendrilDamage"), 18);
    }

    /**
     * Has three phases: expiry cleanup, trigger check, then active rage behaviour. Local copies of
     * rageUntil and soundRecent are updated so later phases see the same tick's changes.
     */
    private static void tickStressRage(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        boolean soundRecent = player.getPersistentData().m_128454_("juggernaut_sound_overload_until") > now;
        long rageUntil = player.getPersistentData().m_128454_("juggernaut_rage_until");

        // A stored value greater than 0 tells an expired rage apart from no rage at all.
        if (rageUntil > 0L && rageUntil <= now) {
            player.getPersistentData().m_128473_("juggernaut_rage_until");
            player.getPersistentData().m_128473_("juggernaut_sound_overload_until");
            player.getPersistentData().m_128356_("juggernaut_last_rage_end", now);
            // Stress is brought down to rageRecoveryStress by passing the difference. Example:
            // stress 80 and recovery 40 give an adjustment of -40. Stress already at or below that
            // level is left alone.
            if (profile.stress > ApexConfig.i("juggernaut.rageRecoveryStress")) {
                SymbioteTracker.adjustStress(level, player,
                    ApexConfig.i("juggernaut.rageRecoveryStress") - profile.stress, "juggernaut_rage_cooldown");
            }
            // Seizures are aborted only when neither granted control nor an open rescue window is
            // still using them.
            if (!ControlGrantState.isGranted(player)
                    && player.getPersistentData().m_128454_("juggernaut_rescue_until") <= now) {
                if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, level, profile, "juggernaut_rage_cooldown");
                if (DeepSeizure.isActive(player.m_20148_())) DeepSeizure.abort(player, level, profile, "juggernaut_rage_cooldown");
            }
            // Resetting the locals means rage can start again on the same tick only through
            // extreme stress, since the sound window was just cleared.
            rageUntil = 0L;
            soundRecent = false;
        }

        // Rage starts when stress reaches rageStressThreshold and there is either recent loud
        // damage or extreme stress. Example with thresholds 60 and 90: stress 70 with sound starts
        // rage, stress 70 without sound does not, and stress 95 always does.
        if (rageUntil <= now
                && profile.stress >= ApexConfig.i("juggernaut.rageStressThreshold")
                && (soundRecent || profile.stress >= ApexConfig.i("juggernaut.extremeStressThreshold"))) {
            player.getPersistentData().m_128356_("juggernaut_rage_until",
                    now + ApexConfig.i("juggernaut.rageDuration"));
            rageUntil = now + ApexConfig.i("juggernaut.rageDuration");
            VoiceLines.sendLiteral(player, "TOO LOUD. MOVE.", 2);
            if (!profile.livingArmorActive) LivingArmor.forceOn(player, level, profile);
        }

        if (rageUntil <= now) return;
        if (!profile.livingArmorActive) LivingArmor.forceOn(player, level, profile);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                ApexConfig.i("juggernaut.blindnessTicks"), 0, true, false, false));

        LivingEntity target = nearestRageTarget(player, level);
        if (target == null) return;
        // A seizure toward the rage target starts whether or not control is granted, as long as
        // none is already running.
        if (!WalkSeizure.isActive(player.m_20148_()) && !DeepSeizure.isActive(player.m_20148_())) {
            WalkSeizure.start(player, level, profile, target.m_20183_(), false);
        }
        if (player.m_20280_(target) > Math.pow(ApexConfig.d("juggernaut.controlMeleeRange"), 2.0)) return;

        long lastAttack = player.getPersistentData().m_128454_("juggernaut_last_rage_attack");
        if (now - lastAttack < ApexConfig.i("juggernaut.controlAttackGap")) return;
        player.getPersistentData().m_128356_("juggernaut_last_rage_attack", now);

        // Damage depends on the target type: hostiles, players, and everything else. The last
        // group gets non-lethal damage.
        if (target instanceof Enemy) {
            dealTendrilDamage(player, target, level, profile,
                    ApexConfig.f("juggernaut.rageHostileDamage"), 18);
        } else if (target instanceof ServerPlayer) {
            dealTendrilDamage(player, target, level, profile,
                    ApexConfig.f("juggernaut.ragePlayerDamage"), 18);
        } else {
            // Passive damage is capped to leave at least 1 health. Example: health 5 and
            // configured damage 6 give 4, and health 1 gives 0, so no strike. A lifetime of 16
            // maps to 2 in dealTendrilDamage.
            float nonlethal = Math.min(ApexConfig.f("juggernaut.ragePassiveDamage"),
                    Math.max(0.0F, target.m_21223_() - 1.0F));
            if (nonlethal > 0.0F) dealTendrilDamage(player, target, level, profile, nonlethal, 16);
        }
    }

    private static boolean isRaging(ServerPlayer player, long now) {
        return player.getPersistentData().m_128454_("juggernaut_rage_until") > now;
    }

    /**
     * Target priority: the nearest visible hostile, then the nearest Predator-branch player (no
     * line-of-sight check), then the nearest visible other player in the same level, then the
     * nearest visible passive mob. Villagers, cats and wolves are never rage targets.
     */
    private static LivingEntity nearestRageTarget(ServerPlayer player, ServerLevel level) {
        LivingEntity hostile = nearestHostileAround(player, level, ApexConfig.d("juggernaut.rageRange"));
        if (hostile != null) return hostile;

        ServerPlayer predator = nearestPredatorBranchPlayer(player, level,
                ApexConfig.d("juggernaut.ragePredatorScanRange"));
        if (predator != null) return predator;

        ServerPlayer otherPlayer = null;
        // The search starts at the squared scan range and uses <=, so a player exactly at the
        // range limit still qualifies.
        double bestPlayer = Math.pow(ApexConfig.d("juggernaut.ragePlayerScanRange"), 2.0);
        for (ServerPlayer other : level.m_7654_().m_6846_().m_11314_()) {
            if (other == player || other.m_9236_() != level || !other.m_6084_()) continue;
            if (!TendrilPathing.hasDirectLineOfSight(player, other)) continue;
            double dist = player.m_20280_(other);
            if (dist <= bestPlayer) {
                bestPlayer = dist;
                otherPlayer = other;
            }
        }
        if (otherPlayer != null) return otherPlayer;

        AABB box = player.m_20191_().m_82400_(ApexConfig.d("juggernaut.ragePassiveScanRange"));
        List<LivingEntity> passives = level.m_6443_(LivingEntity.class, box,
                e -> e != player
                        && e.m_6084_()
                        && TendrilPathing.hasDirectLineOfSight(player, e)
                        && !(e instanceof ServerPlayer)
                        && !(e instanceof Enemy)
                        && !(e instanceof Villager)
                        && !(e instanceof Cat)
                        && !(e instanceof Wolf));
        passives.sort(Comparator.comparingDouble(player::m_20280_));
        return passives.isEmpty() ? null : passives.get(0);
    }

    /**
     * Every petCooldown ticks outside rage, grabs the nearest living cat or wolf in range, heals
     * it if hurt, and says a pet line. Ownership is not checked.
     */
    private static void tickPetFixation(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        long last = player.getPersistentData().m_128454_("juggernaut_last_pet");
        if (now - last < ApexConfig.i("juggernaut.petCooldown") || isRaging(player, now)) return;
        AABB box = player.m_20191_().m_82400_(ApexConfig.d("juggernaut.petRange"));
        List<TamableAnimal> animals = level.m_6443_(TamableAnimal.class, box,
                a -> a.m_6084_() && (a instanceof Cat || a instanceof Wolf));
        if (animals.isEmpty()) return;
        animals.sort(Comparator.comparingDouble(player::m_20280_));
        TamableAnimal animal = animals.get(0);

        // The timestamp is written before the effects, so the cooldown starts even if something
        // after it fails.
        player.getPersistentData().m_128356_("juggernaut_last_pet", now);
        TendrilFxEntity.spawnGrabAtPoint(level, player,
            animal.m_20182_().m_82520_(0.0, animal.m_20206_() * 0.6, 0.0),
            16, profile.strain);
        // Healing applies only below max health, by the configured amount.
        if (animal.m_21223_() < animal.m_21233_()) {
            animal.m_5634_(ApexConfig.f("juggernaut.petHealAmount"));
        }
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        VoiceLines.sendLiteral(player, PET_LINES[player.m_217043_().m_188503_(PET_LINES.length)], 0);
    }

    /**
     * Runs only when both level checks pass and the player check fails. The cooldown stamp is
     * written before the line is sent, so at most one reminder goes out per cooldown.
     */
    private static void tickSleepReminder(ServerPlayer player, ServerLevel level, long now) {
        if (!level.m_6042_().f_223549_()
                || !level.m_46462_()
                || player.m_5803_()) return;
        long last = player.getPersistentData().m_128454_("juggernaut_last_sleep_reminder");
        if (now - last < ApexConfig.i("juggernaut.sleepReminderCooldown")) return;
        player.getPersistentData().m_128356_("juggernaut_last_sleep_reminder", now);
        String line = player.m_217043_().m_188499_()
                ? "It's night. You should sleep. Heroes still need rest."
                : "Bed. Soon. I mean it. You need to sleep.";
        VoiceLines.sendLiteral(player, line, 0);
    }

    /**
     * The first call only schedules. Later calls speak once the time is reached and then
     * reschedule. Example: chatterMin 2400 and chatterExtra 1200 give the next line between
     * now+2400 and now+3600 inclusive. While raging, the due line waits and is not rescheduled, so
     * it plays on the first check after rage ends.
     */
    private static void tickChatter(ServerPlayer player, ServerLevel level, long now) {
        long next = player.getPersistentData().m_128454_("juggernaut_next_chatter");
        if (next <= 0L) {
            player.getPersistentData().m_128356_("juggernaut_next_chatter",
                    now + ApexConfig.i("juggernaut.chatterMin")
                            + player.m_217043_().m_188503_(ApexConfig.i("juggernaut.chatterExtra") + 1));
            return;
        }
        if (now < next || isRaging(player, now)) return;

        VoiceLines.sendLiteral(player, CHATTER[player.m_217043_().m_188503_(CHATTER.length)], 0);
        player.getPersistentData().m_128356_("juggernaut_next_chatter",
                now + ApexConfig.i("juggernaut.chatterMin")
                        + player.m_217043_().m_188503_(ApexConfig.i("juggernaut.chatterExtra") + 1));
    }

    /**
     * A Predator-branch player in range adds stress. Once stress reaches the warning level, a grab
     * effect on the rival and a voice warning follow, on their own cooldown.
     */
    private static void tickPredatorRivalry(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        ServerPlayer rival = nearestPredatorBranchPlayer(player, level, ApexConfig.d("juggernaut.rivalRange"));
        if (rival == null) return;

        long last = player.getPersistentData().m_128454_("juggernaut_last_rival_stress");
        // The gap here reuses rivalStressInterval, the same value as the scan cadence, so stress
        // rises at most once per interval.
        if (now - last >= ApexConfig.i("juggernaut.rivalStressInterval")) {
            player.getPersistentData().m_128356_("juggernaut_last_rival_stress", now);
            SymbioteTracker.adjustStress(level, player,
                    ApexConfig.i("juggernaut.rivalStressGain"), "juggernaut_predator_rivalry");
        }

        long lastWarning = player.getPersistentData().m_128454_("juggernaut_last_rival_warning");
        if (profile.stress >= ApexConfig.i("juggernaut.rivalWarningStress")
                && now - lastWarning >= ApexConfig.i("juggernaut.rivalWarningCooldown")) {
            player.getPersistentData().m_128356_("juggernaut_last_rival_warning", now);
            TendrilFxEntity.spawnGrabAtPoint(level, player,
                rival.m_20182_().m_82520_(0.0, rival.m_20206_() * 0.55, 0.0),
                12, profile.strain);
            VoiceLines.sendLiteral(player, "That Predator feels wrong. Keep an eye on them.", 1);
        }
    }

    /**
     * When the profile's hunger multiplier is above 1, this drains extra symbiote hunger on a
     * timer. It is checked every 20 ticks, so the effective timing rounds up to that step.
     */
    private static void tickExtraHunger(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        double mult = ApexConfig.forProfile(profile).hungerDrainMultiplier().get();
        if (mult <= 1.0 || profile.hunger <= 0) return;

        long last = player.getPersistentData().m_128454_("juggernaut_last_hunger");
        // The first call only sets the starting time, so the first drain comes one full interval
        // later.
        if (last == 0L) {
            player.getPersistentData().m_128356_("juggernaut_last_hunger", now);
            return;
        }
        // interval = max(minInterval, round(base / max(0.1, mult - 1))). Example: base 600 gives
        // 1200 at mult 1.5 and 300 at mult 3. The 0.1 floor keeps a multiplier just over 1 from
        // dividing by almost zero.
        int interval = Math.max(ApexConfig.i("juggernaut.hungerExtraMinInterval"),
                (int) Math.round(ApexConfig.d("juggernaut.hungerExtraBaseInterval")
                        / Math.max(0.1, mult - 1.0)));
        if (now - last < interval) return;
        player.getPersistentData().m_128356_("juggernaut_last_hunger", now);
        profile.addHunger(-ApexConfig.i("juggernaut.hungerExtraAmount"));
        // Hunger was changed on the profile directly, so it is persisted and synced to the client.
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Worn armor is taken off all four slots. A copy is stored before the slot is cleared, so the
     * item moved into the inventory is a separate stack from the one removed.
     */
    private static void ejectVanillaArmor(ServerPlayer player, long now) {
        boolean removed = false;
        for (EquipmentSlot slot : new EquipmentSlot[] {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        }) {
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41619_()) continue;
            ItemStack copy = stack.m_41777_();
            player.m_8061_(slot, ItemStack.f_41583_);
            storeOrDrop(player, copy, -1);
            removed = true;
        }
        if (removed) {
            long last = player.getPersistentData().m_128454_("juggernaut_last_armor_warning");
            // The warning is throttled to once per 100 ticks, however many slots were cleared.
            if (now - last >= 100L) {
                player.getPersistentData().m_128356_("juggernaut_last_armor_warning", now);
                VoiceLines.sendLiteral(player, "You don't need that armor. You have me.", 0);
            }
        }
    }

    private static void ejectWeaponsFromHands(ServerPlayer player, long now) {
        ItemStack main = player.m_21205_();
        if (isWeapon(main)) {
            ItemStack copy = main.m_41777_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // The main-hand copy is stored with the inventory slot index from that field excluded.
            // The off-hand copy below excludes no slot (-1).
            storeOrDrop(player, copy, player.m_150109_().f_35977_);
            warnWeaponRefusal(player, now);
        }

        ItemStack off = player.m_21206_();
        if (isWeapon(off)) {
            ItemStack copy = off.m_41777_();
            player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            storeOrDrop(player, copy, -1);
            warnWeaponRefusal(player, now);
        }
    }

    /**
     * Shared by hand ejection and zeroed outgoing damage, throttled to once per 100 ticks.
     */
    private static void warnWeaponRefusal(ServerPlayer player, long now) {
        long last = player.getPersistentData().m_128454_("juggernaut_last_weapon_warning");
        if (now - last < 100L) return;
        player.getPersistentData().m_128356_("juggernaut_last_weapon_warning", now);
        VoiceLines.sendLiteral(player, "Put it away. Fists and tendrils are enough.", 1);
    }

    /**
     * Weapons are swords, axes, projectile weapons and tridents. Null or empty stacks are not.
     */
    private static boolean isWeapon(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        return stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof AxeItem
                || stack.m_41720_() instanceof ProjectileWeaponItem
                || stack.m_41720_() instanceof TridentItem;
    }

    /**
     * Puts the stack itself in the first empty slot from 0 to 35, skipping the excluded index.
     * When none is free, it drops the stack through the player.
     */
    private static void storeOrDrop(ServerPlayer player, ItemStack stack, int excludedHotbarSlot) {
        if (stack == null || stack.m_41619_()) return;
        for (int i = 0; i < 36; i++) {
            if (i == excludedHotbarSlot) continue;
            if (player.m_150109_().m_8020_(i).m_41619_()) {
                player.m_150109_().m_6836_(i, stack);
                return;
            }
        }
        player.m_36176_(stack, false);
    }

    /**
     * Called every tick, but ensureModifier does nothing when the value is unchanged. A config
     * change is picked up on the next tick.
     */
    private static void updateNaturalArmor(ServerPlayer player) {
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            ensureModifier(armor, NATURAL_ARMOR_UUID, "Juggernaut natural armor",
                    ApexConfig.d("juggernaut.naturalArmor"));
        }
        AttributeInstance toughness = player.m_21051_(Attributes.f_22285_);
        if (toughness != null) {
            ensureModifier(toughness, NATURAL_TOUGHNESS_UUID, "Juggernaut natural armor toughness",
                    ApexConfig.d("juggernaut.naturalToughness"));
        }
    }

    /**
     * A modifier within 1e-6 of the wanted amount is kept. Otherwise the old one is removed first,
     * because the same UUID cannot be added twice, and a flat ADDITION modifier is added.
     */
    private static void ensureModifier(AttributeInstance attribute, UUID id, String name, double amount) {
        AttributeModifier existing = attribute.m_22111_(id);
        if (existing != null && !(Math.abs(existing.m_22218_() - amount) > 1.0e-6)) return;
        if (existing != null) attribute.m_22130_(existing);
        attribute.m_22118_(new AttributeModifier(
                id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Safe to call when nothing is applied: each modifier is removed only if it is present, and a
     * null player returns at once.
     */
    public static void removeNaturalArmor(ServerPlayer player) {
        if (player == null) return;
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            AttributeModifier m = armor.m_22111_(NATURAL_ARMOR_UUID);
            if (m != null) armor.m_22130_(m);
        }
        AttributeInstance toughness = player.m_21051_(Attributes.f_22285_);
        if (toughness != null) {
            AttributeModifier m = toughness.m_22111_(NATURAL_TOUGHNESS_UUID);
            if (m != null) toughness.m_22130_(m);
        }
    }

    /**
     * Amounts that are non-positive and targets that are missing or dead are ignored. If the
     * finisher handles the target, no plain damage follows, and if passiveStrike returns null,
     * nothing is dealt.
     */
    private static void dealTendrilDamage(
        ServerPlayer player, LivingEntity target, ServerLevel level,
        SymbioteProfile profile, float amount, int lifetime
    ) {
        if (target == null || !target.m_6084_() || amount <= 0.0F) return;
        if (TendrilMantle.tryPassiveFinisher(player, profile, target, amount)) return;
        // The lifetime maps to a value from 1 to 3. Example: 18 gives 3 and 16 gives 2.
        if (TendrilMantle.passiveStrike(player, level, target,
                Math.min(3, Math.max(1, lifetime / 6)), 3) == null) {
            return;
        }
        // The flag is set around the hurt call and reset in finally, so an exception cannot leave
        // it stuck on for later damage on this thread.
        JUGGERNAUT_TENDRIL_DAMAGE.set(true);
        try {
            target.m_6469_(level.m_269111_().m_269075_(player), amount);
        } finally {
            JUGGERNAUT_TENDRIL_DAMAGE.set(false);
        }
    }

    /**
     * Pushes only horizontally, away from the threat or the rescuer. A near-zero vector falls back
     * to +X before normalising. Example: victim at (2,0,0) and threat at (0,0,0) give (1,0,0)
     * times the horizontal push, plus the vertical push.
     */
    private static void pushToSafety(LivingEntity victim, LivingEntity threat, ServerPlayer rescuer) {
        Vec3 away = threat != null
                ? victim.m_20182_().m_82546_(threat.m_20182_())
                : victim.m_20182_().m_82546_(rescuer.m_20182_());
        away = new Vec3(away.f_82479_, 0.0, away.f_82481_);
        if (away.m_82556_() < 0.01) away = new Vec3(1.0, 0.0, 0.0);
        away = away.m_82541_();
        victim.m_5997_(
            away.f_82479_ * ApexConfig.d("juggernaut.rescueHorizontalPush"),
            ApexConfig.d("juggernaut.rescueVerticalPush"),
            away.f_82481_ * ApexConfig.d("juggernaut.rescueHorizontalPush"));
    }

    /**
     * Returns the Juggernaut player nearest the victim within range, not counting the victim, or
     * null.
     */
    private static ServerPlayer nearestJuggernaut(LivingEntity victim, ServerLevel level, double range) {
        AABB box = victim.m_20191_().m_82400_(range);
        List<ServerPlayer> players = level.m_6443_(
            ServerPlayer.class, box, p -> p != victim && JuggernautState.isJuggernaut(p));
        players.sort(Comparator.comparingDouble(victim::m_20280_));
        return players.isEmpty() ? null : players.get(0);
    }

    /**
     * Returns the nearest living Enemy within range of the subject that the subject can see
     * directly, or null. Hostiles behind walls are ignored.
     */
    private static LivingEntity nearestHostileAround(LivingEntity subject, ServerLevel level, double range) {
        AABB box = subject.m_20191_().m_82400_(range);
        List<LivingEntity> threats = level.m_6443_(
            LivingEntity.class, box, e -> e != subject
                && e.m_6084_()
                && e instanceof Enemy
            && TendrilPathing.hasDirectLineOfSight(subject, e));
        threats.sort(Comparator.comparingDouble(subject::m_20280_));
        return threats.isEmpty() ? null : threats.get(0);
    }

    /**
     * Scans every server player in the same level without a line-of-sight check and keeps the
     * closest Predator-branch player within range.
     */
    private static ServerPlayer nearestPredatorBranchPlayer(ServerPlayer player, ServerLevel level, double range) {
        ServerPlayer best = null;
        double bestDist = range * range;
        for (ServerPlayer other : level.m_7654_().m_6846_().m_11314_()) {
            if (other == player || other.m_9236_() != level || !other.m_6084_()) continue;
            if (!isPredatorBranch(other)) continue;
            double dist = player.m_20280_(other);
            if (dist <= bestDist) {
                bestDist = dist;
                best = other;
            }
        }
        return best;
    }

    /**
     * True only for a player with a bonded profile that is not dormant at the current game time
     * and has the PREDATOR strain.
     */
    private static boolean isPredatorBranch(ServerPlayer player) {
        if (player == null) return false;
        SymbioteProfile targetProfile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return targetProfile != null
                && targetProfile.stage.isBonded()
                && !targetProfile.isDormant(player.m_284548_().m_46467_())
                && targetProfile.strain == SymbioteStrain.PREDATOR;
    }

    /**
     * Returns null when the key holds no UUID, when this level has no entity with that UUID, or
     * when the entity is not living.
     */
    private static LivingEntity resolveLiving(ServerPlayer owner, ServerLevel level, String key) {
        if (!owner.getPersistentData().m_128403_(key)) return null;
        Entity entity = level.m_8791_(owner.getPersistentData().m_128342_(key));
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Removes all three rescue keys. Seizures are aborted only when granted control and rage are
     * not using them, with the given reason passed through.
     */
    private static void clearRescue(ServerPlayer player, ServerLevel level, SymbioteProfile profile, String reason) {
        player.getPersistentData().m_128473_("juggernaut_rescue_target");
        player.getPersistentData().m_128473_("juggernaut_rescue_threat");
        player.getPersistentData().m_128473_("juggernaut_rescue_until");
        if (!ControlGrantState.isGranted(player) && !isRaging(player, level.m_46467_())) {
            if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, level, profile, reason);
            if (DeepSeizure.isActive(player.m_20148_())) DeepSeizure.abort(player, level, profile, reason);
        }
    }

    /**
     * Enemies and sheep, cows and pigs are not mourned. Other living entities are, and among
     * players only server players count.
     */
    private static boolean shouldMourn(LivingEntity dead) {
        if (dead instanceof Enemy) return false;
        if (dead instanceof Sheep || dead instanceof Cow || dead instanceof Pig) return false;
        return dead instanceof ServerPlayer || !(dead instanceof Player);
    }
}
