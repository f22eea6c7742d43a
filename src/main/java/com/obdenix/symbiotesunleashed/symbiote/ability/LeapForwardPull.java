/*
 * Fires up to three tendril tethers in a fan ahead of the player, one for each lane -1, 0 and 1.
 * It returns how many TendrilFxEntity instances were spawned and not removed. Each lane first
 * ray-casts along the look direction for a solid block. If that misses, it falls back to a ground
 * point a few blocks ahead, found by scanning downward and checked for line of sight.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Multi-tendril forward-pull. Spawns up to three tethers anchored to
 * surfaces in front of the player.
 */
public final class LeapForwardPull {

    /**
     * Ray length in blocks along the look vector.
     */
    private static final double REACH = 7.5D;

    private LeapForwardPull() {
    }

    public static int spawn(ServerPlayer player,
            SymbioteStrain strain) {
        if (player == null || strain == null)
            return 0;
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking almost straight up or down leaves no horizontal part, so yaw gives the forward
        // direction instead.
        if (horizontal.m_82556_() < 1.0e-6D) {
            double yaw = Math.toRadians(player.m_146908_());
            horizontal = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        } else {
            horizontal = horizontal.m_82541_();
        }
        // Horizontal forward turned 90 degrees, used to spread the lanes sideways.
        Vec3 side = new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_);
        Vec3 chestOrigin = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.49D, 0.0);
        int spawned = 0;
        for (int lane = -1; lane <= 1; lane++) {
            // Each lane starts at about chest height, 0.14 forward and 0.22 sideways per lane
            // step.
            Vec3 origin = chestOrigin.m_82549_(horizontal.m_82490_(0.14D))
                    .m_82549_(side.m_82490_(lane * 0.22D));
            // Lane ends spread 0.34 sideways per step at the full 7.5 reach.
            Vec3 endpoint = raycastSolid(level, player, origin,
                    origin.m_82549_(look.m_82490_(REACH)).m_82549_(side.m_82490_(lane * 0.34D)));
            if (endpoint == null) {
                // Fallback distance grows by lane: 2.9 for lane -1, 3.38 for 0 and 3.86 for 1,
                // with a 0.78 sideways offset per step.
                double distance = 2.9D + (lane + 1) * 0.48D;
                Vec3 estimate = player.m_20182_().m_82549_(horizontal.m_82490_(distance))
                        .m_82549_(side.m_82490_(lane * 0.78D));
                endpoint = forwardGround(level, player, origin, estimate);
            }
            if (endpoint == null)
                continue;
            TendrilFxEntity e = TendrilFxEntity.spawnLeapPull(level, player,
                    endpoint, strain, lane);
            if (e != null && !e.m_213877_())
                spawned++;
        }
        return spawned;
    }

    /**
     * Returns a point just off a solid block face hit between from and to. It returns null if the
     * segment is longer than 8.2 blocks (squared 67.24), if the ray misses, or if it hits an
     * unloaded position or a block with no collision shape.
     */
    private static Vec3 raycastSolid(ServerLevel level,
            ServerPlayer player,
            Vec3 from,
            Vec3 to) {
        if (from.m_82557_(to) > 67.24D)
            return null;
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK)
            return null;
        BlockPos pos = hit.m_82425_();
        if (!level.m_46805_(pos))
            return null;
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_60812_(level, pos).m_83281_())
            return null;
        Direction face = hit.m_82434_();
        // Nudge the contact point slightly off the hit face.
        return hit.m_82450_().m_82520_(face.m_122429_() * 0.025D,
                face.m_122430_() * 0.025D,
                face.m_122431_() * 0.025D);
    }

    /**
     * Scans the estimate's column downward for up to seven blocks, from the block at the player's
     * feet plus 0.35. It returns the surface point of the first sturdy-topped block that lies
     * within 7.5 blocks of rayOrigin and is visible from it, or null.
     */
    private static Vec3 forwardGround(ServerLevel level,
            ServerPlayer player,
            Vec3 rayOrigin,
            Vec3 estimate) {
        int x = Mth.m_14107_(estimate.f_82479_);
        int z = Mth.m_14107_(estimate.f_82481_);
        int startY = Mth.m_14107_(player.m_20186_() + 0.35D);
        for (int down = 0; down <= 6; down++) {
            BlockPos pos = new BlockPos(x, startY - down, z);
            // Stops the whole scan at the first unloaded position instead of skipping it.
            if (!level.m_46805_(pos))
                break;
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()
                    || state.m_60812_(level, pos).m_83281_()
                    || !state.m_60783_(level, pos, Direction.UP)) {
                continue;
            }
            // Uses the top of the collision shape, so a shape shorter than a full block gives its
            // real height.
            double surface = pos.m_123342_()
                    + state.m_60812_(level, pos).m_83297_(Direction.Axis.Y);
            Vec3 endpoint = new Vec3(estimate.f_82479_, surface + 0.025D, estimate.f_82481_);
            if (rayOrigin.m_82557_(endpoint) > 56.25D) {
                continue; // Skip contacts farther than 7.5 blocks from the origin.
            }
            BlockHitResult line = level.m_45547_(new ClipContext(rayOrigin, endpoint,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player));
            // The endpoint counts as visible if nothing blocks the line or the first block hit is
            // the candidate block itself.
            if (line.m_6662_() != HitResult.Type.BLOCK
                    || line.m_82425_().equals(pos)) {
                return endpoint;
            }
        }
        return null;
    }
}
