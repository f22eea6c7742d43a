/*
 * Draws thin tapered tubes sprouting from a player's body while a transformation is partway
 * through, and draws nothing near its start or end. The render method picks one of two layouts
 * from the texture path. One is ten feelers fanned out from a single back anchor. The other is
 * twelve paired strands plus eight body sprouts. Each strand is a short list of control points: a
 * straight line from start to end, plus sine and cosine wobble scaled by an envelope that is zero
 * at both ends. Strands emerge one after another by index, and each point list goes to renderTube,
 * which emits four quads per segment through vertex into one shared consumer.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TransformationEdgeTendrils {
    /**
     * Control points per strand in both main layouts; 9 points give 8 tube segments.
     */
    private static final int POINTS = 9;
    /**
     * Faces around each tube segment; 4 gives a square cross-section, so one segment emits 4 quads
     * (16 vertices).
     */
    private static final int SIDES = 4;

    private TransformationEdgeTendrils() {
    }

    public static void render(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            AbstractClientPlayer player,
            float transformationProgress,
            float partialTick,
            ResourceLocation texture,
            boolean gentle
    ) {
        // Progress at or below 0.025, or at or above 0.995, draws nothing, so the tendrils exist
        // only mid-transformation.
        if (transformationProgress <= 0.025F || transformationProgress >= 0.995F) return;

        float transition = Mth.m_14031_(3.1415927F * Mth.m_14036_(transformationProgress, 0.0F, 1.0F));
        // Adding partialTick to the integer field gives a fractional time, so the sine phases
        // below advance between ticks instead of stepping.
        float age = player.f_19797_ + partialTick;
        // Every tube from either layout writes into this single consumer.
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(texture));
        PoseStack.Pose pose = poseStack.m_85850_();
        // A case-sensitive substring test on the path; any texture path containing either word
        // selects the back-anchored layout.
        boolean agentStyle = texture.m_135815_().contains("agent")
                || texture.m_135815_().contains("vaelthorn");

        if (agentStyle) {
            // Agent/Vaelthorn feelers all sprout from one anchor on the back; length
            // and phase still vary per feeler.
            renderAgentBackOriginFeelers(consumer, pose, light, age, transformationProgress, transition, gentle);
        } else {
            int guardianHelixCount = 12;
            for (int i = 0; i < guardianHelixCount; i++) {
                // Even indices go to +x and odd indices to -x, so consecutive strands alternate
                // sides.
                double side = (i & 1) == 0 ? 1.0D : -1.0D;
                // Rank spreads the strands from 0 to 1: the divisor is max(1, 5.5) = 5.5, so i=0
                // gives 0, i=3 gives 1.5/5.5 ≈ 0.27 and i=11 gives 1.
                double rank = i / 2.0D / Math.max(1.0D, (guardianHelixCount - 1) / 2.0D);
                // Start points climb as progress rises; for example, progress 0.5 and rank 0 give
                // 0.18 + 0.26 = 0.44.
                double startY = 0.18D + transformationProgress * 0.52D + rank * 0.18D;
                double startX = side * (0.045D + rank * 0.125D);
                double startZ = 0.135D;
                Vec3 start = new Vec3(startX, startY, startZ);

                // Each index starts 0.045 later; for i=11 growth begins at transition 0.495/1.55 ≈
                // 0.32 and is full at 1.495/1.55 ≈ 0.96.
                float overrun = Mth.m_14036_(transition * 1.55F - i * 0.045F, 0.0F, 1.0F);
                // Smoothstep eases the 0..1 value so growth starts and ends with zero slope.
                overrun = overrun * overrun * (3.0F - 2.0F * overrun);
                // At full transition, reach is 0.31 (normal) or 0.36 (gentle), scaled by overrun;
                // it is subtracted from z, so strands extend toward -z.
                double reach = (gentle ? 0.21D : 0.18D) + transition * (gentle ? 0.15D : 0.13D);
                reach *= overrun;
                double sideways = side * (0.09D + rank * 0.08D);
                Vec3 end = start.m_82520_(sideways, -0.05D + rank * 0.035D, -reach);

                Vec3[] points = new Vec3[POINTS];
                for (int p = 0; p < POINTS; p++) {
                    double t = p / (double) (POINTS - 1);
                    // The envelope sin(pi t) is 0 at both ends, so the start and end points stay
                    // fixed and the wobble peaks midway.
                    double envelope = Math.sin(Math.PI * t);
                    Vec3 linear = start.m_82490_(1.0D - t).m_82549_(end.m_82490_(t));
                    // The i*1.73 term de-syncs neighbouring strands; the t term puts 1.8 wave
                    // cycles along each strand.
                    double wave = Math.sin(age * 0.16D + i * 1.73D + t * 6.2831854820251465D * 1.8D)
                            * (gentle ? 0.030D : 0.023D) * envelope;
                    double rise = Math.cos(age * 0.11D + i * 0.91D + t * 6.2831854820251465D)
                            * (gentle ? 0.024D : 0.018D) * envelope;
                    // The sideways wave is mirrored by side, rise goes on y, and a 0.03 bulge
                    // pushes the middle toward +z.
                    points[p] = linear.m_82520_(side * wave, rise, envelope * 0.03D);
                }
                // Radius is 0.013 (normal) at full transition and overrun; the max(0.05, ...)
                // floor keeps an unemerged strand at 5% thickness, and taper 0.68 leaves the tip
                // at 32% of the base radius.
                renderTube(consumer, pose, light, points,
                        (gentle ? 0.011D : 0.013D) * (0.78D + transition * 0.22D) * Math.max(0.05D, overrun),
                        0.68D);
            }
            renderBodySprouts(consumer, pose, light, age, transformationProgress, transition, gentle);
        }
    }

    private static void renderAgentBackOriginFeelers(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            int light,
            float age,
            float transformationProgress,
            float transition,
            boolean gentle
    ) {
        Vec3 back = new Vec3(0.0D, 0.42D, 0.145D);
        // Adding centerShoot*(1-t)*0.35 shifts t=0 to (0, 0.567, 0.2115) for every feeler and
        // leaves t=1 unchanged, so all feelers share one root.
        Vec3 centerShoot = new Vec3(0.0D, 0.42D, 0.19D);
        int count = 10;
        for (int i = 0; i < count; i++) {
            double side = (i & 1) == 0 ? 1.0D : -1.0D;
            // Rank runs from 0 to 1 in ninths, and vertical spans -0.12 to +0.12.
            double rank = i / (double) Math.max(1, count - 1);
            double vertical = (rank - 0.5D) * 0.24D;
            // Same staggered smoothstep as the other layout; i=9 starts at transition ≈ 0.31 and
            // is full at ≈ 0.95. Here it scales only thickness, not length.
            float delayed = Mth.m_14036_(transition * 1.58F - i * 0.055F, 0.0F, 1.0F);
            delayed = delayed * delayed * (3.0F - 2.0F * delayed);
            Vec3 start = back;
            // Length runs from 0.16 (rank 0) up to 0.28 (rank 1 at full transition); the end lies
            // that far in -z from the back anchor.
            double length = 0.16D + rank * 0.09D + transition * 0.03D;
            // Outer feelers spray slightly wider: 0.11 near the centre and up to 0.11 + 0.12 ×
            // 0.085 ≈ 0.120 at the extremes.
            double spray = side * (0.11D + Math.abs(vertical) * 0.085D);
            Vec3 end = new Vec3(spray, back.f_82480_ + vertical, back.f_82481_ - length);
            Vec3[] points = new Vec3[POINTS];
            for (int p = 0; p < POINTS; p++) {
                double t = p / (double) (POINTS - 1);
                double arch = Math.sin(Math.PI * t);
                Vec3 linear = start.m_82490_(1.0D - t).m_82549_(end.m_82490_(t));
                Vec3 stem = centerShoot.m_82490_((1.0D - t) * 0.35D);
                double motion = Math.sin(age * 0.15D + i * 1.41D + t * 6.2831854820251465D * 1.55D) * 0.020D * arch;
                double lift = Math.cos(age * 0.10D + i * 0.88D + t * 6.2831854820251465D) * 0.016D * arch;
                points[p] = linear.m_82549_(stem).m_82520_(side * motion, lift, arch * 0.022D);
            }
            renderTube(consumer, pose, light, points,
                    (gentle ? 0.0105D : 0.012D) * (0.80D + transition * 0.20D) * Math.max(0.05D, delayed),
                    0.70D);
        }
    }

    private static void renderBodySprouts(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            int light,
            float age,
            float transformationProgress,
            float transition,
            boolean gentle
    ) {
        int count = 8;
        for (int i = 0; i < count; i++) {
            double side = (i & 1) == 0 ? 1.0D : -1.0D;
            // i % 4 cycles four heights: 0.16, 0.33, 0.50 and 0.67.
            double y = 0.16D + (i % 4) * 0.17D;
            double x = side * (0.10D + (i % 3) * 0.025D);
            // Indices 0, 3 and 6 sit on the front (z 0.125); the rest sit on the back (z -0.115).
            double z = i % 3 == 0 ? 0.125D : -0.115D;
            Vec3 base = new Vec3(x, y, z);
            float shoot = Mth.m_14036_(transition * 1.5F - i * 0.055F, 0.0F, 1.0F);
            shoot = shoot * shoot * (3.0F - 2.0F * shoot);
            double length = (0.11D + transition * 0.07D + (gentle ? 0.025D : 0.0D)) * shoot;
            // The end moves further out in z on whichever side the base is on, so front sprouts
            // grow forward and back sprouts grow backward.
            Vec3 end = base.m_82520_(side * (0.045D + transition * 0.025D), -0.025D, z > 0.0D ? length : -length);
            // Seven points give six segments per sprout.
            Vec3[] points = new Vec3[7];
            for (int p = 0; p < points.length; p++) {
                double t = p / (double) (points.length - 1);
                double arch = Math.sin(Math.PI * t);
                Vec3 linear = base.m_82490_(1.0D - t).m_82549_(end.m_82490_(t));
                double wobble = Math.sin(age * 0.20D + i * 1.4D + t * 7.0D) * 0.018D * arch;
                // The wobble also moves z in the opposite direction at 0.65 strength, so the tip
                // sways diagonally.
                points[p] = linear.m_82520_(side * wobble, arch * 0.018D, -wobble * 0.65D);
            }
            // Taper 0.78 leaves the tip at 22% of the base radius.
            renderTube(consumer, pose, light, points,
                    (gentle ? 0.0085D : 0.0095D) * Math.max(0.05D, shoot), 0.78D);
        }
    }

    private static int renderGuardianHelix(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            int light,
            float age,
            float transition,
            boolean gentle,
            int i,
            double centerX,
            double baseY,
            double verticalSpan,
            double radiusX,
            double radiusZ,
            double windings,
            double maxThickness
    ) {
        float emergence = Mth.m_14036_(transition * 1.95F - i * 0.045F, 0.0F, 1.0F);
        emergence = emergence * emergence * (3.0F - 2.0F * emergence);
        int points = 25;
        Vec3[] center = new Vec3[points];
        double angleOffset = age * (((i & 1) == 0) ? 0.018D : -0.016D) + i * 0.91D;
        for (int p = 0; p < points; p++) {
            double t = p / (double) (points - 1);
            double angle = angleOffset + t * 6.2831854820251465D * windings;
            double y = baseY + t * verticalSpan;
            // Slow, small radius pulses along the helix.
            double livingRadius = 1.0D + Math.sin(age * 0.04D + i * 0.73D + t * 6.2831854820251465D * 2.0D) * 0.045D * transition;
            center[p] = new Vec3(centerX + Math.cos(angle) * radiusX * livingRadius,
                    y,
                    Math.sin(angle) * radiusZ * livingRadius);
        }
        double thickness = maxThickness * (gentle ? 0.92D : 1.0D) * Math.max(0.04D, emergence);
        renderTube(consumer, pose, light, center, thickness, 0.22D);
        return i + 1;
    }

    private static Vec3 catmull(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        double x = 0.5D * (2.0D * p1.f_82479_
                + (-p0.f_82479_ + p2.f_82479_) * t
                + (2.0D * p0.f_82479_ - 5.0D * p1.f_82479_ + 4.0D * p2.f_82479_ - p3.f_82479_) * t2
                + (-p0.f_82479_ + 3.0D * p1.f_82479_ - 3.0D * p2.f_82479_ + p3.f_82479_) * t3);
        double y = 0.5D * (2.0D * p1.f_82480_
                + (-p0.f_82480_ + p2.f_82480_) * t
                + (2.0D * p0.f_82480_ - 5.0D * p1.f_82480_ + 4.0D * p2.f_82480_ - p3.f_82480_) * t2
                + (-p0.f_82480_ + 3.0D * p1.f_82480_ - 3.0D * p2.f_82480_ + p3.f_82480_) * t3);
        double z = 0.5D * (2.0D * p1.f_82481_
                + (-p0.f_82481_ + p2.f_82481_) * t
                + (2.0D * p0.f_82481_ - 5.0D * p1.f_82481_ + 4.0D * p2.f_82481_ - p3.f_82481_) * t2
                + (-p0.f_82481_ + 3.0D * p1.f_82481_ - 3.0D * p2.f_82481_ + p3.f_82481_) * t3);
        return new Vec3(x, y, z);
    }

    private static void renderTube(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            int light,
            Vec3[] points,
            double radius,
            double taper
    ) {
        // One tube segment per pair of consecutive points, so n points give n-1 segments.
        for (int p = 0; p < points.length - 1; p++) {
            Vec3 a = points[p];
            Vec3 b = points[p + 1];
            Vec3 tangent = b.m_82546_(a);
            // Segments shorter than 1e-4 (squared length below 1e-8) are skipped so that
            // normalizing never divides by a near-zero length.
            if (tangent.m_82556_() < 1.0E-8D) continue;
            tangent = tangent.m_82541_();

            // The cross product with up gives a side vector; for a near-vertical tangent it
            // collapses, so the x axis is used instead.
            Vec3 normal = tangent.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (normal.m_82556_() < 1.0E-6D) {
                normal = tangent.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            }
            normal = normal.m_82541_();
            // Tangent, normal and binormal form an orthonormal frame for this segment; the ring is
            // built in the normal–binormal plane.
            Vec3 binormal = tangent.m_82537_(normal).m_82541_();

            // Radius shrinks linearly with point index: point k gets radius × (1 - taper ×
            // k/(n-1)), so with taper 0.68 the last point keeps 32%.
            double taperA = 1.0D - taper * (p / (double) (points.length - 1));
            double taperB = 1.0D - taper * ((p + 1) / (double) (points.length - 1));
            double radiusA = radius * taperA;
            double radiusB = radius * taperB;

            for (int side = 0; side < SIDES; side++) {
                // With SIDES 4, the ring corners sit at 0, 90, 180 and 270 degrees.
                double angleA = 6.2831855F * side / SIDES;
                double angleB = 6.2831855F * (side + 1) / SIDES;
                Vec3 offsetA = (normal.m_82490_(Math.cos(angleA))
                        .m_82549_(binormal.m_82490_(Math.sin(angleA)))).m_82541_();
                Vec3 offsetB = (normal.m_82490_(Math.cos(angleB))
                        .m_82549_(binormal.m_82490_(Math.sin(angleB)))).m_82541_();

                Vec3 a0 = a.m_82549_(offsetA.m_82490_(radiusA));
                Vec3 a1 = a.m_82549_(offsetB.m_82490_(radiusA));
                Vec3 b1 = b.m_82549_(offsetB.m_82490_(radiusB));
                Vec3 b0 = b.m_82549_(offsetA.m_82490_(radiusB));

                // u wraps once around the circumference, a quarter per face; v runs 0..1 along the
                // whole strand.
                float uA = side / (float) SIDES;
                float uB = (side + 1) / (float) SIDES;
                float vA = (float) (p / (double) (points.length - 1));
                float vB = (float) ((p + 1) / (double) (points.length - 1));
                // Quad corners go a0, a1, b1, b0 around the face; each vertex's normal is its
                // radial offset, so shading follows the round surface.
                vertex(consumer, pose, a0, uA, vA, light, offsetA);
                vertex(consumer, pose, a1, uB, vA, light, offsetB);
                vertex(consumer, pose, b1, uB, vB, light, offsetB);
                vertex(consumer, pose, b0, uA, vB, light, offsetA);
            }
        }
    }

    private static void vertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 pos,
            float u,
            float v,
            int light,
            Vec3 normal
    ) {
        // Pushes the position as floats with the pose's m_252922_ matrix, white color with alpha
        // 235, the uv, the overlay constant, the light value, and the normal with the pose's
        // m_252943_ matrix, then ends the vertex with m_5752_.
        consumer.m_252986_(pose.m_252922_(),
                        (float) pos.f_82479_,
                        (float) pos.f_82480_,
                        (float) pos.f_82481_)
                .m_6122_(255, 255, 255, 235)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(),
                        (float) normal.f_82479_,
                        (float) normal.f_82480_,
                        (float) normal.f_82481_)
                .m_5752_();
    }
}
