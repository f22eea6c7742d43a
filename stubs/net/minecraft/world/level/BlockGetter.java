// Stand-in for the host class net.minecraft.world.level.BlockGetter: only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Something that answers which block is where. */
public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);
    @Nullable BlockEntity m_7702_(BlockPos pos);
    FluidState m_6425_(BlockPos pos);
    int m_151558_();
    int m_141937_();

    /** Walks the ray block by block and stops at the first collision box it enters. */
    default BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.from(), to = ctx.to();
        Vec3 d = to.m_82546_(from);
        if (d.m_82556_() < 1.0E-14D) return BlockHitResult.miss(to, Direction.UP, BlockPos.m_274446_(to));
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int ex = Mth.m_14107_(to.f_82479_), ey = Mth.m_14107_(to.f_82480_), ez = Mth.m_14107_(to.f_82481_);
        int sx = d.f_82479_ > 0 ? 1 : -1, sy = d.f_82480_ > 0 ? 1 : -1, sz = d.f_82481_ > 0 ? 1 : -1;
        double tdx = d.f_82479_ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / d.f_82479_), tdy = d.f_82480_ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / d.f_82480_), tdz = d.f_82481_ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / d.f_82481_);
        double tx = d.f_82479_ == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x) * tdx);
        double ty = d.f_82480_ == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y) * tdy);
        double tz = d.f_82481_ == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z) * tdz);
        int steps = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z);
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_()) {
                BlockState state = m_8055_(pos);
                if (!state.m_60795_()) {
                    BlockHitResult best = null; double bestDist = Double.MAX_VALUE;
                    // The ray's entity is not passed to the shape here, so shapes that depend on
                    // the entity, such as scaffolding or powder snow, lack that context, unlike
                    // the game.
                    for (AABB box : state.m_60812_(this, pos).toAabbs()) {
                        AABB world = box.m_82386_(x, y, z);
                        var hit = world.m_82371_(from, to);
                        if (hit.isPresent() && hit.get().m_82557_(from) < bestDist) {
                            bestDist = hit.get().m_82557_(from);
                            best = new BlockHitResult(hit.get(), faceOf(world, hit.get()), pos, false);
                        }
                    }
                    if (best != null) return best;
                }
            }
            if (tx < ty && tx < tz) { x += sx; tx += tdx; } else if (ty < tz) { y += sy; ty += tdy; } else { z += sz; tz += tdz; }
        }
        Vec3 dn = d.m_82541_();
        return BlockHitResult.miss(to, Direction.m_122366_(-dn.f_82479_, -dn.f_82480_, -dn.f_82481_), BlockPos.m_274446_(to));
    }

    /**
     * The face is the first side the point lies on, tested west, east, down, up, north, else
     * south; at an edge the game instead reports the face the ray crossed.
     */
    private static Direction faceOf(AABB box, Vec3 p) {
        double e = 1.0E-7D;
        if (Math.abs(p.f_82479_ - box.f_82288_) < e) return Direction.WEST;
        if (Math.abs(p.f_82479_ - box.f_82291_) < e) return Direction.EAST;
        if (Math.abs(p.f_82480_ - box.f_82289_) < e) return Direction.DOWN;
        if (Math.abs(p.f_82480_ - box.f_82292_) < e) return Direction.UP;
        if (Math.abs(p.f_82481_ - box.f_82290_) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
