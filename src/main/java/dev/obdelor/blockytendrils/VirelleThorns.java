/*
 * Draws one small wedge-shaped thorn on a tendril segment as five flat quads. draw picks a ring
 * vertex by segment parity and builds a triangular prism from points pushed outward and along
 * inheritedTop. It scales the prism by a smoothstep fade near the tendril's ends and on short
 * segments. face orients, shades and emits each quad through BlockyShape.flatQuad.
 */
package dev.obdelor.blockytendrils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

final class VirelleThorns {
    private VirelleThorns() {
    }

    static void draw(VertexConsumer out, PoseStack.Pose pose, int segment, Vec3 center, Vec3 inheritedTop,
                     double plannedLength, double pointDistance, double totalLength, Vec3[] ring, int[][] palette,
                     float seamV, float fade, int packedLight, int overlay) {
        // Even segments take the vertex a quarter of the way round the ring and odd ones three
        // quarters, so thorns alternate sides; a ring of 8 gives slot 2 or 6.
        int slot = (segment & 1) == 0 ? ring.length / 4 : ring.length * 3 / 4;
        Vec3 radiusVector = ring[slot];
        double radius = SegmentSurface.length(radiusVector);
        // A near-zero radius would divide by zero on the next line, so no thorn is drawn then.
        if (radius < 1.0E-5D || plannedLength < 1.0E-5D) {
            return;
        }
        Vec3 radial = SegmentSurface.scale(radiusVector, 1.0D / radius);
        // ring[0] with its component along radial removed, then normalised, gives the sideways
        // direction used for the wedge's thickness.
        Vec3 referenceAxis = SegmentSurface.unit(SegmentSurface.sub(
                ring[0],
                SegmentSurface.scale(radial, SegmentSurface.dot(ring[0], radial))
        ));
        // Fades the thorn in over the first and last 0.30 units of the tendril; pointDistance 0.15
        // with totalLength 2.0 gives smooth(0.5) = 0.5.
        double endToleranceAvoidance = smooth(Math.min(pointDistance, totalLength - pointDistance) / 0.30D);
        // Short segments shrink the thorn the same way, reaching full size at 0.24.
        double segmentSpaceAvoidance = smooth(plannedLength / 0.24D);
        double avoidance = endToleranceAvoidance * segmentSpaceAvoidance;
        if (avoidance < 1.0E-5D) {
            return;
        }

        // Length grows with radius up to a cap of 0.20; radius 0.1 gives 0.04 + 0.085 = 0.125
        // before avoidance.
        double thornLength = Math.min(0.20D, 0.04D + radius * 0.85D) * avoidance;
        double halfThickness = Math.min(0.040D, Math.max(0.006D, SegmentSurface.length(ring[0]) * 0.22D)) * avoidance;
        Vec3 shoulder = SegmentSurface.add(center, SegmentSurface.scale(radiusVector, 0.86D));
        // aft and fore straddle a shoulder 86% out along the radius, while the tip sits further
        // forward (0.46), so the thorn leans along inheritedTop.
        Vec3 aft = SegmentSurface.sub(shoulder, SegmentSurface.scale(inheritedTop, plannedLength * 0.32D));
        Vec3 fore = SegmentSurface.add(shoulder, SegmentSurface.scale(inheritedTop, plannedLength * 0.27D));
        Vec3 tip = SegmentSurface.add(
                SegmentSurface.add(center, SegmentSurface.scale(radial, radius + thornLength)),
                SegmentSurface.scale(inheritedTop, plannedLength * 0.46D)
        );

        Vec3 halfWidth = SegmentSurface.scale(referenceAxis, halfThickness);
        // Entries 0 to 2 and 3 to 5 are the same aft, fore, tip triangle, offset to either side by
        // halfWidth.
        Vec3[] wedge = {
                SegmentSurface.sub(aft, halfWidth),
                SegmentSurface.sub(fore, halfWidth),
                SegmentSurface.sub(tip, halfWidth),
                SegmentSurface.add(aft, halfWidth),
                SegmentSurface.add(fore, halfWidth),
                SegmentSurface.add(tip, halfWidth)
        };
        Vec3 thornCenter = SegmentSurface.scale(
                SegmentSurface.add(SegmentSurface.add(aft, fore), tip),
                1.0D / 3.0D
        );
        int[] tint = SegmentSurface.brightTint(palette[slot]);
        // u covers only the texture column of the chosen slot.
        float u0 = (float) slot / ring.length;
        float u1 = (float) (slot + 1) / ring.length;
        // The two triangle caps repeat their last index to make a degenerate quad; the three side
        // quads below get shade below 1 so they read darker.
        face(out, pose, wedge, 0, 1, 2, 2, thornCenter, radial, tint, 1.0D, u0, u1, seamV, fade, packedLight, overlay);
        face(out, pose, wedge, 3, 5, 4, 4, thornCenter, radial, tint, 1.0D, u0, u1, seamV, fade, packedLight, overlay);
        face(out, pose, wedge, 0, 3, 4, 1, thornCenter, radial, tint, 0.87D, u0, u1, seamV, fade, packedLight, overlay);
        face(out, pose, wedge, 1, 4, 5, 2, thornCenter, radial, tint, 0.90D, u0, u1, seamV, fade, packedLight, overlay);
        face(out, pose, wedge, 2, 5, 3, 0, thornCenter, radial, tint, 0.96D, u0, u1, seamV, fade, packedLight, overlay);
    }

    private static double smooth(double amount) {
        amount = Math.max(0.0D, Math.min(1.0D, amount));
        // Smoothstep on the clamped input: 0 stays 0, 1 stays 1, 0.5 gives 0.5, with zero slope at
        // both ends.
        return amount * amount * (3.0D - 2.0D * amount);
    }

    private static void face(VertexConsumer out, PoseStack.Pose pose, Vec3[] wedge, int first, int second, int third,
                             int fourth, Vec3 thornCenter, Vec3 hintNormal, int[] tint, double shade,
                             float u0, float u1, float seamV, float fade,
                             int packedLight, int overlay) {
        Vec3 normal = BlockyShape.faceNormal(
                wedge[first], wedge[second], wedge[third], wedge[fourth], hintNormal
        );
        Vec3 faceCenter = SegmentSurface.scale(
                SegmentSurface.add(SegmentSurface.add(wedge[first], wedge[second]),
                        SegmentSurface.add(wedge[third], wedge[fourth])),
                0.25D
        );
        // Keep the winding facing away from the thorn's centre
        if (SegmentSurface.dot(normal, SegmentSurface.sub(faceCenter, thornCenter)) < 0.0D) {
            // Swapping second and fourth keeps the same four corners but reverses their order, and
            // the normal is flipped to match.
            int swap = second;
            second = fourth;
            fourth = swap;
            normal = SegmentSurface.scale(normal, -1.0D);
        }
        // Each channel is scaled and truncated toward zero; 200 at shade 0.87 gives 174.
        int[] faceTint = {
                (int) (tint[0] * shade),
                (int) (tint[1] * shade),
                (int) (tint[2] * shade)
        };
        // v spans a thin 0.015 band starting at seamV, and all four corners share the one flat
        // normal.
        BlockyShape.flatQuad(out, pose, wedge[first], wedge[second], wedge[third], wedge[fourth],
                u0, u1, seamV, seamV + 0.015F, normal, normal, normal, normal, faceTint, fade, packedLight, overlay);
    }
}
