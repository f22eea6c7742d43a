/*
 * Draws a blade mesh, read once from a JSON resource, at the tip of a tendril, aligned to the
 * tendril's last segment and to its bend. renderVaelTip builds a frame from the last two segments
 * via curvedBasis, picks a texture that depends on the owning player's adaptation progress, and
 * hands everything to the mesh emitters. A partial reveal draws each quad as a 4×4 grid of cells
 * that appear in a fixed pseudo-random order, while a near-full reveal draws whole quads. The
 * parsed mesh is cached in static volatile fields under double-checked locking, and a failed load
 * is remembered so it is not retried.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.SymbiotesUnleashed;
import com.obdenix.symbiotesunleashed.client.VaelthornAdaptationClientCache;
import com.obdenix.symbiotesunleashed.client.VaelthornAdaptiveTextures;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class SpearbladeModelRenderer {
    private static final ResourceLocation MODEL = new ResourceLocation(
            "symbiotesunleashed", "models/entity/spearblade_mesh.json");
    /**
     * Scales mesh units to world units: with mesh scale 1, one mesh pixel is 0.34 / 16 = 0.02125
     * blocks.
     */
    private static final double VAEL_SCALE = 0.34D;

    /**
     * Lazily loaded mesh shared by all calls; null until getMesh loads it.
     */
    private static volatile Mesh mesh;
    /**
     * Set once loading has returned null, after which getMesh returns null without trying again.
     */
    private static volatile boolean failed;

    private SpearbladeModelRenderer() {}

    public static void renderVaelTip(TendrilFxEntity tendril, Vec3[] particles, PoseStack.Pose pose,
                                     MultiBufferSource buffers, int light, float alpha, float reveal) {
        // Needs two particles for a direction; skips near-invisible alpha and a reveal at or below
        // 0.001.
        if (tendril == null || particles == null || particles.length < 2 || alpha <= 0.01F || reveal <= 0.001F) {
            return;
        }
        Mesh m = getMesh();
        if (m == null) return;

        int last = particles.length - 1;
        Vec3 tangent = particles[last].m_82546_(particles[last - 1]);
        if (tangent.m_82556_() < 1.0E-8D) return;
        tangent = tangent.m_82541_();

        Basis basis = curvedBasis(particles, last, tangent);
        // The blade's curve axis is the tendril's bend flipped; side and curve are then rebuilt by
        // cross products so the three axes stay perpendicular even when the fallback side is used.
        Vec3 bladeCurve = basis.curve.m_82490_(-1.0D);
        Vec3 bladeSide = tangent.m_82537_(bladeCurve);
        if (bladeSide.m_82556_() < 1.0E-8D) bladeSide = stableSide(tangent);
        else bladeSide = bladeSide.m_82541_();
        bladeCurve = bladeSide.m_82537_(tangent).m_82541_();
        // The mesh anchor lands 0.07 behind the last particle along the tangent.
        Vec3 anchor = particles[last].m_82546_(tangent.m_82490_(0.07D));

        ResourceLocation texture = new ResourceLocation("symbiotesunleashed", "textures/entity/vaelthorn_tip_blade.png");
        // Owners that are not players keep the default blade texture; players get one chosen from
        // their m_20148_() and their cached adaptation progress.
        if (tendril.getOwner() instanceof Player owner) {
            int adaptation = VaelthornAdaptationClientCache.progress(owner.m_20148_());
            texture = VaelthornAdaptiveTextures.blade(owner.m_20148_(), adaptation);
        }
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(texture));
        renderMeshPixelReveal(m, anchor, tangent, bladeCurve, bladeSide, VAEL_SCALE, out, pose, light, alpha, reveal);
    }

    /**
     * Finds the bend at a segment as the change from the previous unit direction to the tangent,
     * with its part along the tangent removed. E.g. previous (1,0,0), tangent (0.8,0.6,0): the
     * difference (−0.2,0.6,0) has dot 0.2 with the tangent, and subtracting 0.2 × tangent leaves
     * (−0.36,0.48,0), normalised to (−0.6,0.8,0). Without an earlier segment, or when the bend's
     * squared length is under 2e-5, projected world up is used instead.
     */
    private static Basis curvedBasis(Vec3[] particles, int index, Vec3 tangent) {
        Vec3 curve = Vec3.f_82478_;
        if (index >= 2) {
            Vec3 previous = particles[index - 1].m_82546_(particles[index - 2]);
            if (previous.m_82556_() > 1.0E-8D) {
                previous = previous.m_82541_();
                curve = tangent.m_82546_(previous);
                curve = curve.m_82546_(tangent.m_82490_(curve.m_82526_(tangent)));
            }
        }
        if (curve.m_82556_() < 2.0E-5D) {
            curve = projectedUp(tangent);
        } else {
            curve = curve.m_82541_();
        }
        Vec3 side = tangent.m_82537_(curve);
        if (side.m_82556_() < 1.0E-8D) {
            side = stableSide(tangent);
        } else {
            side = side.m_82541_();
        }
        // Recomputing curve from side and tangent keeps it exactly perpendicular when side came
        // from stableSide.
        curve = side.m_82537_(tangent).m_82541_();
        return new Basis(curve, side);
    }

    /**
     * World up with its part along the tangent removed; a vertical tangent makes this zero, so X
     * is projected instead, with +Z as the last resort.
     */
    private static Vec3 projectedUp(Vec3 tangent) {
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D).m_82546_(tangent.m_82490_(tangent.f_82480_));
        if (up.m_82556_() < 1.0E-8D) {
            up = new Vec3(1.0D, 0.0D, 0.0D).m_82546_(tangent.m_82490_(tangent.f_82479_));
        }
        return up.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : up.m_82541_();
    }

    /**
     * Unit side from tangent × reference, where the reference is Y unless the tangent is near
     * vertical (|y| ≥ 0.92), then X; +Z if the product still vanishes.
     */
    private static Vec3 stableSide(Vec3 tangent) {
        Vec3 ref = Math.abs(tangent.f_82480_) < 0.92D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 side = tangent.m_82537_(ref);
        return side.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : side.m_82541_();
    }

    private static void renderMesh(Mesh mesh, Vec3 anchor, Vec3 forward, Vec3 curve, Vec3 side,
                                   double renderScale, VertexConsumer out, PoseStack.Pose pose,
                                   int light, float alpha) {
        int alphaByte = Mth.m_14045_((int) (alpha * 255.0F), 0, 255);
        // Mesh units to world units, e.g. scale 1 × VAEL_SCALE 0.34 / 16 = 0.02125.
        double pixel = mesh.scale * renderScale / 16.0D;
        for (Quad q : mesh.quads) {
            emitQuad(q, mesh, anchor, forward, curve, side, pixel, out, pose, light, alphaByte);
        }
    }

    private static void renderMeshPixelReveal(Mesh mesh, Vec3 anchor, Vec3 forward, Vec3 curve, Vec3 side,
                                              double renderScale, VertexConsumer out,
                                              PoseStack.Pose pose, int light, float alpha, float reveal) {
        // A near-full reveal draws whole quads instead of 16 cells each.
        if (reveal >= 0.999F) {
            renderMesh(mesh, anchor, forward, curve, side, renderScale, out, pose, light, alpha);
            return;
        }

        int alphaByte = Mth.m_14045_((int) (alpha * 255.0F), 0, 255);
        double pixel = mesh.scale * renderScale / 16.0D;
        int qIndex = 0;
        for (Quad q : mesh.quads) {
            // Each quad is split into a 4 × 4 grid of 16 cells in its own s, t parameters.
            int xs = 4;
            int ys = 4;
            for (int y = 0; y < ys; y++) {
                for (int x = 0; x < xs; x++) {
                    // Stable pseudo-random rank per cell decides when it appears during the reveal.
                    int hash = qIndex * 73856093 ^ x * 19349663 ^ y * 83492791;
                    // Masking off the sign bit maps the hash to a rank in 0..1, and a cell shows
                    // once reveal reaches its rank. Because rank depends only on the quad index
                    // and the cell, raising reveal only adds cells; e.g. quad 0, cell (0,0) hashes
                    // to 0, rank 0, and shows first.
                    float rank = (hash & Integer.MAX_VALUE) / (float) Integer.MAX_VALUE;
                    if (rank > reveal) continue;
                    double s0 = (double) x / xs;
                    double s1 = (double) (x + 1) / xs;
                    double t0 = (double) y / ys;
                    double t1 = (double) (y + 1) / ys;
                    emitCell(q, s0, t0, s1, t1, mesh, anchor, forward, curve, side, pixel, out, pose, light, alphaByte);
                }
            }
            // qIndex counts quads in list order, so reordering quads in the JSON changes which
            // cells appear first.
            qIndex++;
        }
    }

    private static void emitQuad(Quad q, Mesh mesh, Vec3 anchor, Vec3 forward, Vec3 curve, Vec3 side, double pixel,
                                 VertexConsumer out, PoseStack.Pose pose, int light, int alpha) {
        // The whole-quad path uses the stored corner UVs directly and one normal for all four
        // corners.
        Vec3 normal = transformNormal(q.normal, forward, curve, side);
        for (int i = 0; i < 4; i++) {
            Vec3 v = transformPoint(q.points[i], mesh, anchor, forward, curve, side, pixel);
            vertex(out, pose, v, q.uv[i][0], q.uv[i][1], normal, light, alpha);
        }
    }

    /**
     * Draws the sub-rectangle [s0,s1] × [t0,t1] of a quad. Corners go (s0,t0), (s1,t0), (s1,t1),
     * (s0,t1), which under bilerp follow points 0, 1, 2, 3, so cells keep the quad's winding;
     * positions and UVs share the same weights, so the texture lines up across cells.
     */
    private static void emitCell(Quad q, double s0, double t0, double s1, double t1, Mesh mesh, Vec3 anchor,
                                 Vec3 forward, Vec3 curve, Vec3 side, double pixel, VertexConsumer out,
                                 PoseStack.Pose pose, int light, int alpha) {
        Vec3 normal = transformNormal(q.normal, forward, curve, side);
        double[][] st = {{s0, t0}, {s1, t0}, {s1, t1}, {s0, t1}};
        for (double[] p : st) {
            double[] local = bilerp(q.points, p[0], p[1]);
            double[] uv = bilerp(q.uv, p[0], p[1]);
            Vec3 v = transformPoint(local, mesh, anchor, forward, curve, side, pixel);
            vertex(out, pose, v, uv[0], uv[1], normal, light, alpha);
        }
    }

    /**
     * Places a mesh point relative to the mesh anchor: mesh x runs along −forward, y along −curve
     * and z along +side, each scaled by pixel, so the mesh anchor lands exactly on the world
     * anchor.
     */
    private static Vec3 transformPoint(double[] p, Mesh mesh, Vec3 anchor, Vec3 forward, Vec3 curve, Vec3 side, double pixel) {
        return anchor
                .m_82549_(forward.m_82490_((mesh.anchor[0] - p[0]) * pixel))
                .m_82549_(curve.m_82490_((mesh.anchor[1] - p[1]) * pixel))
                .m_82549_(side.m_82490_((p[2] - mesh.anchor[2]) * pixel));
    }

    /**
     * Uses the same axis signs as transformPoint so normals match the placed geometry; a zero
     * normal falls back to curve.
     */
    private static Vec3 transformNormal(double[] n, Vec3 forward, Vec3 curve, Vec3 side) {
        Vec3 out = forward.m_82490_(-n[0]).m_82549_(curve.m_82490_(-n[1])).m_82549_(side.m_82490_(n[2]));
        return out.m_82556_() < 1.0E-8D ? curve : out.m_82541_();
    }

    /**
     * Colour is fixed at 255 per channel so only alpha varies; position and normal go through the
     * pose's matrices.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, double u, double v, Vec3 normal, int light, int alpha) {
        out.m_252986_(pose.m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_((float) u, (float) v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * Bilinear blend over corners ordered around the edge: s runs p0 to p1 and p3 to p2, and t
     * blends between those, so (0,0) is p0, (1,0) is p1, (1,1) is p2 and (0,1) is p3.
     */
    private static double[] bilerp(double[][] p, double s, double t) {
        double[] a = lerp(p[0], p[1], s);
        double[] b = lerp(p[3], p[2], s);
        return lerp(a, b, t);
    }

    /**
     * Blends each component of two arrays of equal length; used for 3-element positions and
     * 2-element UVs.
     */
    private static double[] lerp(double[] a, double[] b, double t) {
        double[] out = new double[a.length];
        for (int i = 0; i < a.length; i++) out[i] = a[i] + (b[i] - a[i]) * t;
        return out;
    }

    /**
     * Double-checked lazy load: the volatile read outside the lock serves later calls, and the
     * second check inside the lock keeps concurrent first callers from loading twice. A null
     * result sets failed, so loading is tried only once.
     */
    private static Mesh getMesh() {
        if (failed) return null;
        Mesh local = mesh;
        if (local != null) return local;
        synchronized (SpearbladeModelRenderer.class) {
            if (mesh == null) mesh = load(MODEL);
            if (mesh == null) failed = true;
            return mesh;
        }
    }

    private static Mesh load(ResourceLocation resource) {
        // Reads the model resource as UTF-8 JSON; any exception, from a missing resource to a
        // missing key or a wrong type, is logged and yields null, which sets failed in getMesh.
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(resource);
             InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Expected layout: anchor as three numbers, an optional scale that defaults to 1, and
            // quads, each with p (4 × 3 points), uv (4 × 2) and n (a 3-element normal).
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray anchorArray = root.getAsJsonArray("anchor");
            double[] anchor = {
                    anchorArray.get(0).getAsDouble(),
                    anchorArray.get(1).getAsDouble(),
                    anchorArray.get(2).getAsDouble()
            };
            double scale = root.has("scale") ? root.get("scale").getAsDouble() : 1.0D;
            List<Quad> quads = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("quads")) {
                JsonObject q = element.getAsJsonObject();
                quads.add(new Quad(mat(q.getAsJsonArray("p"), 4, 3),
                        mat(q.getAsJsonArray("uv"), 4, 2),
                        vec(q.getAsJsonArray("n"), 3)));
            }
            return new Mesh(anchor, scale, quads);
        } catch (Exception ex) {
            SymbiotesUnleashed.LOGGER.error("Failed to load Spearblade mesh {}", resource, ex);
            return null;
        }
    }

    /**
     * Reads the first rows × cols numbers; extra entries are ignored and too few make get throw,
     * which load catches.
     */
    private static double[][] mat(JsonArray m, int rows, int cols) {
        double[][] out = new double[rows][cols];
        for (int r = 0; r < rows; r++) {
            JsonArray row = m.get(r).getAsJsonArray();
            for (int c = 0; c < cols; c++) out[r][c] = row.get(c).getAsDouble();
        }
        return out;
    }

    private static double[] vec(JsonArray v, int n) {
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = v.get(i).getAsDouble();
        return out;
    }

    private record Basis(Vec3 curve, Vec3 side) {}

    /**
     * anchor is the mesh-local point placed on the tendril anchor, and scale multiplies VAEL_SCALE
     * when computing pixel.
     */
    private record Mesh(double[] anchor, double scale, List<Quad> quads) {}

    private record Quad(double[][] points, double[][] uv, double[] normal) {}
}
