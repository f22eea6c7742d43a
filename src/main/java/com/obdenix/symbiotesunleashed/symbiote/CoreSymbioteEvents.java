/*
 * Forge event handlers that run the server-side symbiote runtime for each player through login,
 * logout, respawn cloning, dimension changes, per-tick updates, and combat, item, block, sound and
 * death events. The lifecycle and tick handlers load the player's SymbioteProfile from the level's
 * SymbioteTracker, adjust it, then persist it and push it to the client with
 * ModNetwork.syncToPlayer. The other handlers mostly forward the event to ability and personality
 * classes, whose per-player runtime is cleared by UUID on logout, on a death that drops the
 * symbiote, and while the player is found unbonded during a tick. Short-lived movement guards pass
 * from the hurt and attack handlers to the tick handler as keys in the player's persistent data,
 * each stamped with an expiry game tick.
 */
package com.obdenix.symbiotesunleashed.symbiote;

import com.obdenix.symbiotesunleashed.AllBlackEvents;
import com.obdenix.symbiotesunleashed.ApexState;
import com.obdenix.symbiotesunleashed.SymbioteFearEvents;
import com.obdenix.symbiotesunleashed.VaelthornAdaptiveCore;
import com.obdenix.symbiotesunleashed.VaelthornEvents;
import com.obdenix.symbiotesunleashed.VharaxisEvents;
import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.skilltree.SymbioteSkillTree;
import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.FirePanicEscape;
import com.obdenix.symbiotesunleashed.symbiote.ability.GroundSlam;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteFoodProtection;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteProjectileDefense;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleAutonomy;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleFinishers;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleLaunch;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilLash;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilYank;
import com.obdenix.symbiotesunleashed.symbiote.ability.TentacleTorchLight;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.autonomy.AutonomousHostControl;
import com.obdenix.symbiotesunleashed.symbiote.command.PlayerCommandDispatcher;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.helper.SymbioteHelper;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.LivingSymbioteMind;
import com.obdenix.symbiotesunleashed.symbiote.personality.SymbioteAmbientBehavior;
import com.obdenix.symbiotesunleashed.symbiote.personality.SymbioteDemandSystem;
import com.obdenix.symbiotesunleashed.symbiote.personality.SymbioteHostMind;
import com.obdenix.symbiotesunleashed.symbiote.personality.SymbiotePersonality;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Static handlers only; the private constructor keeps it from being instantiated.
 */
public final class CoreSymbioteEvents {
    /**
     * UUIDs of players whose unbonded cleanup has already run since they were last bonded. A UUID
     * is added on the first unbonded tick, which triggers cleanupUnbondedRuntime, and removed on
     * any bonded tick or on logout. The next time the player becomes unbonded, the cleanup
     * therefore runs again at once.
     */
    private static final Set<UUID> UNBONDED_RUNTIME_CLEAN = ConcurrentHashMap.newKeySet();

    private CoreSymbioteEvents() {
    }

    /**
     * Readies the profile for a new session: recovery enforced, compatibility ensured, armor and
     * mantle normalised, then persisted and synced.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // When a lost-symbiote recovery is pending, its state is enforced first and the profile is
        // fetched again, so every later step works on what the tracker holds after enforcement.
        if (!(event.getEntity() instanceof ServerPlayer player)) return; SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_()); SymbioteProfile profile = tracker.getOrLoad(player); if (LostSymbioteRecovery.isPending(player)) { LostSymbioteRecovery.enforcePendingState(player); profile = tracker.getOrLoad(player); } SymbioteCompatibility.ensureActive(player, profile);
        boolean allBlackLogin = "all_black".equals(profile.variantId);
        // Living armor stays on only with the test unlock, the all_black variant or the
        // living_armor_1 skill. tickPlayer repeats this check and also lets the protective armor
        // emergency keep it on.
        if (!LivingArmor.isTestUnlocked(player) && !allBlackLogin && !SymbioteSkillTree.has(profile, "living_armor_1")) profile.livingArmorActive = false;
        // Login and logout both set the mantle to furled, so each session begins furled.
        profile.mantleFurled = true;
        // An active armor whose completion sound has not played yet has its due tick zeroed and
        // the sound armed again against the current level.
        if (profile.livingArmorActive && !profile.bondCompletionSoundPlayed) { profile.bondCompletionSoundDueTick = 0L; LivingArmor.armBondCompletionSound(player, player.m_284548_(), profile); }
        if (ApexState.isMarked(player)) ApexState.setMantleHidden(player, true);
        TendrilMantle.clearStalePrimary(player, player.m_284548_());
        // Persist and sync come after all the corrections above, so the client receives the
        // corrected profile.
        tracker.persist(player); ModNetwork.syncToPlayer(player.m_284548_(), player); LostSymbioteRecovery.sync(player);
        LivingSymbioteMind.onLogin(player);
    }

    /**
     * Tears down the leaving player's runtime. The last steps run in order: the mantle is
     * dismissed and the profile persisted while its tracker entry still exists, then
     * TendrilMantle's logout hook runs, and only then is the entry removed.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the UUID from UNBONDED_RUNTIME_CLEAN gives an unbonded player a fresh cleanup
        // on the first tick after rejoining. Zeroing the due tick of an unplayed bond sound lets
        // login arm it again.
        if (!(event.getEntity() instanceof ServerPlayer player)) return; UNBONDED_RUNTIME_CLEAN.remove(player.m_20148_()); SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_()); SymbioteProfile profile = tracker.getOrLoad(player); profile.mantleFurled = true; if (!profile.bondCompletionSoundPlayed) profile.bondCompletionSoundDueTick = 0L; if (ApexState.isMarked(player)) ApexState.setMantleHidden(player, true);
        TendrilYank.clear(player.m_20148_(), player.m_284548_());
        SymbioteTentacleFinishers.clear(player.m_20148_(), player.m_284548_());
        SymbioteTentacleLaunch.clear(player.m_20148_());
        WalkSeizure.clear(player.m_20148_());
        DeepSeizure.clear(player.m_20148_());
        FirePanicEscape.clear(player.m_20148_());
        GroundSlam.clear(player.m_20148_());
        VharaxisEvents.clearRuntime(player.m_20148_());
        AllBlackEvents.clearRuntime(player);
        PlayerCommandDispatcher.clear(player.m_20148_());
        ModNetwork.clearPlayerRuntime(player.m_20148_());
        TendrilFxEntity.clearOwnerRuntime(player.m_20148_());
        SymbiotePersonality.clear(player.m_20148_());
        SymbioteHostMind.clear(player.m_20148_());
        LivingSymbioteMind.onLogout(player);
        SymbioteAmbientBehavior.clear(player.m_20148_());
        LivingSymbioteMind.clear(player.m_20148_());
        SymbioteHelper.clear(player.m_20148_());
        TentacleTorchLight.clear(player, player.m_284548_());
        SymbioteTentacleAutonomy.clear(player.m_20148_());
        SymbioteFoodProtection.clear(player);
        SymbioteProjectileDefense.clear(player.m_20148_(), player.m_284548_());
        TendrilMantle.dismiss(player, player.m_284548_());
        // Writing the profile here saves the logout changes before tracker.remove drops the entry.
        tracker.persist(player);
        TendrilMantle.onLogout(player.m_20148_());
        tracker.remove(player.m_20148_());
    }

    /**
     * Carries symbiote data from the old player entity to the new one. The profile compound is
     * copied only when present, and the living-armor test unlock only when true. The lost-symbiote
     * marker is carried only on death; if recovery is then pending, its state is enforced on the
     * fresh entity at once.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer fresh)) return; CompoundTag old = event.getOriginal().getPersistentData(); if (old.m_128441_("symbiotesunleashed_profile")) fresh.getPersistentData().m_128365_("symbiotesunleashed_profile", old.m_128469_("symbiotesunleashed_profile").m_6426_()); SymbioteCompatibility.copyPersistent((ServerPlayer) event.getOriginal(), fresh); SymbioteAmbientBehavior.copyPersistent((ServerPlayer) event.getOriginal(), fresh); LivingSymbioteMind.copyPersistent((ServerPlayer) event.getOriginal(), fresh); VaelthornAdaptiveCore.copyAdaptationSetting((ServerPlayer) event.getOriginal(), fresh); if (old.m_128471_("symbiotesunleashed_living_armor_test_unlock")) fresh.getPersistentData().m_128379_("symbiotesunleashed_living_armor_test_unlock", true); if (event.isWasDeath()) { LostSymbioteRecovery.copyMarker((ServerPlayer) event.getOriginal(), fresh); if (LostSymbioteRecovery.isPending(fresh)) LostSymbioteRecovery.enforcePendingState(fresh); }
    }

    /**
     * A pending recovery is enforced before the profile is loaded. The profile is then persisted
     * and synced, and nature biology is refreshed at once for the new dimension.
     */
    @SubscribeEvent
    public static void dimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return; if (LostSymbioteRecovery.isPending(player)) LostSymbioteRecovery.enforcePendingState(player); SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_()); SymbioteProfile profile = tracker.getOrLoad(player); tracker.persist(player); ModNetwork.syncToPlayer(player.m_284548_(), player); VaelthornAdaptiveCore.refreshNatureBiologyNow(player, profile); ApexNetwork.syncAround(player); LostSymbioteRecovery.sync(player);
    }

    /**
     * Runs in the END phase only. now plus the player's m_19879_() value staggers periodic work,
     * so floorMod(now + that, 20) == 0 fires once per 20 ticks, on different ticks for different
     * players. Unbonded players get recovery and cleanup work and return early. AGENT-variant
     * hosts skip projectile defense, tentacle autonomy, combat autonomy and passive attack mode,
     * and keep a furled mantle only while armor or the helper is on. FirePanicEscape and
     * GroundSlam tick the level from inside each bonded player's tick.
     */
    @SubscribeEvent
    public static void tickPlayer(TickEvent.PlayerTickEvent event) { if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return; ServerLevel level = player.m_284548_(); SymbioteTracker tracker = SymbioteTracker.get(level); SymbioteProfile profile = tracker.getOrLoad(player); long now = level.m_46467_();
        // A pending lost-symbiote recovery is cleared once the profile shows a bonded stage again.
        if (LostSymbioteRecovery.isPending(player) && profile.stage.isBonded()) LostSymbioteRecovery.clear(player);
        // Wild-mass launch cap: personalityAttack stores the hit tick plus 6, so from the hit tick
        // through six ticks after it any upward movement above capY is clamped to capY, with the
        // other components kept. The 0.0001 margin skips the rewrite when the values are equal.
        CompoundTag punchPersist = player.getPersistentData(); long wildMassNoLaunchUntil = punchPersist.m_128454_("su_wild_mass_no_launch_until"); if (now <= wildMassNoLaunchUntil) { Vec3 movement = player.m_20184_(); double capY = punchPersist.m_128459_("su_wild_mass_pre_hit_y"); if (movement.f_82480_ > capY + 0.0001D) { player.m_20334_(movement.f_82479_, capY, movement.f_82481_); player.f_19864_ = true; } }
        // Melee guard, armed for 8 ticks when the player hits a symbiote or a hosted entity. drift
        // is the squared distance from the stored anchor; above 36, more than 6 units away, the
        // player is sent back to the anchor with the pre-hit movement. Otherwise horizontal speed
        // is capped at max(0.70, preHit + 0.35): a pre-hit speed of 0.2 gives 0.70, and 0.6 gives
        // 0.95. Above the cap, the pre-hit x and z are restored and the current vertical value is
        // kept.
        long symbioteMeleeGuardUntil = punchPersist.m_128454_("su_symbiote_melee_guard_until"); if (now <= symbioteMeleeGuardUntil) { Vec3 preHitMovement = new Vec3(punchPersist.m_128459_("su_symbiote_melee_guard_vx"), punchPersist.m_128459_("su_symbiote_melee_guard_vy"), punchPersist.m_128459_("su_symbiote_melee_guard_vz")); double anchorX = punchPersist.m_128459_("su_symbiote_melee_guard_x"); double anchorY = punchPersist.m_128459_("su_symbiote_melee_guard_y"); double anchorZ = punchPersist.m_128459_("su_symbiote_melee_guard_z"); double drift = (player.m_20185_() - anchorX) * (player.m_20185_() - anchorX) + (player.m_20186_() - anchorY) * (player.m_20186_() - anchorY) + (player.m_20189_() - anchorZ) * (player.m_20189_() - anchorZ); if (drift > 36.0D) { player.m_6021_(anchorX, anchorY, anchorZ); player.m_20256_(preHitMovement); player.f_19864_ = true; } else { Vec3 current = player.m_20184_(); double preHitHorizontal = Math.sqrt(preHitMovement.f_82479_ * preHitMovement.f_82479_ + preHitMovement.f_82481_ * preHitMovement.f_82481_); double currentHorizontal = Math.sqrt(current.f_82479_ * current.f_82479_ + current.f_82481_ * current.f_82481_); double allowedHorizontal = Math.max(0.70D, preHitHorizontal + 0.35D); if (currentHorizontal > allowedHorizontal) { player.m_20334_(preHitMovement.f_82479_, current.f_82480_, preHitMovement.f_82481_); player.f_19864_ = true; } } }
        // Vial breakouts and AutonomousHostControl run before the bond check, so unbonded players
        // reach them too.
        if (Math.floorMod(now + player.m_19879_(), 20L) == 0L) ApexInventory.tickVialBreakouts(player);
        AutonomousHostControl.tick(player, level, profile, now);
        // Unbonded: rejection is removed and nearby recovery is validated every 40 staggered
        // ticks. Cleanup runs on the first unbonded tick, when add returns true because the UUID
        // was absent, and then every 100 staggered ticks. The return skips the 20-tick persist and
        // sync below.
        if (!profile.stage.isBonded()) { if (player.m_21023_(ModEffects.SYMBIOTE_REJECTION.get())) player.m_21195_(ModEffects.SYMBIOTE_REJECTION.get()); if (Math.floorMod(now + player.m_19879_(), 40L) == 0L) LostSymbioteRecovery.validateNearby(player); boolean firstRuntimeCleanup = UNBONDED_RUNTIME_CLEAN.add(player.m_20148_()); boolean periodicRuntimeCleanup = Math.floorMod(now + player.m_19879_(), 100L) == 0L; if (firstRuntimeCleanup || periodicRuntimeCleanup) cleanupUnbondedRuntime(player, level); return; }
        // Bonded from here; removing the UUID re-arms the immediate cleanup for the next
        // unbonding.
        UNBONDED_RUNTIME_CLEAN.remove(player.m_20148_());
        // A true result from SymbioteCompatibility.tick skips the rest, persistence included.
        // Stamina gains 1 when floorMod(now + id, interval) == 0. The interval is 20 for praetyr
        // at night and 9 for hybrid and voidborn. By phenotype it is 7 for royal, 8 for guardian,
        // 9 for negative and 12 for anomalies. Predator uses 10, or 16 within 100 ticks of combat
        // unless the variant is vharaxis. Stress drops 1 every 100 staggered ticks. Full hiding,
        // unless overridden, forces armor off, the mantle furled and the body unseized. The hard
        // clear runs at once if anything was active, otherwise every 40 ticks.
        if (SymbioteCompatibility.tick(player, level, profile, now)) return; profile.refreshStage(); LivingArmor.tickBondCompletionSound(player, level, profile); boolean allBlack = "all_black".equals(profile.variantId); if (profile.livingArmorActive && !LivingArmor.isTestUnlocked(player) && !allBlack && !VaelthornEvents.isProtectiveArmorEmergency(player, profile) && !SymbioteSkillTree.has(profile, "living_armor_1")) profile.livingArmorActive = false; if (profile.stamina < profile.staminaMax()) { boolean isPraetyrNightRegen = "praetyr".equals(profile.variantId) && !level.m_46461_(); long staminaRegenInterval = isPraetyrNightRegen ? 20L : 10L; if (!isPraetyrNightRegen) { SymbioteVariant variant = SymbioteVariant.forPlayer(player); boolean recentCombat = profile.skillLastCombatTick > 0L && now - profile.skillLastCombatTick <= 100L; staminaRegenInterval = variant == SymbioteVariant.HYBRID || variant == SymbioteVariant.VOIDBORN ? 9L : switch (variant.mobPhenotype()) { case PREDATOR -> recentCombat && variant != SymbioteVariant.VHARAXIS ? 16L : 10L; case ROYAL -> 7L; case GUARDIAN -> 8L; case NEGATIVE -> 9L; case ANOMALIES -> 12L; }; } if (Math.floorMod(now + player.m_19879_(), staminaRegenInterval) == 0L) profile.stamina++; } if (Math.floorMod(now + player.m_19879_(), 100L) == 0L && profile.stress > 0) profile.addStress(-1); SymbioteFoodProtection.tick(player); boolean fullHidden = profile.fullHiding && !SymbioteFearEvents.isBellOverride(player) && !VaelthornEvents.isEmergencyVisibilityOverride(player); if (fullHidden) { boolean shouldHardClear = profile.livingArmorActive || !profile.mantleFurled || profile.bodySeized; profile.livingArmorActive = false; profile.mantleFurled = true; profile.bodySeized = false; if (shouldHardClear || Math.floorMod(now + player.m_19879_(), 40L) == 0L) TendrilMantle.hardClear(player, level); SymbioteTentacleAutonomy.clear(player.m_20148_()); SymbioteHelper.clear(player.m_20148_()); TendrilYank.clear(player.m_20148_(), level); SymbioteTentacleFinishers.clear(player.m_20148_(), level); TendrilLash.clear(player.m_20148_()); SymbioteTentacleLaunch.clear(player.m_20148_()); TentacleTorchLight.clear(player, level); } else { SymbioteVariant runtimeVariant = SymbioteVariant.forPlayer(player); boolean agentRuntime = runtimeVariant == SymbioteVariant.AGENT; if (!agentRuntime) SymbioteProjectileDefense.tick(player, level, profile, now); else SymbioteProjectileDefense.clear(player.m_20148_(), level); if (!agentRuntime) SymbioteTentacleAutonomy.tick(player, level, profile, now); else profile.passiveAttackEnabled = false; if (profile.mantleFurled) { if (agentRuntime && !profile.livingArmorActive && !profile.helperEnabled) TendrilMantle.dismiss(player, level); else TendrilMantle.maintainFurledPrimaries(player, level, profile, now); } else if (!agentRuntime || profile.livingArmorActive) { TendrilMantle.ensureUp(player, level, profile, 200); if (!agentRuntime) TendrilMantle.tickCombatAutonomy(player, level, profile, now); TendrilMantle.tickPassiveUtility(player, level, profile, now); } if (!agentRuntime) TendrilMantle.tickPassiveAttackMode(player, level, profile, now); TendrilMantle.tick(player, level, profile, now); TentacleTorchLight.tick(player, level); SymbioteTentacleLaunch.tickPendingLaunch(player); SymbioteTentacleLaunch.tickAutoCatch(player); TendrilYank.tick(player, level); SymbioteTentacleFinishers.tick(player, level); TendrilLash.tick(player, level, profile, now); SymbiotePersonality.tick(player, level, profile, now); SymbioteHostMind.tick(player, level, profile, now); SymbioteAmbientBehavior.tick(player, level, profile, now); LivingSymbioteMind.tick(player, level, profile, now); SymbioteHelper.tick(player, level, profile, now); WalkSeizure.tick(player, level, profile); } FirePanicEscape.tick(level); GroundSlam.tick(level); if (Math.floorMod(now + player.m_19879_(), 20L) == 0L) { tracker.persist(player); ModNetwork.syncToPlayer(level, player); } }

    /**
     * Clears each subsystem's runtime for a player who is not bonded and dismisses the mantle. It
     * runs repeatedly while unbonded, so each call must cope with nothing to clear. Unlike logout,
     * it leaves the tracker entry and the saved profile alone.
     */
    private static void cleanupUnbondedRuntime(ServerPlayer player, ServerLevel level) {
        var id = player.m_20148_();
        TendrilYank.clear(id, level);
        SymbioteTentacleFinishers.clear(id, level);
        TendrilLash.clear(id);
        SymbioteTentacleLaunch.clear(id);
        WalkSeizure.clear(id);
        DeepSeizure.clear(id);
        FirePanicEscape.clear(id);
        GroundSlam.clear(id);
        VharaxisEvents.clearRuntime(id);
        SymbiotePersonality.clear(id);
        SymbioteHostMind.clear(id);
        SymbioteAmbientBehavior.clear(id);
        LivingSymbioteMind.clear(id);
        SymbioteHelper.clear(id);
        TentacleTorchLight.clear(player, level);
        SymbioteTentacleAutonomy.clear(id);
        SymbioteFoodProtection.clear(player);
        SymbioteProjectileDefense.clear(id, level);
        TendrilMantle.dismiss(player, level);
    }

    /**
     * Fires for any item use, not only food; SymbioteFoodProtection receives the item at both
     * start and finish.
     */
    @SubscribeEvent
    public static void foodUseStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteFoodProtection.begin(player, event.getItem());
    }

    @SubscribeEvent
    public static void foodUseFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteFoodProtection.finish(player, event.getItem());
        SymbioteAmbientBehavior.noteFood(player, event.getItem());
        LivingSymbioteMind.noteFood(player, event.getItem());
    }

    /**
     * Highest priority, so a bonded host or a live mass can catch a projectile before other
     * handlers see the impact. Only server-side entity hits count, and only projectiles whose
     * owner is a living Mob.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void emergencyProjectileCatch(net.minecraftforge.event.entity.ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        Projectile projectile = event.getProjectile();
        if (projectile.m_9236_().f_46443_) return;
        if (!(projectile.m_19749_() instanceof Mob attacker) || !attacker.m_6084_()) return;
        if (hit.m_82443_() instanceof ServerPlayer player) {
            // peek does not load a profile, and a null result means no catch. Dormant, unbonded
            // and AGENT hosts never catch, and SymbioteProjectileDefense decides the remaining
            // cases.
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            if (profile == null || !profile.stage.isBonded() || profile.isDormant(player.m_284548_().m_46467_())) return;
            if (SymbioteVariant.forPlayer(player) == SymbioteVariant.AGENT) return;
            if (!SymbioteProjectileDefense.shouldBlockForHost(player, profile, projectile)) return;
            // Cancelling stops the impact. An arm is spawned at the projectile and aimed at its
            // id, then reflectNow is called with strength 2.0.
            event.setCanceled(true);
            var arm = com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity.spawnArm(player.m_284548_(), player, projectile.m_20182_(), 10, profile.strain, 0, 2, 0.72F);
            arm.setTargetId(projectile.m_19879_());
            SymbioteProjectileDefense.reflectNow(projectile, player, attacker, 2.0D);
            return;
        }
        // A live symbiote mass catches every qualifying projectile with no profile or defense
        // check, and uses its own strain and visual variant for the arm.
        if (hit.m_82443_() instanceof com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity mass && mass.m_6084_()) {
            event.setCanceled(true);
            var arm = com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity.spawnArm(mass.m_9236_(), mass, projectile.m_20182_(), 10, mass.getVariant().parentStrain(), 0, 2, 0.72F);
            arm.setVisualVariantOrdinal(mass.getVisualVariant().ordinal());
            arm.setTargetId(projectile.m_19879_());
            SymbioteProjectileDefense.reflectNow(projectile, mass, attacker, 2.0D);
        }
    }

    /**
     * Block breaks by a server player count as mining for both personality systems.
     */
    @SubscribeEvent
    public static void personalityMining(net.minecraftforge.event.level.BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) { SymbiotePersonality.noteMining(player); LivingSymbioteMind.noteMining(player); }
    }

    /**
     * Placed blocks go to the helper and the demand system with their position and block state.
     */
    @SubscribeEvent
    public static void helperBuilding(net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) { SymbioteHelper.onBlockPlaced(player, event.getPos(), event.getPlacedBlock()); SymbioteDemandSystem.onBlockPlaced(player, event.getPos(), event.getPlacedBlock()); }
    }

    /**
     * Lowest priority, so other death handlers act first. The killer and the death are recorded on
     * every player death; the teardown below happens only when dropOnDeath reports a drop.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dropBondedSymbioteOnPlayerDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getSource().m_7639_() instanceof LivingEntity attacker) SymbioteAmbientBehavior.rememberKiller(player, attacker);
        LivingSymbioteMind.rememberDeath(player);
        if (!LostSymbioteRecovery.dropOnDeath(player)) return;
        ServerLevel level = player.m_284548_();
        TendrilYank.clear(player.m_20148_(), level);
        SymbioteTentacleFinishers.clear(player.m_20148_(), level);
        SymbioteTentacleLaunch.clear(player.m_20148_());
        SymbiotePersonality.clear(player.m_20148_());
        SymbioteHostMind.clear(player.m_20148_());
        SymbioteAmbientBehavior.clear(player.m_20148_());
        LivingSymbioteMind.clear(player.m_20148_());
        SymbioteHelper.clear(player.m_20148_());
        SymbioteTentacleAutonomy.clear(player.m_20148_());
        SymbioteFoodProtection.clear(player);
        SymbioteProjectileDefense.clear(player.m_20148_(), level);
        TendrilMantle.dismiss(player, level);
    }

    /**
     * A kill credited to a server player feeds three personality systems. When a living-fragment
     * assist mass dies and its separation owner is on the server, that fragment is marked lost for
     * the owner.
     */
    @SubscribeEvent
    public static void personalityKill(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (event.getSource().m_7639_() instanceof ServerPlayer player) { SymbiotePersonality.noteCombat(player); SymbioteHostMind.onPlayerKill(player, event.getEntity()); LivingSymbioteMind.noteKill(player, event.getEntity()); }
        if (event.getEntity() instanceof com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity mass && mass.isLivingFragmentAssist() && mass.getSeparationOwnerUuid() != null && mass.m_9236_() instanceof ServerLevel sl) { ServerPlayer owner = sl.m_7654_().m_6846_().m_11259_(mass.getSeparationOwnerUuid()); if (owner != null) com.obdenix.symbiotesunleashed.SeparationAbility.markFragmentLost(owner, mass.m_20148_()); }
    }

    @SubscribeEvent
    public static void personalityPickup(net.minecraftforge.event.entity.player.PlayerEvent.ItemPickupEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) { SymbiotePersonality.noteLoot(player); SymbioteAmbientBehavior.notePickup(player, event.getStack()); LivingSymbioteMind.notePickup(player, event.getStack()); }
    }

    @SubscribeEvent
    public static void personalityCrafted(net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) { SymbiotePersonality.noteCrafting(player); LivingSymbioteMind.noteCrafting(player); }
    }

    /**
     * Three independent checks: the player as attacker, the player as victim, and an owned tamed
     * pet as victim.
     */
    @SubscribeEvent
    public static void personalityAttack(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (event.getSource().m_7639_() instanceof ServerPlayer player) { SymbiotePersonality.noteCombat(player); SymbioteHelper.onPlayerAttack(player, event.getEntity()); SymbioteTentacleAutonomy.noteCombat(player); SymbioteAmbientBehavior.notePlayerAttack(player, event.getSource().m_7640_()); LivingSymbioteMind.noteAttack(player, event.getEntity()); }
        // When a symbiote mass is the source or the direct cause, the current upward movement
        // becomes the cap and the no-launch window ends 6 ticks from now, for tickPlayer to
        // enforce.
        if (event.getEntity() instanceof ServerPlayer player) { boolean directHostileAttack = event.getSource().m_7639_() instanceof LivingEntity; SymbioteTentacleAutonomy.noteIncomingDamage(player, event.getAmount(), directHostileAttack); SymbioteAmbientBehavior.notePlayerHurt(player, event.getSource().m_7639_() instanceof LivingEntity le ? le : null, event.getAmount()); LivingSymbioteMind.noteHurt(player, event.getSource().m_7639_() instanceof LivingEntity lmind ? lmind : null, event.getAmount()); if (event.getSource().m_7639_() instanceof com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity || event.getSource().m_7640_() instanceof com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity) { var persist = player.getPersistentData(); persist.m_128347_("su_wild_mass_pre_hit_y", player.m_20184_().f_82480_); persist.m_128356_("su_wild_mass_no_launch_until", player.m_284548_().m_46467_() + 6L); } }
        // If a live living-fragment assist mass within 2 units hosts this pet for its owner, the
        // owner's stamina pays: drain = clamp(ceil(amount × 0.35), 1, 6), with stamina floored at
        // 0. Damage 10 gives ceil(3.5) = 4, damage 1 gives 1, and damage 20 gives 6.
        if (event.getEntity() instanceof net.minecraft.world.entity.TamableAnimal pet && pet.m_21805_() != null && pet.m_9236_() instanceof ServerLevel sl && event.getSource().m_7639_() instanceof LivingEntity attacker) { ServerPlayer owner = sl.m_7654_().m_6846_().m_11259_(pet.m_21805_()); if (owner != null) { SymbioteAmbientBehavior.notePetHurt(owner, pet, attacker); var host = sl.m_6443_(com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity.class, pet.m_20191_().m_82400_(2.0D), mass -> mass.m_6084_() && mass.isLivingFragmentAssist() && mass.getHostedEntity() == pet).stream().findFirst().orElse(null); if (host != null && owner.m_20148_().equals(host.getSeparationOwnerUuid())) { SymbioteTracker tracker = SymbioteTracker.get(sl); SymbioteProfile profile = tracker.peek(owner.m_20148_()); if (profile != null) { int drain = Math.max(1, Math.min(6, (int) Math.ceil(event.getAmount() * 0.35F))); profile.stamina = Math.max(0, profile.stamina - drain); tracker.persist(owner); com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork.syncToPlayer(owner.m_284548_(), owner); } } } }
    }

    /**
     * Highest priority, so a yank in progress can cancel the attack and throw its held target
     * before other handlers run. Hitting a mass or a hosted entity first stores the pre-hit
     * position and movement for the 8-tick melee guard.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void throwGrabbedOnLeftClick(net.minecraftforge.event.entity.player.AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (isWildOrHostedSymbioteTarget(player, event.getTarget())) {
            var punchPersist = player.getPersistentData();
            var v = player.m_20184_();
            punchPersist.m_128356_("su_symbiote_melee_guard_until", player.m_284548_().m_46467_() + 8L);
            punchPersist.m_128347_("su_symbiote_melee_guard_x", player.m_20185_());
            punchPersist.m_128347_("su_symbiote_melee_guard_y", player.m_20186_());
            punchPersist.m_128347_("su_symbiote_melee_guard_z", player.m_20189_());
            punchPersist.m_128347_("su_symbiote_melee_guard_vx", v.f_82479_);
            punchPersist.m_128347_("su_symbiote_melee_guard_vy", v.f_82480_);
            punchPersist.m_128347_("su_symbiote_melee_guard_vz", v.f_82481_);
        }
        // The demand system still records the attack even when the yank throw then cancels it.
        if (event.getTarget() instanceof LivingEntity le) SymbioteDemandSystem.onManualAttack(player, le);
        if (TendrilYank.isActive(player)) { event.setCanceled(true); TendrilYank.throwHeld(player); }
    }

    /**
     * True for any symbiote mass, or for a living entity that a live hosting mass within 2 units
     * of its box holds as its hosted entity.
     */
    private static boolean isWildOrHostedSymbioteTarget(ServerPlayer player, net.minecraft.world.entity.Entity target) {
        if (target instanceof com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity) return true;
        if (!(target instanceof LivingEntity le)) return false;
        return !player.m_284548_().m_6443_(com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity.class, le.m_20191_().m_82400_(2.0D), mass -> mass.m_6084_() && mass.isHosting() && mass.getHostedEntity() == le).isEmpty();
    }

    @SubscribeEvent
    public static void personalityAdvancement(net.minecraftforge.event.entity.player.AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SymbiotePersonality.noteAchievement(player);
            LivingSymbioteMind.noteAchievement(player);
        }
    }

    /**
     * Server side only, and only HOSTILE or WEATHER sounds. Players within 18 units (compared
     * squared against 324) note the sound. Live masses within a cube reaching 14 units each way
     * panic with duration argument 50, except VIRELLE and THALASEL.
     */
    @SubscribeEvent
    public static void ambientSoundReaction(net.minecraftforge.event.PlayLevelSoundEvent.AtPosition event) {
        if (event.getLevel().f_46443_) return;
        net.minecraft.sounds.SoundSource source = event.getSource();
        if (source != net.minecraft.sounds.SoundSource.HOSTILE && source != net.minecraft.sounds.SoundSource.WEATHER) return;
        net.minecraft.world.phys.Vec3 pos = event.getPosition();
        if (pos == null) return;
        for (net.minecraft.world.entity.player.Player raw : event.getLevel().m_6907_()) {
            if (raw instanceof ServerPlayer sp && sp.m_20182_().m_82557_(pos) <= 18.0D * 18.0D) {
                SymbioteAmbientBehavior.noteSound(sp, pos, source);
            }
        }
        if (event.getLevel() instanceof ServerLevel level) {
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(pos, pos).m_82400_(14.0D);
            for (var mass : level.m_6443_(com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity.class, box, LivingEntity::m_6084_)) {
                if (mass.getVariant() != com.obdenix.symbiotesunleashed.item.SymbioteVariant.VIRELLE && mass.getVariant() != com.obdenix.symbiotesunleashed.item.SymbioteVariant.THALASEL) mass.panicAwayFrom(pos, 50);
            }
        }
    }

    /**
     * Same reaction as the positional handler, centred on the emitting entity; a null emitter ends
     * it.
     */
    @SubscribeEvent
    public static void ambientEntitySoundReaction(net.minecraftforge.event.PlayLevelSoundEvent.AtEntity event) {
        if (event.getLevel().f_46443_) return;
        net.minecraft.sounds.SoundSource source = event.getSource();
        if (source != net.minecraft.sounds.SoundSource.HOSTILE && source != net.minecraft.sounds.SoundSource.WEATHER) return;
        net.minecraft.world.entity.Entity emitter = event.getEntity();
        if (emitter == null) return;
        net.minecraft.world.phys.Vec3 pos = emitter.m_20182_();
        for (net.minecraft.world.entity.player.Player raw : event.getLevel().m_6907_()) if (raw instanceof ServerPlayer sp && sp.m_20182_().m_82557_(pos) <= 18.0D * 18.0D) SymbioteAmbientBehavior.noteSound(sp, pos, source);
        if (event.getLevel() instanceof ServerLevel level) {
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(pos, pos).m_82400_(14.0D);
            for (var mass : level.m_6443_(com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity.class, box, LivingEntity::m_6084_)) if (mass.getVariant() != com.obdenix.symbiotesunleashed.item.SymbioteVariant.VIRELLE && mass.getVariant() != com.obdenix.symbiotesunleashed.item.SymbioteVariant.THALASEL) mass.panicAwayFrom(pos, 50);
        }
    }

    /**
     * Explosions count as HOSTILE sounds with wider reach: 24 units for players, a 20-unit cube
     * for masses, and 70 instead of 50 for the panic.
     */
    @SubscribeEvent
    public static void ambientExplosionReaction(net.minecraftforge.event.level.ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        net.minecraft.world.phys.Vec3 pos = event.getExplosion().getPosition();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20182_().m_82557_(pos) <= 24.0D * 24.0D) SymbioteAmbientBehavior.noteSound(player, pos, net.minecraft.sounds.SoundSource.HOSTILE);
        }
        var box = new net.minecraft.world.phys.AABB(pos, pos).m_82400_(20.0D);
        for (var mass : level.m_6443_(com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity.class, box, LivingEntity::m_6084_)) {
            if (mass.getVariant() != com.obdenix.symbiotesunleashed.item.SymbioteVariant.VIRELLE && mass.getVariant() != com.obdenix.symbiotesunleashed.item.SymbioteVariant.THALASEL) mass.panicAwayFrom(pos, 70);
        }
    }


    /**
     * When SymbioteTentacleLaunch has fall protection to consume, the fall deals no damage and the
     * fall distance is reset.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void launchFallProtection(net.minecraftforge.event.entity.living.LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (SymbioteTentacleLaunch.consumeFallProtection(player)) {
            event.setDamageMultiplier(0.0F);
            player.f_19789_ = 0.0F;
        }
    }

    /**
     * High priority, so normal-priority hurt handlers such as personalityAttack see the reduced
     * amount. The result is amount × (1 − reduction), floored at 0: a 0.25 reduction turns 8
     * damage into 6, and a reduction of 1 or more gives 0.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void livingArmor(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_()); if (profile == null || !profile.stage.isBonded() || !profile.livingArmorActive) return; float reduction = LivingArmor.damageReduction(profile); if (reduction > 0.0F) event.setAmount(Math.max(0.0F, event.getAmount() * (1.0F - reduction)));
    }
}
