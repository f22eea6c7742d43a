/*
 * Works out the held, on-ground and height inputs for an entity and passes them to
 * WalkingLimbAirState.next to get the next retracted flag. The downward ray for height runs only
 * when the entity is airborne, not held and not yet retracted.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.symbiote.ability.MassGrasp;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilYank;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WalkingLimbGrounding {
    public static final double RETRACT_HEIGHT_BLOCKS = 3.0D;

    private WalkingLimbGrounding() {}

    public static boolean next(LivingEntity entity, boolean currentlyRetracted) {
        // Held means riding, airborne with no gravity or no collision, or gripped by TendrilYank
        // or MassGrasp.
        boolean held = entity.m_20159_() || (!entity.m_20096_() && (entity.m_20068_() || entity.f_19794_))
                || TendrilYank.isHoldingEntity(entity) || MassGrasp.isHoldingEntity(entity);
        // These cases do not depend on height, so the raycast is skipped and false is passed.
        if (held || entity.m_20096_() || currentlyRetracted) {
            return WalkingLimbAirState.next(currentlyRetracted, entity.m_20096_(), held, false);
        }
        return WalkingLimbAirState.next(false, false, false, atLeastThreeBlocksHigh(entity));
    }

    private static boolean atLeastThreeBlocksHigh(LivingEntity entity) {
        // On the client this always answers false.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return false;
        Vec3 origin = new Vec3(entity.m_20185_(), entity.m_20186_() + 0.05D, entity.m_20189_());
        // The ray starts 0.05 above the feet and goes 3.1 down, so ground exactly three blocks
        // below is still hit.
        Vec3 target = origin.m_82520_(0.0D, -(RETRACT_HEIGHT_BLOCKS + 0.1D), 0.0D);
        // If the end point is in an unloaded chunk, the answer is false, so limbs do not retract.
        if (!level.m_46805_(BlockPos.m_274446_(target))) return false;
        BlockHitResult hit = level.m_45547_(new ClipContext(origin, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return true;
        // Feet at y=70.0 with a hit at 67.0 give 3.0, which is at least 2.9999, so true. A hit at
        // 67.5 gives 2.5, so false.
        return entity.m_20186_() - hit.m_82450_().f_82480_ >= RETRACT_HEIGHT_BLOCKS - 0.0001D;
    }
}
