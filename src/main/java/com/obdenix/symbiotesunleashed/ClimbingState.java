/*
 * Runs a per-player climbing mode on the server that lets a bonded player fly while four tendril
 * arms each hold a distinct nearby block. A persisted enabled flag records the preference, and a
 * static map keyed by player UUID holds the live request, its anchors and its arm entity ids. A
 * request starts from toggleFlightRequest or activateForLaunch. After that, tick charges stamina,
 * ends the request on landing and calls updateAnchors, which picks anchors and switches the player
 * between forced flight and falling. releaseRuntime is the one teardown path: it clears the mining
 * mark, discards arms and restores the original flight flags from the runtime or persisted
 * snapshot.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.skilltree.SymbioteSkillTree;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Per-player climbing runtime. Climbing grants flight while tendrils anchor to
 * nearby solid blocks.
 */
public final class ClimbingState {

    /** Player chose "Climb together" (carried over on clone). */
    public static final String ENABLED_KEY = "symexp_climbing_enabled";

    /**
     * These keys mirror the runtime flight snapshot in persistent data, so the original flags can
     * be restored even when no RUNTIME entry exists. restorePersistedFlightSnapshot reads the
     * first three, and clearPersistedFlightSnapshot removes all four together.
     */
    private static final String FLIGHT_SNAPSHOT_KEY = "symexp_climbing_flight_snapshot";
    private static final String ORIGINAL_MAYFLY_KEY = "symexp_climbing_original_mayfly";
    private static final String ORIGINAL_FLYING_KEY = "symexp_climbing_original_flying";
    private static final String FLIGHT_ACTIVE_KEY = "symexp_climbing_flight_active";
    /**
     * Values stored in RuntimeState.primaryVisualMode. updateAnchors selects GROUP_B when the
     * mantle holds a full group B set and NONE otherwise; any change of mode discards every arm.
     */
    private static final int PRIMARY_VISUAL_NONE = 0;
    private static final int PRIMARY_VISUAL_BOTTOM_A = 1;
    private static final int PRIMARY_VISUAL_SOLO = 2;
    private static final int PRIMARY_VISUAL_GROUP_B = 3;

    /**
     * An entry is created only by activateForLaunch or toggleFlightRequest and removed only by
     * releaseRuntime, so a present entry means a request was started and not yet released.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new HashMap<>();

    /**
     * Fixed at four for every player. Arm slots at or above this count in the 22-entry id array
     * are discarded on each anchor update.
     */
    private static int climbingArmCount(ServerPlayer player) {
        return 4;
    }

    private ClimbingState() {}

    public static boolean isEnabled(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(ENABLED_KEY);
    }

    /**
     * requested is set once a request starts and is never reset in this class; only removing the
     * entry through releaseRuntime ends it.
     */
    public static boolean isRequested(ServerPlayer player) {
        if (player == null) return false;
        RuntimeState state = RUNTIME.get(player.m_20148_());
        return state != null && state.requested;
    }

    /**
     * True while a climbing request holds full support (every arm on its own anchor); mining at
     * that moment is sped up by ClimbingMiningEvents. The client learns each change of this state
     * through ModNetwork.sendClimbingMiningState.
     */
    public static boolean isSupportedForMining(ServerPlayer player) {
        if (player == null) return false;
        RuntimeState state = RUNTIME.get(player.m_20148_());
        return state != null && state.requested && state.supported;
    }

    /**
     * The preference is cleared before the release so the next tick does not find climbing
     * enabled; the release also restores the original flight flags.
     */
    public static void forceDisableForHiding(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128379_(ENABLED_KEY, false);
        releaseRuntime(player, player.m_284548_(), true);
    }

    public static void toggleEnabled(ServerPlayer player) {
        if (player == null) return;
        // A persisted snapshot without a runtime entry means climbing flight outlived its runtime
        // state, so the original flags are restored before the toggle is decided.
        if (!RUNTIME.containsKey(player.m_20148_()) && hasPersistedFlightSnapshot(player)) {
            restorePersistedFlightSnapshot(player);
        }
        SymbioteProfile profile = eligibleProfile(player);
        // An ineligible player is forced off and fully released instead of toggled, and no message
        // is sent.
        if (profile == null) {
            player.getPersistentData().m_128379_(ENABLED_KEY, false);
            releaseRuntime(player, player.m_284548_(), true);
            return;
        }

        // Turning on only stores the preference and stops the other flight state; no request
        // starts until toggleFlightRequest or activateForLaunch. Turning off releases the request
        // at once.
        boolean next = !isEnabled(player);
        if (next) {
            VharaxisFlightState.stopForClimbing(player);
        }
        player.getPersistentData().m_128379_(ENABLED_KEY, next);
        if (!next) {
            releaseRuntime(player, player.m_284548_(), true);
        }
        ModNetwork.sendGuiMessage(player, next
                ? "We climb together."
                : "Climbing assistance is disabled. You are on your own feet again.");
    }

    /** Turns climbing on for a launched player and starts the climbing request right away,
     *  so the player clings to nearby blocks until they land, are disabled, hide, or lose the blocks. */
    public static void activateForLaunch(ServerPlayer player) {
        if (player == null) return;
        SymbioteProfile profile = eligibleProfile(player);
        if (profile == null) return;
        player.getPersistentData().m_128379_(ENABLED_KEY, true);

        UUID id = player.m_20148_();
        RuntimeState state = RUNTIME.computeIfAbsent(id, k -> new RuntimeState());
        // An existing request keeps its start fields and snapshot; anchors and the message are
        // still refreshed on every call.
        if (!state.requested) {
            VharaxisFlightState.stopForClimbing(player);
            state.requested = true;
            state.dimension = player.m_9236_().m_46472_();
            state.requestStartedTick = player.m_284548_().m_46467_();
            // A player already airborne counts as having left the ground, so the first ground
            // contact ends the request.
            state.hadLeftGround = !player.m_20096_();
            // captureFlightSnapshot returns early once taken, so flags granted by climbing never
            // overwrite the saved originals.
            captureFlightSnapshot(player, state);
        }
        TendrilMantle.ensureGroupBClimbingSet(player, player.m_284548_(), profile);
        updateAnchors(player, player.m_284548_(), profile, state, true);
        ModNetwork.sendGuiMessage(player, "We climb together.");
    }

    public static void toggleFlightRequest(ServerPlayer player) {
        if (player == null || !isEnabled(player)) return;
        if (!RUNTIME.containsKey(player.m_20148_()) && hasPersistedFlightSnapshot(player)) {
            restorePersistedFlightSnapshot(player);
        }
        SymbioteProfile profile = eligibleProfile(player);
        if (profile == null) {
            player.getPersistentData().m_128379_(ENABLED_KEY, false);
            releaseRuntime(player, player.m_284548_(), true);
            return;
        }
        UUID id = player.m_20148_();
        RuntimeState state = RUNTIME.computeIfAbsent(id, k -> new RuntimeState());
        if (state.requested) return; // the shortcut means "start climbing", not toggle off

        // Same start sequence as activateForLaunch, but reached only for a new request because of
        // the early return above.
        VharaxisFlightState.stopForClimbing(player);
        state.requested = true;
        state.dimension = player.m_9236_().m_46472_();
        state.requestStartedTick = player.m_284548_().m_46467_();
        state.hadLeftGround = !player.m_20096_();
        captureFlightSnapshot(player, state);
        TendrilMantle.ensureGroupBClimbingSet(player, player.m_284548_(), profile);
        updateAnchors(player, player.m_284548_(), profile, state, true);
    }

    public static void tick(ServerPlayer player) {
        if (player == null) return;
        RuntimeState state = RUNTIME.get(player.m_20148_());
        // A dead player loses the request and any leftover snapshot, with the original flight
        // flags restored.
        if (!player.m_6084_()) {
            if (state != null || hasPersistedFlightSnapshot(player)) {
                releaseRuntime(player, player.m_284548_(), true);
            }
            return;
        }

        SymbioteProfile profile = eligibleProfile(player);
        // Either the preference is off or the player no longer qualifies. Any runtime entry or
        // persisted snapshot is then released.
        if (!isEnabled(player) || profile == null) {
            if (state != null || hasPersistedFlightSnapshot(player)) {
                releaseRuntime(player, player.m_284548_(), true);
            }
            // An ineligible player loses the saved climbing preference.
            if (isEnabled(player) && profile == null) {
                player.getPersistentData().m_128379_(ENABLED_KEY, false);
            }
            return;
        }

        // A persisted snapshot with no runtime entry is restored here; the check just below then
        // returns, since no request exists.
        if (state == null && hasPersistedFlightSnapshot(player)) {
            restorePersistedFlightSnapshot(player);
        }
        if (state == null || !state.requested) return;

        ServerLevel level = player.m_284548_();
        ResourceKey<net.minecraft.world.level.Level> dimension = level.m_46472_();
        if (state.dimension != null && !state.dimension.equals(dimension)) {
            // Cached arm entity ids and anchors belong to the previous dimension.
            Arrays.fill(state.armEntityIds, -1);
            state.anchors.clear();
            // Arm ids are forgotten without discarding entities, because they cannot be looked up
            // in the new level; onDimensionChange is the path that removes them from the old
            // level.
            loseSupport(player, state);
        }
        state.dimension = dimension;
        long now = level.m_46467_();

        // Only climb level 1 pays stamina: one point whenever game time is a multiple of 10, for
        // example at ticks 100, 110 and 120. A failed payment ends the request with flight
        // restored.
        if (SymbioteSkillTree.climbLevel(profile) == 1 && now % 10L == 0L) {
            if (!profile.trySpendStamina(1)) {
                ModNetwork.sendGuiMessage(player, "The symbiote is too exhausted to keep climbing.");
                releaseRuntime(player, level, true);
                return;
            }
        }

        // A flying player is normally airborne. Once the launch impulse has actually left
        // the ground, treat the next ground contact as the exit condition. This prevents
        // ending the request on the same tick the launch starts.
        if (!player.m_20096_()) state.hadLeftGround = true;
        // Landing ends the request only after hadLeftGround was set, either at the start or on an
        // earlier airborne tick.
        if (state.hadLeftGround && player.m_20096_()) {
            releaseRuntime(player, level, true);
            return;
        }

        TendrilMantle.ensureGroupBClimbingSet(player, level, profile);

        // Anchors are re-checked every tick while supported; without support the search
        // is only retried after the configured delay.
        if (state.supported || now - state.lastSearchTick >= ApexConfig.i("climbing.searchRetryTicks")) {
            state.lastSearchTick = now;
            updateAnchors(player, level, profile, state, false);
        }

        // While supported, flight is asserted every tick, f_19789_ is zeroed and arm lifetimes are
        // extended. Without support the player falls with the original mayfly flag.
        if (state.supported) {
            ensureFlight(player, state, false);
            player.f_19789_ = 0.0F;
            refreshArmLifetimes(level, state);
        } else {
            ensureFalling(player, state);
        }
    }

    /**
     * Logging out releases arms and restores flight so the stored abilities are not left in
     * climbing's state.
     */
    public static void onLogout(ServerPlayer player) {
        if (player != null) releaseRuntime(player, player.m_284548_(), true);
    }

    public static void onClone(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        if (oldPlayer == null || newPlayer == null) return;
        // The preference is read before the release, and the release restores the old entity's
        // flight and clears its persisted keys.
        boolean enabled = oldPlayer.getPersistentData().m_128471_(ENABLED_KEY);
        releaseRuntime(oldPlayer, oldPlayer.m_284548_(), true);
        newPlayer.getPersistentData().m_128379_(ENABLED_KEY, enabled);
        // The old player's snapshot has already been restored; never carry it onto the new entity.
        clearPersistedFlightSnapshot(newPlayer);
    }

    /**
     * Arms live in the old level, so they are discarded there by key. Updating state.dimension
     * afterwards stops tick from resetting the anchors a second time.
     */
    public static void onDimensionChange(ServerPlayer player, ResourceKey<net.minecraft.world.level.Level> oldDimension) {
        if (player == null) return;
        RuntimeState state = RUNTIME.get(player.m_20148_());
        if (state == null) return;

        MinecraftServer server = player.m_20194_();
        if (server != null && oldDimension != null) {
            ServerLevel oldLevel = server.m_129880_(oldDimension);
            if (oldLevel != null) discardAllArms(oldLevel, state);
        }
        state.anchors.clear();
        Arrays.fill(state.armEntityIds, -1);
        state.dimension = player.m_9236_().m_46472_();
        loseSupport(player, state);
    }

    /**
     * Returns the profile only if it is bonded, not in full hiding (unless the bell override
     * applies), has a climb level above zero and is not dormant at the current game time;
     * otherwise returns null.
     */
    private static SymbioteProfile eligibleProfile(ServerPlayer player) {
        if (player == null) return null;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return null;
        if (profile.fullHiding && !SymbioteFearEvents.isBellOverride(player)) return null;
        if (SymbioteSkillTree.climbLevel(profile) <= 0) return null;
        if (profile.isDormant(level.m_46467_())) return null;
        return profile;
    }

    // Reach comes from config; the bond value does not change it.
    public static double reachForBond(int bond) {
        return Math.max(0.5, ApexConfig.d("climbing.reach"));
    }

    /**
     * Suspension level 2 or higher gives 8 blocks and level 1 gives 5. Otherwise the configured
     * reach applies, never below 0.5: a configured 0.2 gives 0.5.
     */
    private static double reachForProfile(SymbioteProfile profile) {
        int suspension = SymbioteSkillTree.suspensionLevel(profile);
        if (suspension >= 2) return 8.0D;
        if (suspension == 1) return 5.0D;
        return reachForBond(profile.bond);
    }

    /**
     * Four climbing arms. Flight is enabled only when every arm holds its own distinct
     * valid anchor.
     */
    private static boolean updateAnchors(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                         RuntimeState state, boolean immediate) {
        double reach = reachForProfile(profile);
        TendrilMantle.ensureGroupBClimbingSet(player, level, profile);
        // Arm ids belong to one visual source, so a change of mode discards all arms before any
        // slot is reassigned.
        int primaryMode = TendrilMantle.hasFullGroupBSet(player, level) ? PRIMARY_VISUAL_GROUP_B : PRIMARY_VISUAL_NONE;
        if (primaryMode != state.primaryVisualMode) {
            discardAllArms(level, state);
            Arrays.fill(state.armEntityIds, -1);
            state.primaryVisualMode = primaryMode;
        }
        int climbingArmCount = climbingArmCount(player);
        // Removes arms and anchors in slots beyond the current arm count, keeping both lists no
        // longer than that count.
        for (int i = climbingArmCount; i < state.armEntityIds.length; i++) discardArm(level, state, i);
        while (state.anchors.size() > climbingArmCount) state.anchors.remove(state.anchors.size() - 1);

        // Only anchors that are still valid are inherited, so a lost block is
        // retargeted immediately.
        List<BlockPos> oldAnchors = new ArrayList<>(state.anchors);
        // newAnchors has one entry per slot, and null marks a slot still needing an anchor.
        List<BlockPos> newAnchors = new ArrayList<>(climbingArmCount);
        for (int i = 0; i < climbingArmCount; i++) newAnchors.add(null);
        Set<BlockPos> used = new HashSet<>();
        for (int i = 0; i < climbingArmCount; i++) {
            BlockPos old = i < oldAnchors.size() ? oldAnchors.get(i) : null;
            // A slot keeps its old block only if the block is still valid and not already claimed;
            // used.add fails for a duplicate. For example, old [A, B, A] with all valid gives [A,
            // B, null, null].
            if (old != null && isValidAnchor(player, level, old, reach) && used.add(old)) newAnchors.set(i, old);
        }

        int missing = 0;
        for (BlockPos pos : newAnchors) if (pos == null) missing++;
        if (missing > 0) {
            // Candidates already exclude used blocks, and each chosen block is added to used and
            // removed from candidates, so no two slots share one. The loop stops at the first slot
            // with no candidate, leaving the remaining slots null.
            List<BlockPos> candidates = findAnchorCandidates(player, level, used, reach);
            for (int i = 0; i < climbingArmCount; i++) {
                if (newAnchors.get(i) != null) continue;
                BlockPos oldForSlot = i < oldAnchors.size() ? oldAnchors.get(i) : null;
                // A slot that had an anchor before is reconnecting, which raises the weight given
                // to the movement direction when choosing its new block.
                boolean reconnecting = oldForSlot != null;
                BlockPos chosen = chooseSpreadAnchor(player, candidates, used, reconnecting, reach, i);
                if (chosen == null) break;
                newAnchors.set(i, chosen);
                used.add(chosen);
                candidates.remove(chosen);
            }
        }
        for (int i = 0; i < newAnchors.size(); i++) {
            // Full movement needs all climbing arms to have distinct support; the arms
            // that did find an anchor still hold it.
            if (newAnchors.get(i) == null) {
                while (state.anchors.size() < climbingArmCount) state.anchors.add(null);
                // With partial support, unanchored slots drop their arm and anchor while anchored
                // slots keep or retarget theirs. Support is then lost, so the player falls while
                // the remaining arms still show.
                for (int j = 0; j < climbingArmCount; j++) {
                    BlockPos next = newAnchors.get(j);
                    if (next == null) {
                        discardArm(level, state, j);
                        state.anchors.set(j, null);
                    } else {
                        BlockPos old = state.anchors.get(j);
                        if (!next.equals(old)) retargetArm(level, player, profile, state, j, old, next);
                        else ensureArmExists(level, player, profile, state, j, next);
                        state.anchors.set(j, next);
                    }
                }
                loseSupport(player, state);
                return false;
            }
        }

        // All slots are filled at this point, and the distinct count must equal the arm count
        // before support is granted.
        if (new HashSet<>(newAnchors).size() != climbingArmCount) {
            loseSupport(player, state);
            return false;
        }

        while (state.anchors.size() < climbingArmCount) state.anchors.add(null);
        // Full support: slots whose block changed are retargeted, and unchanged slots are
        // reasserted so a missing arm entity is picked up again.
        for (int i = 0; i < climbingArmCount; i++) {
            BlockPos old = state.anchors.get(i);
            BlockPos next = newAnchors.get(i);
            if (!next.equals(old)) {
                retargetArm(level, player, profile, state, i, old, next);
                state.anchors.set(i, next);
            } else {
                ensureArmExists(level, player, profile, state, i, next);
            }
        }

        // The mining mark is sent only on the change to supported. caughtNow is true on that tick,
        // which zeroes the vertical velocity once.
        boolean wasSupported = state.supported;
        state.supported = true;
        if (!wasSupported) ModNetwork.sendClimbingMiningState(player, true);
        ensureFlight(player, state, !wasSupported);
        return true;
    }

    private static List<BlockPos> findAnchorCandidates(ServerPlayer player, ServerLevel level,
                                                        Set<BlockPos> used, double reach) {
        // Scans a cube of side 2 * ceil(reach) + 1 around the block position, then keeps only
        // blocks whose centers lie within reach of the exact position. With reach 5 that is 11^3 =
        // 1331 positions scanned.
        int searchRadius = (int) Math.ceil(reach);
        double reachSqr = reach * reach;
        BlockPos center = player.m_20183_();
        BlockPos min = center.m_7918_(-searchRadius, -searchRadius, -searchRadius);
        BlockPos max = center.m_7918_(searchRadius, searchRadius, searchRadius);
        List<BlockPos> candidates = new ArrayList<>();
        Vec3 playerPos = player.m_20182_();

        for (BlockPos cursor : BlockPos.m_121940_(min, max)) {
            BlockPos pos = cursor.m_7949_();
            if (used.contains(pos)) continue;
            Vec3 blockCenter = Vec3.m_82512_(pos);
            if (playerPos.m_82557_(blockCenter) > reachSqr) continue;
            BlockState blockState = level.m_8055_(pos);
            // These block tests are the same ones used by isValidAnchor, so a chosen candidate
            // passes revalidation while it stays within reach.
            if (blockState.m_60795_() || !blockState.m_60819_().m_76178_()) continue;
            if (blockState.m_60812_(level, pos).m_83281_()) continue;
            candidates.add(pos);
        }
        return candidates;
    }

    /**
     * Choose the candidate that best spreads the arms around the player, with a bias
     * toward the direction of movement, strongest when an arm is reconnecting.
     */
    private static BlockPos chooseSpreadAnchor(ServerPlayer player, List<BlockPos> candidates,
                                               Set<BlockPos> used, boolean reconnecting,
                                               double reach, int climbSlot) {
        if (candidates.isEmpty()) return null;
        Vec3 playerPos = player.m_20182_();

        Vec3 motion = player.m_20184_();
        // Motion counts only when its squared length exceeds 0.0025, a speed above 0.05 blocks per
        // tick; it is then normalized to a unit heading.
        double motionLenSqr = motion.f_82479_ * motion.f_82479_ + motion.f_82480_ * motion.f_82480_
                + motion.f_82481_ * motion.f_82481_;
        boolean hasMotion = motionLenSqr > 0.0025D;
        double mx;
        double my;
        double mz;
        if (hasMotion) {
            double motionLen = Math.sqrt(motionLenSqr);
            mx = motion.f_82479_ / motionLen;
            my = motion.f_82480_ / motionLen;
            mz = motion.f_82481_ / motionLen;
        } else {
            mx = 0.0D;
            my = 0.0D;
            mz = 0.0D;
        }

        BlockPos best = null;
        double bestScore = -Double.MAX_VALUE;
        for (BlockPos candidate : candidates) {
            Vec3 c = Vec3.m_82512_(candidate);
            double dx = c.f_82479_ - playerPos.f_82479_;
            double dy = c.f_82480_ - playerPos.f_82480_;
            double dz = c.f_82481_ - playerPos.f_82481_;
            double distSqr = dx * dx + dy * dy + dz * dz;
            // A candidate whose center coincides with the player has no direction and is skipped.
            if (distSqr <= 1.0e-6D) continue;

            double dist = Math.sqrt(distSqr);
            double nx = dx / dist;
            double ny = dy / dist;
            double nz = dz / dist;

            // 0..2: high values mean this tentacle points in a different direction
            // from every anchor already in use.
            double minAngularSeparation = 2.0D;
            // Block separation is capped at reach and only shrinks as occupied anchors are
            // compared.
            double minBlockSeparation = reach;
            for (BlockPos occupied : used) {
                Vec3 o = Vec3.m_82512_(occupied);
                double odx = o.f_82479_ - playerPos.f_82479_;
                double ody = o.f_82480_ - playerPos.f_82480_;
                double odz = o.f_82481_ - playerPos.f_82481_;
                double olenSqr = odx * odx + ody * ody + odz * odz;
                if (olenSqr > 1.0e-6D) {
                    double olen = Math.sqrt(olenSqr);
                    double dot = nx * (odx / olen) + ny * (ody / olen) + nz * (odz / olen);
                    dot = Math.max(-1.0D, Math.min(1.0D, dot));
                    // 1 - dot is 0 when the directions match, 1 when they are perpendicular and 2
                    // when they are opposite; the minimum over all occupied anchors is kept.
                    minAngularSeparation = Math.min(minAngularSeparation, 1.0D - dot);
                }
                double bdx = c.f_82479_ - o.f_82479_;
                double bdy = c.f_82480_ - o.f_82480_;
                double bdz = c.f_82481_ - o.f_82481_;
                minBlockSeparation = Math.min(minBlockSeparation, Math.sqrt(bdx * bdx + bdy * bdy + bdz * bdz));
            }
            // For the first arm there is nothing to spread from, so neutral values are used:
            // angular 1 and separation reach / 2.
            if (used.isEmpty()) {
                minAngularSeparation = 1.0D;
                minBlockSeparation = reach * 0.5D;
            }

            // Worked example, first arm, reach 5, candidate 4 blocks straight ahead of a moving
            // player, not reconnecting: angular 4, spread min(1, 2.5 / 6) * 2 = 0.833, reach
            // min(1, 0.8) * 0.85 = 0.68, heading 1.25, giving 6.763 before the distance penalty.
            double angularScore = minAngularSeparation * 4.0D;
            double physicalSpreadScore = Math.min(1.0D, minBlockSeparation / 6.0D) * 2.0D;
            double reachScore = Math.min(1.0D, dist / reach) * 0.85D;
            double headingScore = 0.0D;
            if (hasMotion) {
                double headingDot = nx * mx + ny * my + nz * mz;
                headingScore = headingDot * (reconnecting ? 3.25D : 1.25D);
            }

            double score = angularScore + physicalSpreadScore + reachScore + headingScore;
            // Prefer shorter reversal paths only as a tie-breaker; four distinct faces
            // must remain a better objective than grabbing four neighboring blocks.
            score -= dist * 0.002D;
            // The strict comparison keeps the earliest candidate on ties. Null is returned if
            // every candidate was skipped.
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    private static boolean isValidAnchor(ServerPlayer player, ServerLevel level, BlockPos pos, double reach) {
        // Reach is measured from the player position to the block center, matching the candidate
        // search, so a block that leaves that sphere is dropped and retargeted.
        if (pos == null || player.m_20182_().m_82557_(Vec3.m_82512_(pos)) > reach * reach) return false;
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_()
                && state.m_60819_().m_76178_()
                && !state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Reach point just outside the block face that faces the player's eyes, not the block's center.
     */
    private static Vec3 anchorPoint(ServerPlayer player, BlockPos pos) {
        // Takes the axis with the largest eye-to-center offset and moves 0.501 toward the eye,
        // landing just outside that face. For example, an offset of (2, 0.5, -1) moves x by
        // +0.501. On ties x wins over y, and y wins over z.
        Vec3 center = Vec3.m_82512_(pos);
        Vec3 delta = player.m_146892_().m_82546_(center);
        double ax = Math.abs(delta.f_82479_);
        double ay = Math.abs(delta.f_82480_);
        double az = Math.abs(delta.f_82481_);
        double x = center.f_82479_;
        double y = center.f_82480_;
        double z = center.f_82481_;
        if (ax >= ay && ax >= az) x += delta.f_82479_ >= 0.0D ? 0.501D : -0.501D;
        else if (ay >= ax && ay >= az) y += delta.f_82480_ >= 0.0D ? 0.501D : -0.501D;
        else z += delta.f_82481_ >= 0.0D ? 0.501D : -0.501D;
        return new Vec3(x, y, z);
    }

    private static boolean usesPrimaryClimbVisual(RuntimeState state) {
        return state.primaryVisualMode != PRIMARY_VISUAL_NONE;
    }

    private static boolean isPrimaryVisibleSlot(RuntimeState state, int climbSlot) {
        if (state.primaryVisualMode == PRIMARY_VISUAL_GROUP_B) {
            return climbSlot >= 0 && climbSlot < 4;
        }
        return false;
    }

    @Nullable
    private static TendrilFxEntity primaryArmForClimbing(ServerPlayer player, ServerLevel level,
                                                         RuntimeState state, int climbSlot) {
        if (state.primaryVisualMode == PRIMARY_VISUAL_GROUP_B) {
            return TendrilMantle.groupBArmForClimbing(player, level, climbSlot);
        }
        return null;
    }

    private static boolean assignPrimaryClimb(ServerLevel level, ServerPlayer player, RuntimeState state,
                                              int slot, Vec3 point) {
        // Returns false when no primary visual is active; the callers then mark the slot as having
        // no arm.
        if (!usesPrimaryClimbVisual(state)) return false;
        if (!isPrimaryVisibleSlot(state, slot)) {
            state.armEntityIds[slot] = -1;
            return false;
        }
        TendrilFxEntity primary = primaryArmForClimbing(player, level, state, slot);
        if (primary == null) {
            state.armEntityIds[slot] = -1;
            return false;
        }
        // A tendril busy with a non-climbing job keeps it; climbing never hijacks an active task.
        if (primary.hasMantleJob() && primary.getArmKind() != 4) {
            state.armEntityIds[slot] = -1;
            return true;
        }
        Vec3 previous = primary.getTargetPos();
        // A new job starts at the point. A move of more than sqrt(0.02) ≈ 0.14 blocks records a
        // transition from the previous target, and smaller moves just update the target.
        if (!primary.hasMantleJob()) primary.beginMantleJob(point, level.m_46467_());
        else if (previous.m_82557_(point) > 0.02D) {
            primary.setTransitionFrom(previous, primary.f_19797_);
            primary.setTargetPos(point);
        } else {
            primary.setTargetPos(point);
        }
        // Arm kind 4 marks the tendril as climbing, which lets later calls reuse it instead of
        // treating it as busy. The job end is set 200 game ticks after now, and the slot stores
        // the entity id.
        primary.setTargetId(0);
        primary.setWrapTarget(0);
        primary.setReachTicksOverride(5);
        primary.setArmKind(4);
        primary.endMantleJob(level.m_46467_() + 200L);
        state.armEntityIds[slot] = primary.m_19879_();
        return true;
    }

    private static void retargetArm(ServerLevel level, ServerPlayer player, SymbioteProfile profile, RuntimeState state,
                                    int slot, BlockPos oldAnchor, BlockPos newAnchor) {
        // Both paths reduce to assignPrimaryClimb at the face point nearest the eyes; a refusal
        // clears the slot id.
        Vec3 nextPoint = anchorPoint(player, newAnchor);
        if (!assignPrimaryClimb(level, player, state, slot, nextPoint)) state.armEntityIds[slot] = -1;
    }

    private static void ensureArmExists(ServerLevel level, ServerPlayer player, SymbioteProfile profile,
                                        RuntimeState state, int slot, BlockPos anchor) {
        if (!assignPrimaryClimb(level, player, state, slot, anchorPoint(player, anchor))) state.armEntityIds[slot] = -1;
    }

    private static void refreshArmLifetimes(ServerLevel level, RuntimeState state) {
        // Skips empty slots, missing entities, non-tendrils and removed tendrils. The lifetime is
        // set to the current f_19797_ plus the configured amount, so arms stop being extended once
        // support ends.
        for (int id : state.armEntityIds) {
            if (id < 0) continue;
            Entity entity = level.m_6815_(id);
            if (!(entity instanceof TendrilFxEntity arm) || arm.m_213877_()) continue;
            arm.setLifetime(arm.f_19797_ + ApexConfig.i("climbing.armLifetime"));
        }
    }

    private static void discardArm(ServerLevel level, RuntimeState state, int slot) {
        // Out-of-range slots are ignored. A mode-3 tendril is handed back through
        // TendrilMantle.endJob instead of being removed, and the slot is cleared in every in-range
        // case.
        if (slot < 0 || slot >= state.armEntityIds.length) return;
        int id = state.armEntityIds[slot];
        if (id >= 0) {
            Entity entity = level.m_6815_(id);
            if (entity instanceof TendrilFxEntity arm) {
                if (arm.getMode() == 3) TendrilMantle.endJob(level, arm);
                else arm.m_146870_();
            }
        }
        state.armEntityIds[slot] = -1;
    }

    private static void discardAllArms(ServerLevel level, RuntimeState state) {
        for (int i = 0; i < state.armEntityIds.length; i++) discardArm(level, state, i);
    }

    private static void captureFlightSnapshot(ServerPlayer player, RuntimeState state) {
        // Taken once per runtime entry, and mirrored into persistent data so the originals survive
        // the loss of the entry.
        if (state.flightSnapshotTaken) return;
        Abilities abilities = player.m_150110_();
        state.originalMayFly = abilities.f_35936_;
        state.originalFlying = abilities.f_35935_;
        state.flightSnapshotTaken = true;
        player.getPersistentData().m_128379_(FLIGHT_SNAPSHOT_KEY, true);
        player.getPersistentData().m_128379_(ORIGINAL_MAYFLY_KEY, state.originalMayFly);
        player.getPersistentData().m_128379_(ORIGINAL_FLYING_KEY, state.originalFlying);
        player.getPersistentData().m_128379_(FLIGHT_ACTIVE_KEY, false);
    }

    private static void ensureFlight(ServerPlayer player, RuntimeState state, boolean caughtNow) {
        captureFlightSnapshot(player, state);
        Abilities abilities = player.m_150110_();
        // changed is computed before the writes, so m_6885_ runs only when mayfly or flying
        // actually changed.
        boolean changed = !abilities.f_35936_ || !abilities.f_35935_;
        abilities.f_35936_ = true;
        abilities.f_35935_ = true;
        player.getPersistentData().m_128379_(FLIGHT_ACTIVE_KEY, true);

        if (caughtNow) {
            Vec3 velocity = player.m_20184_();
            // Only the vertical velocity is zeroed when the player is caught, so horizontal
            // momentum carries into the climb.
            player.m_20334_(velocity.f_82479_, 0.0D, velocity.f_82481_);
            player.f_19789_ = 0.0F;
        }
        if (changed) player.m_6885_();
    }

    private static void ensureFalling(ServerPlayer player, RuntimeState state) {
        // Without a snapshot there are no originals to fall back to, so the abilities are left
        // alone.
        if (!state.flightSnapshotTaken) return;
        Abilities abilities = player.m_150110_();
        // Flying is forced off, but mayfly returns to its original; originalFlying is applied only
        // on release.
        boolean changed = abilities.f_35935_ || abilities.f_35936_ != state.originalMayFly;
        abilities.f_35935_ = false;
        abilities.f_35936_ = state.originalMayFly;
        player.getPersistentData().m_128379_(FLIGHT_ACTIVE_KEY, false);
        if (changed) player.m_6885_();
    }

    private static void loseSupport(ServerPlayer player, RuntimeState state) {
        // The mining mark is cleared only on the change out of support, while falling is reapplied
        // every time.
        if (!state.supported) {
            ensureFalling(player, state);
            return;
        }
        state.supported = false;
        ModNetwork.sendClimbingMiningState(player, false);
        ensureFalling(player, state);
    }

    private static void releaseRuntime(ServerPlayer player, ServerLevel level, boolean restoreFlight) {
        // Removing the entry first means repeated calls find nothing and fall through to the
        // persisted snapshot, which by then has been cleared.
        RuntimeState state = RUNTIME.remove(player.m_20148_());
        if (state != null) {
            // A released entry no longer supports mining; the client's mark is cleared with it.
            if (state.supported) ModNetwork.sendClimbingMiningState(player, false);
            discardAllArms(level, state);
            state.anchors.clear();
        }
        if (!restoreFlight) return;
        // The runtime snapshot is preferred, and the persisted copy is then cleared so it cannot
        // be restored again later.
        if (state != null && state.flightSnapshotTaken) {
            restoreFlight(player, state.originalMayFly, state.originalFlying);
            clearPersistedFlightSnapshot(player);
            return;
        }
        // Without a runtime snapshot, fall back to the persisted one.
        restorePersistedFlightSnapshot(player);
    }

    private static boolean hasPersistedFlightSnapshot(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(FLIGHT_SNAPSHOT_KEY);
    }

    private static void restorePersistedFlightSnapshot(ServerPlayer player) {
        // Reads the saved originals, applies them, and removes all four keys so the restore
        // happens at most once.
        if (!hasPersistedFlightSnapshot(player)) return;
        boolean mayFly = player.getPersistentData().m_128471_(ORIGINAL_MAYFLY_KEY);
        boolean flying = player.getPersistentData().m_128471_(ORIGINAL_FLYING_KEY);
        restoreFlight(player, mayFly, flying);
        clearPersistedFlightSnapshot(player);
    }

    private static void restoreFlight(ServerPlayer player, boolean mayFly, boolean flying) {
        Abilities abilities = player.m_150110_();
        // m_6885_ runs only when a flag actually differs from the target values.
        boolean changed = abilities.f_35936_ != mayFly || abilities.f_35935_ != flying;
        abilities.f_35936_ = mayFly;
        abilities.f_35935_ = flying;
        if (changed) player.m_6885_();
    }

    private static void clearPersistedFlightSnapshot(ServerPlayer player) {
        player.getPersistentData().m_128473_(FLIGHT_SNAPSHOT_KEY);
        player.getPersistentData().m_128473_(ORIGINAL_MAYFLY_KEY);
        player.getPersistentData().m_128473_(ORIGINAL_FLYING_KEY);
        player.getPersistentData().m_128473_(FLIGHT_ACTIVE_KEY);
    }

    /**
     * Mutable per-player request state, owned by the RUNTIME map and discarded on release.
     */
    private static final class RuntimeState {
        boolean requested;
        boolean supported;
        int primaryVisualMode = PRIMARY_VISUAL_NONE;
        boolean flightSnapshotTaken;
        boolean originalMayFly;
        boolean originalFlying;
        boolean hadLeftGround;
        long requestStartedTick;
        /**
         * Starts far below any game time so the first retry check passes, while now -
         * lastSearchTick stays well clear of long overflow.
         */
        long lastSearchTick = Long.MIN_VALUE / 4L;
        ResourceKey<net.minecraft.world.level.Level> dimension;
        /**
         * Only the first climbingArmCount entries are used, with a null entry for a slot without
         * an anchor.
         */
        final List<BlockPos> anchors = new ArrayList<>(22);
        /**
         * -1 means the slot has no tracked arm entity; valid ids are non-negative.
         */
        final int[] armEntityIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }
}
