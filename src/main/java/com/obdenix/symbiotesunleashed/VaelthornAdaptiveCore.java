/*
 * Runs the server-side behaviour of the Vaelthorn symbiote in two layers. The combat layer learns
 * repeated damage types, parries hits that land just after the host attacks, raises a tendril
 * mantle and tracks a remembered threat. For Nature-subclass hosts, an environmental memory builds
 * adaptation progress toward one harsh environment type and then grants that type's benefit. State
 * is split between the vaelBio* fields of SymbioteProfile and keys in the player's persistent data
 * (cooldown deadlines, threat UUID, scar counter, manual-return and Vael's Bane timers, test
 * flags). tickNatureBiology calls tickBiologicalMemory and then
 * tickRecoveryAndEnvironmentBenefits, and changed progress is persisted through SymbioteTracker
 * and sent to the client through ApexNetwork.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class VaelthornAdaptiveCore {
    /**
     * Environment type codes stored in vaelBioMemoryType, vaelBioCandidateType, ADAPT_TEST_TYPE
     * and NATURE_ENV_SYNC. harshType returns one of these, and 0 means no harsh environment.
     * tickBiologicalMemory treats a test type outside 1..8 as invalid.
     */
    public static final int BIO_NONE = 0;
    public static final int BIO_NETHER = 1;
    public static final int BIO_FROST = 2;
    public static final int BIO_AQUATIC = 3;
    public static final int BIO_ARID = 4;
    public static final int BIO_END = 5;
    public static final int BIO_CAVE = 6;
    public static final int BIO_SCULK = 7;
    public static final int BIO_DARKNESS = 8;

    /**
     * Durations in game ticks. tickBiologicalMemory adds 20 per pass because it runs on one tick
     * in 20. EXPOSURE caps vaelBioExposureTicks, and EXIT_GRACE is how long a non-aquatic memory
     * waits after leaving before it decays. The STEP values are ticks per progress point gained,
     * and the RETURN values are ticks per point lost.
     */
    private static final int BIO_EXPOSURE_TICKS = 6000;
    private static final int BIO_EXIT_GRACE_TICKS = 6000;
    /**
     * With +20 per pass, 60 ticks per point means one point every third pass. Going from 1 to 100
     * then takes 99 × 60 = 5940 ticks, unless NatureEvolutionSystem.adaptationStepTicks returns a
     * different step.
     */
    private static final int BIO_STEP_TICKS = 60;
    /**
     * At 6 ticks per point, a pass adding 20 ticks yields 3 points and carries 2 ticks, then 3
     * points carrying 4, then 4 points carrying 0. That is 10 points per 60 ticks, so 100 points
     * take about 600 ticks.
     */
    private static final int BIO_AQUATIC_STEP_TICKS = 6;
    private static final int BIO_AQUATIC_RETURN_STEP_TICKS = 6;
    /**
     * Non-aquatic decay runs only after the exit grace; at 24 ticks per point, 100 points drain in
     * 2400 ticks.
     */
    private static final int BIO_RETURN_STEP_TICKS = 24;
    /**
     * A remembered threat stays valid for 6000 ticks after it last hit or was hit by the host.
     */
    private static final long THREAT_MEMORY_TICKS = 6_000L;

    /**
     * Keys in the player's persistent data. copyAdaptationSetting carries only ADAPT_DISABLED from
     * one player instance to another. A missing long or int key reads as 0, and a missing boolean
     * reads as false.
     */
    private static final String THREAT = "su_vael_threat";
    private static final String THREAT_UNTIL = "su_vael_threat_until";
    private static final String LAST_HOST_ATTACK = "su_vael_last_host_attack";
    private static final String REFLEX_CD = "su_vael_reflex_cd";
    private static final String PARRY_CD = "su_vael_parry_cd";
    private static final String LEARNED_TYPE = "su_vael_learned_type";
    private static final String LEARNED_UNTIL = "su_vael_learned_until";
    private static final String LAST_DAMAGE_TYPE = "su_vael_last_damage_type";
    private static final String DAMAGE_STREAK = "su_vael_damage_streak";
    private static final String FOCUS_UNTIL = "su_vael_adapt_focus_until";
    private static final String AWARENESS = "su_vael_awareness";
    private static final String SCAR = "su_vael_scar";
    private static final String LAST_HEALTH = "su_vael_last_health";
    private static final String ADAPT_DISABLED = "su_vael_adaptation_disabled";
    private static final String ADAPT_TEST_ACTIVE = "su_adaptation_test_active";
    private static final String ADAPT_TEST_TYPE = "su_adaptation_test_type";
    private static final String MANUAL_RETURN_ACTIVE = "su_nature_manual_return_active";
    private static final String MANUAL_RETURN_START = "su_nature_manual_return_start";
    private static final String MANUAL_RETURN_PROGRESS = "su_nature_manual_return_progress";
    private static final String VAELS_BANE_RETURN_ACTIVE = "su_vaels_bane_return_active";
    private static final String VAELS_BANE_RETURN_START = "su_vaels_bane_return_start";
    private static final String VAELS_BANE_RETURN_PROGRESS = "su_vaels_bane_return_progress";
    private static final String NATURE_ENV_SYNC = "su_nature_environment_sync";

    /**
     * Both return timers are measured against game time. At 20 ticks per second the manual return
     * spans one minute, and the Vael's Bane drain spans five seconds.
     */
    private static final long MANUAL_RETURN_TICKS = 20L * 60L;
    private static final long VAELS_BANE_RETURN_TICKS = 20L * 5L;

    /**
     * sayBioStart picks one of these at random each time a new memory begins.
     */
    private static final String[] BIO_START_LINES = {
            "This place is changing us. I will learn it.",
            "Hold still. I am reading this environment.",
            "Different world. Different rules. I will adjust.",
            "I can feel this place pressing against us. Let it.",
            "The environment is hostile. It will not remain an advantage.",
            "Give me time. I will make this place familiar.",
            "I am studying what survives here.",
            "Our biology can answer this. I only need to understand it.",
            "Do not fear the environment. I am already changing.",
            "Stay here long enough and this place will become part of us."
    };

    /**
     * Compound tag keyed by effect id. Each entry holds the maxDuration and amplifier that
     * applyNatureEffect applied, so clearNatureAdaptationEffects removes only instances that still
     * look like its own.
     */
    private static final String ADAPTATION_EFFECTS_OWNED = "su_nature_adaptation_effects_owned";

    private VaelthornAdaptiveCore() {
    }

    /**
     * Gate for the combat paths (activateAdapt, noteHostAttack, onHostHurt, tick); the Nature-only
     * paths use isNature instead.
     */
    public static boolean isVael(ServerPlayer player) {
        return player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN;
    }

    /**
     * Vaelthorn Nature subclass check.
     * Checks both the tracker profile's variant and the player's variant; either one being a
     * Nature subclass is enough.
     */
    public static boolean isNature(ServerPlayer player) {
        if (player == null) return false;
        // peek may yield null; the overload below then falls back to the player's own variant.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return isNature(player, profile);
    }

    /**
     * A null, blank or unrecognised variantId is not a failure. The check falls through to
     * SymbioteVariant.forPlayer, so either source being a Nature subclass is enough.
     */
    public static boolean isNature(ServerPlayer player, SymbioteProfile profile) {
        if (player == null) return false;
        if (profile != null && profile.variantId != null && !profile.variantId.isBlank()) {
            SymbioteVariant profileVariant = SymbioteVariant.byId(profile.variantId);
            if (profileVariant != null && profileVariant.isNatureSubclass()) return true;
        }
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        return variant != null && variant.isNatureSubclass();
    }

    public static void toggleAdaptation(ServerPlayer player) {
        if (player == null) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Only a bonded Nature host with a profile can toggle; anyone else gets no change and no
        // message.
        if (profile == null || !profile.stage.isBonded() || !isNature(player, profile)) return;

        // A missing key reads false, so the first toggle disables adaptation.
        boolean disabled = !player.getPersistentData().m_128471_(ADAPT_DISABLED);
        player.getPersistentData().m_128379_(ADAPT_DISABLED, disabled);

        // Disabling strips effects by four routes: owned effects via the ownership tag, short
        // unrecorded effects by duration, the other systems' penalties, and paused evolution
        // effects. Enabling reapplies benefits at once rather than waiting for the next 20-tick
        // pass.
        if (disabled) {
            clearNatureAdaptationEffects(player);
            clearLegacyAdaptationEffects(player);
            NatureAdaptationEvents.clearEnvironmentalPenalties(player);
            NatureEvolutionSystem.pauseAdaptationEffects(player);
        } else {
            refreshNatureBiologyNow(player, profile);
        }

        // The client receives the enabled state, which is the inverse of the stored flag.
        ModNetwork.sendVaelAdaptationState(player, !disabled);
        ModNetwork.sendGuiMessageRaw(player, disabled
                ? "Environmental adaptation disabled."
                : "Environmental adaptation enabled.");
    }

    public static void syncAdaptation(ServerPlayer player) {
        ModNetwork.sendVaelAdaptationState(player, !isAdaptationDisabled(player));
    }

    /**
     * Non-Nature players always report enabled, even if a flag was stored earlier.
     */
    public static boolean isAdaptationDisabled(ServerPlayer player) {
        return player != null && isNature(player) && player.getPersistentData().m_128471_(ADAPT_DISABLED);
    }

    public static void copyAdaptationSetting(ServerPlayer original, ServerPlayer fresh) {
        if (original == null || fresh == null) return;
        // Copies only when the key exists, so a player who never toggled keeps the absent key,
        // which reads as enabled.
        if (original.getPersistentData().m_128441_(ADAPT_DISABLED)) {
            fresh.getPersistentData().m_128379_(ADAPT_DISABLED, original.getPersistentData().m_128471_(ADAPT_DISABLED));
        }
    }


    /**
     * Each early exit clears the owned effects on every call. A benefit therefore does not linger
     * while adaptation is disabled, the host is fully hiding, or Vael's Bane is active.
     */
    public static void tickNatureBiology(ServerPlayer player, SymbioteProfile profile) {
        if (profile == null || !isNature(player, profile) || !profile.stage.isBonded()) return;
        if (isAdaptationDisabled(player)) {
            clearNatureAdaptationEffects(player);
            return;
        }
        if (profile.fullHiding) {
            clearNatureAdaptationEffects(player);
            return;
        }
        if (isVaelsBaneDisruptionActive(player)) {
            clearNatureAdaptationEffects(player);
            return;
        }

        long now = player.m_284548_().m_46467_();
        // Adding the entity id staggers players across the 20-tick cycle, and floorMod keeps the
        // result non-negative. For example, entity id 7 runs at game time 13, since (13 + 7) mod
        // 20 = 0, and again at 33.
        if (Math.floorMod(now + player.m_19879_(), 20L) != 0L) return;

        // Memory updates first, so the benefits step judges this pass's progress and type.
        tickBiologicalMemory(player, profile);
        tickRecoveryAndEnvironmentBenefits(player, profile);
    }

    /**
     * Same gates as tickNatureBiology but with no throttle and no memory update, so benefits are
     * reapplied immediately from current progress.
     */
    public static void refreshNatureBiologyNow(ServerPlayer player, SymbioteProfile profile) {
        if (profile == null || !isNature(player, profile) || !profile.stage.isBonded()) return;
        if (isAdaptationDisabled(player)) {
            clearNatureAdaptationEffects(player);
            return;
        }
        if (profile.fullHiding) {
            clearNatureAdaptationEffects(player);
            return;
        }
        if (isVaelsBaneDisruptionActive(player)) {
            clearNatureAdaptationEffects(player);
            return;
        }
        tickRecoveryAndEnvironmentBenefits(player, profile);
    }

    /**
     * Returns the type code it started, or 0 when refused (not bonded, hiding, disabled or in no
     * harsh environment). Exposure starts full and progress at 0. tickBiologicalMemory then fills
     * progress at the aquatic rate for any type, and clears the test flags at 100.
     */
    public static int beginAdaptationTest(ServerPlayer player, SymbioteProfile profile) {
        if (player == null || profile == null || !isNature(player, profile) || !profile.stage.isBonded()) return 0;
        if (profile.fullHiding || isAdaptationDisabled(player)) return 0;
        int type = harshType(player);
        if (type == BIO_NONE) return 0;
        profile.vaelBioMemoryType = type;
        profile.vaelBioCandidateType = type;
        profile.vaelBioExposureTicks = BIO_EXPOSURE_TICKS;
        profile.vaelBioExitTicks = 0;
        profile.vaelBioProgress = 0;
        profile.vaelBioStepTicks = 0;
        player.getPersistentData().m_128379_(ADAPT_TEST_ACTIVE, true);
        player.getPersistentData().m_128405_(ADAPT_TEST_TYPE, type);
        sayBioStart(player, type);
        ApexNetwork.syncVaelBiology(player);
        return type;
    }

    public static void startManualReturnToNormal(ServerPlayer player, SymbioteProfile profile) {
        if (player == null || profile == null || !isNature(player, profile) || !profile.stage.isBonded()) return;
        // Only the dimension key checked here allows a manual return. tickBiologicalMemory also
        // cancels a running return once the player leaves it.
        if (!player.m_284548_().m_46472_().equals(Level.f_46428_)) {
            ModNetwork.sendGuiMessageRaw(player, "Return to Normal is only available in the Overworld.");
            return;
        }
        // The recall is cancelled before the no-memory check, so even a refused request stops a
        // running recall.
        NatureEvolutionSystem.cancelMemoryRecall(player);
        if (profile.vaelBioMemoryType == BIO_NONE || profile.vaelBioProgress <= 0) {
            ModNetwork.sendGuiMessageRaw(player, "We are already in our natural state.");
            return;
        }
        if (player.getPersistentData().m_128471_(MANUAL_RETURN_ACTIVE)) {
            ModNetwork.sendGuiMessageRaw(player, "We are already returning to our natural state.");
            return;
        }

        long now = player.m_284548_().m_46467_();
        player.getPersistentData().m_128379_(MANUAL_RETURN_ACTIVE, true);
        player.getPersistentData().m_128356_(MANUAL_RETURN_START, now);
        // Snapshot of progress clamped to 1..100; tickBiologicalMemory scales down linearly from
        // this value over MANUAL_RETURN_TICKS.
        player.getPersistentData().m_128405_(MANUAL_RETURN_PROGRESS, Mth.m_14045_(profile.vaelBioProgress, 1, 100));
        // Zeroing the candidate and timers stops the gain branches from building new progress in
        // the same pass.
        profile.vaelBioCandidateType = BIO_NONE;
        profile.vaelBioExposureTicks = 0;
        profile.vaelBioExitTicks = 0;
        profile.vaelBioStepTicks = 0;
        clearNatureAdaptationEffects(player);
        SymbioteTracker.get(player.m_284548_()).persist(player);
        ApexNetwork.syncVaelBiology(player);
        ModNetwork.sendGuiMessageRaw(player, "Returning to our natural state. Give me one minute.");
    }

    private static void clearManualReturn(ServerPlayer player) {
        player.getPersistentData().m_128473_(MANUAL_RETURN_ACTIVE);
        player.getPersistentData().m_128473_(MANUAL_RETURN_START);
        player.getPersistentData().m_128473_(MANUAL_RETURN_PROGRESS);
    }

    /**
     * Any running manual return and adaptation test are cleared first, so their branches in
     * tickBiologicalMemory cannot work against the drain.
     */
    public static void startVaelsBaneDisruption(ServerPlayer player, SymbioteProfile profile) {
        if (player == null || profile == null || !isNature(player, profile) || !profile.stage.isBonded()) return;
        NatureEvolutionSystem.cancelMemoryRecall(player);
        clearManualReturn(player);
        player.getPersistentData().m_128473_(ADAPT_TEST_ACTIVE);
        player.getPersistentData().m_128473_(ADAPT_TEST_TYPE);

        // Unlike the manual return, a start of 0 is allowed here; the first
        // tickVaelsBaneDisruption call then finishes at once.
        int start = Mth.m_14045_(profile.vaelBioProgress, 0, 100);
        player.getPersistentData().m_128379_(VAELS_BANE_RETURN_ACTIVE, true);
        player.getPersistentData().m_128356_(VAELS_BANE_RETURN_START, player.m_284548_().m_46467_());
        player.getPersistentData().m_128405_(VAELS_BANE_RETURN_PROGRESS, start);
        profile.vaelBioCandidateType = BIO_NONE;
        profile.vaelBioExposureTicks = 0;
        profile.vaelBioExitTicks = 0;
        profile.vaelBioStepTicks = 0;
        clearNatureAdaptationEffects(player);
        SymbioteTracker.get(player.m_284548_()).persist(player);
        ApexNetwork.syncVaelBiology(player);
        ModNetwork.sendGuiMessageRaw(player, "Vael's Bane is disrupting our adaptation!");
    }

    public static boolean isVaelsBaneDisruptionActive(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(VAELS_BANE_RETURN_ACTIVE);
    }

    /**
     * Returns false only when inputs are null or the drain is inactive; otherwise it returns true,
     * including on the tick it finishes.
     */
    public static boolean tickVaelsBaneDisruption(ServerPlayer player, SymbioteProfile profile) {
        if (player == null || profile == null || !isVaelsBaneDisruptionActive(player)) return false;
        long now = player.m_284548_().m_46467_();
        long startTick = player.getPersistentData().m_128454_(VAELS_BANE_RETURN_START);
        int startProgress = Mth.m_14045_(player.getPersistentData().m_128451_(VAELS_BANE_RETURN_PROGRESS), 0, 100);
        long elapsed = Math.max(0L, now - startTick);
        // remaining falls linearly from 1 to 0 over 100 ticks. Example: start 80 and 25 ticks
        // elapsed gives remaining 0.75 and desired ceil(60) = 60. At 99 ticks it gives ceil(0.8) =
        // 1, and at 100 ticks it gives 0.
        double remaining = 1.0D - Math.min(1.0D, (double) elapsed / (double) VAELS_BANE_RETURN_TICKS);
        int desired = Mth.m_14045_((int) Math.ceil(startProgress * remaining), 0, startProgress);

        // Persist and sync only when progress actually moved, since this can run every tick.
        if (desired != profile.vaelBioProgress) {
            int old = profile.vaelBioProgress;
            profile.vaelBioProgress = desired;
            NatureEvolutionSystem.onProgressChanged(player, profile, old, desired);
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ApexNetwork.syncVaelBiology(player);
        }
        // The candidate and timers are reset on every call so no gain branch rebuilds progress
        // while the drain is active.
        profile.vaelBioCandidateType = BIO_NONE;
        profile.vaelBioExposureTicks = 0;
        profile.vaelBioExitTicks = 0;
        profile.vaelBioStepTicks = 0;
        clearNatureAdaptationEffects(player);

        // On finishing, memory type and progress are wiped and all three drain keys removed, so
        // isVaelsBaneDisruptionActive turns false.
        if (elapsed >= VAELS_BANE_RETURN_TICKS || profile.vaelBioProgress <= 0) {
            profile.vaelBioProgress = 0;
            profile.vaelBioMemoryType = BIO_NONE;
            profile.vaelBioCandidateType = BIO_NONE;
            player.getPersistentData().m_128473_(VAELS_BANE_RETURN_ACTIVE);
            player.getPersistentData().m_128473_(VAELS_BANE_RETURN_START);
            player.getPersistentData().m_128473_(VAELS_BANE_RETURN_PROGRESS);
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ApexNetwork.syncVaelBiology(player);
            ModNetwork.sendGuiMessageRaw(player, "Our adaptation has been stripped away.");
        }
        return true;
    }

    /**
     * Display name for a type code; any value outside 1..8 reads as "None".
     */
    public static String adaptationTypeName(int type) {
        return switch (type) {
            case BIO_NETHER -> "Thermal / Nether";
            case BIO_FROST -> "Frost";
            case BIO_AQUATIC -> "Aquatic";
            case BIO_ARID -> "Arid";
            case BIO_END -> "End";
            case BIO_CAVE -> "Cave";
            case BIO_SCULK -> "Sculk";
            case BIO_DARKNESS -> "Darkness";
            default -> "None";
        };
    }

    public static void activateAdapt(ServerPlayer player) {
        if (!isVael(player)) return;
        long now = player.m_284548_().m_46467_();
        // Focus lasts 400 ticks. The first hit onHostHurt sees inside that window consumes the
        // focus and sets a 1200-tick countermeasure.
        player.getPersistentData().m_128356_(FOCUS_UNTIL, now + 400L);
        ModNetwork.sendGuiMessageRaw(player, "Vael enters Adaptive Focus. The next meaningful attack will be studied.");
    }

    public static void noteHostAttack(ServerPlayer player, LivingEntity target) {
        if (!isVael(player)) return;
        long now = player.m_284548_().m_46467_();
        // onHostHurt reads this time to open an 8-tick parry window.
        player.getPersistentData().m_128356_(LAST_HOST_ATTACK, now);
        if (target != null) rememberThreat(player, target);
    }

    /**
     * Order matters. Each reduction multiplies the event amount, so the reductions compound, and
     * the reflex threshold and scar gain both see the already reduced amount. Example: a 10-point
     * melee hit with a learned countermeasure (×0.85) and a parry (×0.65) becomes 5.525 before the
     * reflex check.
     */
    public static void onHostHurt(ServerPlayer player, SymbioteProfile profile, LivingEntity attacker,
                                  DamageSource source, LivingHurtEvent event) {
        if (!isVael(player) || profile == null || source == null) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();

        if (attacker != null && attacker != player) rememberThreat(player, attacker);

        // The last type is stored as a string. A missing key reads as an empty string, which
        // matches no code, so the first hit starts a streak of 1.
        int type = damageType(source);
        String last = player.getPersistentData().m_128461_(LAST_DAMAGE_TYPE);
        String current = Integer.toString(type);
        int streak = current.equals(last) ? player.getPersistentData().m_128451_(DAMAGE_STREAK) + 1 : 1;
        player.getPersistentData().m_128359_(LAST_DAMAGE_TYPE, current);
        // The stored streak is capped at 8, while the local value drives the check below. Example:
        // three projectile hits in a row give streaks 1, 2 and 3, and the third sets a 2400-tick
        // countermeasure.
        player.getPersistentData().m_128405_(DAMAGE_STREAK, Math.min(8, streak));

        // Focus takes precedence over the streak rule and is consumed by the hit. A missing
        // FOCUS_UNTIL reads as 0, so this branch is skipped once game time is positive.
        if (now <= player.getPersistentData().m_128454_(FOCUS_UNTIL)) {
            player.getPersistentData().m_128473_(FOCUS_UNTIL);
            setLearnedCountermeasure(player, type, now + 1200L);
            ModNetwork.sendGuiMessageRaw(player, "Vael adapted to " + damageTypeName(type) + ".");
        } else if (streak >= 3) {
            setLearnedCountermeasure(player, type, now + 2400L);
        }

        // Only one learned type is held at a time, and the reduction also applies to the hit that
        // just set it.
        if (player.getPersistentData().m_128451_(LEARNED_TYPE) == type
                && now <= player.getPersistentData().m_128454_(LEARNED_UNTIL)) {
            event.setAmount(event.getAmount() * 0.85F);
        }

        // A hit counts as direct melee when the causing entity is living and is also the direct
        // entity, so a projectile's owner does not qualify.
        boolean directMelee = source.m_7639_() instanceof LivingEntity && source.m_7640_() == source.m_7639_();
        long lastAttack = player.getPersistentData().m_128454_(LAST_HOST_ATTACK);
        // A parry needs the host to have attacked within the last 8 ticks and the 30-tick parry
        // cooldown to have expired. It cuts damage to 65%, knocks the attacker back and deals 4
        // damage back through a source built from the player.
        if (directMelee && attacker != null && now - lastAttack <= 8L && now >= player.getPersistentData().m_128454_(PARRY_CD)) {
            event.setAmount(event.getAmount() * 0.65F);
            player.getPersistentData().m_128356_(PARRY_CD, now + 30L);
            pushAway(player, attacker, 0.85D, 0.18D);
            attacker.m_6469_(level.m_269111_().m_269075_(player), 4.0F);
        }

        // Reflex threshold is the larger of 5 and 22% of max health. Max health 20 gives 4.4, so 5
        // applies, while 40 gives 8.8. It has a 200-tick cooldown and raises the mantle for 80.
        if (profile.livingArmorActive
                && event.getAmount() >= Math.max(5.0F, player.m_21233_() * 0.22F)
                && now >= player.getPersistentData().m_128454_(REFLEX_CD)) {
            event.setAmount(event.getAmount() * 0.60F);
            player.getPersistentData().m_128356_(REFLEX_CD, now + 200L);
            TendrilMantle.deploy(player, level, profile, 80);
            TendrilMantle.ensureUp(player, level, profile, 80);
            if (attacker != null) pushAway(player, attacker, 1.05D, 0.25D);
        }

        int scar = player.getPersistentData().m_128451_(SCAR);
        // Scar gain is ceil(2 × final damage) clamped to 1..15, and the total is clamped to
        // 0..100. Example: 3.2 damage adds ceil(6.4) = 7. tickRecoveryAndEnvironmentBenefits
        // removes 1 per pass while health is not falling.
        int add = Mth.m_14045_((int) Math.ceil(event.getAmount() * 2.0F), 1, 15);
        player.getPersistentData().m_128405_(SCAR, Mth.m_14045_(scar + add, 0, 100));
    }

    public static void tick(ServerPlayer player, SymbioteProfile profile) {
        if (!isVael(player) || profile == null) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // Runs on one tick in five, staggered by entity id the same way as the 20-tick biology
        // pass.
        if (Math.floorMod(now + player.m_19879_(), 5L) != 0L) return;

        LivingEntity threat = rememberedThreat(player);
        // With no valid remembered threat, the nearest living Enemy in the hitbox grown by 10
        // blocks is used. Allies of the player are skipped.
        if (threat == null) {
            AABB area = player.m_20191_().m_82400_(10.0D);
            threat = (LivingEntity) EntityQueryUtil.nearestTo(player, level.m_6443_(LivingEntity.class, area, entity ->
                    entity.m_6084_() && entity != player && !entity.m_7307_(player) && entity instanceof Enemy));
        }

        String awareness;
        // Low health outranks a threat. The squared-distance limit of 36 means six blocks; a
        // threat further away only yields WATCHING.
        if (player.m_21223_() < player.m_21233_() * 0.35F) awareness = "RECOVERING";
        else if (threat != null && player.m_20280_(threat) <= 36.0D) awareness = "COMBAT";
        else if (threat != null) awareness = "WATCHING";
        else awareness = "CALM";
        player.getPersistentData().m_128359_(AWARENESS, awareness);

        if (profile.livingArmorActive && threat != null) {
            TendrilMantle.deploy(player, level, profile, 80);
            TendrilMantle.ensureUp(player, level, profile, 80);
            // Only tendrils owned by this player that are alive and not retracting are retargeted,
            // and ones with a mantle job keep their current work.
            List<TendrilFxEntity> arms = level.m_6443_(TendrilFxEntity.class,
                    player.m_20191_().m_82400_(12.0D),
                    arm -> arm.m_6084_() && !arm.isRetracting() && arm.getOwner() == player);
            for (TendrilFxEntity arm : arms) {
                if (!arm.hasMantleJob()) arm.setTargetId(threat.m_19879_());
            }
        }

        // While falling more than 3 blocks with a non-air block beside the feet, downward speed is
        // capped at -0.18, horizontal speed is scaled by 0.92 and fall distance is reset. A short
        // 35-tick mantle is also raised.
        if (profile.livingArmorActive
                && player.f_19789_ > 3.0F
                && !player.m_20096_()
                && nearSolidSurface(level, player.m_20183_())) {
            Vec3 motion = player.m_20184_();
            if (motion.f_82480_ < -0.18D) player.m_20334_(motion.f_82479_ * 0.92D, -0.18D, motion.f_82481_ * 0.92D);
            player.f_19789_ = 0.0F;
            TendrilMantle.deploy(player, level, profile, 35);
            TendrilMantle.ensureUp(player, level, profile, 35);
        }

        // Without living armor, a bond of 90 or more still raises a 45-tick mantle. The threat
        // must be within a squared distance of 25 (five blocks) and the host must not be fully
        // hiding.
        if (!profile.livingArmorActive
                && profile.bond >= 90
                && threat != null
                && player.m_20280_(threat) <= 25.0D
                && !profile.fullHiding) {
            TendrilMantle.deploy(player, level, profile, 45);
            TendrilMantle.ensureUp(player, level, profile, 45);
        }
    }

    /* ================= Biological environmental memory ================= */

    public static boolean inHarshEnvironment(ServerPlayer player) {
        return harshType(player) != BIO_NONE;
    }

    /**
     * Branches are checked in priority order: memory recall, manual return, adaptation test, the
     * End, other harsh types, decay of a held memory, then idle. A tick where
     * NatureEvolutionSystem performs a recall skips all of them but still reaches the sync logic
     * at the end.
     */
    private static void tickBiologicalMemory(ServerPlayer player, SymbioteProfile profile) {
        int oldType = profile.vaelBioMemoryType;
        int oldProgress = profile.vaelBioProgress;
        int environment = harshType(player);

        // Outside the End, an End memory is wiped at once unless a recall is running, so End
        // progress does not go through the gradual decay branch.
        if (environment != BIO_END && profile.vaelBioMemoryType == BIO_END && !NatureEvolutionSystem.isMemoryRecallActive(player)) {
            profile.vaelBioMemoryType = BIO_NONE;
            profile.vaelBioProgress = 0;
            profile.vaelBioCandidateType = BIO_NONE;
            profile.vaelBioExposureTicks = 0;
            profile.vaelBioExitTicks = 0;
            profile.vaelBioStepTicks = 0;
        }

        // A missing key reads as 0, equal to BIO_NONE, so a player's first pass in a mild place is
        // not counted as a change.
        boolean environmentChanged = player.getPersistentData().m_128451_(NATURE_ENV_SYNC) != environment;
        if (environmentChanged) player.getPersistentData().m_128405_(NATURE_ENV_SYNC, environment);
        boolean recalledMemory = NatureEvolutionSystem.tickMemoryRecall(player, profile, environment);

        boolean manualReturn = player.getPersistentData().m_128471_(MANUAL_RETURN_ACTIVE);
        // Leaving the Overworld cancels the return. Progress stays at whatever partly reduced
        // value it had reached.
        if (manualReturn && !player.m_284548_().m_46472_().equals(Level.f_46428_)) {
            clearManualReturn(player);
            manualReturn = false;
        }

        if (!recalledMemory && manualReturn) {
            long start = player.getPersistentData().m_128454_(MANUAL_RETURN_START);
            int startProgress = Mth.m_14045_(player.getPersistentData().m_128451_(MANUAL_RETURN_PROGRESS), 1, 100);
            long elapsed = Math.max(0L, player.m_284548_().m_46467_() - start);
            // Example: start 50 and 600 of 1200 ticks elapsed gives 25. Progress keeps at least 1
            // until the full 1200 ticks, when the branch below sets it to 0 and drops the memory.
            double remaining = Mth.m_14008_(1.0D - ((double) elapsed / (double) MANUAL_RETURN_TICKS), 0.0D, 1.0D);
            profile.vaelBioProgress = Mth.m_14045_((int) Math.ceil(startProgress * remaining), 0, startProgress);
            profile.vaelBioCandidateType = BIO_NONE;
            profile.vaelBioExposureTicks = 0;
            profile.vaelBioExitTicks = 0;
            profile.vaelBioStepTicks = 0;
            if (elapsed >= MANUAL_RETURN_TICKS || profile.vaelBioProgress <= 0) {
                profile.vaelBioProgress = 0;
                profile.vaelBioMemoryType = BIO_NONE;
                profile.vaelBioCandidateType = BIO_NONE;
                clearManualReturn(player);
                ModNetwork.sendGuiMessageRaw(player, "We are back to our natural state.");
            }
        } else if (!recalledMemory && player.getPersistentData().m_128471_(ADAPT_TEST_ACTIVE)) {
            int testType = player.getPersistentData().m_128451_(ADAPT_TEST_TYPE);
            // An End test stops once the player leaves the End, and any code outside 1..8 ends the
            // test without touching progress.
            if (testType <= BIO_NONE || testType > BIO_DARKNESS || (testType == BIO_END && environment != BIO_END)) {
                player.getPersistentData().m_128473_(ADAPT_TEST_ACTIVE);
                player.getPersistentData().m_128473_(ADAPT_TEST_TYPE);
            } else {
                profile.vaelBioMemoryType = testType;
                profile.vaelBioCandidateType = testType;
                profile.vaelBioExposureTicks = BIO_EXPOSURE_TICKS;
                profile.vaelBioExitTicks = 0;
                // Tests fill at the aquatic rate whatever the tested type, so a full test takes
                // about 600 ticks. Exposure is held full throughout.
                profile.vaelBioStepTicks += 20;
                while (profile.vaelBioStepTicks >= BIO_AQUATIC_STEP_TICKS && profile.vaelBioProgress < 100) {
                    profile.vaelBioStepTicks -= BIO_AQUATIC_STEP_TICKS;
                    profile.vaelBioProgress++;
                }
                if (profile.vaelBioProgress >= 100) {
                    profile.vaelBioProgress = 100;
                    player.getPersistentData().m_128473_(ADAPT_TEST_ACTIVE);
                    player.getPersistentData().m_128473_(ADAPT_TEST_TYPE);
                }
            }
        } else if (!recalledMemory && environment == BIO_END) {
            // Entering the End starts a fresh memory at 1, replacing whatever type was held; the
            // step comes from NatureEvolutionSystem with 60 as the base.
            if (profile.vaelBioMemoryType != BIO_END) {
                profile.vaelBioMemoryType = BIO_END;
                profile.vaelBioCandidateType = BIO_END;
                profile.vaelBioExposureTicks = BIO_EXPOSURE_TICKS;
                profile.vaelBioExitTicks = 0;
                profile.vaelBioProgress = 1;
                profile.vaelBioStepTicks = 0;
                sayBioStart(player, BIO_END);
            } else {
                profile.vaelBioCandidateType = BIO_END;
                profile.vaelBioExposureTicks = BIO_EXPOSURE_TICKS;
                profile.vaelBioExitTicks = 0;
            }
            profile.vaelBioStepTicks += 20;
            int endStepTicks = NatureEvolutionSystem.adaptationStepTicks(player, profile, BIO_END, BIO_STEP_TICKS);
            while (profile.vaelBioStepTicks >= endStepTicks && profile.vaelBioProgress < 100) {
                profile.vaelBioStepTicks -= endStepTicks;
                profile.vaelBioProgress++;
            }
            if (profile.vaelBioProgress >= 100) profile.vaelBioProgress = 100;
        } else if (!recalledMemory && environment != BIO_NONE) {
            // Switching to a different harsh type replaces the old memory outright and restarts
            // progress at 1. Exposure then grows by 20 per pass up to 6000.
            if (profile.vaelBioMemoryType != environment) {
                profile.vaelBioMemoryType = environment;
                profile.vaelBioCandidateType = environment;
                profile.vaelBioExposureTicks = 0;
                profile.vaelBioExitTicks = 0;
                profile.vaelBioProgress = 1;
                profile.vaelBioStepTicks = 0;
                sayBioStart(player, environment);
            }
            profile.vaelBioCandidateType = environment;
            profile.vaelBioExposureTicks = Mth.m_14045_(profile.vaelBioExposureTicks + 20, 0, BIO_EXPOSURE_TICKS);
            profile.vaelBioExitTicks = 0;
            profile.vaelBioStepTicks += 20;
            // Aquatic gains at 6 ticks per point and every other type at 60, both passed through
            // NatureEvolutionSystem.adaptationStepTicks.
            int baseStepTicks = environment == BIO_AQUATIC ? BIO_AQUATIC_STEP_TICKS : BIO_STEP_TICKS;
            int stepTicks = NatureEvolutionSystem.adaptationStepTicks(player, profile, environment, baseStepTicks);
            while (profile.vaelBioStepTicks >= stepTicks && profile.vaelBioProgress < 100) {
                profile.vaelBioStepTicks -= stepTicks;
                profile.vaelBioProgress++;
            }
            if (profile.vaelBioProgress >= 100) profile.vaelBioProgress = 100;
        } else if (!recalledMemory && profile.vaelBioMemoryType != BIO_NONE) {
            // A nonzero candidate means the player was inside the environment on the last pass.
            // Resetting the step accumulator then keeps leftover gain ticks from counting toward
            // decay.
            boolean justLeftEnvironment = profile.vaelBioCandidateType != BIO_NONE;
            profile.vaelBioCandidateType = BIO_NONE;
            profile.vaelBioExposureTicks = 0;
            if (justLeftEnvironment) profile.vaelBioStepTicks = 0;

            // Aquatic memory decays at once at 6 ticks per point, and exit ticks stay at 0. Other
            // types first wait 6000 ticks of exit grace, then lose a point every 24 ticks, so 100
            // points drain in 2400 ticks.
            if (profile.vaelBioMemoryType == BIO_AQUATIC) {
                profile.vaelBioExitTicks = 0;
                profile.vaelBioStepTicks += 20;
                while (profile.vaelBioStepTicks >= BIO_AQUATIC_RETURN_STEP_TICKS && profile.vaelBioProgress > 0) {
                    profile.vaelBioStepTicks -= BIO_AQUATIC_RETURN_STEP_TICKS;
                    profile.vaelBioProgress--;
                }
            } else {
                profile.vaelBioExitTicks = Mth.m_14045_(profile.vaelBioExitTicks + 20, 0, BIO_EXIT_GRACE_TICKS);
                if (profile.vaelBioExitTicks >= BIO_EXIT_GRACE_TICKS) {
                    profile.vaelBioStepTicks += 20;
                    while (profile.vaelBioStepTicks >= BIO_RETURN_STEP_TICKS && profile.vaelBioProgress > 0) {
                        profile.vaelBioStepTicks -= BIO_RETURN_STEP_TICKS;
                        profile.vaelBioProgress--;
                    }
                }
            }

            // Reaching 0 erases the memory type, so the next harsh environment starts fresh.
            if (profile.vaelBioProgress <= 0) {
                profile.vaelBioProgress = 0;
                profile.vaelBioMemoryType = BIO_NONE;
                profile.vaelBioCandidateType = BIO_NONE;
                profile.vaelBioExposureTicks = 0;
                profile.vaelBioExitTicks = 0;
                profile.vaelBioStepTicks = 0;
            }
        } else if (!recalledMemory) {
            profile.vaelBioCandidateType = BIO_NONE;
            profile.vaelBioExposureTicks = 0;
            profile.vaelBioExitTicks = 0;
            profile.vaelBioStepTicks = 0;
        }

        // Called on every pass, even when progress did not move; NatureEvolutionSystem receives
        // both values to compare.
        NatureEvolutionSystem.onProgressChanged(player, profile, oldProgress, profile.vaelBioProgress);
        // Completion fires only on the pass that crosses 100. The evolution hook is skipped while
        // a recall is running.
        if (oldProgress < 100 && profile.vaelBioProgress >= 100) {
            sayBioComplete(player, profile.vaelBioMemoryType);
            NatureAdaptationEvents.pacifyExistingTargets(player, profile.vaelBioMemoryType);
            if (!NatureEvolutionSystem.isMemoryRecallActive(player)) {
                NatureEvolutionSystem.onAdaptationCompleted(player, profile, profile.vaelBioMemoryType);
            }
        }
        // A type or progress change persists and syncs. A bare environment change only syncs.
        // While a memory is tracked, the periodic branch lands on every fifth pass, because this
        // method runs only when (time + id) is a multiple of 20.
        if (profile.vaelBioMemoryType != oldType || profile.vaelBioProgress != oldProgress) {
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ApexNetwork.syncVaelBiology(player);
        } else if (environmentChanged) {
            // The environment changed without a progress change; resync the client.
            ApexNetwork.syncVaelBiology(player);
        } else if ((profile.vaelBioCandidateType != BIO_NONE || profile.vaelBioMemoryType != BIO_NONE)
                && Math.floorMod(player.m_284548_().m_46467_() + player.m_19879_(), 100L) == 0L) {
            // Periodic sync while an adaptation is tracked.
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ApexNetwork.syncVaelBiology(player);
        }
    }

    /**
     * Scar decays by 1 per pass whenever health has not dropped since the last pass. A missing
     * LAST_HEALTH reads as 0, so the first pass always decays. refreshNatureBiologyNow also
     * reaches this, which adds an extra decay step.
     */
    private static void tickRecoveryAndEnvironmentBenefits(ServerPlayer player, SymbioteProfile profile) {
        int scar = player.getPersistentData().m_128451_(SCAR);
        float health = player.m_21223_();
        float lastHealth = player.getPersistentData().m_128457_(LAST_HEALTH);
        if (scar > 0 && health >= lastHealth) {
            player.getPersistentData().m_128405_(SCAR, Math.max(0, scar - 1));
        }
        player.getPersistentData().m_128350_(LAST_HEALTH, health);

        // Benefits apply only with a full memory and while standing in that same environment type;
        // SCULK and DARKNESS get nothing here.
        if (profile.vaelBioProgress < 100 || harshType(player) != profile.vaelBioMemoryType) return;

        switch (profile.vaelBioMemoryType) {
            case BIO_NETHER -> {
                // Effects last 40 ticks and are reapplied every 20-tick pass, so they stay up
                // without lasting long after leaving.
                applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19607_, 40, 0, false, false, true));
            }
            case BIO_FROST -> {
                // Zeroes the frozen-ticks value that harshType also reads when it checks for
                // FROST.
                player.m_146917_(0);
                applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19596_, 40, 0, false, false, true));
            }
            case BIO_AQUATIC -> {
                applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19608_, 40, 0, false, false, true));
            }
            case BIO_ARID -> {
                applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19598_, 40, 0, false, false, true));
            }
            case BIO_END -> {
                if (player.m_21023_(MobEffects.f_19620_)) player.m_21195_(MobEffects.f_19620_);
                // The End benefit removes one effect if present and zeroes fall distance instead
                // of granting a timed effect.
                player.f_19789_ = 0.0F;
            }
            case BIO_CAVE -> {
                // The cave effect uses a longer 260-tick duration; clearLegacyAdaptationEffects
                // uses a matching 300-tick limit for it.
                applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19611_, 260, 0, false, false, true));
            }
            default -> {
            }
        }
    }


    /**
     * Ownership is recorded only when the effect is accepted. A later application of the same
     * effect overwrites its entry with the new duration and amplifier.
     */
    public static void applyNatureEffect(ServerPlayer player, MobEffectInstance effect) {
        if (player == null || effect == null || isAdaptationDisabled(player)) return;
        if (player.m_7292_(effect)) {
            CompoundTag owned = player.getPersistentData().m_128469_(ADAPTATION_EFFECTS_OWNED);
            CompoundTag signature = new CompoundTag();
            signature.m_128405_("maxDuration", effect.m_19557_());
            signature.m_128405_("amplifier", effect.m_19564_());
            owned.m_128365_(effect.m_19544_().m_19481_(), signature);
            player.getPersistentData().m_128365_(ADAPTATION_EFFECTS_OWNED, owned);
        }
    }

    /**
     * Each owned id is matched by a linear scan of the effect registry. The live instance is
     * removed only if its amplifier matches and its remaining duration is at most the recorded
     * value plus 20, after a flag check on the instance. A 200-tick instance from elsewhere stays
     * when 40 was recorded. The whole tag is dropped afterward, whether or not anything was
     * removed.
     */
    public static void clearNatureAdaptationEffects(ServerPlayer player) {
        if (player == null) return;
        CompoundTag owned = player.getPersistentData().m_128469_(ADAPTATION_EFFECTS_OWNED);
        if (owned.m_128456_()) return;

        for (String key : owned.m_128431_()) {
            for (MobEffect effect : BuiltInRegistries.f_256974_) {
                if (!effect.m_19481_().equals(key)) continue;
                MobEffectInstance active = player.m_21124_(effect);
                CompoundTag signature = owned.m_128469_(key);
                if (active != null
                        && !active.m_19572_()
                        && active.m_19564_() == signature.m_128451_("amplifier")
                        && active.m_19557_() <= signature.m_128451_("maxDuration") + 20) {
                    player.m_21195_(effect);
                }
                break;
            }
        }
        player.getPersistentData().m_128473_(ADAPTATION_EFFECTS_OWNED);
    }

    private static void clearLegacyAdaptationEffects(ServerPlayer player) {
        // Removes short refresh effects that carry no ownership record; longer durations are left alone.
        removeShortAdaptationEffect(player, MobEffects.f_19607_, 80);
        removeShortAdaptationEffect(player, MobEffects.f_19596_, 80);
        removeShortAdaptationEffect(player, MobEffects.f_19608_, 80);
        removeShortAdaptationEffect(player, MobEffects.f_19598_, 80);
        removeShortAdaptationEffect(player, MobEffects.f_19611_, 300);
        removeShortAdaptationEffect(player, MobEffects.f_19606_, 80);
        removeShortAdaptationEffect(player, MobEffects.f_19600_, 80);
        removeShortAdaptationEffect(player, MobEffects.f_19593_, 80);
        removeShortAdaptationEffect(player, MobEffects.f_19603_, 80);
    }

    /**
     * Removes the effect only when its remaining duration is within maxDuration and the instance
     * passes the two-flag check; longer instances stay.
     */
    private static void removeShortAdaptationEffect(ServerPlayer player, MobEffect effect, int maxDuration) {
        MobEffectInstance instance = player.m_21124_(effect);
        if (instance != null && instance.m_19557_() <= maxDuration && (!instance.m_19572_() || instance.m_19571_())) {
            player.m_21195_(effect);
        }
    }

    public static int currentEnvironmentType(ServerPlayer player) {
        return harshType(player);
    }

    /**
     * True only when all the gates of the tick path hold: bonded Nature host, not hiding,
     * adaptation enabled, the memory held at full progress, and the player standing in that type
     * now.
     */
    public static boolean hasActiveFullAdaptation(ServerPlayer player, SymbioteProfile profile, int type) {
        return player != null && profile != null && isNature(player, profile) && profile.stage.isBonded()
                && !profile.fullHiding && !isAdaptationDisabled(player)
                && profile.vaelBioMemoryType == type
                && profile.vaelBioProgress >= 100
                && harshType(player) == type;
    }

    /**
     * Returns at the first match, so order decides overlaps. Dimension checks (End, then Nether by
     * key, path or dimension-type flag) come first, then water, sculk, darkness, frost, cave and
     * arid. For example, swimming in a frozen biome reads AQUATIC, not FROST.
     */
    private static int harshType(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();
        String dimensionPath = level.m_46472_().m_135782_().m_135815_();
        if (level.m_46472_().equals(Level.f_46430_)) return BIO_END;
        if (level.m_46472_().equals(Level.f_46429_) || "the_nether".equals(dimensionPath) || level.m_6042_().f_63857_()) return BIO_NETHER;
        if (player.m_20069_()) return BIO_AQUATIC;

        String zone = level.m_204166_(pos).m_203543_()
                .map(key -> key.m_135782_().m_135815_().toLowerCase(Locale.ROOT))
                .orElse("");
        // SCULK matches the deep_dark biome, a biome path containing ancient_city, or sculk blocks
        // nearby.
        if (zone.equals("deep_dark") || zone.contains("ancient_city") || nearSculk(level, pos)) return BIO_SCULK;
        // DARKNESS applies only in the Overworld at night, with open sky directly above the head.
        if (level.m_46472_().equals(Level.f_46428_) && level.m_46462_() && level.m_45527_(pos.m_7494_())) return BIO_DARKNESS;

        float temp = level.m_204166_(pos).m_203334_().m_47554_();
        String biomePath = level.m_204166_(pos).m_203543_()
                .map(key -> key.m_135782_().m_135815_().toLowerCase(Locale.ROOT))
                .orElse("");
        // FROST matches a biome temperature of 0.30 or less, a cold-sounding biome path, a
        // positive frozen-ticks value, or a frozen block at the feet, below, or on any of the four
        // horizontal sides.
        if (temp <= 0.30F
                || biomePath.contains("snow")
                || biomePath.contains("frozen")
                || biomePath.contains("ice")
                || biomePath.contains("frost")
                || biomePath.contains("glacier")
                || player.m_146888_() > 0
                || isFrozenBlock(level, pos)
                || isFrozenBlock(level, pos.m_7495_())
                || isFrozenBlock(level, pos.m_122012_())
                || isFrozenBlock(level, pos.m_122029_())
                || isFrozenBlock(level, pos.m_122019_())
                || isFrozenBlock(level, pos.m_122024_())) {
            return BIO_FROST;
        }

        // The cave ceiling is the lower of y 48 and sea level minus 8; a sea level of 63 gives 48.
        // CAVE also needs the block above the head to be hidden from the sky.
        int caveCeiling = Math.min(48, level.m_5736_() - 8);
        if (pos.m_123342_() <= caveCeiling && !level.m_45527_(pos.m_7494_())) return BIO_CAVE;
        // ARID needs a biome temperature of 1.50 or more and open sky overhead.
        if (temp >= 1.50F && level.m_45527_(pos.m_7494_())) return BIO_ARID;
        return BIO_NONE;
    }

    private static boolean nearSculk(ServerLevel level, BlockPos center) {
        // Samples a 5×5 grid at horizontal offsets 0, ±2 and ±5 and three heights, 75 positions in
        // all. Unloaded positions are skipped rather than loaded.
        int[] offsets = {0, -2, 2, -5, 5};
        for (int dx : offsets) for (int dz : offsets) for (int dy : new int[]{-2, 0, 2}) {
            BlockPos p = center.m_7918_(dx, dy, dz);
            if (!level.m_46805_(p)) continue;
            BlockState block = level.m_8055_(p);
            if (block.m_60713_(Blocks.f_220855_) || block.m_60713_(Blocks.f_220856_) || block.m_60713_(Blocks.f_152500_)
                    || block.m_60713_(Blocks.f_220858_) || block.m_60713_(Blocks.f_220857_)) return true;
        }
        return false;
    }

    private static boolean isFrozenBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60713_(Blocks.f_50126_)
                || state.m_60713_(Blocks.f_50354_)
                || state.m_60713_(Blocks.f_50568_)
                || state.m_60713_(Blocks.f_50449_)
                || state.m_60713_(Blocks.f_50125_)
                || state.m_60713_(Blocks.f_50127_)
                || state.m_60713_(Blocks.f_152499_);
    }

    private static void sayBioStart(ServerPlayer player, int type) {
        if (player == null || type == BIO_NONE) return;
        // speaker comes from SymbioteVariant.forPlayer, so the line is voiced by the player's
        // current variant name.
        String line = BIO_START_LINES[player.m_217043_().m_188503_(BIO_START_LINES.length)];
        String speaker = SymbioteVariant.forPlayer(player).displayName();
        ModNetwork.sendGuiMessageRaw(player, speaker + ": " + line);
    }

    private static void sayBioComplete(ServerPlayer player, int type) {
        if (player == null || type == BIO_NONE) return;
        String line = switch (type) {
            case BIO_NETHER -> "Made of ember now. Fire has nothing left to teach us.";
            case BIO_FROST -> "Made of frost now. Cold is no harm.";
            case BIO_AQUATIC -> "The water is part of us now. Breathe.";
            case BIO_ARID -> "The heat and dust are understood. We will not tire here.";
            case BIO_END -> "The void has been learned. The End is no longer foreign to us.";
            case BIO_CAVE -> "The dark has shape now. We can see what the stone tried to hide.";
            case BIO_SCULK -> "The sculk can no longer hear us.";
            case BIO_DARKNESS -> "We have become one with the night.";
            default -> "Adaptation complete.";
        };
        String speaker = SymbioteVariant.forPlayer(player).displayName();
        ModNetwork.sendGuiMessageRaw(player, speaker + ": " + line);
    }

    /**
     * Tag checks come first, so a source carrying the first tag is 4 even when dealt in melee.
     * Plain direct melee is 1, and anything unmatched is 5.
     */
    private static int damageType(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268745_)) return 4;
        if (source.m_269533_(DamageTypeTags.f_268415_)) return 3;
        if (source.m_269533_(DamageTypeTags.f_268524_)) return 2;
        if (source.m_7639_() instanceof LivingEntity && source.m_7640_() == source.m_7639_()) return 1;
        return 5;
    }

    private static String damageTypeName(int type) {
        return switch (type) {
            case 1 -> "melee force";
            case 2 -> "projectiles";
            case 3 -> "explosive impact";
            case 4 -> "thermal damage";
            default -> "unusual energy";
        };
    }

    /**
     * Overwrites any earlier countermeasure; only one type and one deadline are held.
     */
    private static void setLearnedCountermeasure(ServerPlayer player, int type, long until) {
        player.getPersistentData().m_128405_(LEARNED_TYPE, type);
        player.getPersistentData().m_128356_(LEARNED_UNTIL, until);
    }

    private static void rememberThreat(ServerPlayer player, LivingEntity threat) {
        if (player == null || threat == null) return;
        // Each call replaces the stored threat and restarts its 6000-tick lifetime.
        player.getPersistentData().m_128362_(THREAT, threat.m_20148_());
        player.getPersistentData().m_128356_(THREAT_UNTIL, player.m_284548_().m_46467_() + THREAT_MEMORY_TICKS);
    }

    private static LivingEntity rememberedThreat(ServerPlayer player) {
        if (!player.getPersistentData().m_128403_(THREAT)) return null;
        long now = player.m_284548_().m_46467_();
        // When expired, only THREAT is removed; the stale deadline stays until the next
        // rememberThreat call.
        if (now > player.getPersistentData().m_128454_(THREAT_UNTIL)) {
            player.getPersistentData().m_128473_(THREAT);
            return null;
        }
        UUID id = player.getPersistentData().m_128342_(THREAT);
        // The UUID is looked up only in the player's current level. A dead, allied or missing
        // entity yields null while the key stays, so tick falls back to scanning.
        Entity entity = player.m_284548_().m_8791_(id);
        return entity instanceof LivingEntity living && living.m_6084_() && !living.m_7307_(player) ? living : null;
    }

    private static void pushAway(ServerPlayer player, LivingEntity attacker, double horizontal, double vertical) {
        // The direction is flattened to the horizontal plane. If it has no length, it falls back
        // to the reverse of the player's look vector, also flattened.
        Vec3 away = attacker.m_20182_().m_82546_(player.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() < 0.00001D) away = player.m_20154_().m_82490_(-1.0D);
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_).m_82541_();
        // Example: an offset of (3, 0, 4) normalises to (0.6, 0, 0.8). With parry values this
        // gives a velocity of (0.51, 0.18, 0.68). Marking the attacker sends the new velocity out.
        attacker.m_20256_(away.m_82490_(horizontal).m_82520_(0.0D, vertical, 0.0D));
        attacker.f_19864_ = true;
    }

    /**
     * True when any of the four horizontal neighbours at foot level is not air; blocks above and
     * below are ignored.
     */
    private static boolean nearSolidSurface(ServerLevel level, BlockPos center) {
        return !level.m_8055_(center.m_122012_()).m_60795_()
                || !level.m_8055_(center.m_122019_()).m_60795_()
                || !level.m_8055_(center.m_122029_()).m_60795_()
                || !level.m_8055_(center.m_122024_()).m_60795_();
    }

    /**
     * Upper-case label for a type code; any value outside 1..8 reads as "NONE".
     */
    public static String bioName(int type) {
        return switch (type) {
            case BIO_NETHER -> "THERMAL";
            case BIO_FROST -> "FROST";
            case BIO_AQUATIC -> "AQUATIC";
            case BIO_ARID -> "ARID";
            case BIO_END -> "END";
            case BIO_CAVE -> "CAVE";
            case BIO_SCULK -> "SCULK";
            case BIO_DARKNESS -> "DARKNESS";
            default -> "NONE";
        };
    }
}
