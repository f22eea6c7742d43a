/*
 * Keeps at most one move per player in a shared map and steers that player each tick with direct
 * velocity changes. start validates the goal and records a MoveState with a 700-tick deadline.
 * tick checks validity, arrival and stall progress, then replans with a bounded A* search when
 * needed. It consumes reached waypoints and blends velocity toward the next one. abort drops the
 * state and clears bodySeized unless autonomous control still holds the body. Cell safety is
 * shared by planning, per-tick waypoint checks and the random spot search.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.symbiote.autonomy.AutonomousHostControl;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a seized host toward a destination along a short, budget-limited path
 * that is re-planned periodically or when the host gets stuck.
 */
public final class WalkSeizure {
    /**
     * Keyed by player UUID and shared by all players, so starting a new walk replaces any existing
     * one for that player.
     */
    private static final Map<UUID, MoveState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Maximum number of nodes polled per plan call. On exhaustion the path leads to the closest
     * node found so far, not to the goal.
     */
    private static final int SEARCH_BUDGET = 220;
    /**
     * Only the four cardinal moves. Diagonals are never generated, so paths are staircase-shaped.
     */
    private static final int[][] STEPS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    private WalkSeizure() {
    }

    public static boolean isActive(UUID id) {
        return ACTIVE.containsKey(id);
    }

    public static void clear(UUID id) {
        if (id != null) ACTIVE.remove(id);
    }

    /**
     * The blocked figure is the stall counter in ticks, not a count of blocked cells.
     */
    public static String status(UUID id) {
        MoveState state = ACTIVE.get(id);
        if (state == null) return "idle";
        return "waypoints=" + state.waypoints.size()
                + " blocked=" + state.stuckTicks
                + " goal=" + state.target.m_123341_() + "," + state.target.m_123342_() + "," + state.target.m_123343_();
    }

    /**
     * Returns true when a walk is running toward this destination afterward, including an existing
     * one that was left untouched.
     */
    public static boolean start(ServerPlayer player, ServerLevel level, SymbioteProfile profile, BlockPos destination, boolean force) {
        if (player == null || destination == null || profile == null || !profile.stage.isBonded()) return false;
        // Recognized player-data hosts are never walked; any running move is dropped and the
        // seized flag cleared.
        if (SymbioteCompatibility.isRecognizedPlayerDataHost(player, profile)) {
            ACTIVE.remove(player.m_20148_());
            profile.bodySeized = false;
            return false;
        }
        if (!level.m_46805_(destination) || !level.m_6857_().m_61937_(destination)) return false;
        MoveState existing = ACTIVE.get(player.m_20148_());
        // A goal within squared distance 5 (about 2.2 blocks) of the current target keeps the old
        // state, including its original deadline and waypoints.
        if (existing != null && existing.target.m_123331_(destination) <= 5.0) return true;
        // Deadline is 700 game ticks from now. The current position seeds stall detection.
        MoveState state = new MoveState(destination, level.m_46467_() + 700L, player.m_20182_());
        ACTIVE.put(player.m_20148_(), state);
        profile.bodySeized = true;
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
        return true;
    }

    public static void abort(ServerPlayer player, ServerLevel level, SymbioteProfile profile, String reason) {
        if (player == null) return;
        ACTIVE.remove(player.m_20148_());
        // Another controller may still own the body, so the flag is only cleared when
        // AutonomousHostControl is not active for this player.
        if (profile != null && !AutonomousHostControl.isActive(player.m_20148_())) profile.bodySeized = false;
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Order matters: validity and arrival are checked before stall tracking, stall before
     * replanning, and replanning before steering.
     */
    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        MoveState state = ACTIVE.get(player.m_20148_());
        if (state == null) return;
        long now = level.m_46467_();
        if (now >= state.expires || !player.m_6084_() || profile == null || !profile.stage.isBonded()
                || !level.m_46805_(state.target) || !level.m_6857_().m_61937_(state.target)) {
            abort(player, level, profile, "expired_or_invalid");
            return;
        }
        // Arrival is a squared distance under 2.2, about 1.48 blocks from the target point.
        if (player.m_20182_().m_82557_(Vec3.m_82539_(state.target)) < 2.2) {
            abort(player, level, profile, "destination_reached");
            return;
        }
        // Sampled every 10 ticks. Moving less than about 0.28 blocks (squared 0.08) adds 10 stall
        // ticks, otherwise 10 are removed down to 0. From zero, nine stalled samples in a row
        // reach 90 and abort.
        if (now % 10L == 0L) {
            if (player.m_20182_().m_82557_(state.lastPos) < 0.08) state.stuckTicks += 10; else state.stuckTicks = Math.max(0, state.stuckTicks - 10);
            state.lastPos = player.m_20182_();
            if (state.stuckTicks >= 90) {
                abort(player, level, profile, "path_blocked");
                return;
            }
        }
        // While the stall counter is at 20 or more this condition holds every tick, so the route
        // is rebuilt each tick until movement brings it back down.
        if (now >= state.repathAt || state.waypoints.isEmpty() || state.stuckTicks >= 20) {
            state.waypoints.clear();
            state.waypoints.addAll(plan(level, player.m_20183_(), state.target, player.m_20069_()));
            // Replans come sooner (12 ticks) while any stall is recorded, otherwise after 35.
            state.repathAt = now + (state.stuckTicks > 0 ? 12L : 35L);
        }
        while (!state.waypoints.isEmpty() && player.m_20182_().m_82557_(Vec3.m_82539_(state.waypoints.peekFirst())) < 1.1) state.waypoints.pollFirst();
        if (state.waypoints.isEmpty()) {
            // With nothing to follow, horizontal speed decays by 0.65 per tick and vertical motion
            // is left alone.
            player.m_20256_(player.m_20184_().m_82542_(0.65, 1.0, 0.65));
            return;
        }
        BlockPos waypoint = state.waypoints.peekFirst();
        if (!level.m_46805_(waypoint) || !safeCell(level, waypoint, player.m_20069_())) {
            // Setting repathAt to 0 forces a fresh plan on the next tick rather than walking into
            // a cell that became unsafe.
            state.repathAt = 0L;
            return;
        }
        Vec3 horizontalDelta = Vec3.m_82539_(waypoint).m_82546_(player.m_20182_());
        Vec3 horizontal = new Vec3(horizontalDelta.f_82479_, 0.0, horizontalDelta.f_82481_);
        // Skips steering when the host is practically on the waypoint column, avoiding normalizing
        // a near-zero vector.
        if (horizontal.m_82556_() < 0.002) return;
        double speed = player.m_20069_() ? 0.11 : (player.m_20142_() ? 0.20 : 0.15);
        Vec3 desired = horizontal.m_82541_().m_82490_(speed);
        Vec3 current = player.m_20184_();
        double vertical = current.f_82480_;
        if (player.m_20069_()) {
            // In water, low air forces a rise of at least 0.12. Otherwise a rise of 0.08 is
            // applied only when the waypoint is higher.
            if (player.m_20146_() < 90) vertical = Math.max(vertical, 0.12);
            else if (waypoint.m_123342_() > player.m_146904_()) vertical = Math.max(vertical, 0.08);
        }
        // A jump impulse of 0.42 is used when the waypoint is higher and the host is on the
        // ground, either blocked horizontally or facing a rise over 0.6.
        if (waypoint.m_123342_() > player.m_146904_() && player.m_20096_() && player.f_19862_) {
            vertical = 0.42;
        } else if (waypoint.m_123342_() > player.m_146904_() && player.m_20096_() && horizontalDelta.f_82480_ > 0.6) {
            vertical = 0.42;
        }
        // Horizontal velocity is 35% current plus 65% desired. For example, current x 0.10 and
        // desired 0.15 give 0.035 + 0.0975 = 0.1325.
        player.m_20334_(current.f_82479_ * 0.35 + desired.f_82479_ * 0.65, vertical,
                current.f_82481_ * 0.35 + desired.f_82481_ * 0.65);
        // Marks the entity so the server-set velocity is sent to the client.
        player.f_19812_ = true;
    }

    /**
     * Weighted A* over walkable cells. The heuristic is Euclidean distance times 1.2, which favors
     * speed over shortest routes, and fluid cells from the water tag cost 3 extra.
     */
    private static List<BlockPos> plan(ServerLevel level, BlockPos start, BlockPos destination, boolean water) {
        PriorityQueue<PathNode> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.score));
        Map<Long, Double> best = new HashMap<>();
        PathNode root = new PathNode(start, null, 0.0, start.m_123331_(destination));
        open.add(root);
        best.put(start.m_121878_(), 0.0);
        PathNode closest = root;
        int expanded = 0;
        // The budget is counted before the empty check fails, so at most 220 nodes are polled even
        // when the queue still holds entries.
        while (!open.isEmpty() && expanded++ < SEARCH_BUDGET) {
            PathNode node = open.poll();
            // The queue holds stale duplicates; an entry whose cost exceeds the best recorded for
            // its cell is skipped.
            if (node.cost > best.getOrDefault(node.position.m_121878_(), Double.POSITIVE_INFINITY) + 0.001) continue;
            if (node.position.m_123331_(destination) < closest.position.m_123331_(destination)) closest = node;
            // Stops once the goal cell itself is reached, which always satisfies the arrival
            // check in tick.
            if (node.position.equals(destination)) { closest = node; break; }
            for (int[] step : STEPS) {
                int x = node.position.m_123341_() + step[0];
                int z = node.position.m_123343_() + step[1];
                // Search stays within 16 blocks of the start on each horizontal axis, bounding the
                // explored area.
                if (Math.abs(x - start.m_123341_()) > 16 || Math.abs(z - start.m_123343_()) > 16) continue;
                BlockPos next = walkableAt(level, x, node.position.m_123342_(), z, water);
                if (next == null) continue;
                double y = next.m_123342_() - node.position.m_123342_();
                // Each step costs 1, plus 0.6 per block of height change, plus 3 in tagged fluid.
                // A one-block climb on dry ground costs 1.6.
                double candidateCost = node.cost + 1.0 + Math.abs(y) * 0.6 + (level.m_6425_(next).m_205070_(FluidTags.f_13131_) ? 3.0 : 0.0);
                if (candidateCost >= best.getOrDefault(next.m_121878_(), Double.POSITIVE_INFINITY)) continue;
                best.put(next.m_121878_(), candidateCost);
                double h = Math.sqrt(next.m_123331_(destination));
                open.add(new PathNode(next, node, candidateCost, candidateCost + h * 1.2));
            }
        }
        ArrayDeque<BlockPos> result = new ArrayDeque<>();
        // Walks parent links back from the closest node without adding the root. An empty list
        // means no node beat the start, and the chain is capped at the first 48 entries from the start.
        for (PathNode n = closest; n != null && n.parent != null; n = n.parent) result.addFirst(n.position);
        while (result.size() > 48) result.pollLast();
        return new ArrayList<>(result);
    }

    /**
     * Tries the same height first, then one up, one down and two down, so a step up wins over a
     * drop. Returns null when none are safe.
     */
    @Nullable
    private static BlockPos walkableAt(ServerLevel level, int x, int startY, int z, boolean water) {
        for (int dy : new int[] {0, 1, -1, -2}) {
            BlockPos pos = new BlockPos(x, startY + dy, z);
            if (safeCell(level, pos, water)) return pos;
        }
        return null;
    }

    /**
     * A cell needs feet and head with empty collision shapes, no hazard blocks in feet, head or
     * floor, and no fluid of the excluded tag at feet or head. It stands on a sturdy top face, or
     * on fluid when the water flag allows swimming.
     */
    private static boolean safeCell(ServerLevel level, BlockPos pos, boolean water) {
        if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) return false;
        BlockState feet = level.m_8055_(pos);
        BlockState head = level.m_8055_(pos.m_7494_());
        BlockState floor = level.m_8055_(pos.m_7495_());
        if (danger(feet) || danger(head) || danger(floor)) return false;
        if (!feet.m_60812_(level, pos).m_83281_() || !head.m_60812_(level, pos.m_7494_()).m_83281_()) return false;
        if (level.m_6425_(pos).m_205070_(FluidTags.f_13132_) || level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13132_)) return false;
        return floor.m_60783_(level, pos.m_7495_(), Direction.UP) || (water && level.m_6425_(pos).m_205070_(FluidTags.f_13131_));
    }

    /**
     * Fixed set of block types that make a cell unusable as feet, head or floor.
     */
    private static boolean danger(BlockState state) {
        return state.m_60713_(Blocks.f_49991_) || state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)
                || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_) || state.m_60713_(Blocks.f_152499_) || state.m_60713_(Blocks.f_50685_);
    }

    /**
     * Samples up to 30 random columns within r blocks of the host, with r at least 4. A range of 2
     * gives offsets from -4 to 4. Returns the first safe cell near the host's height, or null.
     */
    @Nullable
    public static BlockPos findOpenSkySpot(ServerPlayer player, ServerLevel level, int range) {
        int r = Math.max(4, range);
        for (int i = 0; i < 30; i++) {
            int x = player.m_146903_() + player.m_217043_().m_188503_(r * 2 + 1) - r;
            int z = player.m_146907_() + player.m_217043_().m_188503_(r * 2 + 1) - r;
            BlockPos column = new BlockPos(x, player.m_146904_(), z);
            if (!level.m_46805_(column)) continue;
            BlockPos p = walkableAt(level, x, player.m_146904_(), z, player.m_20069_());
            if (p != null) return p;
        }
        return null;
    }

    /**
     * Search node; score is cost plus the weighted heuristic and orders the queue.
     */
    private static final class PathNode {
        final BlockPos position;
        final PathNode parent;
        final double cost;
        final double score;
        PathNode(BlockPos position, PathNode parent, double cost, double score) {
            this.position = position; this.parent = parent; this.cost = cost; this.score = score;
        }
    }

    /**
     * Per-player move state; waypoints is consumed from the front as the host reaches each one.
     */
    private static final class MoveState {
        final BlockPos target;
        final long expires;
        final ArrayDeque<BlockPos> waypoints = new ArrayDeque<>();
        long repathAt;
        int stuckTicks;
        Vec3 lastPos;
        MoveState(BlockPos target, long expires, Vec3 lastPos) {
            // The target is stored as an immutable copy of the given position.
            this.target = target.m_7949_(); this.expires = expires; this.lastPos = lastPos;
        }
    }
}
