package dev.obdelor.blockytendrils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Geometry primitives for the Blocky Tendrils aesthetic: projecting radial
 * offsets onto a square outline and emitting flat quads with a shared face
 * normal.
 */
public final class BlockyShape {

    private BlockyShape() {}

    /**
     * Scale a radial offset at the given angle so that it lands on a square
     * instead of a circle. Divides by whichever of |cos| and |sin| is larger.
     *
     * If the divisor is degenerate (zero/NaN), the input is returned unchanged
     * to keep NaN out of the vertex buffer.
     */
    public static Vec3 square(Vec3 v, float angle) {
        double ax = Math.abs(Math.cos(angle));
        double ay = Math.abs(Math.sin(angle));
        double invMax = Math.max(ax, ay);
        // The larger of |cos| and |sin| is at least about 0.707 for any finite angle. This guard
        // therefore only catches NaN or infinite angles. At π/4 the scale is 1/0.707 ≈ 1.414,
        // pushing the point out to the square's corner; at 0 it is 1.
        if (!Double.isFinite(invMax) || invMax < 1e-8) return v;
        double inv = 1.0 / invMax;
        return new Vec3(v.f_82479_ * inv, v.f_82480_ * inv, v.f_82481_ * inv);
    }

    /**
     * Corner {@code index} (taken mod 4) of a square ring in the plane of normal and binormal,
     * counter-clockwise from (+normal, +binormal): 0 = (+,+), 1 = (-,+), 2 = (-,-), 3 = (+,-).
     * Like {@link #square} at 45 degrees, a corner lies sqrt(2) from the centre, so the faces
     * between corners sit at distance 1 and line up with the normal and binormal.
     */
    public static Vec3 squareCorner(Vec3 normal, Vec3 binormal, int index) {
        int k = Math.floorMod(index, 4);
        double sn = (k == 0 || k == 3) ? 1.0 : -1.0;
        double sb = k < 2 ? 1.0 : -1.0;
        return new Vec3(normal.f_82479_ * sn + binormal.f_82479_ * sb,
                normal.f_82480_ * sn + binormal.f_82480_ * sb,
                normal.f_82481_ * sn + binormal.f_82481_ * sb);
    }

    /**
     * Emit one flat quad. A is mapped to (uMin, vMin), B to (uMax, vMin),
     * C to (uMax, vMax), D to (uMin, vMax). All four vertices share the face
     * normal; {@code na} is used when the face is degenerate.
     */
    public static void flatQuad(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            float uMin, float uMax, float vMin, float vMax, Vec3 na, Vec3 nb, Vec3 nc, Vec3 nd,
            int[] rgb, float alpha, int light, int overlay) {
        // One normal for all four vertices gives flat, faceted shading.
        Vec3 normal = faceNormal(a, b, c, d, na);
        vertex(out, pose, a, uMin, vMin, normal, rgb, alpha, light, overlay);
        vertex(out, pose, b, uMax, vMin, normal, rgb, alpha, light, overlay);
        vertex(out, pose, c, uMax, vMax, normal, rgb, alpha, light, overlay);
        vertex(out, pose, d, uMin, vMax, normal, rgb, alpha, light, overlay);
    }

    /**
     * The sign follows vertex order by the right-hand rule, so reversing A→D flips the normal.
     * Unit square (0,0,0),(1,0,0),(1,1,0),(0,1,0): nz = 2 (twice the area), which normalizes to
     * (0,0,1).
     */
    static Vec3 faceNormal(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 fallback) {
        // Newell's method: the area-weighted normal of a four-point polygon.
        double nx = (a.f_82480_ - b.f_82480_) * (a.f_82481_ + b.f_82481_) + (b.f_82480_ - c.f_82480_) * (b.f_82481_ + c.f_82481_)
                + (c.f_82480_ - d.f_82480_) * (c.f_82481_ + d.f_82481_) + (d.f_82480_ - a.f_82480_) * (d.f_82481_ + a.f_82481_);
        double ny = (a.f_82481_ - b.f_82481_) * (a.f_82479_ + b.f_82479_) + (b.f_82481_ - c.f_82481_) * (b.f_82479_ + c.f_82479_)
                + (c.f_82481_ - d.f_82481_) * (c.f_82479_ + d.f_82479_) + (d.f_82481_ - a.f_82481_) * (d.f_82479_ + a.f_82479_);
        double nz = (a.f_82479_ - b.f_82479_) * (a.f_82480_ + b.f_82480_) + (b.f_82479_ - c.f_82479_) * (b.f_82480_ + c.f_82480_)
                + (c.f_82479_ - d.f_82479_) * (c.f_82480_ + d.f_82480_) + (d.f_82479_ - a.f_82479_) * (d.f_82480_ + a.f_82480_);
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate faces use the fallback. If the fallback is also zero-length or non-finite, +Y
        // is returned, so the result is always unit length.
        if (!Double.isFinite(len) || len < 1e-12) {
            nx = fallback.f_82479_;
            ny = fallback.f_82480_;
            nz = fallback.f_82481_;
            len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (!Double.isFinite(len) || len < 1e-12) return new Vec3(0.0, 1.0, 0.0);
        }
        return new Vec3(nx / len, ny / len, nz / len);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, float u, float v, Vec3 n,
            int[] rgb, float alpha, int light, int overlay) {
        // Alpha is clamped to 0..255 after scaling; alpha 1.2 still gives 255.
        out.m_252986_(pose.m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
        .m_6122_(rgb[0], rgb[1], rgb[2], Math.max(0, Math.min(255, (int) (alpha * 255f))))
        .m_7421_(u, v)
        .m_86008_(overlay)
        .m_85969_(light)
        .m_252939_(pose.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_)
        .m_5752_();
    }

    /** Small reusable emitter for polygonal Mass Tendril fans. */
    static final class Emitter {
        private VertexConsumer out;
        private Matrix4f pose;
        private Matrix3f normal;
        private int alpha, light, overlay;

        void begin(VertexConsumer out, PoseStack.Pose pose, float intensity, int light, int overlay) {
            this.out = out;
            this.pose = pose.m_252922_();
            this.normal = pose.m_252943_();
            // Intensity maps to a clamped alpha; 0.5 gives 127.
            this.alpha = Math.max(0, Math.min(255, (int) (255f * intensity)));
            this.light = light;
            this.overlay = overlay;
        }

        /**
         * Drops only the buffer and matrix references. alpha, light and overlay persist until the
         * next begin.
         */
        void clear() {
            out = null;
            pose = null;
            normal = null;
        }

        private void vertex(double x, double y, double z, float u, float v,
                            Vec3 n, int[] rgb) {
            out.m_252986_(pose, (float) x, (float) y, (float) z)
               .m_6122_(rgb[0], rgb[1], rgb[2], alpha)
               .m_7421_(u, v)
               .m_86008_(overlay)
               .m_85969_(light)
               .m_252939_(normal, (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_)
               .m_5752_();
        }

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                  float uMin, float uMax, float vMin, float vMax,
                  Vec3 fallback, int[] color) {
            Vec3 n = faceNormal(a, b, c, d, fallback);
            vertex(a.f_82479_, a.f_82480_, a.f_82481_, uMin, vMin, n, color);
            vertex(b.f_82479_, b.f_82480_, b.f_82481_, uMax, vMin, n, color);
            vertex(c.f_82479_, c.f_82480_, c.f_82481_, uMax, vMax, n, color);
            vertex(d.f_82479_, d.f_82480_, d.f_82481_, uMin, vMax, n, color);
        }

        /**
         * p holds four points as 12 doubles: A at 0..2, B at 3..5, C at 6..8, D at 9..11.
         */
        void patch(double[] p, float uMin, float uMax, float vMin, float vMax,
                   Vec3 n, Vec3 fallback, int[] color) {
            // A caller-supplied normal is used as given, without normalizing.
            if (n == null) {
                n = faceNormal(new Vec3(p[0], p[1], p[2]), new Vec3(p[3], p[4], p[5]),
                        new Vec3(p[6], p[7], p[8]), new Vec3(p[9], p[10], p[11]), fallback);
            }
            vertex(p[0], p[1], p[2], uMin, vMin, n, color);
            vertex(p[3], p[4], p[5], uMax, vMin, n, color);
            vertex(p[6], p[7], p[8], uMax, vMax, n, color);
            vertex(p[9], p[10], p[11], uMin, vMax, n, color);
        }
    }
}
