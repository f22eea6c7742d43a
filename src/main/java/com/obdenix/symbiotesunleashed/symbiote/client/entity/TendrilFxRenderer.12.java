/*
 * Renders tendril effect entities as hand-built geometry on the client. The shape helpers turn a
 * polyline of points, plus per-point frames where they are needed, into cross-section directions,
 * slab blades, crossed spike ribbons and textured carapace plates. Every face ends up in quad,
 * which passes four corners in order to vertex. vertex writes the pose-transformed position,
 * colour, UV, overlay, light and normal. Animated shapes mix a time value (tick count plus partial
 * tick) with a per-tendril seed or index so that neighbouring tendrils and plates do not move in
 * step. The boolean predicates sort a tendril into a behaviour using its owner type, mode, arm
 * kind and timing fields.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {
    /**
     * The only texture bound here, used by the carapace plates; the other helpers draw into
     * whatever consumer the caller passes.
     */
    private static final ResourceLocation TEX_LUXUMBRA_CARAPACE =
            new ResourceLocation("symbiotesunleashed", "textures/entity/luxumbra_carapace_plate.png");

    /**
     * Returns the unit direction from the tube centre to a ring vertex at the given angle, for the
     * cross-section at position t along the tendril. Below t = 0.58 the section is round apart
     * from a three-lobed ripple that travels with phase. From 0.58 to 0.92, bladeMix lerps the
     * binormal scale from 1.0 toward about 1.34 and the normal scale toward about 0.62, which
     * flattens the tube into a blade.
     */
    private static Vec3 vharaxisRadial(Vec3 normal, Vec3 binormal, float angle, int seed, float t, float time) {
        double phase = seed * 0.013D + t * 7.0D + time * 0.018D;
        double segmentRidge = 1.0D + 0.12D * Math.cos(angle * 3.0D + phase);
        double bladeMix = smoothstep(0.58F, 0.92F, t);
        double sideScale = Mth.m_14179_((float) bladeMix, 1.0F, 1.34F + 0.1F * (float) Math.cos(angle * 2.0D + phase * 0.4D));
        double heightScale = Mth.m_14179_((float) bladeMix, 1.0F, 0.62F + 0.08F * (float) Math.cos(angle * 2.0D + phase * 0.7D));
        // Near the tip (t 0.74 to 0.96) the sideways part is pushed out by up to 22%, but only
        // where cos(2·angle) is positive, which means within 45 degrees of the normal axis on
        // either side.
        double barbBias = 1.0D + 0.22D * smoothstep(0.74F, 0.96F, t) * Math.max(0.0D, Math.cos(angle * 2.0D));
        Vec3 vec = normal.m_82490_(Math.cos(angle) * heightScale * segmentRidge)
                .m_82549_(binormal.m_82490_(Math.sin(angle) * sideScale * segmentRidge * barbBias));
        // The result is normalised, so only the ratio between the normal and binormal parts shapes
        // the direction, and the caller supplies the radius.
        return vec.m_82541_();
    }

    /**
     * Builds a closed slab along centers from four faces per segment. widths and depths hold
     * per-centre half-extents along side and thick, so both arrays need at least centers.length
     * entries and centers must not be empty. denom is at least 1, which keeps a two-point blade
     * from dividing by zero.
     */
    private static void renderVaelthornSolidBlade(VertexConsumer v, final PoseStack.Pose pose, Vec3[] centers,
                                                  Vec3 tangent, Vec3 side, Vec3 thick, double[] widths,
                                                  double[] depths, int[] c, float alpha, int light, int overlay) {
        float denom = Math.max(1.0F, centers.length - 2.0F);
        for (int i = 0; i < centers.length - 1; i++) {
            Vec3 c0 = centers[i];
            Vec3 c1 = centers[i + 1];
            Vec3 l0 = c0.m_82549_(side.m_82490_(widths[i]));
            Vec3 r0 = c0.m_82549_(side.m_82490_(-widths[i]));
            Vec3 l1 = c1.m_82549_(side.m_82490_(widths[i + 1]));
            Vec3 r1 = c1.m_82549_(side.m_82490_(-widths[i + 1]));
            Vec3 top0 = thick.m_82490_(depths[i]);
            Vec3 top1 = thick.m_82490_(depths[i + 1]);
            // The bottom offsets mirror the top offsets, which keeps the slab symmetric about the
            // centre line.
            Vec3 bot0 = top0.m_82490_(-1.0D);
            Vec3 bot1 = top1.m_82490_(-1.0D);
            float v0 = i / denom;
            float v1 = (i + 1.0F) / denom;
            quad(v, pose, l0.m_82549_(top0), r0.m_82549_(top0), r1.m_82549_(top1), l1.m_82549_(top1), 0.0F, 1.0F, v0, v1,
                    thick, thick, thick, thick, c, alpha, light, overlay);
            // The corner order runs opposite to the top face and the normal is negated, so this
            // face points the other way.
            quad(v, pose, r0.m_82549_(bot0), l0.m_82549_(bot0), l1.m_82549_(bot1), r1.m_82549_(bot1), 0.0F, 1.0F, v0, v1,
                    thick.m_82490_(-1.0D), thick.m_82490_(-1.0D), thick.m_82490_(-1.0D), thick.m_82490_(-1.0D), c, alpha, light, overlay);
            quad(v, pose, l0.m_82549_(bot0), l0.m_82549_(top0), l1.m_82549_(top1), l1.m_82549_(bot1), 0.0F, 1.0F, v0, v1,
                    side, side, side, side, c, alpha, light, overlay);
            quad(v, pose, r0.m_82549_(top0), r0.m_82549_(bot0), r1.m_82549_(bot1), r1.m_82549_(top1), 0.0F, 1.0F, v0, v1,
                    side.m_82490_(-1.0D), side.m_82490_(-1.0D), side.m_82490_(-1.0D), side.m_82490_(-1.0D), c, alpha, light, overlay);
        }
        // Only the tip is capped: one quad across the last centre, with the tangent as its normal
        // and the full 0..1 UV range.
        int last = centers.length - 1;
        Vec3 end = centers[last];
        Vec3 endSide = side.m_82490_(widths[last]);
        Vec3 endThick = thick.m_82490_(depths[last]);
        quad(v, pose,
                end.m_82549_(endSide).m_82549_(endThick),
                end.m_82549_(endSide).m_82549_(endThick.m_82490_(-1.0D)),
                end.m_82549_(endSide.m_82490_(-1.0D)).m_82549_(endThick.m_82490_(-1.0D)),
                end.m_82549_(endSide.m_82490_(-1.0D)).m_82549_(endThick),
                0.0F, 1.0F, 0.0F, 1.0F,
                tangent, tangent, tangent, tangent,
                c, alpha, light, overlay);
    }

    /**
     * Adds four spikes around the tip, all placed in the tip point's frame. With 10 points,
     * tipIndex is 9, distal 5 and base 3, and the lower spike runs from 6 to 7. The Math.max
     * floors keep short polylines in range, but points needs at least 3 entries because distal can
     * be 2. tangents, normals and binormals must be indexable at tipIndex.
     */
    private static void renderVharaxisHarpoonDetails(Vec3[] points, Vec3[] tangents, Vec3[] normals, Vec3[] binormals,
                                                     VertexConsumer v, final PoseStack.Pose pose, int[] c,
                                                     float alpha, int light, int overlay) {
        int tipIndex = points.length - 1;
        int distal = Math.max(2, points.length - 5);
        int base = Math.max(1, points.length - 7);
        Vec3 tip = points[tipIndex];
        Vec3 tipTan = tangents[tipIndex];
        Vec3 tipNorm = normals[tipIndex];
        Vec3 tipBin = binormals[tipIndex];
        // The central spike runs from the distal point to 0.18 past the tip, dipped slightly along
        // the negative normal.
        renderSpikeRibbon(v, pose, points[distal].m_82549_(tipBin.m_82490_(0.015D)),
                tip.m_82549_(tipTan.m_82490_(0.18D)).m_82549_(tipNorm.m_82490_(-0.02D)),
                tipNorm, 0.055F, c, alpha, light, overlay);
        // Two mirrored barbs sit ±0.028 off the base point along the binormal and flare out to
        // ±0.11 near the distal point. Their up hint is the normal plus or minus the binormal.
        Vec3 barbRootL = points[base].m_82549_(tipBin.m_82490_(0.028D));
        Vec3 barbEndL = points[distal].m_82549_(tipTan.m_82490_(0.04D)).m_82549_(tipBin.m_82490_(0.11D)).m_82549_(tipNorm.m_82490_(0.01D));
        renderSpikeRibbon(v, pose, barbRootL, barbEndL, tipNorm.m_82549_(tipBin).m_82541_(), 0.040F, c, alpha, light, overlay);
        Vec3 barbRootR = points[base].m_82549_(tipBin.m_82490_(-0.028D));
        Vec3 barbEndR = points[distal].m_82549_(tipTan.m_82490_(0.04D)).m_82549_(tipBin.m_82490_(-0.11D)).m_82549_(tipNorm.m_82490_(0.01D));
        renderSpikeRibbon(v, pose, barbRootR, barbEndR, tipNorm.m_82546_(tipBin).m_82541_(), 0.040F, c, alpha, light, overlay);
        // A short, narrower spike sits under the tip on the negative-normal side, with its ribbon
        // turned toward the binormal.
        Vec3 lowerRoot = points[Math.max(1, points.length - 4)].m_82549_(tipNorm.m_82490_(-0.02D));
        Vec3 lowerEnd = points[Math.max(1, points.length - 3)].m_82549_(tipTan.m_82490_(-0.03D)).m_82549_(tipNorm.m_82490_(-0.07D));
        renderSpikeRibbon(v, pose, lowerRoot, lowerEnd, tipBin, 0.032F, c, alpha, light, overlay);
    }

    /**
     * Draws two crossed quads that taper from full width at start to 10% at end. sideB is
     * perpendicular to both the axis and sideA and is 60% as wide. Nothing is drawn when start and
     * end are closer than about 0.001 (squared length below 1e-6).
     */
    private static void renderSpikeRibbon(VertexConsumer v, final PoseStack.Pose pose, Vec3 start, Vec3 end, Vec3 upHint,
                                          float width, int[] c, float alpha, int light, int overlay) {
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1.0E-6D) return;
        axis = axis.m_82541_();
        Vec3 sideA = axis.m_82537_(upHint);
        // If upHint is parallel to the axis the cross product vanishes, so world up and then world
        // X are tried in turn.
        if (sideA.m_82556_() < 1.0E-6D) sideA = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (sideA.m_82556_() < 1.0E-6D) sideA = axis.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        sideA = sideA.m_82541_().m_82490_(width);
        Vec3 sideB = axis.m_82537_(sideA).m_82541_().m_82490_(width * 0.6F);
        Vec3 endA = sideA.m_82490_(0.10D);
        Vec3 endB = sideB.m_82490_(0.10D);
        // Each ribbon's normals point outward on one edge and inward on the other, +side on the
        // start-plus and end-plus corners and −side on the minus corners.
        quad(v, pose, start.m_82549_(sideA), start.m_82546_(sideA), end.m_82546_(endA), end.m_82549_(endA),
                0.0F, 1.0F, 0.0F, 1.0F, sideA.m_82541_(), sideA.m_82541_().m_82490_(-1.0D), sideA.m_82541_().m_82490_(-1.0D), sideA.m_82541_(),
                c, alpha, light, overlay);
        quad(v, pose, start.m_82549_(sideB), start.m_82546_(sideB), end.m_82546_(endB), end.m_82549_(endB),
                0.0F, 1.0F, 0.0F, 1.0F, sideB.m_82541_(), sideB.m_82541_().m_82490_(-1.0D), sideB.m_82541_().m_82490_(-1.0D), sideB.m_82541_(),
                c, alpha, light, overlay);
    }

    /**
     * Returns the radius with two travelling sine wobbles added. a stays within ±0.095 and b
     * within ±0.050, so the result lies between 0.855 and 1.145 times radius. Example with seed 0:
     * seed01 is 0, giving speedA 0.034, speedB 0.038, spatialA 14 and spatialB 36.
     */
    private static float organicRadius(float radius, float t, int seed, float time) {
        // Hash the seed into [0, 1] so each tendril wobbles at its own speed and frequency.
        double seed01 = ((seed * 2654435769L) & 0x7fffffffL) / 2147483647.0D;
        // speedA and spatialA rise with seed01 while speedB and spatialB fall with it, so the two
        // waves differ between seeds in opposite directions.
        float speedA = (float) (0.034D + seed01 * 0.020D);
        float speedB = (float) (0.020D + (1.0D - seed01) * 0.018D);
        float spatialA = (float) (14.0D + seed01 * 8.0D);
        float spatialB = (float) (24.0D + (1.0D - seed01) * 12.0D);
        float a = 0.095F * (float) Math.sin(t * spatialA - time * speedA + seed * 0.017F);
        float b = 0.050F * (float) Math.sin(t * spatialB - time * speedB + seed * 0.029F);
        return radius * (1.0F + a + b);
    }

    /**
     * Emits the corners in the order p00, p01, p11, p10, going around the quad. Swapping p11 and
     * p10 would turn it into a bowtie. Each name gives the corner's (u, v) pair drawn from u0/u1
     * and v0/v1, and each corner takes its own normal.
     */
    private static void quad(VertexConsumer v, final PoseStack.Pose pose, Vec3 p00, Vec3 p01, Vec3 p11,
                             Vec3 p10, float u0, float u1, float v0, float v1,
                             Vec3 n00, Vec3 n01, Vec3 n11, Vec3 n10,
                             int[] c, float alpha, int light, int overlay) {
        vertex(v, pose, p00, u0, v0, n00, c, alpha, light, overlay);
        vertex(v, pose, p01, u1, v0, n01, c, alpha, light, overlay);
        vertex(v, pose, p11, u1, v1, n11, c, alpha, light, overlay);
        vertex(v, pose, p10, u0, v1, n10, c, alpha, light, overlay);
    }

    /**
     * The position goes through the pose matrix and the normal through the pose normal matrix.
     * Alpha is scaled to 0..255 and clamped, so 0.5 becomes 127 and 1.2 becomes 255. The call
     * chain follows the vertex format order: position, colour, UV, overlay, light, normal, then
     * end.
     */
    private static void vertex(VertexConsumer vc, final PoseStack.Pose pose, Vec3 p, float u, float vv, Vec3 normal,
                               int[] c, float alpha, int light, int overlay) {
        vc.m_252986_(pose.m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(c[0], c[1], c[2], Mth.m_14045_((int) (alpha * 255), 0, 255))
                .m_7421_(u, vv)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * Lays raised plates along the spine. Nothing is drawn for fewer than 8 points or for alpha of
     * 0.01 or less. Plates go on every fourth index from max(3, len/10) up to, but not including,
     * len − 3. With 40 points that is indices 4, 8, …, 36, which gives 9 plates.
     */
    private static void renderLuxumbraCarapace(TendrilFxEntity tendril, Vec3[] points, final PoseStack.Pose pose,
                                               MultiBufferSource buffers, int light, int overlay,
                                               float alpha, float partialTick) {
        if (tendril == null || points == null || points.length < 8 || alpha <= 0.01F) return;
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(TEX_LUXUMBRA_CARAPACE));
        int[] color = new int[]{255, 255, 255};
        float time = tendril.f_19797_ + partialTick;
        int start = Math.max(3, points.length / 10);
        int end = Math.max(start + 1, points.length - 3);
        for (int i = start; i < end; i += 4) {
            int prev = Math.max(0, i - 2);
            int next = Math.min(points.length - 1, i + 2);
            Vec3 before = points[i].m_82546_(points[prev]);
            Vec3 after = points[next].m_82546_(points[i]);
            // A plate whose neighbour span has zero length is skipped, since its tangents could
            // not be normalised.
            if (before.m_82556_() < 1.0E-8D || after.m_82556_() < 1.0E-8D) continue;
            Vec3 t0 = before.m_82541_();
            Vec3 t1 = after.m_82541_();
            Vec3 tangent = t0.m_82549_(t1);
            // When the two tangents cancel at a hairpin, the sum is near zero, so the outgoing
            // tangent is used.
            if (tangent.m_82556_() < 1.0E-8D) tangent = t1;
            tangent = tangent.m_82541_();
            Vec3 curvature = t1.m_82546_(t0);
            Vec3 outside;
            // On a noticeable bend the plate faces away from the curvature, toward the outside of
            // the curve. A squared change above 0.00012 is about a 0.011 change in tangent. On
            // straight stretches it faces horizontally sideways instead, and the parity of the
            // entity id plus i alternates which side.
            if (curvature.m_82556_() > 0.00012D) {
                outside = curvature.m_82490_(-1.0D).m_82541_();
            } else {
                outside = tangent.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
                if (outside.m_82556_() < 1.0E-6D) outside = tangent.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
                outside = outside.m_82541_();
                if (((tendril.m_19879_() + i) & 1) != 0) outside = outside.m_82490_(-1.0D);
            }
            // Removes any tangent component so the plate's outward axis is exactly perpendicular
            // to the spine.
            outside = outside.m_82546_(tangent.m_82490_(outside.m_82526_(tangent)));
            if (outside.m_82556_() < 1.0E-6D) continue;
            outside = outside.m_82541_();
            Vec3 side = tangent.m_82537_(outside);
            if (side.m_82556_() < 1.0E-6D) continue;
            side = side.m_82541_();
            // t is the plate's fraction along the polyline, so taper falls from 1 at the root to
            // 0.42 at the end. Example at t = 0.5: taper is 0.71 and the base width term is
            // 0.125·0.71 + 0.026 ≈ 0.115, before the variation01 factor.
            float t = (float) i / (points.length - 1);
            double taper = 1.0D - 0.58D * t;
            double plateWidth = (0.125D * taper + 0.026D) * (0.94D + tendril.variation01(520 + i) * 0.12D);
            double plateLength = (0.185D * taper + 0.055D) * (0.95D + tendril.variation01(560 + i) * 0.10D);
            double lift = 0.040D * taper + 0.012D;
            double ridge = 0.030D * taper + 0.010D;
            // Width pulses by ±2.5% over time, and the i·0.71 offset puts each plate at its own
            // phase.
            double breathe = 1.0D + Math.sin(time * 0.035D + i * 0.71D) * 0.025D;
            plateWidth *= breathe;
            // Each plate sits lift above the spine. The back edge is narrower (0.76 of the width)
            // and lower (0.72 of the ridge) than the front, so consecutive plates rise toward
            // their front edges.
            Vec3 center = points[i].m_82549_(outside.m_82490_(lift));
            Vec3 backCenter = center.m_82546_(tangent.m_82490_(plateLength * 0.56D));
            Vec3 frontCenter = center.m_82549_(tangent.m_82490_(plateLength * 0.56D));
            Vec3 backRidge = backCenter.m_82549_(outside.m_82490_(ridge * 0.72D));
            Vec3 frontRidge = frontCenter.m_82549_(outside.m_82490_(ridge));
            Vec3 backLeft = backCenter.m_82549_(side.m_82490_(plateWidth * 0.76D));
            Vec3 backRight = backCenter.m_82546_(side.m_82490_(plateWidth * 0.76D));
            Vec3 frontLeft = frontCenter.m_82549_(side.m_82490_(plateWidth));
            Vec3 frontRight = frontCenter.m_82546_(side.m_82490_(plateWidth));
            // Two top faces meet along the ridge line. u is 0.5 on the ridge, so each half maps
            // one half of the texture.
            quad(out, pose, backRidge, backLeft, frontLeft, frontRidge,
                    0.50F, 0.0F, 0.0F, 1.0F,
                    outside, outside, outside, outside,
                    color, alpha, light, overlay);
            quad(out, pose, backRight, backRidge, frontRidge, frontRight,
                    1.0F, 0.50F, 0.0F, 1.0F,
                    outside, outside, outside, outside,
                    color, alpha, light, overlay);
            // Side skirts drop 72% of lift back toward the spine. They sample the texture's outer
            // strips, 0 to 0.22 on the left and 0.78 to 1 on the right.
            Vec3 innerBackLeft = backLeft.m_82546_(outside.m_82490_(lift * 0.72D));
            Vec3 innerFrontLeft = frontLeft.m_82546_(outside.m_82490_(lift * 0.72D));
            Vec3 innerBackRight = backRight.m_82546_(outside.m_82490_(lift * 0.72D));
            Vec3 innerFrontRight = frontRight.m_82546_(outside.m_82490_(lift * 0.72D));
            quad(out, pose, backLeft, innerBackLeft, innerFrontLeft, frontLeft,
                    0.0F, 0.22F, 0.0F, 1.0F,
                    side, side, side, side,
                    color, alpha, light, overlay);
            Vec3 negSide = side.m_82490_(-1.0D);
            quad(out, pose, innerBackRight, backRight, frontRight, innerFrontRight,
                    0.78F, 1.0F, 0.0F, 1.0F,
                    negSide, negSide, negSide, negSide,
                    color, alpha, light, overlay);
        }
    }

    /**
     * These predicates match only player-owned tendrils and compare arm kind and mode codes
     * literally. A mode-1, arm-7 tendril satisfies both isBuildingPlaceTendril and
     * isPortalResistanceTendril, so the order in which callers test them decides the result.
     */
    private static boolean isElytraAirBoostTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof Player
                && tendril.getArmKind() == 8;
    }

    private static boolean isBuildingPlaceTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof Player
                && tendril.getArmKind() == 7;
    }

    private static boolean isForwardLeapPullTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof Player
                && tendril.getArmKind() == 6;
    }

    private static boolean isPortalResistanceTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof Player
                && tendril.getMode() == 1
                && tendril.getArmKind() == 7;
    }

    /**
     * Matches a short push-off: mode 1, arm kind 4, starting at the back, with no target, a reach
     * override of at most 2 ticks and a lifetime of at most 20.
     */
    private static boolean isDashPushOffTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof Player
                && tendril.getMode() == 1
                && tendril.getArmKind() == 4
                && tendril.usesBackOrigin()
                && tendril.getTargetId() == 0
                && tendril.getReachTicksOverride() <= 2
                && tendril.getLifetime() <= 20;
    }

    /**
     * Unlike the others, this predicate requires the owner to be a SymbioteMassEntity rather than
     * a player.
     */
    private static boolean isFreeSymbioteCrawlerTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof SymbioteMassEntity
                && tendril.getMode() == 1
                && tendril.getArmKind() == 4;
    }

    /**
     * Takes the owner from the tendril itself and is true if any one of three cases matches:
     * climbing support, mode 3 with arm kind 4, or a free crawler.
     */
    private static boolean isClimbingTransitionTendril(TendrilFxEntity tendril) {
        if (tendril == null) return false;
        Entity owner = tendril.getOwner();
        return isClimbingSupportTendril(tendril)
                || (tendril.getMode() == 3 && tendril.getArmKind() == 4)
                || isFreeSymbioteCrawlerTendril(tendril, owner);
    }

    /**
     * Girth is matched within 0.01 of 1.25 instead of with ==, so float rounding cannot break the
     * match. Lifetime must be at least 200 ticks.
     */
    private static boolean isClimbingSupportTendril(TendrilFxEntity tendril) {
        if (tendril == null) return false;
        return tendril.getMode() == 1
                && tendril.getTargetId() == 0
                && !tendril.usesBackOrigin()
                && tendril.getArmKind() == 0
                && tendril.getReachTicksOverride() <= 6
                && !tendril.isThick()
                && Math.abs(tendril.getGirth() - 1.25F) < 0.01F
                && tendril.getLifetime() >= 200;
    }

    /**
     * Maps t evenly over segment indices, not over arc length. Example with 5 points and t = 0.6:
     * scaled is 2.4, i is 2 and local is 0.4, so the result is 40% of the way from point 2 to
     * point 3. A null or empty array gives the zero vector, and t outside (0, 1) returns an
     * endpoint.
     */
    private static Vec3 samplePolyline(Vec3[] points, double t) {
        if (points == null || points.length == 0) return Vec3.f_82478_;
        if (points.length == 1 || t <= 0.0D) return points[0];
        if (t >= 1.0D) return points[points.length - 1];
        double scaled = t * (points.length - 1);
        // The clamp to length − 2 keeps points[i + 1] in range even if rounding pushes scaled to
        // the last index.
        int i = Mth.m_14045_((int) Math.floor(scaled), 0, points.length - 2);
        double local = scaled - i;
        return lerp(points[i], points[i + 1], local);
    }

    /**
     * Clamps x to 0..1 and evaluates 6x⁵ − 15x⁴ + 10x³. The first and second derivatives are zero
     * at both ends, and 0.5 maps to 0.5.
     */
    private static float smootherstep(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F);
    }
}
