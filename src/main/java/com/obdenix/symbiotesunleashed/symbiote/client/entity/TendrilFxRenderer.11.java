/*
 * Builds procedural tendril geometry for the client renderer. Radius profiles give the tube's
 * thickness as a function of t, the position along the body from 0 at the root to 1 at the tip,
 * and radial helpers give directions around the cross-section. Detail renderers attach petals,
 * thorns and spikes to a sampled centre line. They all take parallel arrays of centres, tangents
 * and frame vectors in which index i describes one sample and its local frame. Every surface is
 * emitted through quad with a shared colour array, alpha, light and overlay, so the caller's
 * vertex consumer and pose are the only drawing state.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Every helper shown is static and keeps no fields; all inputs arrive as arguments.
 */
public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {

    /**
     * Adds three leaf petals near the tip, all rooted at a point read from index length-4 (at
     * least 1). Two lobes are mirrored 0.19 to either side along the binormal, set 0.075 back from
     * the tip. A third petal runs 0.14 past the tip. With 10 samples the root comes from index 6
     * and the frame from index 9.
     */
    private static void renderVirelleLeafletDetails(Vec3[] centers, Vec3[] tangents, Vec3[] side, Vec3[] n, VertexConsumer v, PoseStack.Pose pose, int[] c, float alpha, int light, int overlay) {
        // With fewer than seven samples nothing is drawn, which keeps the root at least three
        // samples behind the tip.
        if (centers.length < 7) {
            return;
        }
        int tipI = centers.length - 1;
        int midI = Math.max(1, centers.length - 4);
        Vec3 tip = centers[tipI];
        Vec3 tangent = tangents[tipI];
        Vec3 normal = n[tipI];
        Vec3 binormal = side[tipI];
        Vec3 root = centers[midI].m_82546_(tangent.m_82490_(0.02));
        Vec3 lobeBase = tip.m_82546_(tangent.m_82490_(0.075));
        renderLeafPetal(v, pose, root, lobeBase.m_82549_(binormal.m_82490_(0.19)).m_82549_(normal.m_82490_(0.035)), tangent, normal, 0.068F, c, alpha, light, overlay);
        renderLeafPetal(v, pose, root, lobeBase.m_82549_(binormal.m_82490_(-0.19)).m_82549_(normal.m_82490_(0.035)), tangent, normal, 0.068F, c, alpha, light, overlay);
        // The third petal faces along the binormal and sits slightly below the normal plane, so it
        // lies across the two lobes rather than beside them.
        renderLeafPetal(v, pose, root.m_82549_(normal.m_82490_(-0.012)), tip.m_82549_(tangent.m_82490_(0.14)).m_82549_(normal.m_82490_(-0.018)), binormal, normal, 0.054F, c, alpha, light, overlay);
    }

    /**
     * Draws a petal as two quads that share the start point, one on each side of the start-to-end
     * line. One edge reaches a shoulder of 1.15 × width at the midpoint while the other stays 0.35
     * × width out, and the tip is inset by 0.18 × width, giving a pointed, asymmetric leaf with
     * UVs 0..1 on each quad.
     */
    private static void renderLeafPetal(VertexConsumer v, PoseStack.Pose pose, Vec3 start, Vec3 end, Vec3 facing, Vec3 n, float width, int[] c, float alpha, int light, int overlay) {
        Vec3 dir = end.m_82546_(start);
        // A petal shorter than the threshold is skipped because its direction cannot be
        // normalized.
        if (dir.m_82556_() < 1.0E-6) {
            return;
        }
        dir = dir.m_82541_();
        Vec3 side = dir.m_82537_(n);
        // Each fallback crosses dir with a different axis, so side becomes nonzero unless dir is
        // parallel to n, facing, world up and world X at once.
        if (side.m_82556_() < 1.0E-6) {
            side = dir.m_82537_(facing);
        }
        if (side.m_82556_() < 1.0E-6) {
            side = dir.m_82537_(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.m_82556_() < 1.0E-6) {
            side = dir.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        side = side.m_82541_().m_82490_(width);
        // One shading normal is used for all eight vertices; when facing is parallel to side, n is
        // used instead.
        Vec3 sideNormal = facing.m_82537_(side);
        if (sideNormal.m_82556_() < 1.0E-6) {
            sideNormal = n;
        } else {
            sideNormal = sideNormal.m_82541_();
        }
        Vec3 mid = start.m_82549_(end).m_82490_(0.5);
        Vec3 shoulder = side.m_82490_(1.15);
        Vec3 tipInset = side.m_82490_(0.18);
        quad(v, pose, start, mid.m_82549_(shoulder), end.m_82546_(tipInset), mid.m_82549_(side.m_82490_(0.35)), 0.0F, 1.0F, 0.0F, 1.0F, sideNormal, sideNormal, sideNormal, sideNormal, c, alpha, light, overlay);
        quad(v, pose, start, mid.m_82549_(side.m_82490_(-0.35)), end.m_82549_(tipInset), mid.m_82546_(shoulder), 0.0F, 1.0F, 0.0F, 1.0F, sideNormal, sideNormal, sideNormal, sideNormal, c, alpha, light, overlay);
    }

    /**
     * Combines normal and side by the cosine and sine of angle, each scaled by a smooth factor
     * near 1 built from seed, t, speed and, for types 2, 3, 7 and 11, an extra wave. The result is
     * normalized, and a vanishing result falls back to normal.
     */
    private static Vec3 guardianRoundedRadial(Vec3 normal, Vec3 side, float angle, int seed, float t, float speed, int type) {
        double x = Math.cos(angle);
        double y = Math.sin(angle);
        double soft = 1.0 + 0.035 * Math.cos(angle * 3.0 + (double) seed * 0.009 + (double) t * 3.5 + (double) speed * 0.012);
        if (type == 2) {
            soft += 0.025 * Math.cos((double) angle * 4.0 + (double) t * 2.0);
        } else if (type == 3) {
            soft += 0.02 * Math.cos((double) angle * 4.0);
        } else if (type == 7) {
            soft += 0.03 * Math.cos((double) angle * 3.0 + (double) t * 10.0);
        } else if (type == 11) {
            soft += 0.015 * Math.cos((double) angle * 3.0 + (double) t * 5.0);
        }
        Vec3 r = normal.m_82490_(x * soft).m_82549_(side.m_82490_(y * soft));
        return r.m_82556_() < 1.0E-8 ? normal : r.m_82541_();
    }

    private static Vec3 radial(Vec3 normal, Vec3 side, float angle, int seed, float t, float speed) {
        double ridge = 1.0 + 0.18 * Math.cos(angle * 3.0 + (double) seed * 0.013 + (double) t * 5.0 + (double) speed * 0.02);
        return normal.m_82490_(Math.cos(angle) * ridge).m_82549_(side.m_82490_(Math.sin(angle) * ridge)).m_82541_();
    }

    /**
     * Reshapes a base radius by a type-specific profile weighted by phase; a phase at or below
     * zero returns base unchanged. Type 1 thins the tip by up to 34% past t 0.68. Types 2 and 4
     * add knot bumps, type 3 blends toward a mid-body swell at 30% of phase, type 5 thins gently
     * and type 6 thickens toward the root. Example: type 1 with base 0.1, phase 1 and t 1 gives
     * 0.1 × 0.66 = 0.066.
     */
    private static float natureAdaptedRadius(float base, float t, int type, float phase) {
        if (phase <= 0.0F) {
            return base;
        }
        // This floor is shared by types 1, 2 and 4; types 3, 5 and 6 use their own floors.
        float min = 0.0035F;
        float max;
        switch(type) {
            case 1:
                max = Math.max(min, base * (1.0F - 0.34F * phase * smoothstep(0.68F, 1.0F, t)));
                break;
            case 2:
                max = Math.max(min, base + phase * (triangularPulse(t, 0.34F, 0.045F, 0.018F) + triangularPulse(t, 0.58F, 0.04F, 0.016F) + triangularPulse(t, 0.8F, 0.035F, 0.014F)));
                break;
            case 3:
                max = Math.max(0.0038F, Mth.m_14179_(phase * 0.3F, base, base * (0.94F + 0.06F * (float) Math.sin(Math.PI * (double) t))));
                break;
            case 4:
                max = Math.max(min, base + phase * (triangularPulse(t, 0.28F, 0.038F, 0.015F) + triangularPulse(t, 0.66F, 0.035F, 0.013F)));
                break;
            case 5:
                max = Math.max(0.0032F, base * (1.0F - 0.15F * phase * smoothstep(0.3F, 1.0F, t)));
                break;
            case 6:
                max = Math.max(0.0045F, base * (1.0F + 0.18F * phase * (1.0F - t * 0.55F)));
                break;
            // Unrecognised types, including 0, keep base even when phase is positive.
            default:
                max = base;
        }
        return max;
    }

    /**
     * In the blunt shape, the radius runs from 0.2006 at the root to 0.1496 at t ≈ 0.69 (1/1.45).
     * It then eases toward 0.085 after t 0.55 and swells by up to 28% near the end into a club. In
     * the pointed shape, a quadratic base from 0.17 to 0.024 gets a mid-body bulge and is squeezed
     * by up to 78% past t 0.62. Example: at t 1 the pointed radius is 0.024 × 0.22 ≈ 0.0053, just
     * above its 0.0045 floor.
     */
    private static float radiusAt(float t, boolean heavyBluntShape) {
        if (heavyBluntShape) {
            float rootToMid = Mth.m_14179_(Math.min(1.0F, t * 1.45F), 0.2006F, 0.1496F);
            float distal = Mth.m_14179_(smoothstep(0.55F, 1.0F, t), rootToMid, 0.085F);
            float endBulb = 1.0F + 0.28F * smoothstep(0.76F, 0.97F, t);
            return Math.max(0.022F, distal * endBulb);
        } else {
            float base = Mth.m_14179_(t * t, 0.17F, 0.024F);
            float bulge = 0.045F * (float) Math.sin(Math.PI * (double) t);
            float squeeze = 1.0F - 0.78F * smoothstep(0.62F, 1.0F, t);
            float pointed = (base + bulge) * squeeze;
            return Math.max(0.0045F, pointed);
        }
    }

    /**
     * Uses smaller constants than the pointed profile and tapers by at most 22%. Extra thickness
     * is added after t 0.72 and after t 0.88, so the end stays rounded; the floor is 0.018. At t 1
     * this gives 0.02208 × 0.78 + 0.012 + 0.006 ≈ 0.0352.
     */
    private static float royalRadiusAt(float t) {
        float base = Mth.m_14179_(t * t, 0.15640001F, 0.02208F);
        float bulge = 0.0324F * (float) Math.sin(Math.PI * (double) t);
        float gentleTaper = 1.0F - 0.22F * smoothstep(0.62F, 1.0F, t);
        float distalSupport = 0.012F * smoothstep(0.72F, 0.96F, t);
        float roundedEnd = 0.006F * smoothstep(0.88F, 1.0F, t);
        return Math.max(0.018F, (base + bulge) * gentleTaper + distalSupport + roundedEnd);
    }

    /**
     * Over t 0.88 to 1 the royal radius is blended toward the larger of itself and its value at t
     * 0.9, so by t 1 the end is no thinner than the 0.9 sample.
     */
    private static float vaelthornRoyalRadiusAt(float t) {
        float royal = royalRadiusAt(t);
        float held = royalRadiusAt(0.9F);
        return Mth.m_14179_(smoothstep(0.88F, 1.0F, t), royal, Math.max(royal, held));
    }

    /**
     * Gives a segmented spear shape. A root section shrinks from 0.2142 and tapers toward 0.0288
     * after t 0.34. Three shrinking segment bumps sit at 0.18, 0.34 and 0.52, and a wider blade
     * bump sits at 0.82. A final factor cuts the last part of the length down to 32% of its size
     * by t 1.
     */
    private static float vharaxisRadiusAt(float t) {
        float root = Mth.m_14179_(Math.min(1.0F, t * 1.3F), 0.2142F, 0.11220001F);
        float taper = Mth.m_14179_(smoothstep(0.34F, 1.0F, t), root, 0.028800001F);
        float segmentA = triangularPulse(t, 0.18F, 0.11F, 0.022F);
        float segmentB = triangularPulse(t, 0.34F, 0.1F, 0.018F);
        float segmentC = triangularPulse(t, 0.52F, 0.09F, 0.014F);
        float blade = triangularPulse(t, 0.82F, 0.11F, 0.032F);
        float spear = 1.0F - 0.68F * smoothstep(0.86F, 1.0F, t);
        return Math.max(0.0045F, (taper + segmentA + segmentB + segmentC + blade) * spear);
    }

    /**
     * Gives a slim vine that tapers toward about 0.0173 after t 0.42, with three shrinking node
     * bumps at 0.28, 0.52 and 0.74 and a floor of 0.0038.
     */
    private static float praetyrRadiusAt(float t) {
        float root = Mth.m_14179_(Math.min(1.0F, t * 1.15F), 0.1496F, 0.1054F);
        float taper = Mth.m_14179_(smoothstep(0.42F, 1.0F, t), root, 0.017280001F);
        float vineNode = triangularPulse(t, 0.28F, 0.055F, 0.012F) + triangularPulse(t, 0.52F, 0.05F, 0.01F) + triangularPulse(t, 0.74F, 0.045F, 0.008F);
        return Math.max(0.0038F, taper + vineNode);
    }

    /**
     * Unlike the other radials, softTwist scales only the normal component, by up to ±6% varying
     * with angle, t and speed. This skews the normalized direction toward or away from normal.
     */
    private static Vec3 praetyrRadial(Vec3 normal, Vec3 side, float angle, int seed, float t, float speed) {
        double fibre = (double) seed * 0.009 + (double) t * 12.0 + (double) speed * 0.014;
        double ridge = 1.0 + 0.1 * Math.cos((double) angle * 3.0 + fibre);
        double softTwist = 1.0 + 0.06 * Math.sin((double) angle * 2.0 - (double) t * 10.0 + (double) speed * 0.01);
        return normal.m_82490_(Math.cos(angle) * ridge * softTwist).m_82549_(side.m_82490_(Math.sin(angle) * ridge)).m_82541_();
    }

    /**
     * Returns the centre line with every interior sample offset along one shared side vector (two
     * sine waves, up to 0.30) and one shared up vector (a cosine, up to 0.08); the first and last
     * samples are not touched. The envelope is zero at both ends and gated in after t 0.05 and out
     * before t 0.995, so root and tip stay anchored. The speed term shifts the waves' phase.
     */
    private static Vec3[] applyPraetyrVineMotion(TendrilFxEntity tendril, Vec3[] centers, Vec3 side, Vec3 up, double speed) {
        Vec3[] out = copy(centers);
        // Two different variation keys give each tendril two independent phases, scaled to
        // radians.
        double p0 = tendril.variation01(711) * 6.2831854820251465;
        double p1 = tendril.variation01(712) * 6.2831854820251465;
        for (int i = 1; i < out.length - 1; i++) {
            float t = (float) i / (float) (out.length - 1);
            double rootGate = smoothstep(0.05F, 0.17F, t);
            double tipGate = 1.0 - smoothstep(0.91F, 0.995F, t);
            double env = rootGate * tipGate * Math.sin(Math.PI * (double) t);
            double vine = Math.sin((double) t * Math.PI * 3.15 - (double) speed * 0.024 + p0) * 0.19 * env;
            double vine2 = Math.sin((double) t * Math.PI * 1.65 + (double) speed * 0.016 + p1) * 0.11 * env;
            double lift = Math.cos((double) t * Math.PI * 2.25 - (double) speed * 0.018 + p1) * 0.08 * env;
            out[i] = out[i].m_82549_(side.m_82490_(vine + vine2)).m_82549_(up.m_82490_(lift));
        }
        return out;
    }

    /**
     * Places two thorns at each of eight fixed stations from t 0.244 to 0.891. One points along a
     * dorsal direction and one to the side, with the side thorns alternating left and right from
     * station to station. Dorsal is a per-entity reference with its tangent component removed, so
     * the top row faces the same way around the whole body. Lengths grow by 0.01 (top) and 0.009
     * (side) per station, and each thorn base sits at 48% of the scaled radius.
     */
    private static void renderVaelthornReferenceThorns(TendrilFxEntity tendril, Vec3[] centers, Vec3[] tangents, VertexConsumer v, PoseStack.Pose pose, int[] c, float alpha, int light, int overlay, float scale) {
        // Nothing is drawn for null or for fewer than ten samples.
        if (centers == null || centers.length < 10) {
            return;
        }
        float[] stations = new float[] { 0.244F, 0.336F, 0.429F, 0.521F, 0.614F, 0.706F, 0.799F, 0.891F };
        // Stable per-entity angle derived from the entity id
        double hash = (double) (tendril.m_19879_() * 1103515245L + 12345L & 65535L) / 65535.0 * 6.2831854820251465;
        Vec3 fixedRef = new Vec3(Math.cos(hash) * 0.72, 0.58, Math.sin(hash) * 0.72).m_82541_();
        // The fallback is the reference turned a quarter turn about Y with a lower Y component; it
        // is used where the tangent lines up with fixedRef.
        Vec3 fallbackRef = new Vec3(-fixedRef.f_82481_, 0.31, fixedRef.f_82479_).m_82541_();
        for (int n = 0; n < stations.length; n++) {
            float t = stations[n];
            // A station maps to the nearest sample, clamped away from both ends. For example, with
            // 20 samples t 0.244 gives round(4.636) = 5.
            int idx = Mth.m_14045_(Math.round(t * (float) (centers.length - 1)), 1, centers.length - 2);
            Vec3 tangent = tangents[idx].m_82541_();
            Vec3 dorsal = fixedRef.m_82546_(tangent.m_82490_(fixedRef.m_82526_(tangent)));
            if (dorsal.m_82556_() < 1.0E-5) {
                dorsal = fallbackRef.m_82546_(tangent.m_82490_(fallbackRef.m_82526_(tangent)));
            }
            if (dorsal.m_82556_() < 1.0E-5) {
                dorsal = tangent.m_82537_(new Vec3(0.0, 1.0, 0.0));
            }
            if (dorsal.m_82556_() < 1.0E-5) {
                dorsal = tangent.m_82537_(new Vec3(1.0, 0.0, 0.0));
            }
            dorsal = dorsal.m_82541_();
            Vec3 sideAxis = tangent.m_82537_(dorsal).m_82541_();
            Vec3 side = (n & 1) == 0 ? sideAxis : sideAxis.m_82490_(-1.0);
            float surface = vaelthornRoyalRadiusAt(t) * scale * 0.48F;
            double topLength = 0.115 + (double) n * 0.01;
            double sideLength = 0.105 + (double) n * 0.009;
            renderVaelthornCurvedThorn(v, pose, centers[idx], tangent, dorsal, sideAxis, surface, topLength, c, alpha, light, overlay);
            // The side thorn bends toward dorsal, while the top thorn always bends toward sideAxis
            // whichever side its pair alternates to.
            renderVaelthornCurvedThorn(v, pose, centers[idx], tangent, side, dorsal, surface, sideLength, c, alpha, light, overlay);
        }
    }

    /**
     * Builds a four-point hooked curve. It starts on the surface slightly behind center, rises
     * along radial to 0.57 × length, then sweeps back against the tangent by 0.94 × length while
     * drifting a little along b. b is tangent × radial, flipped to lean toward bendAxis. Radii
     * taper to 0.0025; for length 0.115 the root radius is max(0.014, 0.0178) = 0.0178.
     */
    private static void renderVaelthornCurvedThorn(VertexConsumer v, PoseStack.Pose pose, Vec3 center, Vec3 tangent, Vec3 radial, Vec3 bendAxis, float surfaceRadius, double length, int[] c, float alpha, int light, int overlay) {
        // A zero tangent or radial, or a radial parallel to the tangent, draws nothing.
        if (tangent.m_82556_() < 1.0E-8 || radial.m_82556_() < 1.0E-8) {
            return;
        }
        Vec3 t = tangent.m_82541_();
        Vec3 r = radial.m_82541_();
        Vec3 b = t.m_82537_(r);
        if (b.m_82556_() < 1.0E-8) {
            return;
        }
        b = b.m_82541_();
        if (bendAxis.m_82556_() >= 1.0E-8 && b.m_82526_(bendAxis) < 0.0) {
            b = b.m_82490_(-1.0);
        }
        Vec3 base = center.m_82549_(r.m_82490_(surfaceRadius)).m_82546_(t.m_82490_(length * 0.045));
        Vec3[] curve = new Vec3[] { base, base.m_82549_(r.m_82490_(length * 0.31)).m_82546_(t.m_82490_(length * 0.05)), base.m_82549_(r.m_82490_(length * 0.57)).m_82546_(t.m_82490_(length * 0.4)).m_82549_(b.m_82490_(length * 0.028)), base.m_82549_(r.m_82490_(length * 0.42)).m_82546_(t.m_82490_(length * 0.94)).m_82549_(b.m_82490_(length * 0.045)) };
        double rootRadius = Math.max(0.014, length * 0.155);
        double[] radii = new double[] { rootRadius, rootRadius * 0.82, rootRadius * 0.48, 0.0025 };
        renderCurvedThornTube(v, pose, curve, radii, r, c, alpha, light, overlay);
    }

    /**
     * Sweeps a six-sided tube along curve. Each point's tangent is taken from its neighbours,
     * one-sided at the ends and central in between, and a ring of six vertices is built at
     * radii[i]. Neighbouring rings are stitched with quads whose U runs around the ring and V
     * along the curve. curve needs at least two points because curve[1] is read, and radii must be
     * at least as long as curve.
     */
    private static void renderCurvedThornTube(VertexConsumer v, PoseStack.Pose pose, Vec3[] curve, double[] radii, Vec3 frameHint, int[] c, float alpha, int light, int overlay) {
        int sides = 6;
        Vec3[][] rings = new Vec3[curve.length][sides];
        Vec3[][] ringNormals = new Vec3[curve.length][sides];
        Vec3 previousNormal = null;
        for (int i = 0; i < curve.length; i++) {
            Vec3 tangent;
            if (i == 0) {
                tangent = curve[1].m_82546_(curve[0]);
            } else if (i == curve.length - 1) {
                tangent = curve[i].m_82546_(curve[i - 1]);
            } else {
                tangent = curve[i + 1].m_82546_(curve[i - 1]);
            }
            // Coincident neighbours give no direction, so world up stands in.
            if (tangent.m_82556_() < 1.0E-8) {
                tangent = new Vec3(0.0, 1.0, 0.0);
            }
            tangent = tangent.m_82541_();
            // Parallel-transport the ring frame from the previous ring to avoid twisting
            Vec3 seed = previousNormal == null ? frameHint : previousNormal;
            Vec3 n = seed.m_82546_(tangent.m_82490_(seed.m_82526_(tangent)));
            if (n.m_82556_() < 1.0E-6) {
                n = frameHint.m_82546_(tangent.m_82490_(frameHint.m_82526_(tangent)));
            }
            if (n.m_82556_() < 1.0E-6) {
                n = tangent.m_82537_(new Vec3(0.0, 1.0, 0.0));
            }
            if (n.m_82556_() < 1.0E-6) {
                n = tangent.m_82537_(new Vec3(1.0, 0.0, 0.0));
            }
            n = n.m_82541_();
            // Flipping keeps n in the same hemisphere as the previous ring, so consecutive rings
            // cannot jump half a turn and cross their quads.
            if (previousNormal != null && n.m_82526_(previousNormal) < 0.0) {
                n = n.m_82490_(-1.0);
            }
            previousNormal = n;
            Vec3 b = tangent.m_82537_(n).m_82541_();
            for (int s = 0; s < sides; s++) {
                // Vertices are spaced at 60° steps, and each vertex's unit offset is reused as its
                // smooth shading normal.
                double a = 6.2831855F * (float) s / (float) sides;
                Vec3 normal = n.m_82490_(Math.cos(a)).m_82549_(b.m_82490_(Math.sin(a))).m_82541_();
                rings[i][s] = curve[i].m_82549_(normal.m_82490_(radii[i]));
                ringNormals[i][s] = normal;
            }
        }
        for (int i = 0; i < curve.length - 1; i++) {
            float v0 = (float) i / (float) (curve.length - 1);
            float v1 = (float) (i + 1) / (float) (curve.length - 1);
            for (int s = 0; s < sides; s++) {
                int sn = (s + 1) % sides;
                float u0 = (float) s / (float) sides;
                float u1 = (float) (s + 1) / (float) sides;
                quad(v, pose, rings[i][s], rings[i][sn], rings[i + 1][sn], rings[i + 1][s], u0, u1, v0, v1, ringNormals[i][s], ringNormals[i][sn], ringNormals[i + 1][sn], ringNormals[i + 1][s], c, alpha, light, overlay);
            }
        }
    }

    /**
     * Adds a thorn ribbon at every interior sample, alternating up and down the normal. Even
     * samples get a second, smaller thorn along the binormal. A final spike runs from three
     * samples before the tip to 0.16 past it. At least eight samples are needed, and normals and
     * binormals must index like centers.
     */
    private static void renderPraetyrVineDetails(Vec3[] centers, Vec3[] tangents, Vec3[] normals, Vec3[] binormals, VertexConsumer v, PoseStack.Pose pose, int[] c, float alpha, int light, int overlay) {
        if (centers.length < 8) {
            return;
        }
        for (int n = 1; n < centers.length - 1; n++) {
            double sign = (n & 1) == 0 ? 1.0 : -1.0;
            Vec3 base = centers[n];
            Vec3 thornDir = normals[n].m_82490_(sign * 0.16).m_82549_(binormals[n].m_82490_(0.045)).m_82546_(tangents[n].m_82490_(0.04));
            renderSpikeRibbon(v, pose, base, base.m_82549_(thornDir), binormals[n], 0.024F, c, alpha, light, overlay);
            if ((n & 1) == 0) {
                Vec3 secondary = binormals[n].m_82490_(-sign * 0.125).m_82549_(normals[n].m_82490_(0.03)).m_82546_(tangents[n].m_82490_(0.028));
                renderSpikeRibbon(v, pose, base.m_82549_(tangents[n].m_82490_(0.015)), base.m_82549_(secondary), normals[n], 0.02F, c, alpha, light, overlay);
            }
        }
        int tipI = centers.length - 1;
        renderSpikeRibbon(v, pose, centers[Math.max(1, tipI - 3)], centers[tipI].m_82549_(tangents[tipI].m_82490_(0.16)), normals[tipI], 0.024F, c, alpha, light, overlay);
    }

    /**
     * Tent function that returns height at center, falls linearly to zero at center ± halfWidth
     * and stays zero beyond. For example, center 0.34, halfWidth 0.045 and height 0.018 at t
     * 0.3625 give 0.5 × 0.018 = 0.009.
     */
    private static float triangularPulse(float t, float center, float halfWidth, float height) {
        float n = 1.0F - Math.abs(t - center) / halfWidth;
        if (n <= 0.0F) {
            return 0.0F;
        }
        return n * height;
    }
}
