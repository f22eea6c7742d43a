/*
 * Runs a two-stage tentacle jump for bonded players. activate checks the player's mode, the
 * support below, a per-player cooldown and the bond, spawns brace tendrils at ground points and
 * queues a PendingLaunch. tickPendingLaunch applies the queued motion once its push tick arrives
 * and can open a fall-safety window. While that window is open, tickAutoCatch slows a fast fall
 * near the ground, and consumeFallProtection can use the window up once. Three static maps keyed
 * by player UUID hold this state, and clear drops all three for one player.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.SymbioteDemandSystem;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SymbioteTentacleLaunch {

    /**
     * Game tick before which activate returns early. Entries are only overwritten or removed by
     * clear; they are never pruned on expiry.
     */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();
    /**
     * Last game tick, inclusive, that the player's fall is covered. Only tickPendingLaunch sets
     * it, and only when auto-catch was on at activation.
     */
    private static final Map<UUID, Long> FALL_SAFE_UNTIL = new HashMap<>();
    /**
     * Holds at most one queued launch per player, so a new activate after the cooldown replaces
     * any older entry.
     */
    private static final Map<UUID, PendingLaunch> PENDING_LAUNCH = new HashMap<>();
    /**
     * Ticks from activate to the push in tickPendingLaunch. The launch expires 10 ticks after that
     * push tick.
     */
    private static final int PUSH_CONTACT_DELAY_TICKS = 2;

    private SymbioteTentacleLaunch() {
    }

    /**
     * Vertical mode follows m_6144_; otherwise m_20142_ must be true. Checks run in order: mode,
     * support, cooldown, then bond. Only the support failure sends a message, and the cooldown is
     * set only after a launch is queued.
     */
    public static void activate(ServerPlayer player) {
        if (player == null) return;
        boolean vertical = player.m_6144_();
        if (!vertical && !player.m_20142_()) {
            return;
        }
        if (!hasSupportWithinBelow(player, 6.0D)) {
            ModNetwork.sendGuiMessageRaw(player, "Symbiote Jump requires a solid surface within 6 blocks below you.");
            return;
        }
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // A missing entry counts as tick 0, so a player with no entry is never on cooldown.
        if (COOLDOWN_UNTIL.getOrDefault(player.m_20148_(), 0L) > now) {
            return;
        }
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile profile = tracker.peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            return;
        }

        Vec3 look = player.m_20154_();
        Vec3 forward = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // A look almost straight up or down leaves no usable horizontal part, so the heading comes
        // from yaw instead. Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        if (forward.m_82556_() < 1.0E-6) {
            double yawRad = Math.toRadians(player.m_146908_());
            forward = new Vec3(-Math.sin(yawRad), 0.0D, Math.cos(yawRad));
        } else {
            forward = forward.m_82541_();
        }
        Vec3 back = forward.m_82490_(-1.0D);
        // side is forward turned a quarter turn in the horizontal plane; forward (0, 0, 1) gives
        // side (1, 0, 0).
        Vec3 side = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);

        List<Vec3> launchPushPoints;
        // Vertical mode braces on four points, each 1.05 blocks out along forward, back and both
        // sides.
        if (vertical) {
            launchPushPoints = new ArrayList<>(4);
            launchPushPoints.add(groundPoint(level, player.m_20182_().m_82549_(forward.m_82490_(1.05D))));
            launchPushPoints.add(groundPoint(level, player.m_20182_().m_82549_(back.m_82490_(1.05D))));
            launchPushPoints.add(groundPoint(level, player.m_20182_().m_82549_(side.m_82490_(1.05D))));
            launchPushPoints.add(groundPoint(level, player.m_20182_().m_82549_(side.m_82490_(-1.05D))));
        } else {
            launchPushPoints = new ArrayList<>(3);
            // Brace behind the player, one point straight back and one to each side.
            launchPushPoints.add(groundPoint(level, player.m_20182_().m_82549_(back.m_82490_(1.15D)).m_82549_(side.m_82490_(-0.72D))));
            launchPushPoints.add(groundPoint(level, player.m_20182_().m_82549_(back.m_82490_(1.75D))));
            launchPushPoints.add(groundPoint(level, player.m_20182_().m_82549_(back.m_82490_(1.15D)).m_82549_(side.m_82490_(0.72D))));
        }
        // groundPoint returns null where it finds no solid block, so those points are dropped. If
        // every point drops, no arms spawn, but the launch is still queued below.
        launchPushPoints.removeIf(Objects::isNull);
        List<TendrilFxEntity> arms = launchPushPoints.isEmpty()
                ? List.of()
                : TendrilMantle.beginLaunchPushOff(player, level, launchPushPoints);
        Vec3 launchMotion;
        // A vertical launch is pure Y motion. A forward launch scales the unit heading and adds
        // lift: heading (0, 0, 1) with a horizontal setting of 1.2 and a vertical setting of 0.5
        // gives (0, 0.5, 1.2).
        if (vertical) {
            launchMotion = new Vec3(0.0D, ApexConfig.d("tentacleCombat.launchStraightUpVertical"), 0.0D);
        } else {
            launchMotion = forward.m_82490_(ApexConfig.d("tentacleCombat.launchHorizontal"))
                    .m_82520_(0.0D, ApexConfig.d("tentacleCombat.launchVertical"), 0.0D);
        }
        // The push is due 2 ticks from now and the entry expires 12 ticks from now. Auto-catch is
        // read from the profile at this moment, not at push time.
        PENDING_LAUNCH.put(player.m_20148_(), new PendingLaunch(
                now + PUSH_CONTACT_DELAY_TICKS,
                now + PUSH_CONTACT_DELAY_TICKS + 10,
                launchMotion,
                vertical,
                profile.jumpAutoCatchEnabled));

        // Math.max keeps the cooldown at least 1 tick even when the setting is 0 or negative.
        COOLDOWN_UNTIL.put(player.m_20148_(), now + Math.max(1, ApexConfig.i("tentacleCombat.launchCooldownTicks")));
        ModNetwork.sendGuiMessage(player, vertical ? "Brace. Straight up." : "Brace. Then push.");
    }

    /**
     * Must be called each tick. The entry waits until pushTick, is dropped once the tick passes
     * expireTick, and is cancelled if the bond is gone or the profile is dormant when the push
     * comes due.
     */
    public static void tickPendingLaunch(ServerPlayer player) {
        if (player == null) return;
        PendingLaunch pending = PENDING_LAUNCH.get(player.m_20148_());
        if (pending == null) return;

        long now = player.m_284548_().m_46467_();
        if (now > pending.expireTick) {
            PENDING_LAUNCH.remove(player.m_20148_());
            return;
        }
        if (now < pending.pushTick) {
            return;
        }

        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || profile.isDormant(now)) {
            PENDING_LAUNCH.remove(player.m_20148_());
            return;
        }

        // The entry is removed before the motion is set, so each queued launch pushes only once.
        PENDING_LAUNCH.remove(player.m_20148_());
        player.m_20256_(pending.motion);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        // The motion packet carries the server-set velocity to this player's own connection.
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        // The fall window starts at the push, not at activation. A launch without auto-catch also
        // removes any window left from an earlier launch.
        if (pending.autoCatch) {
            FALL_SAFE_UNTIL.put(player.m_20148_(), now + Math.max(1, ApexConfig.i("tentacleCombat.launchFallSafetyTicks")));
        } else {
            FALL_SAFE_UNTIL.remove(player.m_20148_());
        }
        if (!pending.vertical) {
            SymbioteDemandSystem.onTentacleLaunch(player);
        }
    }

    /**
     * Scans a 3x3 grid of columns, at the player's centre and 0.32 of the player's width to each
     * side on both axes. Each column is read downward from just below the feet. Returns true when
     * the first solid surface in any column is no more than 0.1 above the feet and no more than
     * maxDistance + 0.1 below them.
     */
    public static boolean hasSupportWithinBelow(ServerPlayer player, double maxDistance) {
        if (player == null || maxDistance < 0.0D) return false;
        ServerLevel level = player.m_284548_();
        double feetY = player.m_20191_().f_82289_;
        double radius = Math.max(0.0D, player.m_20205_() * 0.32D);
        double[] xSamples = {
            player.m_20185_(),
            player.m_20185_() - radius,
            player.m_20185_() + radius
        };
        double[] zSamples = {
            player.m_20189_(),
            player.m_20189_() - radius,
            player.m_20189_() + radius
        };
        // The 0.001 offset makes feet resting exactly on a block top start one block lower: feetY
        // 64.0 gives startY 63, and with a maxDistance of 6, endY 57.
        int startY = Mth.m_14107_(feetY - 0.001D);
        int endY = Mth.m_14107_(feetY - maxDistance - 0.001D);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (double sx : xSamples) {
            for (double sz : zSamples) {
                int x = Mth.m_14107_(sx);
                int z = Mth.m_14107_(sz);
                for (int y = startY; y >= endY; y--) {
                    pos.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    // Air and blocks with an empty collision shape are passed through.
                    if (state.m_60795_()) continue;
                    VoxelShape shape = state.m_60812_(level, pos);
                    if (shape.m_83281_()) continue;
                    double supportY = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                    double distance = feetY - supportY;
                    if (distance >= -0.1D && distance <= maxDistance + 0.1D) {
                        return true;
                    }
                    // The first solid block ends that column's scan even when it is out of range,
                    // so nothing hidden beneath it is counted.
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Checks 8 blocks downward, from one above the point to six below it, for the first block with
     * a collision shape. Returns the centre of that block's cell raised 1.02, which sits just over
     * its top, or null if none of the 8 is solid.
     */
    private static Vec3 groundPoint(ServerLevel level, Vec3 around) {
        BlockPos.MutableBlockPos pos = BlockPos.m_274561_(around.f_82479_, around.f_82480_ + 1.0D, around.f_82481_).m_122032_();
        for (int i = 0; i < 8; i++) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_() && !state.m_60812_(level, pos).m_83281_()) {
                return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.02D, pos.m_123343_() + 0.5D);
            }
            pos.m_122184_(0, -1, 0);
        }
        return null;
    }

    public static void tickAutoCatch(ServerPlayer player) {
        if (player == null) return;
        long now = player.m_284548_().m_46467_();
        Long until = FALL_SAFE_UNTIL.get(player.m_20148_());
        if (until == null) return;
        if (now > until) {
            FALL_SAFE_UNTIL.remove(player.m_20148_());
            return;
        }
        // Skips the tick when m_20096_ or m_20069_ is true, when vertical motion is -0.35 or
        // higher, or when f_19789_ is below 2.5.
        if (player.m_20096_() || player.m_20069_() || player.m_20184_().f_82480_ >= -0.35D || player.f_19789_ < 2.5F) {
            return;
        }

        boolean landingNear = false;
        BlockPos.MutableBlockPos below = player.m_20183_().m_122032_();
        // Looks 1 to 5 blocks straight down from the player's block position. With no solid block
        // in that span, there is no catch this tick.
        for (int i = 1; i <= 5; i++) {
            below.m_122178_(player.m_20183_().m_123341_(), player.m_20183_().m_123342_() - i, player.m_20183_().m_123343_());
            BlockState state = player.m_284548_().m_8055_(below);
            if (!state.m_60795_() && !state.m_60812_(player.m_284548_(), below).m_83281_()) {
                landingNear = true;
                break;
            }
        }
        if (!landingNear) {
            return;
        }

        Vec3 motion = player.m_20184_();
        // Keeps 92% of the horizontal speed and caps the drop at 0.12 per tick, so (0.5, -0.9, 0)
        // becomes (0.46, -0.12, 0). The window stays open, so this can repeat every tick until it
        // expires.
        player.m_20334_(motion.f_82479_ * 0.92D, Math.max(motion.f_82480_, -0.12D), motion.f_82481_ * 0.92D);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
    }

    /**
     * Returns true only while the window is open (now <= until). The entry is removed in both
     * cases, so a second call returns false.
     */
    public static boolean consumeFallProtection(ServerPlayer player) {
        if (player == null) return false;
        long now = player.m_284548_().m_46467_();
        Long until = FALL_SAFE_UNTIL.get(player.m_20148_());
        if (until != null && now <= until) {
            FALL_SAFE_UNTIL.remove(player.m_20148_());
            return true;
        }
        FALL_SAFE_UNTIL.remove(player.m_20148_());
        return false;
    }

    public static void clear(UUID playerId) {
        COOLDOWN_UNTIL.remove(playerId);
        FALL_SAFE_UNTIL.remove(playerId);
        PENDING_LAUNCH.remove(playerId);
    }

    /**
     * pushTick and expireTick are absolute game ticks; motion is the full velocity set at the
     * push.
     */
    private record PendingLaunch(long pushTick, long expireTick, Vec3 motion, boolean vertical, boolean autoCatch) {
    }
}
