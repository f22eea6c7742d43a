/*
 * Server-side manager for each player's mantle: a set of TendrilFxEntity arms, each tied to a
 * numbered mantle slot, which it spawns, retracts and sends on jobs (reach a point, strike, grab,
 * climb, brace, collect). How many slots and role arms a player gets depends on the symbiote
 * variant, phenotype and Apex state. Role sets (solo, personality, helper, defense, grab) are held
 * in static maps keyed by the owner's UUID and are honoured mainly by maintainFurledPrimaries,
 * which retracts every arm not in one of them. Most lookups go through mantleArms, which returns
 * the owner's arms sorted by slot from a cache of entity ids that is rebuilt every 40 ticks or
 * when an id goes bad. The per-tick entry points (ensureUp, maintainFurledPrimaries,
 * tickPassiveAttackMode, tickCombatAutonomy, tickPassiveUtility) fill the mantle, pick targets,
 * and rely on tick to rest arms whose jobs have ended, gone stale or lost their target.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.ApexState;
import com.obdenix.symbiotesunleashed.ClimbingState;
import com.obdenix.symbiotesunleashed.SymbioteFearEvents;
import com.obdenix.symbiotesunleashed.VaelthornEvents;
import com.obdenix.symbiotesunleashed.VharaxisEvents;
import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.SymbiotePersonality;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondStage;
import com.obdenix.symbiotesunleashed.symbiote.tracker.StrainTraits;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no instance state; the static maps below keep their per-owner entries until dismiss,
 * hardClear, clearStalePrimary or onLogout remove them, so any new per-owner map must also be
 * cleared in those places.
 */
public final class TendrilMantle
{
    /**
     * Counts read by the limit methods below. The number of primaries actually deployed comes from
     * the literal arrays in mantleSlots, so editing ARM_COUNT or PREDATOR_ARM_COUNT alone does not
     * change how many mantle arms spawn.
     */
    public static final int ARM_COUNT = 4;
    public static final int PREDATOR_ARM_COUNT = 15;
    public static final int FAESARAL_ARM_COUNT = 10;
    public static final int VHARAXIS_ARM_COUNT = 6;
    public static final int DEFAULT_PERSONALITY_ARM_COUNT = 2;
    public static final int PREDATOR_PERSONALITY_ARM_COUNT = 10;
    public static final int DEFAULT_HELPER_ARM_COUNT = 2;
    public static final int PREDATOR_HELPER_ARM_COUNT = 5;
    public static final int DEFAULT_DEFENSE_ARM_COUNT = 3;
    public static final int GUARDIAN_DEFENSE_ARM_COUNT = 2;
    public static final int PREDATOR_DEFENSE_ARM_COUNT = 7;
    public static final int DEFAULT_SOLO_ARM_COUNT = 1;
    public static final int PREDATOR_SOLO_ARM_COUNT = 5;
    /**
     * Static helpers only; the class is never instantiated.
     */
    private TendrilMantle() {}

    /** Full hiding suppresses the mantle unless the bell or Vael emergency
     *  visibility override is active. */
    private static boolean manifestationBlocked(ServerPlayer player, SymbioteProfile profile)
    {
        // A null player or profile never blocks, so callers still need their own null checks; the
        // two override checks let a hidden host show the mantle anyway.
        return player != null && profile != null && profile.fullHiding
            && !SymbioteFearEvents.isBellOverride(player)
            && !VaelthornEvents.isEmergencyVisibilityOverride(player);
    }

    private static boolean isPredatorPhenotype(ServerPlayer player)
    {
        if (player == null) return false;
        // Each phenotype test resolves the variant again through SymbioteVariant.forPlayer, so a
        // variant change takes effect on the next call without any cached value to reset.
        return SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR;
    }

    private static boolean isGuardianPhenotype(ServerPlayer player)
    {
        if (player == null) return false;
        return SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN;
    }

    private static boolean isRoyalPhenotype(ServerPlayer player)
    {
        if (player == null) return false;
        return SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL;
    }

    private static boolean usesUnifiedVaelPrimaries(ServerPlayer player, SymbioteProfile profile)
    {
        // In this unified mode the Vaelthorn mantle primaries serve as helpers and guards
        // themselves, and the separate helper and defense role lists are not used; several public
        // methods branch on this first.
        return player != null
            && profile != null
            && profile.livingArmorActive
            && SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN;
    }

    /**
     * Opens and fills the full mantle for a unified Vael owner, then strips the helper and guard
     * look from its arms. It returns early without changes when the owner is not unified, is
     * hidden or is dormant, so callers may invoke it every tick.
     */
    private static void ensureUnifiedVaelPrimaries(ServerPlayer player, ServerLevel level, SymbioteProfile profile, boolean guardStance)
    {
        if (!usesUnifiedVaelPrimaries(player, profile) || manifestationBlocked(player, profile) || profile.isDormant(level.m_46467_()))
        {
            return;
        }
        // The role lists are dropped so maintainFurledPrimaries and the helper and defense code no
        // longer treat these arms as separate helpers or guards.
        HELPER_PRIMARY.remove(player.m_20148_());
        DEFENSE_PRIMARY.remove(player.m_20148_());
        // Unfurling comes before ensureMantleCount so the mantle is open while every slot from
        // mantleSlots is filled.
        profile.mantleFurled = false;
        ensureMantleCount(player, level, profile);
        List<TendrilFxEntity> arms = mantleArms(level, player.m_20148_(), player.m_20182_());
        // Retracting arms are skipped so a fading arm is not restyled; the sort only fixes the
        // visiting order by slot.
        arms.removeIf(TendrilFxEntity::isRetracting);
        arms.sort(Comparator.comparingInt(TendrilFxEntity::getMantleSlot));
        for (TendrilFxEntity arm : arms)
        {
            arm.setHelperVisual(false);
            // Only arms still flagged as passive defense have their mood reset to 0, which clears
            // the guard bits that morphToGuard and ensurePassiveDefensePrimaries write.
            if (arm.isPassiveDefenseArm()) arm.setMantleMood(0);
        }
    }

    private static void clearUnifiedVaelGuardVisuals(ServerPlayer player, ServerLevel level)
    {
        // Leaves the arms in place and only clears guard moods; used when unified Vael leaves
        // guard stance.
        if (player == null || level == null) return;
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (!arm.isRetracting() && arm.isPassiveDefenseArm()) arm.setMantleMood(0);
        }
    }

    private static boolean isAllBlack(ServerPlayer player)
    {
        return player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.ALL_BLACK;
    }

    /** Mantle slot ids deployed for each variant. */
    private static int[] mantleSlots(ServerPlayer player)
    {
        // A null player gets slots 0 to 3, while an unknown variant with a player falls to the
        // last line and gets slots 4 to 7.
        if (player == null) return new int[] {0, 1, 2, 3};
        // The first matching test wins, so order matters: an All-Black host gets twelve slots even
        // if it also counts as a predator phenotype, and Apex (ten slots) is checked before any
        // variant. Luxumbra, for example, gets the eight slots 4 to 11.
        if (isAllBlack(player)) return new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        if (ApexState.isApex(player)) return new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        if (SymbioteVariant.forPlayer(player) == SymbioteVariant.VHARAXIS) return new int[] {0, 1, 2, 3, 4, 5};
        if (SymbioteVariant.forPlayer(player) == SymbioteVariant.PRAETYR) return new int[] {0, 1, 2, 3, 4, 5};
        if (SymbioteVariant.forPlayer(player) == SymbioteVariant.LUXUMBRA)
            return new int[] {4, 5, 6, 7, 8, 9, 10, 11};
        if (isPredatorPhenotype(player)) return new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
        if (SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) return new int[] {4, 5, 6, 7};
        if (isRoyalPhenotype(player)) return new int[] {4, 5, 6, 7, 8, 9};
        if (isGuardianPhenotype(player)) return new int[] {4, 5, 6, 7};
        return new int[] {4, 5, 6, 7};
    }

    private static int mantleArmCount(ServerPlayer player)
    {
        // The count is the slot list's length, for example six for Vharaxis or fifteen for a
        // predator phenotype.
        return mantleSlots(player).length;
    }

    public static int primaryArmCount(ServerPlayer player)
    {
        // Public view of the deployed primary count, taken from the same slot table the spawning
        // code uses.
        return mantleArmCount(player);
    }

    /** Personality arm budget per variant. */
    private static int personalityArmLimit(ServerPlayer player)
    {
        // All-Black allows 8, a predator phenotype PREDATOR_PERSONALITY_ARM_COUNT (10), and
        // everything else 2; beginPersonalityPrimaryJobs clamps requests to this.
        if (isAllBlack(player)) return 8;
        return isPredatorPhenotype(player) ? PREDATOR_PERSONALITY_ARM_COUNT : DEFAULT_PERSONALITY_ARM_COUNT;
    }

    /** Helper arm budget per variant. */
    private static int helperArmLimit(ServerPlayer player)
    {
        // Checked in order: Luxumbra 4, Vaelthorn 2, Agent 1, All-Black 4, then predator 5 or
        // default 2. ensureHelperPrimaries and beginHelperPrimaryJobs clamp the desired count to
        // this value.
        if (player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.LUXUMBRA) return 4;
        if (player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) return 2;
        if (player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.AGENT) return 1;
        if (isAllBlack(player)) return 4;
        return isPredatorPhenotype(player) ? PREDATOR_HELPER_ARM_COUNT : DEFAULT_HELPER_ARM_COUNT;
    }

    private static int passiveDefenseArmLimit(ServerPlayer player)
    {
        // Guard count per variant, checked in order; for example a royal phenotype gets 5 and a
        // guardian phenotype 2. The count also selects the index codes in defenseIndexCodes and
        // the message in togglePassiveAttackMode.
        if (player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.LUXUMBRA) return 8;
        if (player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) return 4;
        if (isAllBlack(player)) return 8;
        if (SymbioteVariant.forPlayer(player) == SymbioteVariant.VHARAXIS) return 6;
        if (SymbioteVariant.forPlayer(player) == SymbioteVariant.PRAETYR) return 6;
        if (isPredatorPhenotype(player)) return PREDATOR_DEFENSE_ARM_COUNT;
        if (isRoyalPhenotype(player)) return 5;
        if (isGuardianPhenotype(player)) return GUARDIAN_DEFENSE_ARM_COUNT;
        return DEFAULT_DEFENSE_ARM_COUNT;
    }

    private static int[] defenseIndexCodes(ServerPlayer player)
    {
        // Spreads the guard count over role indices 0 to 6, which become the low three bits of a
        // guard's mood. A count of 5 gives {0, 1, 3, 5, 6}; a count of 7, or any count without its
        // own row, gets the full 0 to 6 list, and 8 gets 0 to 7.
        int count = passiveDefenseArmLimit(player);
        if (count == 2) return new int[] {0, 6};
        if (count == 3) return new int[] {0, 3, 6};
        if (count == 4) return new int[] {0, 2, 4, 6};
        if (count == 5) return new int[] {0, 1, 3, 5, 6};
        if (count == 6) return new int[] {0, 1, 2, 4, 5, 6};
        if (count == 8) return new int[] {0, 1, 2, 3, 4, 5, 6, 7};
        return new int[] {0, 1, 2, 3, 4, 5, 6};
    }

    /** Number of arms the manual solo toggle deploys. */
    private static int soloArmLimit(ServerPlayer player)
    {
        // All-Black deploys 4, a predator phenotype PREDATOR_SOLO_ARM_COUNT (5) and others 1;
        // toggleSinglePrimary's messages only tell one apart from more than one.
        if (isAllBlack(player)) return 4;
        return isPredatorPhenotype(player) ? PREDATOR_SOLO_ARM_COUNT : DEFAULT_SOLO_ARM_COUNT;
    }

    /** Manual primary use requires a bonded profile with living armor active. */
    public static boolean canUseManualPrimary(SymbioteProfile profile)
    {
        // Dormancy is not checked here; callers that care test profile.isDormant separately.
        return profile != null && profile.stage.isBonded() && profile.livingArmorActive;
    }

    /**
     * With 20 times 60 this is 1200 ticks; tick rests an open job older than this only when it
     * also has a start tick.
     */
    private static final int JOB_STALE_TICKS = 20 * 60; // open jobs without an end tick are cleared after a minute
    /**
     * Grace before tick rests an open job with no target id; arm kind 4 is exempt from this check.
     */
    private static final int ORPHAN_JOB_GRACE_TICKS = 80;

    /**
     * mantleArms rebuilds the cached id list once the last scan is this many ticks old.
     */
    private static final long ARM_CACHE_RESCAN_TICKS = 40L;

    /**
     * Key in an item entity's persistent data holding the tick until which the item counts as
     * reserved for collection; tickPassiveUtility writes it and isCollectionReserved reads it.
     */
    private static final String COLLECTION_RESERVE_UNTIL = "SU_SymbioteCollectionReservedUntil";

    /**
     * Per-owner cache of arm entity ids plus the dimension and tick of the last scan; it is
     * written by trackMantleArm and mantleArms.
     */
    private static final Map<UUID, ArmCache> ARM_CACHE = new HashMap<>();

    /**
     * Tick of the last autonomous strike per owner; tickCombatAutonomy compares it with the
     * cooldown.
     */
    private static final Map<UUID, Long> LAST_AUTONOMY = new HashMap<>();

    /**
     * Only cleared here, in hardClear and onLogout.
     */
    private static final Map<UUID, Integer> NEXT_ARM = new HashMap<>();

    /**
     * Tick of the last accepted deploy per owner, used by deploy's 10-tick debounce.
     */
    private static final Map<UUID, Long> LAST_DEPLOY = new HashMap<>();

    /** First arm of the manually toggled solo set. */
    private static final Map<UUID, Integer> SOLO_PRIMARY = new HashMap<>();
    /** Every arm of the manually toggled solo set. */
    private static final Map<UUID, List<Integer>> SOLO_SET = new HashMap<>();
    /** Temporary arms keyed by entity id, with the tick they expire. */
    private static final Map<UUID, Map<Integer, Long>> PERSONALITY_PRIMARY = new HashMap<>();
    /** Helper arms kept while furled. */
    private static final Map<UUID, List<Integer>> HELPER_PRIMARY = new HashMap<>();

    /** Passive-defense arms kept while furled. */
    private static final Map<UUID, List<Integer>> DEFENSE_PRIMARY = new HashMap<>();
    /**
     * Tick of the last passive-defense attack per owner; tickPassiveAttackMode measures its
     * cooldown from this, and clearing it lets the next volley fire at once.
     */
    private static final Map<UUID, Long> LAST_DEFENSE_ATTACK = new HashMap<>();

    /** Temporary arms spawned for grabs, keyed by owner. */
    private static final Map<UUID, Set<Integer>> GRAB_PRIMARY = new HashMap<>();

    /**
     * Opens the mantle and fills every slot unless the profile is unbonded, dormant or hidden, the
     * mantle is already out, or a deploy was accepted under 10 ticks ago. holdTicks is not read in
     * this method.
     */
    public static void deploy(ServerPlayer player, ServerLevel level, SymbioteProfile profile, int holdTicks)
    {
        if (profile == null || !profile.stage.isBonded() || profile.isDormant(level.m_46467_())) return;
        if (manifestationBlocked(player, profile))
        {
            return;
        }
        long now = level.m_46467_();
        // A live solo arm already makes isDeployed true, so the solo entry is removed first and
        // remembered; that lets deploy grow a solo toggle into the full mantle, and
        // ensureMantleCount keeps the solo entity if its slot is in the desired set.
        boolean hadSolo = SOLO_PRIMARY.remove(player.m_20148_()) != null;
        if (!hadSolo && isDeployed(level, player.m_20148_())) return;
        Long last = LAST_DEPLOY.get(player.m_20148_());
        // Replacing a solo arm bypasses the deploy debounce.
        if (last != null && now - last < 10L && !hadSolo) return;
        // Recorded only after all refusals, so a refused call does not restart the debounce
        // window.
        LAST_DEPLOY.put(player.m_20148_(), now);
        profile.mantleFurled = false;
        ensureMantleCount(player, level, profile);
        // Saved after unfurling so the open state is kept through the tracker.
        SymbioteTracker.get(level).persist(player);
    }

    /**
     * Top-up meant for repeated calls: on an open, bonded, non-dormant, visible mantle it refills
     * missing slots and then runs tick to rest finished jobs. A furled mantle is left to
     * maintainFurledPrimaries.
     */
    public static void ensureUp(ServerPlayer player, ServerLevel level, SymbioteProfile profile, int holdTicks)
    {
        if (profile == null || !profile.stage.isBonded() || profile.isDormant(level.m_46467_())
                || profile.mantleFurled) return;
        if (manifestationBlocked(player, profile)) return;
        ensureMantleCount(player, level, profile);
        tick(player, level, profile, level.m_46467_());
    }

    private static void ensureMantleCount(ServerPlayer player, ServerLevel level, SymbioteProfile profile)
    {
        // Reconciles live arms with the variant's slot set: the first arm in each wanted slot is
        // kept and refreshed, extra arms in a filled slot are removed at once, arms in slots
        // outside the set retract, and empty wanted slots are spawned.
        int[] desiredSlots = mantleSlots(player);
        Set<Integer> desired = new HashSet<>();
        for (int slot : desiredSlots) desired.add(slot);
        Set<Integer> found = new HashSet<>();
        List<TendrilFxEntity> arms = mantleArms(level, player.m_20148_(), player.m_20182_());
        for (TendrilFxEntity arm : arms)
        {
            int slot = arm.getMantleSlot();
            // Retracting arms are neither counted nor touched, so a slot whose only arm is
            // retracting gets a new spawn, and existingMantleSlot removes the fading arm when it
            // does.
            if (arm.isRetracting()) continue;
            // found.add returns false for a second arm in the same slot, which sends that
            // duplicate to the next branch.
            if (desired.contains(slot) && found.add(slot))
            {
                arm.refreshOwner(player);
                arm.setStrainOrdinal(profile.strain.ordinal());
                arm.setHelperVisual(false);
            }
            else if (desired.contains(slot) && found.contains(slot))
            {
                // Duplicate arm in an already filled slot.
                arm.m_146870_();
            }
            else arm.beginRetract(20);
        }
        // The loop runs over the array rather than the set, so new arms spawn in the variant's
        // listed slot order.
        for (int slot : desiredSlots)
        {
            if (!found.contains(slot)) spawnTrackedMantleArm(level, player, profile.strain, slot);
        }
    }

    /**
     * Job housekeeping: rests any busy, non-retracting arm whose job has ended, gone stale, lost
     * its target, stayed open without a target, or drifted too far from the player. It only rests
     * arms and never removes them.
     */
    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now)
    {
        if (profile == null) return;
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (arm.isRetracting() || !arm.hasMantleJob()) continue;
            int start = arm.getMantleJobStart();
            int end = arm.getMantleJobEnd();
            // Age counts from the job's start tick; a start of 0 gives age 0, so for such jobs
            // only the end check can fire. Example: start 1000, now 1085, no end and no target id
            // gives age 85 > 80, so the job counts as orphaned.
            int age = start == 0 ? 0 : (int) now - start;
            // An end of 0 marks an open job; otherwise the job ends on the first tick strictly
            // after its end.
            boolean ended = end != 0 && (int) now > end;
            boolean stale = end == 0 && start != 0 && age > JOB_STALE_TICKS;
            Entity target = arm.getTarget();
            // The age > 4 guard gives a new target a few ticks before its absence or death ends
            // the job.
            boolean targetGone = arm.getTargetId() > 0 && age > 4
                    && (target == null || target.m_213877_()
                    || (target instanceof LivingEntity living && !living.m_6084_()));
            // Open jobs that do hold a target id are left to the targetGone test instead.
            boolean orphanedOpenJob = end == 0 && arm.getTargetId() <= 0
                    && arm.getArmKind() != 4
                    && age > ORPHAN_JOB_GRACE_TICKS;
            // Compares squared distance with 48 squared (2304), so a target point more than 48
            // blocks from the player rests the arm once the job is over 10 ticks old.
            boolean runawayPoint = target == null && age > 10
                    && arm.getTargetPos().m_82557_(player.m_20182_()) > 48.0 * 48.0;
            if (ended || stale || targetGone || orphanedOpenJob || runawayPoint) rest(arm);
        }
    }

    /** Assigns the best-placed settled arm, preferring the target's side, to a
     *  point job. */
    @Nullable
    public static TendrilFxEntity beginJob(ServerPlayer player, ServerLevel level, Vec3 target)
    {
        // Chooses one settled arm for a point job by score and only reuses existing arms, never
        // spawning; it returns null when the point is unreachable or no arm qualifies.
        if (!TendrilPathing.canReach(player, target)) return null;
        List<TendrilFxEntity> arms = mantleArms(level, player.m_20148_(), player.m_20182_());
        // Arms with f_19797_ below 12 have just spawned and are left out.
        arms.removeIf(a -> a.isRetracting() || a.f_19797_ < 12);
        if (arms.isEmpty()) return null;
        // lateral is the dot product of the player-to-target offset with (cos yaw, sin yaw); a
        // negative value favours even slots and a positive one odd slots, the same test grabSide
        // uses.
        float yawRad = (float) Math.toRadians(player.m_146908_());
        double rightX = Math.cos(yawRad);
        double rightZ = Math.sin(yawRad);
        double dx = target.f_82479_ - player.m_20185_();
        double dz = target.f_82481_ - player.m_20189_();
        double lateral = dx * rightX + dz * rightZ;
        TendrilFxEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (TendrilFxEntity arm : arms)
        {
            if (arm.hasMantleJob())
            {
                // Skip arms still busy; reclaim ones well past their job end.
                int end = arm.getMantleJobEnd();
                // A busy arm is skipped unless its job had an end more than 10 ticks ago; open
                // jobs (end 0) are never reclaimed here. A reclaimed arm is rested and then scored
                // like an idle one.
                if (end == 0 || (int) level.m_46467_() <= end + 10) continue;
                rest(arm);
            }
            int slot = arm.getMantleSlot();
            boolean left = slot % 2 == 0;
            // Example: with the target on the even side, slot 0 scores 0 + 0 = 0 and slot 5 scores
            // 2.0 + 1.25 = 3.25, plus 0.001 per squared block of distance from arm to target, so
            // side and slot height outweigh distance.
            double sidePenalty = (lateral < 0.0 == left) ? 0.0 : 2.0;
            double verticalPenalty = slot < 2 ? 0.0 : (slot < 4 ? 0.25 : (slot >= 8 ? 0.10 : 1.25));
            double score = sidePenalty + verticalPenalty
                    + arm.m_20182_().m_82557_(target) * 0.001;
            if (score < bestScore)
            {
                bestScore = score;
                best = arm;
            }
        }
        if (best == null) return null;
        // Push back a scheduled retraction so the arm outlives the job.
        int keepAlive = best.f_19797_ + 90;
        if (best.getScheduledRetractTick() > 0 && best.getScheduledRetractTick() < keepAlive)
        {
            best.scheduleRetract(keepAlive);
        }
        best.beginMantleJob(target, level.m_46467_());
        return best;
    }

    /** Single random primary job; refused while furled in solo mode. */
    @Nullable
    public static TendrilFxEntity beginRandomPrimaryJob(ServerPlayer player,
                                                        ServerLevel level,
                                                        Vec3 target)
    {
        // Refused only when the mantle is furled and a live solo arm exists; otherwise this is a
        // one-arm call to beginRandomPrimaryJobs.
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile != null && profile.mantleFurled && isSinglePrimaryMode(player, level)) return null;
        List<TendrilFxEntity> used = beginRandomPrimaryJobs(player, level, target, 1);
        return used.isEmpty() ? null : used.get(0);
    }

    public static List<TendrilFxEntity> beginRandomPrimaryJobs(ServerPlayer player,
                                                               ServerLevel level,
                                                               Vec3 target,
                                                               int count)
    {
        // A non-positive count or an unreachable point returns an empty list before any arm is
        // borrowed or spawned.
        if (count <= 0 || !TendrilPathing.canReach(player, target)) return List.of();
        int wanted = Math.max(1, count);
        // Borrows combat arms first and spawns temporary ones for any shortfall; with keepTicks
        // 360, temporary arms are tracked until now + 392.
        List<TendrilFxEntity> arms = ensureAbilityPrimaryArms(player, level, wanted, false, 360);
        if (arms.isEmpty()) return List.of();
        // Fewer arms than asked may come back when free slots run out; callers get only those.
        int actual = Math.min(wanted, arms.size());
        List<TendrilFxEntity> used = new ArrayList<>(actual);
        long now = level.m_46467_();
        for (int i = 0; i < actual; i++)
        {
            TendrilFxEntity arm = arms.get(i);
            arm.setUseBackOrigin(true);
            arm.beginMantleJob(target, now);
            // Keeps any scheduled retraction at least 300 ticks past the arm's current f_19797_ so
            // it does not retract mid-job.
            int keepAlive = arm.f_19797_ + 300;
            if (arm.getScheduledRetractTick() > 0 && arm.getScheduledRetractTick() < keepAlive)
            {
                arm.scheduleRetract(keepAlive);
            }
            used.add(arm);
        }
        return used;
    }

    /** Idle, settled arms in random order. */
    public static List<TendrilFxEntity> availablePrimaryArms(ServerPlayer player, ServerLevel level)
    {
        // Settled means f_19797_ of at least 16; busy or retracting arms are left out, and nothing
        // is spawned.
        List<TendrilFxEntity> arms = mantleArms(level, player.m_20148_(), player.m_20182_());
        arms.removeIf(arm -> arm.isRetracting() || arm.f_19797_ < 16 || arm.hasMantleJob());
        // The shuffle seed is drawn from the player's random source, so the order changes from
        // call to call.
        Collections.shuffle(arms, new Random(player.m_217043_().m_188505_()));
        return arms;
    }

    /** Settled arms for combat: lower slots 2/3 and the solo arm come first,
     *  then the rest, each group shuffled. Climbing jobs on those arms are
     *  reclaimed; other busy arms are skipped. */
    public static List<TendrilFxEntity> availableCombatPrimaryArms(ServerPlayer player,
                                                                   ServerLevel level)
    {
        // Builds the ordered candidate list that ensureAbilityPrimaryArms and beginGrabPrimaryJobs
        // take from, so its first entries are the first arms borrowed.
        List<TendrilFxEntity> arms = mantleArms(level, player.m_20148_(), player.m_20182_());
        List<TendrilFxEntity> lowerA = new ArrayList<>(2);
        List<TendrilFxEntity> others = new ArrayList<>();
        // The solo arm is looked up only in solo mode and joins the preferred group with slots 2
        // and 3.
        TendrilFxEntity solo = isSinglePrimaryMode(player, level)
                ? singlePrimaryArm(player, level)
                : null;
        for (TendrilFxEntity arm : arms)
        {
            if (arm.isRetracting() || arm.f_19797_ < 16) continue;
            if (arm.hasMantleJob())
            {
                // Only preferred arms busy with a kind 4 job (the kind assignPersistentClimbArm
                // sets) are rested and reused; busy arms of other kinds are skipped.
                boolean climbBorrow = arm.getArmKind() == 4
                        && (arm.getMantleSlot() == 2 || arm.getMantleSlot() == 3
                        || solo == arm);
                if (!climbBorrow) continue;
                rest(arm);
            }
            if (arm.getMantleSlot() == 2 || arm.getMantleSlot() == 3 || solo == arm)
            {
                lowerA.add(arm);
            }
            else others.add(arm);
        }
        // One generator serves both shuffles; the preferred group is shuffled separately and
        // placed before the rest.
        Random rng = new Random(player.m_217043_().m_188505_());
        Collections.shuffle(lowerA, rng);
        Collections.shuffle(others, rng);
        lowerA.addAll(others);
        return lowerA;
    }

    /** Borrow available combat arms, then spawn temporary arms into free slots
     *  until the request is met. */
    private static List<TendrilFxEntity> ensureAbilityPrimaryArms(ServerPlayer player,
                                                                  ServerLevel level,
                                                                  int requested,
                                                                  boolean groupAOnly,
                                                                  int keepTicks)
    {
        // Returns at most requested arms: borrowed settled arms first, then temporary arms spawned
        // into random free slots. Each temporary arm gets an expiry in PERSONALITY_PRIMARY so
        // maintainFurledPrimaries keeps it while furled.
        if (player == null || requested <= 0) return List.of();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || profile.isDormant(level.m_46467_()))
        {
            return List.of();
        }
        List<TendrilFxEntity> available = availableCombatPrimaryArms(player, level);
        if (groupAOnly)
        {
            // Borrowed arms are filtered with the entity's own isMantleGroupA flag, while new
            // spawns below use the slot rule on the groupA line.
            available.removeIf(candidate -> !candidate.isMantleGroupA());
        }
        // A copy is returned so callers can change the list without touching the shuffled source.
        if (available.size() >= requested) return new ArrayList<>(available.subList(0, requested));
        long now = level.m_46467_();
        int[] allowedSlots = mantleSlots(player);
        Set<Integer> occupied = new HashSet<>();
        // Every non-retracting arm marks its slot as taken, busy arms included, so temporary arms
        // never share a slot with a live arm.
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (!arm.isRetracting()) occupied.add(arm.getMantleSlot());
        }
        Map<Integer, Long> temp = PERSONALITY_PRIMARY.computeIfAbsent(player.m_20148_(), id -> new HashMap<>());
        List<Integer> candidateSlots = new ArrayList<>();
        for (int slot : allowedSlots)
        {
            // Group A here means slots 0 to 3 and 8 to 9.
            boolean groupA = slot <= 3 || (slot >= 8 && slot <= 9);
            if ((!groupAOnly || groupA) && !occupied.contains(slot)) candidateSlots.add(slot);
        }
        Collections.shuffle(candidateSlots, new Random(player.m_217043_().m_188505_()));
        for (int slot : candidateSlots)
        {
            if (available.size() >= requested) break;
            TendrilFxEntity arm = spawnTrackedMantleArm(level, player, profile.strain, slot);
            // A null return means the new arm was already removed right after spawning; the slot
            // is skipped and the loop moves on.
            if (arm == null) continue;
            arm.setUseBackOrigin(true);
            available.add(arm);
            // Expiry is now + max(80, keepTicks) + 32; keepTicks 30, for example, gives now + 112.
            temp.put(arm.m_19879_(), now + Math.max(80, keepTicks) + 20L + 12L);
        }
        // Trims to requested again in case borrowed and spawned arms together came to more.
        return available.size() <= requested ? available : new ArrayList<>(available.subList(0, requested));
    }

    /** Reserves arms for an ability, spawning temporary ones if needed. */
    public static List<TendrilFxEntity> prepareAbilityPrimaryArms(ServerPlayer player,
                                                                  ServerLevel level,
                                                                  int requested,
                                                                  int keepTicks)
    {
        // Clamps to at least one arm and 80 ticks of keep time before delegating.
        return ensureAbilityPrimaryArms(player, level,
                Math.max(1, requested), false, Math.max(80, keepTicks));
    }

    /** Short launch-only ground impulse. Random arms snap to distinct points
     *  and end their job almost immediately. */
    public static List<TendrilFxEntity> beginLaunchPushOff(ServerPlayer player,
                                                           ServerLevel level,
                                                           List<Vec3> groundPoints)
    {
        // A launch wants one arm per ground point, asking for group A arms only with a short
        // 30-tick keep time.
        int requested = Math.max(1, groundPoints.size());
        List<TendrilFxEntity> arms =
                new ArrayList<>(ensureAbilityPrimaryArms(player, level, requested, true, 30));
        // If borrowing and spawning fell short, any live group A arm is taken even if busy; its
        // job is rested first.
        if (arms.size() < requested)
        {
            for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
            {
                if (arms.size() >= requested) break;
                if (!arm.isRetracting() && arm.isMantleGroupA() && !arms.contains(arm))
                {
                    if (arm.hasMantleJob()) rest(arm);
                    arms.add(arm);
                }
            }
        }
        arms.removeIf(TendrilFxEntity::isRetracting);
        for (TendrilFxEntity arm : arms)
        {
            // This also rests arms borrowed from climbing in availableCombatPrimaryArms.
            if (arm.hasMantleJob()) rest(arm); // restore its back root before the snap
        }
        Collections.shuffle(arms, new Random(player.m_217043_().m_188505_()));
        // Points and arms are paired by index after the shuffle, so each arm gets its own point;
        // extra points get no arm.
        int actual = Math.min(groundPoints.size(), arms.size());
        List<TendrilFxEntity> used = new ArrayList<>(actual);
        long now = level.m_46467_();
        for (int i = 0; i < actual; i++)
        {
            TendrilFxEntity arm = arms.get(i);
            arm.setUseBackOrigin(true);
            arm.beginMantleJob(groundPoints.get(i), now);
            // A 2-tick reach and a job end of now + 8 make the push-off a brief snap that tick
            // rests soon after.
            arm.setReachTicksOverride(2);
            arm.endMantleJob(now + 8L);
            arm.setArmKind(2);
            used.add(arm);
        }
        return used;
    }

    /** Strikes a point with a bounded number of random primaries. */
    public static List<TendrilFxEntity> strikePrimary(ServerPlayer player, ServerLevel level,
                                                      Vec3 target, int count, int reachTicks, int holdTicks)
    {
        // Strikes a fixed point with up to count arms, spawning temporary arms when too few are
        // free.
        if (!TendrilPathing.canReach(player, target)) return List.of();
        int wanted = Math.max(1, count);
        List<TendrilFxEntity> arms =
                ensureAbilityPrimaryArms(player, level, wanted, false, Math.max(80, reachTicks + holdTicks + 30));
        if (arms.isEmpty()) return List.of();
        int actual = Math.min(wanted, arms.size());
        List<TendrilFxEntity> used = new ArrayList<>(actual);
        long now = level.m_46467_();
        for (int i = 0; i < actual; i++)
        {
            TendrilFxEntity arm = arms.get(i);
            arm.setUseBackOrigin(true);
            arm.beginMantleJob(target, now);
            arm.setReachTicksOverride(Math.max(1, reachTicks));
            // Job end is now + reach + hold with reach at least 1 and hold at least 0, so reach 5
            // and hold 10 end at now + 15.
            arm.endMantleJob(now + Math.max(1, reachTicks) + Math.max(0, holdTicks));
            arm.setArmKind(2);
            used.add(arm);
        }
        return used;
    }

    public static boolean tryPassiveFinisher(ServerPlayer player, SymbioteProfile profile,
                                             LivingEntity target, float normalHitDamage)
    {
        // Delegates to SymbioteTentacleFinishers; the return value is that call's result.
        return SymbioteTentacleFinishers.tryPassiveAttack(player, profile, target, normalHitDamage);
    }

    /** Borrows a random primary to strike a living target. */
    @Nullable
    public static TendrilFxEntity passiveStrike(ServerPlayer player, ServerLevel level,
                                                LivingEntity target, int reachTicks, int holdTicks)
    {
        // Refuses a null or dead target and any target TendrilPathing cannot reach before an arm
        // is taken.
        if (player == null || target == null || !target.m_6084_()
                || !TendrilPathing.canReach(player, target)) return null;
        // Aims at half the target's height, then replaces the random job's settings with strike
        // timing.
        TendrilFxEntity arm = beginRandomPrimaryJob(player, level,
                target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
        if (arm == null) return null;
        long now = level.m_46467_();
        arm.setUseBackOrigin(true);
        // Setting the target id lets tick rest the arm once the target is gone or dead.
        arm.setTargetId(target.m_19879_());
        arm.setWrapTarget(0);
        arm.setReachTicksOverride(Math.max(1, reachTicks));
        arm.setArmKind(2);
        // The end is recomputed from now, so the 300-tick retraction delay set in
        // beginRandomPrimaryJobs still covers it.
        arm.endMantleJob(now + Math.max(1, reachTicks) + Math.max(0, holdTicks));
        return arm;
    }

    /** Ends an arm's job now and drops any wrap target. */
    public static void endJob(ServerLevel level, @Nullable TendrilFxEntity arm)
    {
        // Idle arms are left untouched. The end is set to now, and tick rests the arm on a later
        // tick because it needs now to be past the end.
        if (arm == null || !arm.hasMantleJob()) return;
        arm.setWrapTarget(0);
        arm.endMantleJob(level.m_46467_());
    }

    /** Point job with explicit reach/hold timing, arm kind and held item. */
    @Nullable
    public static TendrilFxEntity timedJob(ServerPlayer player, ServerLevel level,
                                           Vec3 target, int reachTicks, int holdTicks,
                                           int armKind, ItemStack heldItem)
    {
        // Uses beginJob's side-scored choice among existing settled arms, so it never spawns
        // temporary arms and returns null when none is free.
        TendrilFxEntity arm = beginJob(player, level, target);
        if (arm == null) return null;
        long now = level.m_46467_();
        // Only arm kind 2 is switched to back origin here; other kinds keep their current origin.
        if (armKind == 2)
        {
            arm.setUseBackOrigin(true);
        }
        arm.setReachTicksOverride(Math.max(1, reachTicks));
        arm.endMantleJob(now + Math.max(1, reachTicks) + Math.max(0, holdTicks));
        arm.setArmKind(armKind);
        // A null item is stored as the empty stack, so readers such as heldTorchTip never see
        // null.
        arm.setHeldItem(heldItem == null ? ItemStack.f_41583_ : heldItem);
        return arm;
    }

    /** Quick strike: two ticks to reach, two ticks of contact. */
    @Nullable
    public static TendrilFxEntity strike(ServerPlayer player, ServerLevel level, Vec3 target)
    {
        // Reach 2 and hold 2 end the job at now + 4.
        return timedJob(player, level, target, 2, 2, 2, ItemStack.f_41583_);
    }

    /** Strike with a custom reach time (at least two ticks). */
    @Nullable
    public static TendrilFxEntity strike(ServerPlayer player, ServerLevel level, Vec3 target, int reachTicks)
    {
        // Reach is raised to at least 2; hold stays 2, so reach 6 ends the job at now + 8.
        return timedJob(player, level, target, Math.max(2, reachTicks),
                2, 2, ItemStack.f_41583_);
    }

    /** Ends the job of a tendril entity; false if the entity is not a busy arm. */
    public static boolean handOff(ServerLevel level, @Nullable Entity entity)
    {
        // Tendrils that are not busy, and non-tendril entities, are left alone and report false.
        if (entity instanceof TendrilFxEntity arm && arm.hasMantleJob())
        {
            endJob(level, arm);
            return true;
        }
        return false;
    }

    /** The busy arm whose target point is nearest the entity wraps it. */
    public static void noteFixation(ServerPlayer player, Entity target)
    {
        // Picks the busy arm whose target point is nearest the entity, by squared distance, and
        // tags it to wrap that entity; nothing changes when no arm is busy.
        if (player == null || target == null) return;
        ServerLevel level = player.m_284548_();
        TendrilFxEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (!arm.hasMantleJob()) continue;
            double d = arm.getTargetPos().m_82557_(target.m_20182_());
            if (d < best)
            {
                best = d;
                nearest = arm;
            }
        }
        if (nearest != null) nearest.setWrapTarget(target.m_19879_());
    }

    /**
     * Clears the job and restores the resting settings; it does not cancel a scheduled retraction,
     * which returnPersistentArmToRest does first.
     */
    private static void rest(TendrilFxEntity arm)
    {
        arm.clearMantleJob();
        arm.setUseBackOrigin(true);
        arm.setReachTicksOverride(10);
        arm.setRetractStartTick(0);
    }

    /** Cancels a pending retraction and returns the arm to rest. */
    public static void returnPersistentArmToRest(@Nullable TendrilFxEntity arm)
    {
        // Removed arms are ignored; cancelling the retraction first keeps the arm alive after
        // resting.
        if (arm == null || arm.m_213877_()) return;
        arm.cancelRetract();
        rest(arm);
    }

    /** Keeps an existing arm holding a live target, updating its point each call. */
    public static void sustainPersistentGrabArm(@Nullable TendrilFxEntity arm,
                                                @Nullable LivingEntity target,
                                                long now,
                                                boolean wrapTarget)
    {
        // Does nothing for a null arm, a null or dead target, or a removed arm; callers must keep
        // calling it while the grab lasts.
        if (arm == null || target == null || !target.m_6084_() || arm.m_213877_()) return;
        arm.cancelRetract();
        // The target point is the centre of the target's bounding box, taken each call so the arm
        // follows a moving target.
        Vec3 center = target.m_20191_().m_82399_();
        // An existing job keeps its start and only moves its point, so tick measures age from the
        // first grab.
        if (!arm.hasMantleJob()) arm.beginMantleJob(center, now);
        else arm.setTargetPos(center);
        arm.setUseBackOrigin(true);
        arm.setTargetId(target.m_19879_());
        arm.setWrapTarget(wrapTarget ? target.m_19879_() : 0);
        arm.setReachTicksOverride(4);
        arm.setArmKind(2);
    }

    /** Starts a timed strike on a live target with an existing arm. */
    public static void strikePersistentArm(@Nullable TendrilFxEntity arm,
                                           @Nullable LivingEntity target,
                                           long now,
                                           int reachTicks,
                                           int holdTicks)
    {
        // Does nothing for missing or removed arms and missing or dead targets.
        if (arm == null || target == null || !target.m_6084_() || arm.m_213877_()) return;
        arm.cancelRetract();
        // Aims a little above mid-height, at 0.52 of the target's height.
        Vec3 hit = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.52, 0.0);
        // Starting a new job replaces any current one, so the arm's target and timing start over.
        arm.beginMantleJob(hit, now);
        arm.setUseBackOrigin(true);
        arm.setTargetId(target.m_19879_());
        arm.setWrapTarget(0);
        arm.setReachTicksOverride(Math.max(1, reachTicks));
        arm.setArmKind(2);
        arm.endMantleJob(now + Math.max(1, reachTicks) + Math.max(0, holdTicks));
    }

    /** Holds a climbing grip point. A null point returns the arm to rest
     *  without removing it. */
    public static void assignPersistentClimbArm(@Nullable TendrilFxEntity arm, @Nullable Vec3 point, long now)
    {
        // Removed arms are ignored; a pending retraction is cancelled before either branch.
        if (arm == null || arm.m_213877_()) return;
        arm.cancelRetract();
        if (point == null) { returnPersistentArmToRest(arm); return; }
        Vec3 previous = arm.getTargetPos();
        if (!arm.hasMantleJob()) arm.beginMantleJob(point, now);
        else if (previous.m_82557_(point) > 0.02)
        {
            // Animate from the previous grip instead of snapping to the new one.
            arm.setTransitionFrom(previous, arm.f_19797_);
            arm.setTargetPos(point);
        }
        else arm.setTargetPos(point);
        arm.setUseBackOrigin(true);
        arm.setTargetId(0);
        arm.setWrapTarget(0);
        arm.setReachTicksOverride(5);
        arm.setArmKind(4);
        // The end is pushed to now + 200 on each call; if calls stop, tick rests the arm after
        // that.
        arm.endMantleJob(now + 200L);
    }

    /** Short brace against a point for a launch; any current job is reset first. */
    public static void bracePersistentLaunchArm(@Nullable TendrilFxEntity arm, @Nullable Vec3 point, long now)
    {
        // Needs a point; resting a busy arm first clears its old job before the new 8-tick brace
        // starts.
        if (arm == null || point == null || arm.m_213877_()) return;
        arm.cancelRetract();
        if (arm.hasMantleJob()) rest(arm);
        arm.beginMantleJob(point, now);
        arm.setUseBackOrigin(true);
        arm.setTargetId(0);
        arm.setWrapTarget(0);
        arm.setReachTicksOverride(2);
        arm.setArmKind(2);
        arm.endMantleJob(now + 8L);
    }

    /** Sends personality arms to a point. While furled, temporary arms are
     *  spawned and tracked until their expiry. */
    public static List<TendrilFxEntity> beginPersonalityPrimaryJobs(ServerPlayer player,
                                                                    ServerLevel level,
                                                                    SymbioteProfile profile,
                                                                    Vec3 target,
                                                                    int requested,
                                                                    int holdTicks)
    {
        // Hidden or unbonded hosts and unreachable points get an empty list before any arm is used
        // or spawned.
        if (player == null || profile == null || !profile.stage.isBonded() || manifestationBlocked(player, profile)) return List.of();
        if (!TendrilPathing.canReach(player, target)) return List.of();
        // Clamps between 1 and the personality limit, so a predator requesting 20 gets 10.
        int count = Math.max(1, Math.min(personalityArmLimit(player), requested));
        long now = level.m_46467_();
        // For a furled unified Vael mantle a lease is noted and the primaries are opened; that
        // unfurls the profile, so the open-mantle branch below normally handles the job.
        if (usesUnifiedVaelPrimaries(player, profile) && profile.mantleFurled)
        {
            // Vael opens its unified primaries for the job.
            boolean autoOpened = profile.mantleFurled;
            SymbioteTentacleAutonomy.noteVaelPrimaryLease(player, Math.max(40L, holdTicks + 30L), autoOpened);
            ensureUnifiedVaelPrimaries(player, level, profile, profile.passiveAttackEnabled);
        }
        // With the mantle out, only idle settled arms are sent and nothing is spawned; reach is 16
        // ticks for Vharaxis and 8 otherwise, and the job ends at now + max(24, holdTicks).
        if (!profile.mantleFurled)
        {
            List<TendrilFxEntity> available = availablePrimaryArms(player, level);
            int actual = Math.min(count, available.size());
            List<TendrilFxEntity> used = new ArrayList<>(actual);
            for (int i = 0; i < actual; i++)
            {
                TendrilFxEntity arm = available.get(i);
                arm.setUseBackOrigin(true);
                arm.beginMantleJob(target, now);
                arm.setReachTicksOverride(SymbioteVariant.forPlayer(player) == SymbioteVariant.VHARAXIS ? 16 : 8);
                arm.endMantleJob(now + Math.max(24, holdTicks));
                used.add(arm);
            }
            return used;
        }

        // Vharaxis borrows idle defense arms before spawning new ones.
        if (SymbioteVariant.forPlayer(player) == SymbioteVariant.VHARAXIS)
        {
            // Furled Vharaxis first takes idle guards from the defense list without spawning; if
            // even one is found, only borrowed arms are used.
            List<Integer> defenseIds = DEFENSE_PRIMARY.getOrDefault(player.m_20148_(), List.of());
            List<TendrilFxEntity> borrowed = new ArrayList<>(count);
            for (int id : defenseIds)
            {
                Entity raw = level.m_6815_(id);
                if (!(raw instanceof TendrilFxEntity arm) || arm.m_213877_()
                        || arm.isRetracting() || arm.hasMantleJob()) continue;
                arm.setUseBackOrigin(true);
                arm.beginMantleJob(target, now);
                arm.setReachTicksOverride(16);
                arm.endMantleJob(now + Math.max(24, holdTicks));
                borrowed.add(arm);
                if (borrowed.size() >= count) break;
            }
            if (!borrowed.isEmpty()) return borrowed;
        }

        List<TendrilFxEntity> used = new ArrayList<>(count);
        Map<Integer, Long> temp = PERSONALITY_PRIMARY.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
        // In manual solo mode only the idle solo arm may act and count drops to 1; a busy or dead
        // solo arm means no arms are used and nothing is spawned.
        Integer soloId = SOLO_PRIMARY.get(player.m_20148_());
        boolean manualSingleMode = soloId != null;
        if (soloId != null)
        {
            Entity e = level.m_6815_(soloId);
            if (e instanceof TendrilFxEntity arm && !arm.m_213877_() && !arm.isRetracting() && !arm.hasMantleJob())
            {
                arm.setUseBackOrigin(true);
                used.add(arm);
            }
        }
        if (manualSingleMode)
        {
            if (used.isEmpty()) return List.of();
            count = 1;
        }
        int[] allowedSlots = mantleSlots(player);
        Set<Integer> occupiedSlots = new HashSet<>();
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (!arm.isRetracting()) occupiedSlots.add(arm.getMantleSlot());
        }
        List<Integer> openSlots = new ArrayList<>();
        for (int slot : allowedSlots)
        {
            if (!occupiedSlots.contains(slot)) openSlots.add(slot);
        }
        Collections.shuffle(openSlots, new Random(player.m_217043_().m_188505_()));
        int openIndex = 0;
        // Spawns temporary arms into shuffled free slots until count is met or free slots run out.
        while (used.size() < count && openIndex < openSlots.size())
        {
            int slot = openSlots.get(openIndex++);
            if (!occupiedSlots.add(slot)) continue;
            TendrilFxEntity arm = spawnTrackedMantleArm(level, player, profile.strain, slot);
            if (arm != null)
            {
                arm.setUseBackOrigin(true);
                used.add(arm);
                temp.put(arm.m_19879_(), now + Math.max(40, holdTicks) + 20L + 8L);
            }
        }
        // Every chosen arm gets the same job settings, including arms just spawned above.
        for (TendrilFxEntity arm : used)
        {
            arm.setUseBackOrigin(true);
            arm.beginMantleJob(target, now);
            arm.setReachTicksOverride(SymbioteVariant.forPlayer(player) == SymbioteVariant.VHARAXIS ? 16 : 8);
            arm.endMantleJob(now + Math.max(24, holdTicks));
            // The solo arm gets no expiry because SOLO_PRIMARY already keeps it; others expire at
            // now + max(40, holdTicks) + 28, for example now + 88 with holdTicks 60, while the job
            // itself ends at now + 60.
            if (soloId == null || arm.m_19879_() != soloId)
            {
                temp.put(arm.m_19879_(), now + Math.max(40, holdTicks) + 20L + 8L);
            }
        }
        return used;
    }

    /** Keeps the desired number of helper arms alive while furled. Unified Vael
     *  primaries drop their helper role instead. */
    public static void ensureHelperPrimaries(ServerPlayer player, ServerLevel level,
                                             SymbioteProfile profile, int desired)
    {
        // Keeps the helper list for a furled mantle at the desired size, pruning dead ids, marking
        // helpers, retracting idle extras and spawning into free slots. Callers may run it every
        // tick.
        if (player == null || profile == null || !profile.stage.isBonded() || manifestationBlocked(player, profile)) return;
        // Unified Vael has no separate helpers: any stored helper ids are dropped and their helper
        // look cleared.
        if (usesUnifiedVaelPrimaries(player, profile))
        {
            List<Integer> stale = HELPER_PRIMARY.remove(player.m_20148_());
            if (stale != null)
            {
                for (int id : stale)
                {
                    Entity e = level.m_6815_(id);
                    if (e instanceof TendrilFxEntity arm && !arm.isRetracting()) arm.setHelperVisual(false);
                }
            }
            return;
        }
        if (!profile.mantleFurled) return;
        // Clamps between 1 and the helper limit; an Agent host asking for 3 gets 1.
        desired = Math.max(1, Math.min(helperArmLimit(player), desired));
        UUID ownerId = player.m_20148_();
        List<Integer> owned = HELPER_PRIMARY.computeIfAbsent(ownerId, key -> new ArrayList<>());
        // Removed, missing or retracting helpers leave the list before counting, so they are
        // replaced below.
        owned.removeIf(helperId ->
        {
            Entity candidateEntity = level.m_6815_(helperId);
            return !(candidateEntity instanceof TendrilFxEntity candidateArm)
                    || candidateArm.m_213877_() || candidateArm.isRetracting();
        });
        for (int id : owned)
        {
            Entity e = level.m_6815_(id);
            if (e instanceof TendrilFxEntity arm) arm.setHelperVisual(true);
        }

        // Retract idle helpers above the desired count.
        int neededOwned = desired;
        // Extras are checked from the end of the list; a busy extra stays listed, so the list can
        // hold more than desired until its job ends.
        for (int i = owned.size() - 1; i >= neededOwned; i--)
        {
            Entity e = level.m_6815_(owned.get(i));
            if (e instanceof TendrilFxEntity arm && !arm.hasMantleJob())
            {
                arm.beginRetract(20);
                owned.remove(i);
            }
        }

        int[] allowedSlots = mantleSlots(player);
        Set<Integer> occupied = new HashSet<>();
        for (TendrilFxEntity arm : mantleArms(level, ownerId, player.m_20182_()))
        {
            if (!arm.isRetracting()) occupied.add(arm.getMantleSlot());
        }
        List<Integer> openSlots = new ArrayList<>();
        for (int slot : allowedSlots)
        {
            if (!occupied.contains(slot)) openSlots.add(slot);
        }
        // Free slots are shuffled so new helpers take random slots from the variant's set.
        Collections.shuffle(openSlots, new Random(player.m_217043_().m_188505_()));
        int openIndex = 0;
        while (owned.size() < neededOwned && openIndex < openSlots.size())
        {
            int slot = openSlots.get(openIndex++);
            if (!occupied.add(slot)) continue;
            TendrilFxEntity arm = spawnTrackedMantleArm(level, player, profile.strain, slot);
            if (arm != null)
            {
                arm.setUseBackOrigin(true);
                arm.setHelperVisual(true);
                owned.add(arm.m_19879_());
            }
        }
        // An empty list is removed from the map, so a later getOrDefault sees nothing.
        if (owned.isEmpty()) HELPER_PRIMARY.remove(ownerId);
    }

    /** Retracts the first idle helper and spawns a replacement in a different
     *  free slot. */
    public static boolean rotateHelperPrimary(ServerPlayer player, ServerLevel level,
                                              SymbioteProfile profile)
    {
        // Moves the first helper to a different free slot: the old arm retracts and a new helper
        // spawns at the head of the list. It returns true only when a replacement was spawned.
        if (player == null || profile == null || !profile.stage.isBonded() || manifestationBlocked(player, profile)) return false;
        if (usesUnifiedVaelPrimaries(player, profile)) return false;
        if (!profile.mantleFurled) return false;
        UUID ownerId = player.m_20148_();
        List<Integer> owned = HELPER_PRIMARY.get(ownerId);
        // Math.min(1, limit) is 1 for every limit helperArmLimit returns, so with no helpers one
        // is created and the call reports false.
        if (owned == null || owned.isEmpty()) { ensureHelperPrimaries(player, level, profile, Math.min(1, helperArmLimit(player))); return false; }
        owned.removeIf(id ->
        {
            Entity e = level.m_6815_(id);
            return !(e instanceof TendrilFxEntity arm) || arm.m_213877_() || arm.isRetracting();
        });
        if (owned.isEmpty()) { HELPER_PRIMARY.remove(ownerId); ensureHelperPrimaries(player, level, profile, Math.min(1, helperArmLimit(player))); return false; }
        Entity currentEntity = level.m_6815_(owned.get(0));
        // Only an idle first helper is rotated; a busy one makes the call return false without
        // changes.
        if (!(currentEntity instanceof TendrilFxEntity current) || current.isRetracting() || current.hasMantleJob())
        {
            return false;
        }

        int oldSlot = current.getMantleSlot();
        int[] allowedSlots = mantleSlots(player);
        Set<Integer> occupied = new HashSet<>();
        for (TendrilFxEntity arm : mantleArms(level, ownerId, player.m_20182_()))
        {
            // The current arm's own slot is left out here, and oldSlot is excluded separately
            // below, so the replacement always lands elsewhere.
            if (!arm.isRetracting() && arm.m_19879_() != current.m_19879_()) occupied.add(arm.getMantleSlot());
        }
        List<Integer> choices = new ArrayList<>();
        for (int slot : allowedSlots) if (slot != oldSlot && !occupied.contains(slot)) choices.add(slot);
        if (choices.isEmpty()) return false;
        Collections.shuffle(choices, new Random(player.m_217043_().m_188505_()));
        // The old helper starts retracting and leaves the list before the spawn; if the spawn
        // fails, the helper list is one shorter.
        current.beginRetract(20);
        owned.remove(0);
        TendrilFxEntity replacement = spawnTrackedMantleArm(level, player, profile.strain, choices.get(0));
        if (replacement == null) return false;
        replacement.setUseBackOrigin(true);
        replacement.setHelperVisual(true);
        // Putting the replacement first means the next rotation moves it again.
        owned.add(0, replacement.m_19879_());
        return true;
    }

    /** Dispatch idle helpers for a temporary point job. */
    public static List<TendrilFxEntity> beginHelperPrimaryJobs(ServerPlayer player,
                                                               ServerLevel level,
                                                               SymbioteProfile profile,
                                                               Vec3 target,
                                                               int requested,
                                                               int holdTicks)
    {
        // Sends up to the helper limit of idle arms to a point briefly; which arms are candidates
        // depends on the mantle state.
        if (player == null || profile == null || !profile.stage.isBonded()) return List.of();
        if (!TendrilPathing.canReach(player, target)) return List.of();
        int count = Math.max(1, Math.min(helperArmLimit(player), requested));
        List<TendrilFxEntity> candidates = new ArrayList<>();
        // Unified Vael takes a lease and opens its primaries, then uses idle primaries like an
        // open mantle.
        if (usesUnifiedVaelPrimaries(player, profile))
        {
            boolean autoOpened = profile.mantleFurled;
            SymbioteTentacleAutonomy.noteVaelPrimaryLease(player, Math.max(40L, holdTicks + 30L), autoOpened);
            ensureUnifiedVaelPrimaries(player, level, profile, profile.passiveAttackEnabled);
            candidates.addAll(availablePrimaryArms(player, level));
        }
        else if (profile.mantleFurled)
        {
            // Furled non-Vael hosts top up helpers first and then use only the idle ones.
            ensureHelperPrimaries(player, level, profile, count);
            List<Integer> ids = HELPER_PRIMARY.getOrDefault(player.m_20148_(), List.of());
            for (int id : ids)
            {
                Entity e = level.m_6815_(id);
                if (e instanceof TendrilFxEntity arm && !arm.isRetracting() && !arm.hasMantleJob())
                    candidates.add(arm);
            }
        }
        else candidates.addAll(availablePrimaryArms(player, level));
        if (candidates.isEmpty()) return List.of();
        Collections.shuffle(candidates, new Random(player.m_217043_().m_188505_()));
        int actual = Math.min(count, candidates.size());
        List<TendrilFxEntity> used = new ArrayList<>(actual);
        long now = level.m_46467_();
        for (int i = 0; i < actual; i++)
        {
            TendrilFxEntity arm = candidates.get(i);
            arm.setUseBackOrigin(true);
            arm.beginMantleJob(target, now);
            arm.setReachTicksOverride(5);
            // Helpers reach in 5 ticks and hold until now + max(12, holdTicks).
            arm.endMantleJob(now + Math.max(12, holdTicks));
            used.add(arm);
        }
        return used;
    }

    /** Converts live arms into passive-defense guards, retracting idle extras. */
    public static void morphToGuard(ServerPlayer player, ServerLevel level, SymbioteProfile profile)
    {
        // Re-roles live arms as guards without moving them between slots. Each guard gets mood
        // 0x20, plus 0x40 for Vharaxis, plus a role index from defenseIndexCodes; arms beyond the
        // limit retract when idle.
        if (player == null || profile == null) return;
        if (usesUnifiedVaelPrimaries(player, profile))
        {
            ensureUnifiedVaelPrimaries(player, level, profile, true);
            return;
        }
        UUID owner = player.m_20148_();
        List<Integer> converted = new ArrayList<>();
        int[] codes = defenseIndexCodes(player);
        int limit = Math.min(passiveDefenseArmLimit(player), codes.length);
        // Both lists are taken out of the maps so their ids become candidates and do not stay in
        // two roles.
        List<Integer> prior = DEFENSE_PRIMARY.remove(owner);
        List<Integer> helpers = HELPER_PRIMARY.remove(owner);

        // Prefer existing guards, then helpers, then any other live arm. Slots
        // are kept; only the role changes.
        LinkedHashSet<Integer> candidates = new LinkedHashSet<>();
        if (prior != null) candidates.addAll(prior);
        if (helpers != null) candidates.addAll(helpers);
        for (TendrilFxEntity arm : mantleArms(level, owner, player.m_20182_()))
        {
            if (!arm.isRetracting()) candidates.add(arm.m_19879_());
        }
        for (int id : candidates)
        {
            Entity e = level.m_6815_(id);
            if (!(e instanceof TendrilFxEntity arm) || arm.isRetracting()) continue;
            // Once the limit is reached, remaining idle arms retract; busy ones keep their job but
            // are not listed as guards.
            if (converted.size() >= limit)
            {
                if (!arm.hasMantleJob()) arm.beginRetract(20);
                continue;
            }
            // The transition starts from the arm's current endpoint so the role change animates.
            arm.setTransitionFrom(arm.currentServerEndpoint(), arm.f_19797_);
            arm.setHelperVisual(false);
            arm.setUseBackOrigin(true);
            // With limit 3 the codes are {0, 3, 6}, so the first three arms get moods 0x20, 0x23
            // and 0x26 (0x60, 0x63 and 0x66 for Vharaxis).
            int roleIndex = codes[converted.size()];
            arm.setMantleMood(0x20
                    | (SymbioteVariant.forPlayer(player) == SymbioteVariant.VHARAXIS ? 0x40 : 0)
                    | roleIndex);
            converted.add(id);
        }
        DEFENSE_PRIMARY.put(owner, converted);
        // With passive attack on, missing guards are spawned; ensurePassiveDefensePrimaries acts
        // only while the mantle is furled.
        if (profile.passiveAttackEnabled) ensurePassiveDefensePrimaries(player, level, profile);
    }
    /**
     * Re-roles live arms as helpers (previous helpers first, then guards, then any live arm),
     * retracts idle extras, ends passive defense and furls the mantle. It finishes with
     * ensureHelperPrimaries to spawn any shortfall.
     */
    public static void morphToHelper(ServerPlayer player, ServerLevel level,
                                     SymbioteProfile profile, int desired)
    {
        if (player == null || profile == null) return;
        UUID owner = player.m_20148_();
        int count = Math.max(1, Math.min(helperArmLimit(player), desired));
        List<Integer> existingHelpers = HELPER_PRIMARY.remove(owner);
        List<Integer> guards = DEFENSE_PRIMARY.remove(owner);
        List<Integer> converted = new ArrayList<>();
        LinkedHashSet<Integer> candidates = new LinkedHashSet<>();
        if (existingHelpers != null) candidates.addAll(existingHelpers);
        if (guards != null) candidates.addAll(guards);
        for (TendrilFxEntity arm : mantleArms(level, owner, player.m_20182_()))
        {
            if (!arm.isRetracting()) candidates.add(arm.m_19879_());
        }
        for (int id : candidates)
        {
            Entity e = level.m_6815_(id);
            if (!(e instanceof TendrilFxEntity arm) || arm.isRetracting()) continue;
            if (converted.size() >= count)
            {
                if (!arm.hasMantleJob()) arm.beginRetract(20);
                continue;
            }
            arm.setTransitionFrom(arm.currentServerEndpoint(), arm.f_19797_);
            arm.setMantleMood(0);
            arm.setHelperVisual(true);
            arm.setUseBackOrigin(true);
            converted.add(id);
        }
        HELPER_PRIMARY.put(owner, converted);
        // Dropping the attack time and clearing SymbiotePassiveDefense stops guard behaviour at
        // once, since the arms no longer carry guard moods.
        LAST_DEFENSE_ATTACK.remove(owner);
        SymbiotePassiveDefense.clear(player, level);
        profile.mantleFurled = true;
        ensureHelperPrimaries(player, level, profile, count);
    }

    /**
     * Drops both role lists, clears helper and guard looks on live arms, unfurls, and lets
     * ensureMantleCount keep, retract or spawn arms to match the variant's slots.
     */
    public static void morphToPrimary(ServerPlayer player, ServerLevel level, SymbioteProfile profile)
    {
        if (player == null || profile == null) return;
        UUID owner = player.m_20148_();
        HELPER_PRIMARY.remove(owner);
        DEFENSE_PRIMARY.remove(owner);
        for (TendrilFxEntity arm : mantleArms(level, owner, player.m_20182_()))
        {
            if (arm.isRetracting()) continue;
            arm.setTransitionFrom(arm.currentServerEndpoint(), arm.f_19797_);
            arm.setHelperVisual(false);
            arm.setMantleMood(0);
        }
        profile.mantleFurled = false;
        ensureMantleCount(player, level, profile);
    }

    /**
     * Retracts listed helpers except the solo arm; the list is removed first, so this runs at most
     * once per stored list.
     */
    public static void clearHelperPrimaries(ServerPlayer player, ServerLevel level)
    {
        if (player == null) return;
        List<Integer> ids = HELPER_PRIMARY.remove(player.m_20148_());
        if (ids == null) return;
        Integer soloId = SOLO_PRIMARY.get(player.m_20148_());
        for (int id : ids)
        {
            if (soloId != null && soloId == id) continue; // the solo arm stays out
            Entity e = level.m_6815_(id);
            if (e instanceof TendrilFxEntity arm && !arm.isRetracting()) arm.beginRetract(20);
        }
    }

    /**
     * arms holds the arms sent to the grab point; temporaryArmIds lists only the arms spawned for
     * this grab, which the caller should pass to releaseGrabTemporary.
     */
    public record GrabReservation(List<TendrilFxEntity> arms, List<Integer> temporaryArmIds) {}

    /**
     * Which side of the player a point lies on, by the same lateral test beginJob uses: -1 left
     * (the side of even mantle slots), +1 right (odd slots), 0 when it is nearly straight ahead
     * or behind.
     */
    public static int grabSide(ServerPlayer player, Vec3 target)
    {
        // Example: at yaw 0 the lateral axis is (1, 0), so a target 1 block toward positive x
        // gives lateral 1 and returns +1, while 0.2 gives 0.
        if (player == null || target == null) return 0;
        float yawRad = (float) Math.toRadians(player.m_146908_());
        double lateral = (target.f_82479_ - player.m_20185_()) * Math.cos(yawRad)
                + (target.f_82481_ - player.m_20189_()) * Math.sin(yawRad);
        // A quarter block either way counts as centred.
        if (lateral < -0.25) return -1;
        if (lateral > 0.25) return 1;
        return 0;
    }

    /** A grab with no side preference. */
    public static GrabReservation beginGrabPrimaryJobs(ServerPlayer player, ServerLevel level,
                                                       SymbioteProfile profile, Vec3 target, int requested)
    {
        // Side 0 keeps the shuffled order with no side preference.
        return beginGrabPrimaryJobs(player, level, profile, target, requested, 0);
    }

    /** Reserves up to five arms for a grab, spawning temporary arms when too few
     *  are available. The temporary ids are returned for later release. Arms on the
     *  given side (-1 left/even slots, +1 right/odd slots, see grabSide) are taken
     *  first; side 0 prefers neither. */
    public static GrabReservation beginGrabPrimaryJobs(ServerPlayer player, ServerLevel level,
                                                       SymbioteProfile profile, Vec3 target, int requested, int side)
    {
        // A non-positive request or an unreachable point returns an empty reservation before any
        // spawning.
        if (player == null || profile == null || requested <= 0) return new GrabReservation(List.of(), List.of());
        if (!TendrilPathing.canReach(player, target)) return new GrabReservation(List.of(), List.of());

        // Grab slots number 10 for Apex, 6 for Vharaxis and 5 otherwise, independent of
        // mantleSlots.
        int totalSlots = ApexState.isApex(player)
                ? 10
                : (SymbioteVariant.forPlayer(player) == SymbioteVariant.VHARAXIS ? VHARAXIS_ARM_COUNT : 5);
        // Grabs never use more than five arms: requesting 8 gives 5 for every variant, and
        // requesting 0 was already refused.
        int wanted = Math.min(Math.max(1, requested), Math.min(5, totalSlots));
        List<Integer> spawned = new ArrayList<>();
        List<TendrilFxEntity> available = availableCombatPrimaryArms(player, level);
        if (available.size() < wanted)
        {
            // Fill the shortfall with temporary arms in random free slots.
            Set<Integer> occupied = new HashSet<>();
            for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
            {
                if (!arm.isRetracting()) occupied.add(arm.getMantleSlot());
            }
            // Temporary grab arms join GRAB_PRIMARY so maintainFurledPrimaries keeps them until
            // releaseGrabTemporary or a clear.
            Set<Integer> tracked = GRAB_PRIMARY.computeIfAbsent(player.m_20148_(), id -> new HashSet<>());
            // The loop ends once enough arms exist or the occupied set reaches totalSlots; slots
            // already taken are retried with a new random pick.
            while (available.size() < wanted && occupied.size() < totalSlots)
            {
                int slot = player.m_217043_().m_188503_(Math.max(1, totalSlots));
                if (!occupied.add(slot)) continue;
                TendrilFxEntity arm = spawnTrackedMantleArm(level, player, profile.strain, slot);
                if (arm == null) continue;
                arm.setUseBackOrigin(true);
                tracked.add(arm.m_19879_());
                spawned.add(arm.m_19879_());
                available.add(arm);
            }
        }
        // Any spawned ids are still returned so the caller can release them even when no arm is
        // usable.
        if (available.isEmpty()) return new GrabReservation(List.of(), spawned);
        Collections.shuffle(available, new Random(player.m_217043_().m_188505_()));
        // A stable sort keeps the shuffled order within each group, arms on the wanted side first.
        if (side != 0) available.sort(Comparator.comparingInt(a -> ((a.getMantleSlot() & 1) == 0) == (side < 0) ? 0 : 1));
        // No reach, end or kind is set here; the caller fills those in for the grab.
        int actual = Math.min(wanted, available.size());
        List<TendrilFxEntity> used = new ArrayList<>(actual);
        long now = level.m_46467_();
        for (int i = 0; i < actual; i++)
        {
            TendrilFxEntity arm = available.get(i);
            arm.beginMantleJob(target, now);
            // Keeps any scheduled retraction at least 320 ticks past the arm's current f_19797_.
            int keepAlive = arm.f_19797_ + 320;
            if (arm.getScheduledRetractTick() > 0 && arm.getScheduledRetractTick() < keepAlive)
            {
                arm.scheduleRetract(keepAlive);
            }
            used.add(arm);
        }
        return new GrabReservation(used, spawned);
    }

    /**
     * Retracts the given temporary arms and stops tracking them; the owner's grab set is removed
     * once it is empty.
     */
    public static void releaseGrabTemporary(UUID ownerId, ServerLevel level, List<Integer> temporaryIds)
    {
        if (temporaryIds == null || temporaryIds.isEmpty()) return;
        Set<Integer> tracked = GRAB_PRIMARY.get(ownerId);
        for (int id : temporaryIds)
        {
            if (tracked != null) tracked.remove(id);
            Entity e = level.m_6815_(id);
            if (e instanceof TendrilFxEntity arm && !arm.isRetracting()) arm.beginRetract(20);
        }
        if (tracked != null && tracked.isEmpty()) GRAB_PRIMARY.remove(ownerId);
    }

    /** True while a manually toggled solo arm is alive. */
    public static boolean isSinglePrimaryMode(ServerPlayer player, ServerLevel level)
    {
        // The check goes through singlePrimaryArm, so it also removes a dead solo entry.
        return singlePrimaryArm(player, level) != null;
    }

    /** The live solo arm, or null; a dead entry is dropped. */
    @Nullable
    public static TendrilFxEntity singlePrimaryArm(ServerPlayer player, ServerLevel level)
    {
        // Only SOLO_PRIMARY is cleared for a dead arm; SOLO_SET is cleared by
        // maintainFurledPrimaries, toggleSinglePrimary and onLogout.
        if (player == null) return null;
        Integer id = SOLO_PRIMARY.get(player.m_20148_());
        if (id == null) return null;
        Entity e = level.m_6815_(id);
        if (e instanceof TendrilFxEntity arm && !arm.m_213877_() && !arm.isRetracting()) return arm;
        SOLO_PRIMARY.remove(player.m_20148_());
        return null;
    }

    /** Spawns the lower climbing arms in slots 2 and 3 if missing. */
    public static void ensureBottomAClimbingSet(ServerPlayer player, ServerLevel level,
                                                SymbioteProfile profile)
    {
        // Fills slots 2 and 3 without checking furl state or hiding; spawnTrackedMantleArm reuses
        // a healthy arm and removes a retracting one in the slot.
        if (player == null || profile == null || !profile.stage.isBonded()) return;
        boolean slot2 = false, slot3 = false;
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (arm.isRetracting()) continue;
            if (arm.getMantleSlot() == 2) slot2 = true;
            else if (arm.getMantleSlot() == 3) slot3 = true;
        }
        if (!slot2) spawnTrackedMantleArm(level, player, profile.strain, 2);
        if (!slot3) spawnTrackedMantleArm(level, player, profile.strain, 3);
    }

    public static boolean hasBottomAClimbingSet(ServerPlayer player, ServerLevel level)
    {
        // Both lower slots must hold a non-retracting arm for this to be true.
        boolean slot2 = false, slot3 = false;
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (arm.isRetracting()) continue;
            if (arm.getMantleSlot() == 2) slot2 = true;
            else if (arm.getMantleSlot() == 3) slot3 = true;
        }
        return slot2 && slot3;
    }

    /** Live arm in mantle slot 2 + climbSlot (climbSlot 0 or 1), or null. */
    @Nullable
    public static TendrilFxEntity bottomAArmForClimbing(ServerPlayer player, ServerLevel level, int climbSlot)
    {
        // Only 0 and 1 are valid; other values return null without searching.
        if (climbSlot < 0 || climbSlot > 1) return null;
        int mantleSlot = 2 + climbSlot;
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (arm.getMantleSlot() == mantleSlot && !arm.isRetracting())
            {
                return arm;
            }
        }
        return null;
    }

    /** Sets passive attack mode without user messages. */
    public static void setPassiveAttackModeAutonomous(ServerPlayer player,
                                                      ServerLevel level,
                                                      SymbioteProfile profile,
                                                      boolean enabled)
    {
        // Changes passive attack without messages. Unified Vael stores the flag and only persists
        // and syncs on a real change; other hosts return early when the flag is unchanged.
        if (player == null || profile == null || !profile.stage.isBonded()) return;
        boolean vaelUnified = usesUnifiedVaelPrimaries(player, profile);
        if (vaelUnified)
        {
            boolean changed = profile.passiveAttackEnabled != enabled;
            profile.passiveAttackEnabled = enabled;
            if (enabled)
            {
                boolean autoOpened = profile.mantleFurled;
                // Enabling opens the primaries under a 40-tick lease; disabling only clears guard
                // looks and passive defense, so the arms stay out.
                SymbioteTentacleAutonomy.noteVaelPrimaryLease(player, 40L, autoOpened);
                ensureUnifiedVaelPrimaries(player, level, profile, true);
            }
            else
            {
                clearUnifiedVaelGuardVisuals(player, level);
                SymbiotePassiveDefense.clear(player, level);
            }
            if (changed)
            {
                SymbioteTracker.get(level).persist(player);
                ModNetwork.syncToPlayer(level, player);
            }
            return;
        }
        if (profile.passiveAttackEnabled == enabled) return;
        profile.passiveAttackEnabled = enabled;
        if (enabled)
        {
            // Enabling furls the mantle, retracts every arm through dismiss, and spawns fresh
            // guards; spawnTrackedMantleArm removes any retracting arm in a slot it reuses.
            profile.mantleFurled = true;
            dismiss(player, level);
            ensurePassiveDefensePrimaries(player, level, profile);
        }
        else clearPassiveDefensePrimaries(player, level);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    public static void togglePassiveAttackMode(ServerPlayer player, ServerLevel level, SymbioteProfile profile)
    {
        // The same switch as setPassiveAttackModeAutonomous but refused while dormant, with
        // control handed to the player and a message sent.
        if (player == null || profile == null || !profile.stage.isBonded() || profile.isDormant(level.m_46467_())) return;
        // Autonomy yields before the flag flips, and the manual choice is then recorded with the
        // new value.
        SymbioteTentacleAutonomy.yieldToManualTentacleControl(player, level, profile);
        profile.passiveAttackEnabled = !profile.passiveAttackEnabled;
        SymbioteTentacleAutonomy.noteManualGChoice(player, profile.passiveAttackEnabled);
        if (usesUnifiedVaelPrimaries(player, profile))
        {
            if (profile.passiveAttackEnabled)
            {
                ensureUnifiedVaelPrimaries(player, level, profile, true);
                ModNetwork.sendGuiMessage(player, "Vael's Primary tentacles guard us.");
            }
            else
            {
                clearUnifiedVaelGuardVisuals(player, level);
                SymbiotePassiveDefense.clear(player, level);
                ModNetwork.sendGuiMessage(player, "Vael's Primary tentacles leave guard stance.");
            }
            SymbioteTracker.get(level).persist(player);
            ModNetwork.syncToPlayer(level, player);
            return;
        }
        if (profile.passiveAttackEnabled)
        {
            profile.mantleFurled = true;
            dismiss(player, level);
            ensurePassiveDefensePrimaries(player, level, profile);
            // The message is chosen from the guard count: 7, 6, 5 and 2 each have their own text
            // and any other count gets the last one.
            int defenseCount = passiveDefenseArmLimit(player);
            ModNetwork.sendGuiMessage(player,
                    defenseCount == 7 ? "Seven tentacles hunt threats."
                            : defenseCount == 6 ? "Six tentacles hunt the strongest threats."
                            : defenseCount == 5 ? "Five royal tentacles control the field."
                            : defenseCount == 2 ? "Two tentacles guard us." : "Three tentacles hunt threats.");
        }
        else
        {
            clearPassiveDefensePrimaries(player, level);
            ModNetwork.sendGuiMessage(player, "Passive attack tentacles retreat.");
        }
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /** Keeps the passive-defense arm set at its limit, each with a distinct
     *  defense index in its mood bits. */
    public static void ensurePassiveDefensePrimaries(ServerPlayer player, ServerLevel level,
                                                     SymbioteProfile profile)
    {
        // Keeps the guard list at the variant's limit for a furled non-Vael mantle, giving each
        // guard a distinct role index; unified Vael is sent to ensureUnifiedVaelPrimaries.
        if (player == null || profile == null || !profile.passiveAttackEnabled || manifestationBlocked(player, profile)) return;
        if (usesUnifiedVaelPrimaries(player, profile))
        {
            ensureUnifiedVaelPrimaries(player, level, profile, true);
            return;
        }
        if (!profile.mantleFurled) return;
        UUID ownerId = player.m_20148_();
        List<Integer> owned = DEFENSE_PRIMARY.computeIfAbsent(ownerId, key -> new ArrayList<>());
        owned.removeIf(defenseId ->
        {
            Entity candidateEntity = level.m_6815_(defenseId);
            return !(candidateEntity instanceof TendrilFxEntity candidateArm)
                    || candidateArm.m_213877_() || candidateArm.isRetracting();
        });

        // Drop guards above the limit; idle ones retract.
        int defenseLimit = passiveDefenseArmLimit(player);
        // Over-limit guards always leave the list, unlike helper trimming; only idle ones retract,
        // so busy extras finish their job and are then unlisted.
        for (int i = owned.size() - 1; i >= defenseLimit; i--)
        {
            Entity e = level.m_6815_(owned.get(i));
            if (e instanceof TendrilFxEntity arm && !arm.hasMantleJob()) arm.beginRetract(20);
            owned.remove(i);
        }
        int[] defenseCodes = defenseIndexCodes(player);
        Set<Integer> allowedDefenseCodes = new HashSet<>();
        for (int code : defenseCodes) allowedDefenseCodes.add(code);
        Set<Integer> defenseIndices = new HashSet<>();
        for (int id : owned)
        {
            Entity e = level.m_6815_(id);
            if (e instanceof TendrilFxEntity arm)
            {
                // The role index is the low three bits of the mood, as written by morphToGuard and
                // the spawn below.
                int index = arm.getMantleMood() & 7;
                // A guard is valid when it is flagged as passive defense, its index is one of this
                // variant's codes, and no earlier guard already took that index; otherwise it gets
                // the first unused code.
                boolean valid = arm.isPassiveDefenseArm()
                        && allowedDefenseCodes.contains(index) && defenseIndices.add(index);
                if (!valid)
                {
                    Integer replacementIndex = null;
                    for (int code : defenseCodes) if (!defenseIndices.contains(code))
                    {
                        replacementIndex = code; break;
                    }
                    // If every code is already taken, the arm keeps its current mood.
                    if (replacementIndex != null)
                    {
                        arm.setMantleMood(0x20 | (SymbioteVariant.forPlayer(player) == SymbioteVariant.VHARAXIS ? 0x40 : 0) | replacementIndex);
                        defenseIndices.add(replacementIndex);
                    }
                }
            }
        }

        int[] allowedSlots = mantleSlots(player);
        Set<Integer> occupied = new HashSet<>();
        for (TendrilFxEntity arm : mantleArms(level, ownerId, player.m_20182_()))
        {
            if (!arm.isRetracting()) occupied.add(arm.getMantleSlot());
        }
        List<Integer> openSlots = new ArrayList<>();
        for (int slot : allowedSlots)
        {
            if (!occupied.contains(slot)) openSlots.add(slot);
        }
        Collections.shuffle(openSlots, new Random(player.m_217043_().m_188505_()));
        int openIndex = 0;
        while (owned.size() < defenseLimit && openIndex < openSlots.size())
        {
            int slot = openSlots.get(openIndex++);
            if (!occupied.add(slot)) continue;
            // The fallback index is replaced by the first unused code. Example: codes {0, 3, 6}
            // with 0 and 6 taken give index 3, so a non-Vharaxis guard spawns with mood 0x23 (35).
            int defenseIndex = defenseCodes[Math.min(owned.size(), defenseCodes.length - 1)];
            for (int code : defenseCodes) if (!defenseIndices.contains(code))
            {
                defenseIndex = code; break;
            }
            int defenseMood = 0x20 | (SymbioteVariant.forPlayer(player) == SymbioteVariant.VHARAXIS ? 0x40 : 0)
                    | defenseIndex;
            // The mood is passed at spawn, and an existing healthy arm in the slot has its mood
            // overwritten instead.
            TendrilFxEntity arm = spawnTrackedMantleArm(level, player, profile.strain, slot, defenseMood);
            if (arm != null)
            {
                arm.setUseBackOrigin(true);
                defenseIndices.add(defenseIndex);
                owned.add(arm.m_19879_());
            }
        }
        if (owned.isEmpty()) DEFENSE_PRIMARY.remove(ownerId);
    }

    public static void clearPassiveDefensePrimaries(ServerPlayer player, ServerLevel level)
    {
        if (player == null) return;
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        // A profile missing from the tracker counts as not unified, so the id-based retraction
        // path runs.
        if (usesUnifiedVaelPrimaries(player, profile))
        {
            DEFENSE_PRIMARY.remove(player.m_20148_());
            LAST_DEFENSE_ATTACK.remove(player.m_20148_());
            SymbiotePassiveDefense.clear(player, level);
            // Unified Vael guards are primaries, so they only lose their guard look and do not
            // retract.
            clearUnifiedVaelGuardVisuals(player, level);
            return;
        }
        // Ids are removed before retraction, so a second call finds nothing to retract.
        List<Integer> ids = DEFENSE_PRIMARY.remove(player.m_20148_());
        LAST_DEFENSE_ATTACK.remove(player.m_20148_());
        SymbiotePassiveDefense.clear(player, level);
        if (ids == null) return;
        for (int id : ids)
        {
            Entity e = level.m_6815_(id);
            if (e instanceof TendrilFxEntity arm && !arm.isRetracting()) arm.beginRetract(20);
        }
    }

    /**
     * Per-tick guard driver: it turns passive attack off when the host is dormant or a non-Vael
     * mantle is open, keeps guards topped up, then strikes threats once the cooldown has passed.
     */
    public static void tickPassiveAttackMode(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now)
    {
        if (player == null || profile == null || !profile.passiveAttackEnabled || manifestationBlocked(player, profile)) return;
        boolean vaelUnified = usesUnifiedVaelPrimaries(player, profile);
        if (profile.isDormant(now) || (!vaelUnified && !profile.mantleFurled))
        {
            // Switching off here also persists, so the disabled state outlives the session.
            profile.passiveAttackEnabled = false;
            clearPassiveDefensePrimaries(player, level);
            SymbioteTracker.get(level).persist(player);
            return;
        }
        if (vaelUnified) ensureUnifiedVaelPrimaries(player, level, profile, true);
        else ensurePassiveDefensePrimaries(player, level, profile);
        // A true result from SymbiotePassiveDefense.tickActive counts as this tick's attack and
        // restarts the cooldown.
        if (SymbiotePassiveDefense.tickActive(player, level, profile, now))
        {
            LAST_DEFENSE_ATTACK.put(player.m_20148_(), now);
            return;
        }

        // The configured cooldown has a floor of 6 ticks before VharaxisEvents adjusts it.
        int cooldown = VharaxisEvents.autonomyCooldown(player, Math.max(6, ApexConfig.i("mantle.autonomyCooldown")));
        // The default of Long.MIN_VALUE / 4 lets the first attack pass, and now - last cannot
        // overflow as it would with Long.MIN_VALUE itself.
        long last = LAST_DEFENSE_ATTACK.getOrDefault(player.m_20148_(), Long.MIN_VALUE / 4L);
        if (now - last < cooldown) return;

        List<TendrilFxEntity> available = new ArrayList<>();
        if (vaelUnified)
        {
            available.addAll(availablePrimaryArms(player, level));
        }
        else
        {
            List<Integer> ids = DEFENSE_PRIMARY.getOrDefault(player.m_20148_(), List.of());
            for (int id : ids)
            {
                Entity e = level.m_6815_(id);
                // Only idle, settled guards with f_19797_ of at least 16 can attack.
                if (e instanceof TendrilFxEntity arm && !arm.isRetracting() && !arm.hasMantleJob() && arm.f_19797_ >= 16)
                    available.add(arm);
            }
        }
        if (available.isEmpty()) return;

        SymbioteVariant activeVariant = SymbioteVariant.forPlayer(player);
        boolean praetyr = activeVariant == SymbioteVariant.PRAETYR;
        boolean vharaxis = activeVariant == SymbioteVariant.VHARAXIS;
        boolean ravok = activeVariant == SymbioteVariant.RAVOK;
        // Ravok always uses 10; otherwise the range is capped at 10. Example: a royal phenotype
        // with mantle.autonomyRange 6 gives min(10, 6 + 2) = 8.
        double range = ravok ? 10.0D
                : Math.min(10.0, praetyr ? ApexConfig.d("praetyr.passiveAttackRange")
                        : Math.max(1.0, ApexConfig.d("mantle.autonomyRange"))
                        + (activeVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL ? 2.0 : 0.0));
        float damage = praetyr ? ApexConfig.f("praetyr.passiveTendrilDamage") : passiveDamage(profile);
        // Vharaxis and Praetyr skip the shared passive-defense routine and always use the direct
        // volley below.
        if (!vharaxis && !praetyr && SymbiotePassiveDefense.tick(player, level, profile, now, available, range, damage))
        {
            LAST_DEFENSE_ATTACK.put(player.m_20148_(), now); return;
        }

        AABB box = player.m_20191_().m_82400_(range);
        // Only Enemy entities count here, unlike nearestThreat, and each must be reachable;
        // Vharaxis also applies its own autonomy filter.
        List<LivingEntity> threats = level.m_6443_(LivingEntity.class, box,
                entity -> entity instanceof Enemy
                        && entity.m_6084_()
                        && entity != player
                        && !entity.m_7307_(player)
                        && TendrilPathing.canReach(player, entity)
                        && (!vharaxis || VharaxisEvents.allowAutonomousTarget(player, entity)));
        if (vharaxis)
        {
            // Highest threat score first; every Vharaxis arm strikes that target.
            threats.sort(Comparator.comparingDouble(
                    (LivingEntity e) -> VharaxisEvents.threatScore(player, e)).reversed());
        }
        else threats.sort(Comparator.comparingDouble(player::m_20280_));
        if (threats.isEmpty()) return;
        Collections.shuffle(available, new Random(player.m_217043_().m_188505_()));
        // Example: 3 free guards and 5 threats with limit 3 give 3 attacks, one arm on each of the
        // three nearest; Vharaxis sends up to 4 arms at the top threat.
        int attacks = vharaxis
                ? Math.min(4, available.size())
                : Math.min(passiveDefenseArmLimit(player), Math.min(available.size(), threats.size()));
        LivingEntity vharaxisTarget = vharaxis ? threats.get(0) : null;
        for (int i = 0; i < attacks; i++)
        {
            TendrilFxEntity arm = available.get(i);
            LivingEntity target = vharaxis ? vharaxisTarget : threats.get(i);
            arm.setUseBackOrigin(true);
            arm.beginMantleJob(target.m_20191_().m_82399_(), now);
            arm.setTargetId(target.m_19879_());
            arm.setWrapTarget(0);
            // Reach is the configured attack reach capped at 3 ticks, and the job ends 3 ticks
            // after that.
            arm.setReachTicksOverride(Math.min(3, ApexConfig.i("mantle.attackReachTicks")));
            arm.setArmKind(2);
            arm.endMantleJob(now + Math.min(3, ApexConfig.i("mantle.attackReachTicks")) + 3L);
            // Vharaxis deals damage once per volley.
            if (!vharaxis || i == 0)
            {
                // Damage lands when the job is assigned, not when the arm arrives; Vharaxis only
                // deals it for the first arm.
                target.m_6469_(level.m_269111_().m_269075_(player), damage);
                // Praetyr also applies MobEffects.f_19610_ for 60 ticks on each hit.
                if (praetyr) target.m_7292_(
                        new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, true, true));
            }
        }
        LAST_DEFENSE_ATTACK.put(player.m_20148_(), now);
    }

    public static void toggleSinglePrimary(ServerPlayer player, ServerLevel level, SymbioteProfile profile)
    {
        // Pressing again while a solo set is alive retracts it; otherwise a new solo set deploys,
        // which needs a furled mantle.
        if (player == null || profile == null || !profile.stage.isBonded() || profile.isDormant(level.m_46467_())) return;
        UUID ownerId = player.m_20148_();

        // A live solo set is retracted by the next toggle.
        Integer existingId = SOLO_PRIMARY.get(ownerId);
        if (existingId != null)
        {
            Entity e = level.m_6815_(existingId);
            if (e instanceof TendrilFxEntity arm && !arm.m_213877_() && !arm.isRetracting())
            {
                arm.beginRetract(20);
                for (int id : SOLO_SET.getOrDefault(ownerId, List.of()))
                {
                    Entity other = level.m_6815_(id);
                    if (other instanceof TendrilFxEntity soloArm && !soloArm.isRetracting()) soloArm.beginRetract(20);
                }
                SOLO_SET.remove(ownerId);
                SOLO_PRIMARY.remove(ownerId);
                ModNetwork.sendGuiMessage(player, soloArmLimit(player) > 1
                        ? "Five tentacles are retracting."
                        : "One tentacle is retracting.");
                return;
            }
            // A dead or retracting solo entry is dropped and the call goes on to deploy a new set.
            SOLO_PRIMARY.remove(ownerId);
        }

        // With the mantle open every slot is already filled, so only a message is sent.
        if (!profile.mantleFurled)
        {
            ModNetwork.sendGuiMessage(player, "All of the tentacles are already deployed.");
            return;
        }
        int[] allowedSlots = mantleSlots(player);
        int deploy = soloArmLimit(player);
        Set<Integer> occupied = new HashSet<>();
        for (TendrilFxEntity existing : mantleArms(level, ownerId, player.m_20182_()))
        {
            if (!existing.isRetracting()) occupied.add(existing.getMantleSlot());
        }
        List<Integer> openSlots = new ArrayList<>();
        for (int slot : allowedSlots) if (!occupied.contains(slot)) openSlots.add(slot);
        Collections.shuffle(openSlots, new Random(player.m_217043_().m_188505_()));
        TendrilFxEntity first = null;
        List<Integer> soloIds = new ArrayList<>();
        // Deploys up to soloArmLimit arms into shuffled free slots; fewer spawn if free slots run
        // short.
        for (int i = 0; i < deploy && i < openSlots.size(); i++)
        {
            int slot = openSlots.get(i);
            if (!occupied.add(slot)) continue;
            TendrilFxEntity arm = spawnTrackedMantleArm(level, player, profile.strain, slot);
            if (arm != null && first == null) first = arm;
            if (arm != null) soloIds.add(arm.m_19879_());
        }
        if (first != null)
        {
            // The first spawned arm is recorded as the solo arm, and every spawned arm as the solo set.
            SOLO_PRIMARY.put(ownerId, first.m_19879_());
            SOLO_SET.put(ownerId, soloIds);
            ModNetwork.sendGuiMessage(player, soloArmLimit(player) > 1
                    ? "Five tentacles are deploying."
                    : "One tentacle is deploying.");
        }
    }

    /** While furled, only solo, personality, helper, defense, grab and
     *  requested climbing arms stay; every other arm retracts. */
    public static void maintainFurledPrimaries(ServerPlayer player, ServerLevel level,
                                               SymbioteProfile profile, long now)
    {
        // Runs while furled: an arm stays only if it is the solo arm or in the solo set, has an
        // unexpired personality entry, is a helper, guard or grab arm, or is a climbing primary
        // during a climb request. All other arms retract, and tick then tidies jobs.
        Integer soloId = SOLO_PRIMARY.get(player.m_20148_());
        // The solo set counts only while a solo arm id is stored.
        List<Integer> soloSetIds = soloId == null ? List.of() : SOLO_SET.getOrDefault(player.m_20148_(), List.of());
        Map<Integer, Long> temp = PERSONALITY_PRIMARY.get(player.m_20148_());
        List<Integer> helperIds = HELPER_PRIMARY.getOrDefault(player.m_20148_(), List.of());
        List<Integer> defenseIds = DEFENSE_PRIMARY.getOrDefault(player.m_20148_(), List.of());
        Set<Integer> grabIds = GRAB_PRIMARY.getOrDefault(player.m_20148_(), Set.of());
        if (temp != null)
        {
            // Entries are pruned more than 30 ticks after expiry: an expiry of 1000 is removed
            // once now reaches 1031.
            temp.entrySet().removeIf(e -> e.getValue() < now - 20L - 10L);
        }
        boolean soloAlive = false;
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            boolean isSolo = soloId != null && arm.m_19879_() == soloId;
            boolean soloSetAlive = soloSetIds.contains(arm.m_19879_());
            Long personalityExpiry = temp == null ? null : temp.get(arm.m_19879_());
            // After expiry an arm is no longer protected by this entry, so it retracts in the else
            // branch even before its entry is pruned.
            boolean personalityAlive = personalityExpiry != null && now <= personalityExpiry;
            boolean helperAlive = helperIds.contains(arm.m_19879_());
            boolean defenseAlive = defenseIds.contains(arm.m_19879_());
            boolean grabAlive = grabIds.contains(arm.m_19879_());
            boolean climbingPrimary = ClimbingState.isRequested(player) && isClimbingPrimary(player, arm);
            if ((isSolo || soloSetAlive || personalityAlive || helperAlive || defenseAlive || grabAlive || climbingPrimary)
                    && !arm.isRetracting())
            {
                if (isSolo) soloAlive = true;
                arm.refreshOwner(player);
                arm.setStrainOrdinal(profile.strain.ordinal());
                // Idle personality arms start retracting shortly before they expire.
                if (personalityAlive && !climbingPrimary
                        && now >= personalityExpiry - 20L && !arm.hasMantleJob())
                    arm.beginRetract(20);
            }
            else if (!arm.isRetracting()) arm.beginRetract(20);
        }
        // With no live solo arm seen, both solo entries are cleared.
        if (!soloAlive)
        {
            SOLO_PRIMARY.remove(player.m_20148_());
            SOLO_SET.remove(player.m_20148_());
        }
        if (temp != null && temp.isEmpty()) PERSONALITY_PRIMARY.remove(player.m_20148_());
        tick(player, level, profile, now);
    }

    /** Endpoint of an arm currently holding a torch or soul torch. */
    @Nullable
    public static Vec3 heldTorchTip(ServerPlayer player, ServerLevel level)
    {
        // Returns the current endpoint of the first non-retracting arm, in slot order, holding
        // Items.f_42000_ or Items.f_42053_.
        if (player == null) return null;
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (arm.isRetracting()) continue;
            ItemStack held = arm.getHeldItem();
            if (!held.m_41619_() && (held.m_150930_(Items.f_42000_)
                    || held.m_150930_(Items.f_42053_)))
                return arm.currentServerEndpoint();
        }
        return null;
    }

    /** True if any settled, non-retracting arm exists. */
    public static boolean hasUsablePrimary(ServerPlayer player, ServerLevel level)
    {
        // Settled means f_19797_ of at least 16; busy arms still count as usable.
        return mantleArms(level, player.m_20148_(), player.m_20182_()).stream()
                .anyMatch(arm -> !arm.isRetracting() && arm.f_19797_ >= 16);
    }

    /** Climbing slots start at 2 for Vharaxis and at 4 for other variants. */
    private static int climbingMantleSlot(ServerPlayer player, int climbSlot)
    {
        // Vharaxis climbing uses slots 2 to 5 and other variants slots 4 to 7.
        return (SymbioteVariant.forPlayer(player) == SymbioteVariant.VHARAXIS ? 2 : 4)
                + climbSlot;
    }

    private static boolean isClimbingPrimary(ServerPlayer player, TendrilFxEntity arm)
    {
        int slot = arm.getMantleSlot();
        // The slot must also lie within the four climbing slots from climbingMantleSlot.
        return arm.getMode() == 3
                && slot >= climbingMantleSlot(player, 0)
                && slot <= climbingMantleSlot(player, 3);
    }

    /** Spawns any missing arm of the four-arm climbing set. */
    public static void ensureGroupBClimbingSet(ServerPlayer player, ServerLevel level,
                                               SymbioteProfile profile)
    {
        // Fills the four climbing slots without checking furl state; hidden or unbonded hosts get
        // nothing.
        if (player == null || profile == null || !profile.stage.isBonded()
                || manifestationBlocked(player, profile)) return;
        boolean[] found = new boolean[4];
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (arm.isRetracting() || !isClimbingPrimary(player, arm)) continue;
            // The slot offset turns into climbing index 0 to 3; out-of-range offsets are ignored.
            int i = arm.getMantleSlot() - climbingMantleSlot(player, 0);
            if (i >= 0 && i < 4) found[i] = true;
        }
        for (int i = 0; i < 4; i++)
        {
            if (!found[i])
            {
                spawnTrackedMantleArm(level, player,
                        profile.strain, climbingMantleSlot(player, i));
            }
        }
    }

    public static boolean hasFullGroupBSet(ServerPlayer player, ServerLevel level)
    {
        if (player == null) return false;
        boolean[] found = new boolean[4];
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (!isClimbingPrimary(player, arm) || arm.isRetracting()) continue;
            int i = arm.getMantleSlot() - climbingMantleSlot(player, 0);
            if (i >= 0 && i < 4) found[i] = true;
        }
        // All four climbing slots must hold a live arm.
        return found[0] && found[1] && found[2] && found[3];
    }

    @Nullable
    public static TendrilFxEntity groupBArmForClimbing(ServerPlayer player, ServerLevel level, int climbSlot)
    {
        // Climbing indices run from 0 to 3; anything else returns null.
        if (climbSlot < 0 || climbSlot > 3) return null;
        int mantleSlot = climbingMantleSlot(player, climbSlot);
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (arm.getMantleSlot() == mantleSlot && !arm.isRetracting())
            {
                return arm;
            }
        }
        return null;
    }

    /** Toggles the mantle between furled and deployed. */
    public static void hostFurlToggle(ServerPlayer player, ServerLevel level, SymbioteProfile profile)
    {
        // Records a manual choice and flips the furl flag, saving it before the arms change.
        if (profile == null || !profile.stage.isBonded() || manifestationBlocked(player, profile)) return;
        SymbioteTentacleAutonomy.noteManualPrimaryChoice(player);
        profile.mantleFurled = !profile.mantleFurled;
        SymbioteTracker.get(level).persist(player);
        if (profile.mantleFurled)
        {
            dismiss(player, level);
            ModNetwork.sendGuiMessage(player, "Understood. I will keep the tentacles close.");
        }
        else
        {
            // deploy may refuse inside its 10-tick window; the mantle is still marked open, and
            // ensureUp fills it on a later call.
            deploy(player, level, profile, 200);
            ModNetwork.sendGuiMessage(player, "Tentacles out. I am ready.");
        }
    }

    /** Clears all arm roles and retracts every arm. */
    public static void dismiss(ServerPlayer player, ServerLevel level)
    {
        // Drops every role set and retracts every arm, which is softer than hardClear: the arms
        // fade out and the arm cache is kept.
        SOLO_PRIMARY.remove(player.m_20148_());
        PERSONALITY_PRIMARY.remove(player.m_20148_());
        HELPER_PRIMARY.remove(player.m_20148_());
        DEFENSE_PRIMARY.remove(player.m_20148_());
        LAST_DEFENSE_ATTACK.remove(player.m_20148_());
        SymbiotePassiveDefense.clear(player, level);
        GRAB_PRIMARY.remove(player.m_20148_());
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (!arm.isRetracting()) arm.beginRetract(20);
        }
    }

    /** Removes every owned tendril within 128 blocks immediately and clears all
     *  per-owner state. Returns the number removed. */
    public static int hardClear(ServerPlayer player, ServerLevel level)
    {
        // Removes at once every tendril owned by the player within 128 blocks, whatever its mode,
        // after dismiss has cleared the roles.
        if (player == null || level == null) return 0;
        dismiss(player, level);
        int removed = 0;
        UUID ownerId = player.m_20148_();
        for (TendrilFxEntity arm : level.m_6443_(TendrilFxEntity.class,
                player.m_20191_().m_82400_(128.0),
                candidateArm ->
                {
                    Entity rawOwner = candidateArm.getOwner();
                    return rawOwner != null && ownerId.equals(rawOwner.m_20148_());
                }))
        {
            arm.m_146870_();
            removed++;
        }
        // Cache and timers are cleared so the next lookup rescans and deploy's debounce starts
        // over.
        ARM_CACHE.remove(ownerId);
        LAST_AUTONOMY.remove(ownerId);
        NEXT_ARM.remove(ownerId);
        LAST_DEPLOY.remove(ownerId);
        SOLO_PRIMARY.remove(ownerId);
        PERSONALITY_PRIMARY.remove(ownerId);
        HELPER_PRIMARY.remove(ownerId);
        DEFENSE_PRIMARY.remove(ownerId);
        LAST_DEFENSE_ATTACK.remove(ownerId);
        GRAB_PRIMARY.remove(ownerId);
        return removed;
    }

    /** Hard clear, then redeploy if the mantle was bonded and open. */
    public static int hardReset(ServerPlayer player, ServerLevel level, SymbioteProfile profile)
    {
        // rebuild is decided before the clear, which removes the arms but leaves the profile's
        // furl flag as it was.
        if (player == null || level == null) return 0;
        boolean rebuild = profile != null && profile.stage.isBonded() && !profile.mantleFurled;
        int removed = hardClear(player, level);
        if (rebuild) deploy(player, level, profile, 200);
        return removed;
    }

    public static boolean isDeployed(ServerLevel level, UUID ownerId)
    {
        // The owner is looked up in this level only; an owner elsewhere reports not deployed.
        Player found = level.m_46003_(ownerId);
        if (found == null) return false;
        return mantleArms(level, ownerId, found.m_20182_()).stream()
                .anyMatch(a -> !a.isRetracting());
    }

    public static void tickCombatAutonomy(ServerPlayer player, ServerLevel level,
                                          SymbioteProfile profile, long now)
    {
        // Runs only for an open, non-dormant mantle; unified Vael in guard stance is left to
        // tickPassiveAttackMode.
        if (profile == null || profile.mantleFurled || profile.isDormant(now)) return;

        if (usesUnifiedVaelPrimaries(player, profile) && profile.passiveAttackEnabled) return;
        if (!isDeployed(level, player.m_20148_())) return;

        // The configured cooldown has a floor of 1 tick here, against 6 in tickPassiveAttackMode.
        int cooldown = VharaxisEvents.autonomyCooldown(player, Math.max(1, ApexConfig.i("mantle.autonomyCooldown")));
        long last = LAST_AUTONOMY.getOrDefault(player.m_20148_(), Long.MIN_VALUE / 4L);
        if (now - last < cooldown) return;

        SymbioteVariant activeVariant = SymbioteVariant.forPlayer(player);
        boolean praetyr = activeVariant == SymbioteVariant.PRAETYR;
        boolean vharaxis = activeVariant == SymbioteVariant.VHARAXIS;
        boolean ravok = activeVariant == SymbioteVariant.RAVOK;
        double range = ravok ? 10.0D
                : Math.min(10.0, praetyr ? ApexConfig.d("praetyr.passiveAttackRange")
                        : Math.max(1.0, ApexConfig.d("mantle.autonomyRange"))
                        + (activeVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL ? 2.0 : 0.0));
        // Vharaxis targets its strongest threat; other variants take the nearest valid target from
        // nearestThreat.
        LivingEntity target = vharaxis
                ? VharaxisEvents.strongestPowerfulThreat(player, level, range)
                : nearestThreat(player, level, range);
        if (target == null) return;

        float damage = praetyr ? ApexConfig.f("praetyr.passiveTendrilDamage") : passiveDamage(profile);
        // A finisher that fires counts as this strike, so no arm is sent and the cooldown
        // restarts.
        if (!praetyr && SymbioteTentacleFinishers.tryPassiveAttack(player, profile, target, damage))
        {
            LAST_AUTONOMY.put(player.m_20148_(), now); return;
        }

        // The arm may be a temporary one spawned for this strike; with none available the strike
        // is skipped and the cooldown is not restarted.
        TendrilFxEntity arm = beginRandomPrimaryJob(player, level,
                target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
        if (arm == null) return;
        arm.setUseBackOrigin(true);
        arm.setTargetId(target.m_19879_());
        arm.setReachTicksOverride(Math.min(3, ApexConfig.i("mantle.attackReachTicks")));
        // Reach is capped at 3 ticks and the job ends 2 ticks after it.
        arm.endMantleJob(now + Math.min(3, ApexConfig.i("mantle.attackReachTicks")) + 2L);
        // Damage is dealt when the arm is assigned, not when it arrives.
        target.m_6469_(level.m_269111_().m_269075_(player), damage);
        if (praetyr) target.m_7292_(
                new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, true, true));
        LAST_AUTONOMY.put(player.m_20148_(), now);
    }

    /** While deployed with collection on, pulls the nearest items and
     *  experience orbs toward the player and collects them when close. */
    public static void tickPassiveUtility(ServerPlayer player, ServerLevel level,
                                          SymbioteProfile profile, long now)
    {
        // Runs only with collection on and the mantle open and deployed.
        if (profile == null || !profile.collectionEnabled
                || profile.mantleFurled || !isDeployed(level, player.m_20148_())) return;
        // Scan every five ticks.
        if (now % 5L != 0L) return;

        // Apex hosts use faesaral.lootRange for both ranges; every range is kept between 1 and 10
        // blocks.
        double itemRange = Math.min(10.0, ApexState.isApex(player)
                ? Math.max(1.0, ApexConfig.d("faesaral.lootRange"))
                : Math.max(1.0, ApexConfig.d("helper.itemPickupRange")));
        double xpRange = Math.min(10.0, ApexState.isApex(player)
                ? Math.max(1.0, ApexConfig.d("faesaral.lootRange"))
                : Math.max(1.0, ApexConfig.d("helper.experiencePickupRange")));
        List<Entity> collectables = new ArrayList<>();
        // The search box uses the larger range, and each type is then filtered by its own squared
        // distance.
        AABB box = player.m_20191_().m_82400_(Math.max(itemRange, xpRange));
        collectables.addAll(level.m_6443_(ItemEntity.class, box, itemCandidate ->
        {
            if (player.m_20280_(itemCandidate) > itemRange * itemRange)
                return false;
            if (!TendrilPathing.canReach(player, itemCandidate.m_20182_()))
                return false;
            long reservedUntil =
                    itemCandidate.getPersistentData()
                            .m_128454_(COLLECTION_RESERVE_UNTIL);
            // An item for which m_32063_ holds is kept only while its reservation tick has not
            // passed; this method sets both m_32010_(20) and a reservation of now + 40 on items it
            // pulls, so those stay eligible on later scans.
            if (!itemCandidate.m_6084_()
                    || itemCandidate.m_32055_().m_41619_()
                    || (itemCandidate.m_32063_() && reservedUntil < now))
                return false;
            // Meat offered to the symbiote is never collected.
            if (SymbioteFoodProtection.isOfferedMeatFor(
                    player, itemCandidate.m_32055_())) return false;
            Entity owner = itemCandidate.m_19749_();
            // Items with no owner or owned by the player are collected; anyone else's item only
            // once lifespan minus m_32059_ is 200 or less.
            return owner == null || owner.m_20148_().equals(player.m_20148_())
                    || itemCandidate.lifespan - itemCandidate.m_32059_() <= 200;
        }));
        collectables.addAll(level.m_6443_(ExperienceOrb.class, box,
                orbCandidate -> orbCandidate.m_6084_()
                        && player.m_20280_(orbCandidate) <= xpRange * xpRange
                        && TendrilPathing.canReach(player, orbCandidate.m_20182_())));
        if (collectables.isEmpty()) return;

        // Pick the two nearest collectables.
        Entity first = null, second = null;
        double firstD = Double.MAX_VALUE, secondD = Double.MAX_VALUE;
        for (Entity candidate : collectables)
        {
            double d = player.m_20280_(candidate);
            if (d < firstD) { second = first; secondD = firstD; first = candidate; firstD = d; }
            else if (d < secondD) { second = candidate; secondD = d; }
        }
        Entity[] nearest = second == null ? new Entity[] {first} : new Entity[] {first, second};
        for (Entity entity : nearest)
        {
            TendrilFxEntity arm = beginJob(player, level, entity.m_20191_().m_82399_());
            // With no free arm the pull stops, so the second item waits for a later scan.
            if (arm == null) break;
            arm.setTargetId(entity.m_19879_());
            arm.setReachTicksOverride(3);
            arm.endMantleJob(now + 6L);
            if (entity instanceof ItemEntity item)
            {
                // The item is reserved for 40 ticks so isCollectionReserved reports it as taken
                // while it is pulled.
                item.m_32010_(20);
                item.getPersistentData().m_128356_(COLLECTION_RESERVE_UNTIL, now + 40L);
            }

            // The pull aims at 0.45 of the player's height.
            Vec3 toward = player.m_20182_()
                    .m_82520_(0.0, player.m_20206_() * 0.45, 0.0)
                    .m_82546_(entity.m_20182_());
            double distance = toward.m_82553_();
            if (distance > 0.001)
            {
                // Example: 4 blocks away gives 0.26 + 0.22 = 0.48; 10 blocks gives 0.81, capped at
                // 0.72. The current velocity is scaled by 0.48 before the pull is added.
                double speed = Math.min(0.72, 0.26 + distance * 0.055);
                entity.m_20256_(entity.m_20184_().m_82490_(0.48)
                        .m_82549_(toward.m_82541_().m_82490_(speed)));
            }
            // The distance is the one measured before this tick's pull, so pickup happens on the
            // scan after the entity comes within 1.55 blocks.
            if (distance < 1.55)
            {
                if (entity instanceof ItemEntity pickedItem)
                {
                    ItemStack worldStack = pickedItem.m_32055_();
                    int before = worldStack.m_41613_();
                    // Only the amount actually inserted counts; the item entity is removed when
                    // nothing remains and otherwise keeps the remainder.
                    ItemStack remainder = ApexInventory.insert(player, worldStack);
                    int moved = before - remainder.m_41613_();
                    if (moved > 0)
                    {
                        if (remainder.m_41619_()) pickedItem.m_146870_();
                        else pickedItem.m_32045_(remainder);
                        ApexNetwork.syncInventory(player);
                        SymbiotePersonality.noteLoot(player);
                    }
                }
                else if (entity instanceof ExperienceOrb orb)
                {
                    // Experience orbs are passed to m_6123_ with the player instead of being
                    // inserted.
                    orb.m_6123_(player);
                    SymbiotePersonality.noteLoot(player);
                }
            }
        }
    }

    public static boolean isCollectionReserved(ItemEntity item, long now)
    {
        // Inclusive of now, so an item stays reserved through its reservation tick, matching the
        // collection filter that treats only ticks before now as expired.
        return item != null
                && item.getPersistentData()
                .m_128454_(COLLECTION_RESERVE_UNTIL) >= now;
    }

    @Nullable
    private static LivingEntity nearestThreat(ServerPlayer player, ServerLevel level, double range)
    {
        AABB box = player.m_20191_().m_82400_(range);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, box, entity ->
        {
            // The player, dead entities and entities for which m_7307_ holds with the player are
            // never targets.
            if (entity == player || !entity.m_6084_() || entity.m_7307_(player)) return false;
            if (!TendrilPathing.canReach(player, entity)) return false;
            // Tamed animals owned by the player are skipped.
            if (entity instanceof TamableAnimal tame && tame.m_21824_() && tame.m_21830_(player))
                return false;
            // Other players are targets only when level.m_7654_().m_129799_() holds, they pass the
            // m_7500_ and m_5833_ checks, and they are linked to the player through m_21188_ or
            // m_21214_.
            if (entity instanceof ServerPlayer other)
            {
                return level.m_7654_().m_129799_()
                        && !other.m_7500_() && !other.m_5833_()
                        && (player.m_21188_() == other || other.m_21188_() == player
                        || player.m_21214_() == other);
            }
            // Non-players qualify as Enemy entities or through an m_21188_ or m_21214_ link with
            // the player.
            return entity instanceof Enemy
                    || entity.m_21188_() == player
                    || player.m_21188_() == entity
                    || player.m_21214_() == entity;
        });
        // Nearest first by squared distance; the first entry or null is returned.
        candidates.sort(Comparator.comparingDouble(player::m_20280_));
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    public static float passiveDamage(SymbioteProfile profile)
    {
        // All-Black scales with dominion: 100 dominion gives 32 + 12 = 44.
        if ("all_black".equals(profile.variantId))
        {
            return 32.0F + profile.allBlackDominion * 0.12F;
        }
        if ("ravok".equals(profile.variantId))
        {
            // Ravok deals 1.5 times the base with a floor of 12: a base of 6 gives max(12, 9) =
            // 12.
            return Math.max(12.0F, basePassiveDamage(profile) * 1.5F);
        }

        return basePassiveDamage(profile);
    }

    private static float basePassiveDamage(SymbioteProfile profile)
    {
        // Any stage other than attached, integrated or cooperative uses the dominant damage value.
        BondStage stage = profile.stage;
        float damage;
        if (stage == BondStage.ATTACHED)
        {
            damage = ApexConfig.f("mantle.attachedDamage");
        }
        else if (stage == BondStage.INTEGRATED)
        {
            damage = ApexConfig.f("mantle.integratedDamage");
        }
        else if (stage == BondStage.COOPERATIVE)
        {
            damage = ApexConfig.f("mantle.cooperativeDamage");
        }
        else
        {
            damage = ApexConfig.f("mantle.dominantDamage");
        }

        // Adds the strain bonus scaled by mantle.strainIntensityDamage to the stage value.
        damage += ApexConfig.f("mantle.strainIntensityDamage")
                * (float) StrainTraits.intensityBonus(profile.strain, profile.variantId);
        return damage;
    }

    public static void clearStalePrimary(ServerPlayer player, ServerLevel level)
    {
        // Like dismiss but removes the arms at once instead of retracting them, then drops the arm
        // cache so the next lookup rescans.
        if (player == null || level == null) return;
        SOLO_PRIMARY.remove(player.m_20148_());
        PERSONALITY_PRIMARY.remove(player.m_20148_());
        HELPER_PRIMARY.remove(player.m_20148_());
        DEFENSE_PRIMARY.remove(player.m_20148_());
        LAST_DEFENSE_ATTACK.remove(player.m_20148_());
        SymbiotePassiveDefense.clear(player, level);
        GRAB_PRIMARY.remove(player.m_20148_());
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
            arm.m_146870_();
        ARM_CACHE.remove(player.m_20148_());
    }

    public static void onLogout(UUID ownerId)
    {
        LAST_AUTONOMY.remove(ownerId);
        SOLO_SET.remove(ownerId);
        NEXT_ARM.remove(ownerId);
        LAST_DEPLOY.remove(ownerId);
        SOLO_PRIMARY.remove(ownerId);
        PERSONALITY_PRIMARY.remove(ownerId);
        HELPER_PRIMARY.remove(ownerId);
        DEFENSE_PRIMARY.remove(ownerId);
        LAST_DEFENSE_ATTACK.remove(ownerId);
        SymbiotePassiveDefense.clear(ownerId);
        GRAB_PRIMARY.remove(ownerId);
        ARM_CACHE.remove(ownerId);
    }

    /**
     * Reuses a healthy arm already in the slot, otherwise spawns one; returns null if the new arm
     * is removed right after spawning.
     */
    private static TendrilFxEntity spawnTrackedMantleArm(ServerLevel level, ServerPlayer player,
                                                         SymbioteStrain strain, int slot)
    {
        TendrilFxEntity existing = existingMantleSlot(level, player, slot);
        if (existing != null) return existing;
        TendrilFxEntity arm = TendrilFxEntity.spawnMantleArm(level, player, strain, slot);
        if (arm.m_213877_()) return null;
        // The new arm's id goes into the cache at once, so mantleArms sees it without a rescan.
        trackMantleArm(level, player.m_20148_(), arm);
        return arm;
    }

    private static TendrilFxEntity spawnTrackedMantleArm(ServerLevel level, ServerPlayer player,
                                                         SymbioteStrain strain, int slot, int mood)
    {
        TendrilFxEntity existing = existingMantleSlot(level, player, slot);
        // An existing arm takes the requested mood in place of a new spawn.
        if (existing != null) { existing.setMantleMood(mood); return existing; }
        TendrilFxEntity arm = TendrilFxEntity.spawnMantleArm(level, player, strain, slot, mood);
        if (arm.m_213877_()) return null;
        trackMantleArm(level, player.m_20148_(), arm);
        return arm;
    }

    /** Returns the healthy arm in a slot and removes retracting or duplicate
     *  arms in that slot. */
    @Nullable
    private static TendrilFxEntity existingMantleSlot(ServerLevel level, ServerPlayer player, int slot)
    {
        // Retracting arms in the slot and any arms after the first healthy one are removed at
        // once, which clears the slot for the caller.
        TendrilFxEntity healthy = null;
        for (TendrilFxEntity arm : mantleArms(level, player.m_20148_(), player.m_20182_()))
        {
            if (arm.getMantleSlot() != slot) continue;
            if (arm.isRetracting())
            {
                arm.m_146870_();
            }
            else if (healthy == null)
            {
                healthy = arm;
            }
            else
            {
                arm.m_146870_();
            }
        }
        return healthy;
    }

    /**
     * Per-owner record of arm ids and when and where they were last scanned; mantleArms and
     * trackMantleArm write to it.
     */
    private static final class ArmCache
    {
        /**
         * Null until the first track or scan, which makes mantleArms rescan.
         */
        ResourceKey<Level> dimension;
        /**
         * Long.MIN_VALUE forces a rescan on first use.
         */
        long lastScanTick = Long.MIN_VALUE;
        final List<Integer> ids = new ArrayList<>();
    }

    /**
     * Adds a newly spawned arm to the owner's cache, resetting the id list when the dimension has
     * changed.
     */
    private static void trackMantleArm(ServerLevel level, UUID ownerId,
                                       @Nullable TendrilFxEntity arm)
    {
        if (arm == null) return;
        ArmCache cache = ARM_CACHE.computeIfAbsent(ownerId, key -> new ArmCache());
        if (!level.m_46472_().equals(cache.dimension))
        {
            cache.dimension = level.m_46472_();
            cache.ids.clear();
        }
        if (!cache.ids.contains(arm.m_19879_())) cache.ids.add(arm.m_19879_());
        // Recording this tick as the scan time delays the next full rescan by
        // ARM_CACHE_RESCAN_TICKS.
        cache.lastScanTick = level.m_46467_();
    }

    /**
     * Returns a new, modifiable list of the owner's mode-3 arms sorted by slot, so callers may
     * filter or shuffle it freely.
     */
    private static List<TendrilFxEntity> mantleArms(ServerLevel level, UUID ownerId, Vec3 around)
    {
        long now = level.m_46467_();
        ArmCache cache = ARM_CACHE.computeIfAbsent(ownerId, key -> new ArmCache());
        boolean wrongDimension = cache.dimension == null
                || !level.m_46472_().equals(cache.dimension);
        List<TendrilFxEntity> found = new ArrayList<>();
        boolean invalidCachedId = false;
        if (!wrongDimension)
        {
            for (int id : cache.ids)
            {
                Entity raw = level.m_6815_(id);
                // A removed entity, a missing entity, the wrong mode or the wrong owner marks the
                // cache as stale and forces a rescan on this call.
                if (!(raw instanceof TendrilFxEntity entity) || entity.m_213877_()
                        || entity.getMode() != 3)
                {
                    invalidCachedId = true;
                    continue;
                }
                Entity owner = entity.getOwner();
                if (owner != null && ownerId.equals(owner.m_20148_())) found.add(entity);
                else invalidCachedId = true;
            }
        }

        // Rescans on a dimension change, a stale id, first use, or after ARM_CACHE_RESCAN_TICKS
        // ticks.
        boolean rescan = wrongDimension || invalidCachedId
                || cache.lastScanTick == Long.MIN_VALUE
                || now - cache.lastScanTick >= ARM_CACHE_RESCAN_TICKS;
        if (rescan)
        {
            // Rebuild the cache from a 48-block box around the owner; otherwise
            // the cached ids are reused until the rescan interval passes.
            AABB box = new AABB(around, around).m_82400_(48.0);
            found.clear();
            for (TendrilFxEntity entity : level.m_45976_(TendrilFxEntity.class, box))
            {
                if (entity.getMode() != 3) continue;
                Entity owner = entity.getOwner();
                if (owner != null && ownerId.equals(owner.m_20148_())) found.add(entity);
            }
            // The cache now holds exactly the arms this scan found.
            cache.dimension = level.m_46472_();
            cache.lastScanTick = now;
            cache.ids.clear();
            for (TendrilFxEntity entity : found) cache.ids.add(entity.m_19879_());
        }
        // Slot order makes callers that take the first match prefer lower slots; callers wanting
        // variety shuffle.
        found.sort(Comparator.comparingInt(TendrilFxEntity::getMantleSlot));
        return found;
    }
}
