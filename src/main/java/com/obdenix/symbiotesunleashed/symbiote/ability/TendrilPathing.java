package com.obdenix.symbiotesunleashed.symbiote.ability;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Small deterministic pathfinder for tendril render-space. It does not move any
 * entities; it only decides whether a physical tendril can reach an endpoint
 * around map geometry. Paths are polylines through open air or block-surface
 * waypoints. Geometry without a route is therefore unreachable.
 */
public final class TendrilPathing {
    public static final double MAX_REACH = 10.0D;
    private static final double EPS = 0.08D;
    private static final double SURFACE_EPS = 0.018D;
    private static final double POINT_EPS = 0.006D;

    private TendrilPathing() {}

    public static Vec3 ownerOrigin(Entity owner) {
        if (owner == null) return Vec3.f_82478_;
        // The origin is 0.58 of the owner's height above its position.
        return owner.m_20182_().m_82520_(0.0D, owner.m_20206_() * 0.58D, 0.0D);
    }

    public static Vec3 clampEndpoint(Entity owner, Vec3 target) {
        if (owner == null || target == null) return target;
        Vec3 from = ownerOrigin(owner);
        Vec3 delta = target.m_82546_(from);
        double len = delta.m_82553_();
        if (len <= MAX_REACH || len < 1.0E-6D) return target;
        // The endpoint is scaled along the same direction to exactly MAX_REACH. For example, a
        // target 20 away ends up 10 away.
        return from.m_82549_(delta.m_82490_(MAX_REACH / len));
    }

    public static boolean canReach(Entity owner, Entity target) {
        // An entity counts as reachable only if it is in direct sight and a routed path of at most
        // MAX_REACH reaches its box center.
        return owner != null && target != null && hasDirectLineOfSight(owner, target) && canReach(owner, target.m_20191_().m_82399_());
    }

    public static boolean hasDirectLineOfSight(Entity owner, Entity target) {
        if (owner == null || target == null || owner.m_9236_() == null || owner.m_9236_() != target.m_9236_()) return false;
        Vec3 from = owner instanceof LivingEntity le ? le.m_146892_() : ownerOrigin(owner);
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 eye = target instanceof LivingEntity tle ? tle.m_146892_() : center;
        // Either a clear line to the center or a clear line to the eye is enough.
        return directClear(owner, from, center) || directClear(owner, from, eye);
    }

    private static boolean directClear(Entity owner, Vec3 from, Vec3 to) {
        BlockHitResult hit = clip(owner, from, to);
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    public static boolean canReach(Entity owner, Vec3 target) {
        if (owner == null || target == null || owner.m_9236_() == null) return false;
        List<Vec3> path = findPath(owner, ownerOrigin(owner), target);
        return !path.isEmpty();
    }

    public static List<Vec3> findPath(Entity owner, Vec3 from, Vec3 to) {
        if (owner == null || owner.m_9236_() == null || from == null || to == null) return List.of();
        if (from.m_82554_(to) > MAX_REACH + EPS) return List.of();
        if (clear(owner, from, to)) return List.of(from, to);
        List<Vec3> route = route(owner, from, to, MAX_REACH, 0);
        // Each routing level tolerates EPS of slack, so the whole route is capped again here at
        // MAX_REACH plus EPS.
        if (route == null || route.isEmpty() || polylineLength(route) > MAX_REACH + EPS) return List.of();
        return route;
    }

    /** Route with remaining reach and a tiny depth bound, going around the
     * obstructing block via its surface waypoints. */
    private static List<Vec3> route(Entity owner, Vec3 from, Vec3 to, double budget, int depth) {
        double direct = from.m_82554_(to);
        if (direct > budget + EPS) return null;
        if (clear(owner, from, to)) return List.of(from, to);
        // The depth bound lets only calls at depth 0 and 1 add a detour waypoint, so a route has
        // at most two waypoints between its endpoints.
        if (depth >= 2) return null;
        BlockHitResult hit = clip(owner, from, to);
        if (hit.m_6662_() == HitResult.Type.MISS) return List.of(from, to);
        Vec3 h = hit.m_82450_();
        Vec3 travel = to.m_82546_(from);
        // A zero-length travel vector cannot be normalised.
        if (travel.m_82556_() < 1.0E-8D) return null;
        travel = travel.m_82541_();
        ArrayList<Vec3> candidates = surfaceCandidates(owner, hit, h, travel);
        if (candidates.isEmpty()) return null;
        // Prefer the detour that wastes the least reach.
        candidates.sort((a, b) -> Double.compare(from.m_82554_(a) + a.m_82554_(to), from.m_82554_(b) + b.m_82554_(to)));
        for (Vec3 c : candidates) {
            double first = from.m_82554_(c);
            if (first > budget || !clear(owner, from, c)) continue;
            List<Vec3> tail = route(owner, c, to, budget - first, depth + 1);
            if (tail == null || tail.isEmpty()) continue;
            ArrayList<Vec3> out = new ArrayList<>();
            out.add(from);
            out.addAll(tail);
            // The tail was allowed up to EPS over its own budget, so the joined polyline is
            // checked again against the budget this level received.
            if (polylineLength(out) <= budget + EPS) return out;
        }
        return null;
    }

    private static ArrayList<Vec3> surfaceCandidates(Entity owner, BlockHitResult hit, Vec3 hitLocation, Vec3 travel) {
        BlockPos pos = hit.m_82425_();
        BlockState state = owner.m_9236_().m_8055_(pos);
        VoxelShape shape = state.m_60812_(owner.m_9236_(), pos);
        // An empty collision shape gives nothing to route around, so there are no candidates.
        if (shape.m_83281_()) return new ArrayList<>();
        AABB local = shape.m_83215_();
        // The bounds are pushed SURFACE_EPS (0.018) outside the collision box, so waypoints lie
        // just outside the block rather than on its faces.
        double minX = pos.m_123341_() + local.f_82288_ - SURFACE_EPS;
        double minY = pos.m_123342_() + local.f_82289_ - SURFACE_EPS;
        double minZ = pos.m_123343_() + local.f_82290_ - SURFACE_EPS;
        double maxX = pos.m_123341_() + local.f_82291_ + SURFACE_EPS;
        double maxY = pos.m_123342_() + local.f_82292_ + SURFACE_EPS;
        double maxZ = pos.m_123343_() + local.f_82293_ + SURFACE_EPS;
        double midX = (minX + maxX) * 0.5D;
        double midY = (minY + maxY) * 0.5D;
        double midZ = (minZ + maxZ) * 0.5D;
        ArrayList<Vec3> out = new ArrayList<>();
        // Corners of the collision box first, then edge midpoints, then the hit
        // point pushed just off the face.
        for (double x : new double[]{minX, maxX}) for (double y : new double[]{minY, maxY}) for (double z : new double[]{minZ, maxZ})
            addIfOpen(owner, out, new Vec3(x, y, z));
        for (double x : new double[]{minX, maxX}) {
            for (double y : new double[]{minY, maxY}) addIfOpen(owner, out, new Vec3(x, y, midZ));
            for (double z : new double[]{minZ, maxZ}) addIfOpen(owner, out, new Vec3(x, midY, z));
        }
        for (double y : new double[]{minY, maxY}) for (double z : new double[]{minZ, maxZ}) addIfOpen(owner, out, new Vec3(midX, y, z));
        Direction face = hit.m_82434_();
        Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
        addIfOpen(owner, out, hitLocation.m_82549_(normal.m_82490_(SURFACE_EPS)));
        out.sort((a, b) -> Double.compare(ownerOrigin(owner).m_82554_(a) + a.m_82554_(hitLocation.m_82549_(travel)), ownerOrigin(owner).m_82554_(b) + b.m_82554_(hitLocation.m_82549_(travel))));
        return out;
    }

    private static void addIfOpen(Entity owner, List<Vec3> out, Vec3 point) {
        if (pointOpen(owner, point)) out.add(point);
    }

    private static boolean pointOpen(Entity owner, Vec3 p) {
        // This is a cube 0.012 wide around the point, so the point counts as open only when
        // nothing collides there.
        AABB box = new AABB(p.f_82479_ - POINT_EPS, p.f_82480_ - POINT_EPS, p.f_82481_ - POINT_EPS,
                p.f_82479_ + POINT_EPS, p.f_82480_ + POINT_EPS, p.f_82481_ + POINT_EPS);
        return owner.m_9236_().m_45756_(owner, box);
    }

    private static boolean clear(Entity owner, Vec3 from, Vec3 to) {
        BlockHitResult hit = clip(owner, from, to);
        if (hit.m_6662_() == HitResult.Type.MISS) return true;
        // A contact with the solid block containing the target is acceptable.
        // Anything that is hit before the target is an obstruction.
        BlockPos targetPos = BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_);
        // A hit on the block whose cell contains the target counts as reaching it, but only when
        // that block has a non-empty collision shape.
        if (hit.m_82425_().equals(targetPos)) {
            BlockState state = owner.m_9236_().m_8055_(targetPos);
            return !state.m_60812_(owner.m_9236_(), targetPos).m_83281_();
        }
        return false;
    }

    private static BlockHitResult clip(Entity owner, Vec3 from, Vec3 to) {
        Level level = owner.m_9236_();
        // Collider shapes are used, fluids are ignored, and the owner is passed as the context
        // entity.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
    }

    public static double polylineLength(List<Vec3> path) {
        double total = 0.0D;
        for (int i = 1; i < path.size(); i++) total += path.get(i - 1).m_82554_(path.get(i));
        return total;
    }

    /**
     * Bend an organic spline around terrain. Inner samples are moved onto the
     * routed path while keeping most of their organic offset; a sample falls
     * back to the plain route, then to the straight line, when the piece
     * leading to it is not clear.
     */
    public static Vec3[] bendSpline(Entity owner, Vec3[] desired, Vec3 from, Vec3 to) {
        if (owner == null || desired == null || desired.length < 3) return desired;
        return bendSplineWithRoute(owner, desired, from, to, findPath(owner, from, to));
    }

    /**
     * bendSpline along a route the caller already holds (for example a cached one from
     * findPath or shiftVisualRoute) instead of pathing again. A null or empty route leaves the
     * spline as it is, as an unreachable target does in bendSpline.
     */
    public static Vec3[] bendSplineWithRoute(Entity owner, Vec3[] desired, Vec3 from, Vec3 to, List<Vec3> route) {
        if (owner == null || desired == null || desired.length < 3) return desired;
        List<Vec3> path = route;
        if (path == null || path.isEmpty()) return desired;
        double pathLen = polylineLength(path);
        if (pathLen <= 1.0E-6D) return desired;
        double[] cumulative = new double[path.size()];
        for (int i = 1; i < path.size(); i++) cumulative[i] = cumulative[i - 1] + path.get(i - 1).m_82554_(path.get(i));
        Vec3[] routedPoints = new Vec3[desired.length];
        for (int i = 0; i < desired.length; i++) {
            // t spreads the samples evenly from 0 to 1. For example, 5 samples give t = 0, 0.25,
            // 0.5, 0.75, 1, and with pathLen 8 the sample at t = 0.25 sits 2 along the path.
            double t = i / (double)(desired.length - 1);
            double d = t * pathLen;
            // The loop below picks the first segment whose cumulative end is at least d. It stops
            // at the last segment, so d equal to pathLen still maps to the final point.
            int seg = 1;
            while (seg < cumulative.length - 1 && cumulative[seg] < d) seg++;
            double segStart = cumulative[seg - 1];
            // The lower bound keeps duplicate consecutive path points from causing a division by
            // zero.
            double segLen = Math.max(1.0E-6D, cumulative[seg] - segStart);
            double local = MthClamp((d - segStart) / segLen);
            routedPoints[i] = path.get(seg - 1).m_165921_(path.get(seg), local);
        }
        Vec3[] out = new Vec3[desired.length];
        out[0] = desired[0];
        for (int i = 1; i < desired.length - 1; i++) {
            double t = i / (double)(desired.length - 1);
            Vec3 direct = from.m_165921_(to, t);
            Vec3 organic = desired[i].m_82546_(direct);
            Vec3 routed = routedPoints[i];
            // When the direct line was clear, the path has two points and the desired sample is
            // kept as is.
            Vec3 candidate = path.size() > 2 ? routed.m_82549_(organic.m_82490_(0.72D)) : desired[i];
            // Fallback order: 72% of the organic offset added to the routed point, then the plain
            // routed point, then the straight-line point, which is not checked.
            if (!strictClear(owner, out[i - 1], candidate) || !pointOpen(owner, candidate)) candidate = routed;
            if (!strictClear(owner, out[i - 1], candidate)) candidate = direct;
            out[i] = candidate;
        }
        out[out.length - 1] = desired[desired.length - 1];
        // The last segment uses clear, which accepts contact with the target's block. If that
        // fails, the second-to-last point snaps to its routed position without a further check.
        if (!clear(owner, out[out.length - 2], out[out.length - 1])) out[out.length - 2] = routedPoints[routedPoints.length - 2];
        return out;
    }

    /**
     * Keep tendril points on accessible surfaces/air. Each segment is traced
     * from the previous output point; an obstructed point is placed on the hit
     * face, slid along it when that slide is clear and open.
     */
    public static Vec3[] constrainToSurfaces(Entity owner, Vec3[] points) {
        if (owner == null || points == null || points.length < 2) return points;
        // Each segment is traced from the previous output point, so a correction carries into the
        // points that follow. The input array is left untouched.
        Vec3[] out = points.clone();
        for (int i = 1; i < out.length; i++) {
            Vec3 from = out[i - 1];
            Vec3 desired = points[i];
            BlockHitResult hit = clip(owner, from, desired);
            if (hit.m_6662_() == HitResult.Type.MISS) { out[i] = desired; continue; }
            Vec3 delta = desired.m_82546_(from);
            // When the movement is degenerate, the point stays where the previous one ended.
            if (delta.m_82556_() < 1.0E-10D) { out[i] = from; continue; }
            Direction face = hit.m_82434_();
            Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
            Vec3 contact = hit.m_82450_().m_82549_(normal.m_82490_(SURFACE_EPS));
            // Slide along the wall by the tangential part of the remaining
            // movement; a blocked slide means "stop at the face".
            Vec3 remaining = desired.m_82546_(hit.m_82450_());
            double intoFace = remaining.m_82526_(normal);
            // This removes the part of the movement that points into the face. For example, with
            // normal (0,1,0) and remaining (1,-0.5,0), intoFace is -0.5 and tangent is (1,0,0).
            Vec3 tangent = remaining.m_82546_(normal.m_82490_(intoFace));
            Vec3 slid = contact.m_82549_(tangent);
            if (tangent.m_82556_() > 1.0E-8D && strictClear(owner, contact, slid) && pointOpen(owner, slid)) out[i] = slid;
            else out[i] = contact;
        }
        return out;
    }

    /**
     * Moves a cached route onto endpoints that drifted a little: the first and last points become
     * the new endpoints, while the detour waypoints between them stay where they are, since they
     * sit on block surfaces that did not move. An empty route stays empty (still unreachable).
     */
    public static List<Vec3> shiftVisualRoute(List<Vec3> route, Vec3 oldFrom, Vec3 oldTo, Vec3 newFrom, Vec3 newTo) {
        if (route == null || route.isEmpty()) return List.of();
        if (route.size() < 2) return List.of(newFrom, newTo);
        ArrayList<Vec3> out = new ArrayList<>(route);
        out.set(0, newFrom);
        out.set(out.size() - 1, newTo);
        return out;
    }

    private static boolean strictClear(Entity owner, Vec3 from, Vec3 to) {
        return clip(owner, from, to).m_6662_() == HitResult.Type.MISS;
    }

    private static double MthClamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
