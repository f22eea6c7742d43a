/*
 * Draws the lance tip at the end of a tendril as two crossed textured quads anchored a quarter
 * block inside the last point. render checks its input and turns mantleReveal into a whole number
 * of visible pixels. It then orients a basis from the last segment and picks the owner's adaptive
 * texture when the owner is a player. renderModel then emits one quad per diagonal plane through
 * renderPlane and vertex. As the reveal grows, the blade lengthens outward while its socket edge
 * stays fixed.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.client.VaelthornAdaptationClientCache;
import com.obdenix.symbiotesunleashed.client.VaelthornAdaptiveTextures;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class VaelthornLanceTipRenderer {
    private static final ResourceLocation BASE_TEXTURE = new ResourceLocation(
            "symbiotesunleashed",
            "textures/entity/vaelthorn_lance_tip.png");

    /**
     * Full blade length in sixteenths of a block, so at full reveal the blade is 14/16 = 0.875
     * block long.
     */
    private static final int LENGTH_PIXELS = 14;
    private static final double PIXEL = 1.0D / 16.0D;
    /**
     * Half of each plane's width, so each quad is 7/16 block across.
     */
    private static final double HALF_WIDTH = 3.5D / 16.0D;

    /**
     * Texture u at the socket end, which stays fixed while the free end's u moves as more pixels
     * are revealed.
     */
    private static final double U_SOCKET = 14.0D / 16.0D;
    private static final double SOCKET_EMBED = 4.0D / 16.0D;
    /**
     * V_MIN and V_MAX bound the band of texture rows sampled across the blade's width, from 7/16
     * to 10.5/16.
     */
    private static final double V_MIN = 7.0D / 16.0D;
    private static final double V_MAX = 10.5D / 16.0D;

    private VaelthornLanceTipRenderer() {
    }

    public static void render(TendrilFxEntity entity,
                              Vec3[] pts,
                              PoseStack.Pose pose,
                              MultiBufferSource buffers,
                              int light,
                              float alpha,
                              float mantleReveal) {
        // Nearly transparent or barely revealed tips are skipped before any vector work, and two
        // points are needed to get a direction.
        if (entity == null || pts == null || pts.length < 2 || alpha <= 0.01F || mantleReveal <= 0.001F) {
            return;
        }

        int revealPixels = revealPixels(mantleReveal);
        // Small reveals can still floor to zero: mantleReveal 0.05 gives floor(0.7) = 0, so
        // nothing is drawn.
        if (revealPixels <= 0) {
            return;
        }

        Vec3 tip = pts[pts.length - 1];
        // The direction comes from the final segment of the point chain. A near-zero segment, such
        // as two coincident points, cannot orient the blade, hence the return.
        Vec3 dir = tip.m_82546_(pts[pts.length - 2]);
        if (dir.m_82556_() < 1.0E-8D) {
            return;
        }
        dir = dir.m_82541_();

        Basis basis = basis(dir);

        ResourceLocation texture = BASE_TEXTURE;
        // Owners that are not players, or a missing owner, keep the base texture.
        if (entity.getOwner() instanceof Player owner) {
            int progress = VaelthornAdaptationClientCache.progress(owner.m_20148_());
            texture = VaelthornAdaptiveTextures.lance(owner.m_20148_(), progress);
        }

        // The socket edge sits below the arm tip, so the blade starts inside the arm.
        Vec3 socket = tip.m_82546_(dir.m_82490_(SOCKET_EMBED));

        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(texture));
        renderModel(socket, dir, basis.side, basis.thick, revealPixels, pose, out, light, alpha);
    }

    private static int revealPixels(float mantleReveal) {
        // Values this close to 1 snap to the full length, since 0.9999 × 14 = 13.9986 would
        // otherwise floor to 13.
        if (mantleReveal >= 0.9999F) return LENGTH_PIXELS;
        // Otherwise the reveal is clamped to 0..1 and floored, so 0.5 gives 7 pixels.
        return Mth.m_14045_((int) Math.floor(Mth.m_14036_(mantleReveal, 0.0F, 1.0F) * LENGTH_PIXELS), 0, LENGTH_PIXELS);
    }

    private static Basis basis(Vec3 dir) {
        // World up is the reference unless the direction is nearly vertical (y part 0.92 or more
        // in magnitude), where world X is used so the two are never close to parallel. The later
        // fallbacks only guard against a degenerate result.
        Vec3 ref = Math.abs(dir.f_82480_) < 0.92D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 side = ref.m_82537_(dir);
        if (side.m_82556_() < 1.0E-8D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.m_82541_();
        Vec3 thick = dir.m_82537_(side);
        if (thick.m_82556_() < 1.0E-8D) thick = new Vec3(0.0D, 1.0D, 0.0D);
        thick = thick.m_82541_();
        return new Basis(side, thick);
    }

    private static void renderModel(Vec3 socket, Vec3 dir, Vec3 side, Vec3 thick,
                                    int revealPixels, PoseStack.Pose pose, VertexConsumer out,
                                    int light, float alpha) {
        // Two crossed planes, diagonal to the side/thick basis.
        double length = revealPixels * PIXEL;
        double uAtSocket = U_SOCKET;
        // The free end's u drops by one thirty-second per revealed pixel, so 14 pixels gives 14/32
        // = 0.4375 against 28/32 at the socket. Growth therefore uncovers more texture rather than
        // stretching it.
        double uAtFree = (28.0D - revealPixels) / 32.0D;
        // Alpha becomes a 0..255 byte, so 0.5 gives 127.
        int a = Mth.m_14045_((int) (alpha * 255.0F), 0, 255);

        // x1 and x2 are the two diagonals between side and thick and lie at right angles to each
        // other, giving an X-shaped cross-section along the blade.
        double s = Math.sqrt(0.5D);
        Vec3 x1 = side.m_82490_(-s).m_82549_(thick.m_82490_(s)).m_82541_();
        Vec3 x2 = side.m_82490_(s).m_82549_(thick.m_82490_(s)).m_82541_();

        renderPlane(socket, dir, x1, length, uAtSocket, uAtFree, pose, out, light, a);
        renderPlane(socket, dir, x2, length, uAtSocket, uAtFree, pose, out, light, a);
    }

    private static void renderPlane(Vec3 socket, Vec3 dir, Vec3 axis, double length,
                                    double uAtSocket, double uAtFree,
                                    PoseStack.Pose pose, VertexConsumer out, int light, int alpha) {
        // The quad runs from the socket to the free end along dir and spans HALF_WIDTH on either
        // side along axis.
        Vec3 free = socket.m_82549_(dir.m_82490_(length));
        Vec3 s0 = socket.m_82546_(axis.m_82490_(HALF_WIDTH));
        Vec3 s1 = socket.m_82549_(axis.m_82490_(HALF_WIDTH));
        Vec3 f1 = free.m_82549_(axis.m_82490_(HALF_WIDTH));
        Vec3 f0 = free.m_82546_(axis.m_82490_(HALF_WIDTH));
        // The face normal is taken across both the blade direction and the width axis, with a
        // fixed fallback if those two are parallel.
        Vec3 n = dir.m_82537_(axis);
        if (n.m_82556_() < 1.0E-8D) n = new Vec3(0.0D, 1.0D, 0.0D);
        n = n.m_82541_();

        // Corners go socket-bottom, socket-top, free-top, free-bottom, so the four vertices trace
        // the outline in order. The socket corners share uAtSocket and the free corners share
        // uAtFree.
        vertex(out, pose, s0, uAtSocket, V_MAX, n, light, alpha);
        vertex(out, pose, s1, uAtSocket, V_MIN, n, light, alpha);
        vertex(out, pose, f1, uAtFree, V_MIN, n, light, alpha);
        vertex(out, pose, f0, uAtFree, V_MAX, n, light, alpha);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 pos,
                               double u, double v, Vec3 n, int light, int alpha) {
        // Position and normal both go through the pose, and the colour is white, so the texture
        // shows unchanged apart from alpha.
        out.m_252986_(pose.m_252922_(), (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_((float) u, (float) v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_)
                .m_5752_();
    }

    /**
     * The two unit axes lying across the blade direction, as built by basis.
     */
    private record Basis(Vec3 side, Vec3 thick) {
    }
}
