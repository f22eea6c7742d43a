/*
 * Finds where a player's wrapping tentacle meets the living target it holds, then bends the
 * tentacle tip onto that point. supports decides whether the feature applies. findContact casts a
 * ray from the target's interpolated mid-height centre toward the first spline point and finds the
 * bounding-box face the ray leaves through. It returns that face's frame and a tip placed just
 * inside the face. pinTipWhenReached then blends the last chain segments onto that tip, but only
 * when the chain already ends near the target.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.obdenix.symbiotesunleashed.api.ExtraVisualsGrabContactApi;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** ExtraVisuals-specific mouth contact for a player's tentacle currently holding a living target. */
public final class ExtraVisualsGrabAttachment {
    private static final double EPS = 1.0e-7;

    public record GripContact(Vec3 center, Vec3 surface, Vec3 tip, Vec3 normal,
            Vec3 tangent, Vec3 bitangent, double halfX, double halfY, double halfZ,
            double spread) {}

    private ExtraVisualsGrabAttachment() {}

    public static boolean supports(TendrilFxEntity tendril, Entity tendrilOwner, Entity target) {
        return tendril != null
                && tendrilOwner instanceof Player
                && target instanceof LivingEntity living
                && !tendril.isNanoSuitTentacle()
                && tendril.getWrapTarget() == living.m_19879_()
                && tendril.getArmKind() == 2
                && ExtraVisualsGrabContactApi.accepts(living);
    }

    /**
     * Returns the target surface contact for the current direction from the target toward the mouth.
     *
     * @param spline live tentacle spline, at least eight points long
     */
    public static GripContact findContact(TendrilFxEntity tendril, Entity tendrilOwner,
            Vec3[] spline, float partialTick) {
        // Returns null for a missing spline, one shorter than eight points, no positive wrap
        // target id, or a target that fails supports; tendril must be non-null because it is read
        // before supports runs.
        if (spline == null || spline.length < 8 || tendril.getWrapTarget() <= 0) return null;
        Entity target = tendril.m_9236_().m_6815_(tendril.getWrapTarget());
        if (!supports(tendril, tendrilOwner, target)) return null;
        LivingEntity living = (LivingEntity) target;

        Vec3 center = new Vec3(
                Mth.m_14139_(partialTick, living.f_19790_, living.m_20185_()),
                Mth.m_14139_(partialTick, living.f_19791_, living.m_20186_()) + living.m_20206_() * 0.50D,
                Mth.m_14139_(partialTick, living.f_19792_, living.m_20189_()));
        AABB box = living.m_20191_();
        Vec3 mouth = spline[0];
        Vec3 toMouth = mouth.m_82546_(center);
        // If the mouth coincides with the centre, the direction is taken from the owner's position
        // instead; if that also coincides, a fixed -Z direction keeps the normal defined.
        if (toMouth.m_82556_() < EPS) toMouth = tendrilOwner.m_20182_().m_82546_(center);
        if (toMouth.m_82556_() < EPS) toMouth = new Vec3(0.0D, 0.0D, -1.0D);
        Vec3 normal = toMouth.m_82541_();

        double halfX = Math.max(0.07D, box.m_82362_() * 0.5D);
        double halfY = Math.max(0.07D, box.m_82376_() * 0.5D);
        double halfZ = Math.max(0.07D, box.m_82385_() * 0.5D);
        // Each s is the distance along the unit direction at which the ray leaves that axis's
        // slab; a near-zero component gives infinity, so that axis is never picked. Example:
        // direction (0.6, 0, 0.8) with halfX = halfZ = 0.3 gives sx = 0.5 and sz = 0.375, so the
        // ray exits the +Z face at 0.375.
        double sx = Math.abs(normal.f_82479_) > EPS ? halfX / Math.abs(normal.f_82479_) : Double.POSITIVE_INFINITY;
        double sy = Math.abs(normal.f_82480_) > EPS ? halfY / Math.abs(normal.f_82480_) : Double.POSITIVE_INFINITY;
        double sz = Math.abs(normal.f_82481_) > EPS ? halfZ / Math.abs(normal.f_82481_) : Double.POSITIVE_INFINITY;
        double distance = Math.min(sx, Math.min(sy, sz));

        // The box face reached first along the direction gives the contact normal.
        Vec3 axisNormal;
        if (sx <= sy && sx <= sz) {
            axisNormal = new Vec3(Math.signum(normal.f_82479_), 0.0D, 0.0D);
        } else if (sy <= sz) {
            axisNormal = new Vec3(0.0D, Math.signum(normal.f_82480_), 0.0D);
        } else {
            axisNormal = new Vec3(0.0D, 0.0D, Math.signum(normal.f_82481_));
        }

        Vec3 surface = center.m_82549_(normal.m_82490_(distance));
        // For a vertical face normal the first product with world up is degenerate, so the X axis
        // is used instead.
        Vec3 tangent = axisNormal.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (tangent.m_82556_() < EPS) tangent = axisNormal.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        tangent = tangent.m_82541_();
        Vec3 bitangent = axisNormal.m_82537_(tangent).m_82541_();

        // Both values scale with the smaller of the X and Y extents. For a 0.6 by 1.8 box,
        // penetration is 0.6 * 0.065 + 0.016 = 0.055, capped at 0.095, and spread is 0.198,
        // clamped to 0.11 to 0.38.
        double penetration = Math.min(0.095D, Math.min(box.m_82362_(), box.m_82376_()) * 0.065D + 0.016D);
        double spread = Mth.m_14008_(Math.min(box.m_82362_(), box.m_82376_()) * 0.33D, 0.11D, 0.38D);
        // The tip sinks along the face axis, not along the ray, so it ends up just beneath the hit
        // face.
        Vec3 tip = surface.m_82546_(axisNormal.m_82490_(penetration));
        return new GripContact(center, surface, tip, axisNormal, tangent, bitangent,
                halfX, halfY, halfZ, spread);
    }

    /**
     * Smoothly reshapes the visible segments near the tendril tip.  Close contacts pin the live coil
     * directly, while far contacts leave the coil unchanged.
     */
    public static boolean pinTipWhenReached(Vec3[] chain, GripContact contact) {
        if (chain == null || chain.length < 8 || contact == null) return false;
        int tipIndex = chain.length - 1;
        // Reach radius is the centre-to-surface distance plus 0.24, with a minimum of 0.38; the
        // check compares squared distances.
        double distance = Math.max(0.38D, contact.center.m_82554_(contact.surface) + 0.24D);
        if (chain[tipIndex].m_82557_(contact.center) > distance * distance) return false;
        // Span is 7 for an eight-point chain and 8 for longer ones, so firstIndex is at least 1
        // and the root never moves. For example, a 20-point chain blends indices 12 to 19.
        int span = Math.max(1, Math.min(8, chain.length - 1));
        int firstIndex = Math.max(1, chain.length - span);
        for (int index = firstIndex; index <= tipIndex; index++) {
            double progress = (double) (index - firstIndex) / (double) (tipIndex - firstIndex);
            // Smoothstep easing: in a 20-point chain, index 15 (progress 3/7) moves about 0.39 of
            // the tip offset. The offset reads the unmoved tip on every iteration except the last.
            double eased = progress * progress * (3.0D - 2.0D * progress);
            chain[index] = chain[index].m_82549_(contact.tip.m_82546_(chain[tipIndex]).m_82490_(eased));
        }
        chain[tipIndex] = contact.tip;
        return true;
    }
}
