/*
 * Draws a lance as two crossed, textured quads that reach out along a direction, either attached
 * to the last segment of a tendril or as a free projectile. Both entry points build a frame of two
 * unit vectors perpendicular to the direction with basis, then render emits two planes through the
 * shared vertex writer. The attached form grows in whole texture pixels from the tendril's growth
 * progress and sits slightly sunk behind the tendril tip, while the projectile form is drawn at
 * full length. All geometry is in the caller's pose space and no state is kept between calls.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class LuxumbraLanceModelRenderer {
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "symbiotesunleashed",
            "textures/entity/luxumbra_lance_shot.png");

    /**
     * Full lance length in texture pixels; growth is rounded down to one of this many steps.
     */
    private static final int LENGTH_PIXELS = 14;
    private static final double MODEL_SCALE = 0.66D;
    /**
     * World units per texture pixel: 0.66 / 16 = 0.04125, so a full lance is 14 × 0.04125 = 0.5775
     * long.
     */
    private static final double PIXEL = MODEL_SCALE / 16.0D;
    /**
     * Half the quad width, equal to 3.5 × PIXEL, so each plane is 7 texture pixels wide.
     */
    private static final double HALF_WIDTH = 0.144375D;
    /**
     * U of the socket end, equal to 28/32; the far end's U is computed in render.
     */
    private static final double U_SOCKET = 14.0D / 16.0D;
    /**
     * How far behind the tip the socket sits, 0.66 / 4 = 0.165, so the lance base is embedded in
     * the tendril.
     */
    private static final double SOCKET_EMBED = MODEL_SCALE / 4.0D;
    /**
     * V_MIN to V_MAX spans 14/32 to 21/32, a band 7/32 tall that matches the 7-pixel width.
     */
    private static final double V_MIN = 7.0D / 16.0D;
    private static final double V_MAX = 21.0D / 32.0D;

    private LuxumbraLanceModelRenderer() {}

    public static void renderAttached(TendrilFxEntity tendril, Vec3[] particles,
                                      PoseStack.Pose pose, MultiBufferSource buffers,
                                      int light, float alpha, float partialTick) {
        // At least two particles are needed to take a direction from; nearly transparent lances
        // are skipped.
        if (tendril == null || particles == null || particles.length < 2 || alpha <= 0.01F) {
            return;
        }

        // A growth of 0 pixels draws nothing, e.g. progress 0.05 gives floor(0.7) = 0.
        int growthPixels = growthPixels(tendril.getLuxumbraLanceGrowth(partialTick));
        if (growthPixels <= 0) {
            return;
        }

        // The last tendril segment gives the lance direction; a zero-length segment has no
        // direction and is skipped.
        Vec3 tip = particles[particles.length - 1];
        Vec3 tangent = tip.m_82546_(particles[particles.length - 2]);
        if (tangent.m_82556_() < 1.0E-8D) {
            return;
        }
        tangent = tangent.m_82541_();

        Basis basis = basis(tangent);
        // The base is pulled back SOCKET_EMBED from the tip along the direction.
        Vec3 socket = tip.m_82546_(tangent.m_82490_(SOCKET_EMBED));
        render(socket, tangent, basis.side, basis.thick, growthPixels, pose,
                buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light, alpha);
    }

    public static void renderProjectile(Vec3 direction, PoseStack.Pose pose, MultiBufferSource buffers,
                                        int light, float alpha) {
        // A missing or near-zero direction falls back to +Z so the projectile still draws.
        Vec3 tangent = direction == null || direction.m_82556_() < 1.0E-8D
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : direction.m_82541_();
        Basis basis = basis(tangent);
        // Projectiles always draw at the full 14 pixels, with no growth step.
        render(Vec3.f_82478_, tangent, basis.side, basis.thick, LENGTH_PIXELS, pose,
                buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light, alpha);
    }

    /**
     * Maps progress to whole pixels by flooring, e.g. 0.5 gives 7 and 0.99 gives 13; values at or
     * above 0.9999 snap to the full 14 so float error near 1 does not drop the last pixel, and
     * values at or below 0 give 0.
     */
    private static int growthPixels(float progress) {
        if (progress >= 0.9999F) {
            return LENGTH_PIXELS;
        }
        if (progress <= 0.0F) {
            return 0;
        }
        return Mth.m_14045_((int) Math.floor(progress * LENGTH_PIXELS), 0, LENGTH_PIXELS);
    }

    /**
     * Builds two unit vectors perpendicular to the tangent and to each other, side = up × tangent
     * and thick = tangent × side. World up is the reference unless the tangent is within about 23°
     * of vertical (|y| ≥ 0.92), where X is used instead so the cross product does not shrink
     * toward zero.
     */
    private static Basis basis(Vec3 tangent) {
        Vec3 referenceUp = Math.abs(tangent.f_82480_) < 0.92D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 side = referenceUp.m_82537_(tangent);
        if (side.m_82556_() < 1.0E-8D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.m_82541_();

        Vec3 thick = tangent.m_82537_(side);
        if (thick.m_82556_() < 1.0E-8D) {
            thick = new Vec3(0.0D, 1.0D, 0.0D);
        }
        return new Basis(side, thick.m_82541_());
    }

    private static void render(Vec3 socket, Vec3 tangent, Vec3 side, Vec3 thick,
                               int growthPixels, PoseStack.Pose pose, VertexConsumer out,
                               int light, float alpha) {
        double length = growthPixels * PIXEL;
        // Texture U runs backwards from the socket column as the lance grows.
        double uEnd = (28.0D - growthPixels) / 32.0D;
        // Alpha becomes a byte clamped to 0..255, so inputs above 1 or below 0 stay in range.
        int alphaByte = Mth.m_14045_((int) (alpha * 255.0F), 0, 255);
        double diagonal = Math.sqrt(0.5D);
        // The two radial directions lie at ±45° between side and thick and are perpendicular to
        // each other, so the planes form an X seen end-on and the lance keeps visible width from
        // any angle around its axis.
        Vec3 radialA = side.m_82490_(-diagonal).m_82549_(thick.m_82490_(diagonal)).m_82541_();
        Vec3 radialB = side.m_82490_(diagonal).m_82549_(thick.m_82490_(diagonal)).m_82541_();

        renderPlane(socket, tangent, radialA, length, U_SOCKET, uEnd, pose, out, light, alphaByte);
        renderPlane(socket, tangent, radialB, length, U_SOCKET, uEnd, pose, out, light, alphaByte);
    }

    /**
     * Emits one quad of width 2 × HALF_WIDTH running from base to base + tangent × length, with u0
     * at the base, u1 at the far end, and a normal perpendicular to the plane.
     */
    private static void renderPlane(Vec3 base, Vec3 tangent, Vec3 radial, double length,
                                    double u0, double u1, PoseStack.Pose pose,
                                    VertexConsumer out, int light, int alpha) {
        Vec3 end = base.m_82549_(tangent.m_82490_(length));
        Vec3 p0 = base.m_82546_(radial.m_82490_(HALF_WIDTH));
        Vec3 p1 = base.m_82549_(radial.m_82490_(HALF_WIDTH));
        Vec3 p2 = end.m_82549_(radial.m_82490_(HALF_WIDTH));
        Vec3 p3 = end.m_82546_(radial.m_82490_(HALF_WIDTH));

        Vec3 normal = tangent.m_82537_(radial);
        if (normal.m_82556_() < 1.0E-8D) {
            normal = new Vec3(0.0D, 1.0D, 0.0D);
        }
        normal = normal.m_82541_();

        // Corners are visited in order around the quad: base −radial, base +radial, end +radial,
        // end −radial.
        vertex(out, pose, p0, u0, V_MAX, normal, light, alpha);
        vertex(out, pose, p1, u0, V_MIN, normal, light, alpha);
        vertex(out, pose, p2, u1, V_MIN, normal, light, alpha);
        vertex(out, pose, p3, u1, V_MAX, normal, light, alpha);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p,
                               double u, double v, Vec3 normal, int light, int alpha) {
        // Colour channels stay at 255 so only alpha varies; position and normal both go through
        // the pose's matrices.
        out.m_252986_(pose.m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_((float) u, (float) v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    private record Basis(Vec3 side, Vec3 thick) {}
}
