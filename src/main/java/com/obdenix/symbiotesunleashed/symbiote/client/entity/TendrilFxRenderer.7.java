/*
 * Draws tendril FX entities as tubes swept along a chain of points, and keeps a per-tendril
 * simulated chain whose points and velocities can be checked and constrained. renderTube first
 * drops points when the viewer is far away, then sends nano-suit tentacles to their own mechanical
 * path. Other tendrils get a girth and radius profile from their visual variant, morphology style
 * and owner, and a frame at every point. Each ring side then becomes a quad: captured as an
 * articulated link, drawn as a flat plate, or emitted directly, followed by variant-specific
 * detail geometry. isOrganicGrab separates real grabs and mantle wraps from retracting or negative
 * visuals.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.client.VaelthornAdaptationClientCache;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;

import dev.obdelor.blockytendrils.BlockyShape;
import dev.obdelor.blockytendrils.RenderOptions;
import dev.obdelor.blockytendrils.SegmentSurface;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Renderer for tendril FX entities, including nano-suit tentacles. */
public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {
    /**
     * Cached once because values() returns a new array on every call and this table is read on
     * every rendered frame; ordinals outside its range are treated below as having no variant.
     */
    private static final SymbioteVariant[] VARIANTS_BY_ORDINAL = SymbioteVariant.values();
    /** Simulated chain of points and velocities for one tendril. */
    private static final class ChainState {
        /**
         * points and velocities are parallel arrays indexed by chain position; zeroVelocities
         * keeps their lengths equal.
         */
        private Vec3[] points;
        private Vec3[] velocities;
        private boolean wasMantleJob;
        private int lastTransitionStart;
        private double lastTime = -1.0D;

        /**
         * The given array is stored without copying, so the state and the caller share it; every
         * velocity starts at zero.
         */
        private ChainState(Vec3[] points) {
            this.points = points;
            this.velocities = new Vec3[points.length];
            zeroVelocities();
            this.wasMantleJob = false;
            this.lastTransitionStart = 0;
        }

        private void zeroVelocities() {
            // Rebuilds the velocity array when it is null or no longer matches the point count,
            // for example after points is swapped for a longer chain, and then resets every entry.
            if (velocities == null || velocities.length != points.length) velocities = new Vec3[points.length];
            for (int i = 0; i < velocities.length; i++) velocities[i] = Vec3.f_82478_;
        }

    }

    /**
     * Reports that the stored chain must be rebuilt when its length differs from the target's, or
     * when any point is not finite or has drifted past a threshold. The root gets the tighter
     * limit, 9.0 instead of 16.0. Once the lengths match, index 0 is read directly, so the target
     * must hold at least one point.
     */
    private static boolean chainStateInvalid(ChainState state, Vec3[] target) {
        if (state.points == null || state.points.length != target.length) return true;
        if (!finite(state.points[0]) || state.points[0].m_82557_(target[0]) > 9.0D) return true;
        for (int i = 0; i < state.points.length; i++) {
            Vec3 p = state.points[i];
            if (!finite(p)) return true;
            // Any point drifting too far from its target invalidates the chain.
            if (p.m_82557_(target[i]) > 16.0D) return true;
        }
        return false;
    }

    /**
     * Fails on any NaN or infinite component, so a chain that has diverged is rejected rather than
     * drawn.
     */
    private static boolean finite(Vec3 p) {
        return Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_) && Double.isFinite(p.f_82481_);
    }

    /**
     * Places point at the given distance from anchor along the line from anchor to point; anchor
     * (0,0,0), point (0,3,0) and distance 1 give (0,1,0). When the two almost coincide there is no
     * direction, so point is returned unchanged.
     */
    private static Vec3 constrain(Vec3 anchor, Vec3 point, double distance) {
        Vec3 d = point.m_82546_(anchor);
        if (d.m_82556_() < 1.0E-8D) return point;
        return anchor.m_82549_(d.m_82541_().m_82490_(distance));
    }

    private static void renderTube(TendrilFxEntity tendril, Vec3[] points, VertexConsumer v, PoseStack.Pose pose,
                                   int light, int overlay, int[] color, float alpha, float partial, double visualDistanceSqr,
                                   boolean freeCrawler) {
        // A single point has no segment; the tangent step below also reads points[1].
        if (points.length < 2) return;
        // Distance LOD simplifies distant geometry while keeping the root and tip points.
        int lodStride = visualDistanceSqr > 48.0D * 48.0D ? 4 : visualDistanceSqr > 24.0D * 24.0D ? 2 : 1;
        // Keeps every lodStride-th point plus the tip: 9 points at stride 2 give segments =
        // (8+1)/2 = 4 and keep indices 0,2,4,6,8. 10 points give 5 segments and keep 0,2,4,6,8,9.
        // Chains of lodStride+1 points or fewer are left whole.
        if (lodStride > 1 && points.length > lodStride + 1) {
            int segments = (points.length - 1 + lodStride - 1) / lodStride;
            Vec3[] simplified = new Vec3[segments + 1];
            for (int i = 0; i < segments; i++) simplified[i] = points[Math.min(i * lodStride, points.length - 1)];
            simplified[segments] = points[points.length - 1];
            points = simplified;
        }
        // Nano-suit tentacles skip all variant shaping and pattern wrapping below, but still
        // receive the LOD-reduced points.
        if (tendril.isNanoSuitTentacle()) { renderNanoMechanicalTube(tendril, points, v, pose, light, overlay, alpha, partial); return; }
        int patternId = tendril.getTentaclePatternId();
        int visualOrdinalForPattern = tendril.getVisualVariantOrdinal();
        SymbioteVariant patternVariant = visualOrdinalForPattern >= 0 && visualOrdinalForPattern < VARIANTS_BY_ORDINAL.length
                ? VARIANTS_BY_ORDINAL[visualOrdinalForPattern] : null;
        // Royal and Vaelthorn tendrils skip the tentacle pattern overlay.
        if (patternVariant != null && patternVariant != SymbioteVariant.ROYAL
                && patternVariant != SymbioteVariant.VAELTHORN) v = TentaclePatternVertexConsumer.wrap(v, patternId);
        // Per-entity seed that keeps each tendril's organic noise stable from frame to frame.
        int seed = tendril.m_19879_() * 977;
        // Thin tendrils widen as progress grows, from 0.42 at progress 0 to 0.60 at progress 1;
        // thick ones stay at 1.0.
        float thin = tendril.isThick() ? 1.0F : 0.42F + 0.18F * Mth.m_14036_(tendril.getProgress(partial), 0.0F, 1.0F);
        SymbioteVariant visualVariant = null;
        int visualOrdinal = tendril.getVisualVariantOrdinal();
        if (visualOrdinal >= 0 && visualOrdinal < VARIANTS_BY_ORDINAL.length) visualVariant = VARIANTS_BY_ORDINAL[visualOrdinal];
        boolean allBlack = visualVariant == SymbioteVariant.ALL_BLACK;
        boolean guardianShape = visualVariant != null && visualVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
                && visualVariant != SymbioteVariant.VIRELLE;
        boolean virelleShape = visualVariant == SymbioteVariant.VIRELLE;
        boolean vharaxisShape = visualVariant == SymbioteVariant.VHARAXIS;
        boolean praetyrShape = visualVariant == SymbioteVariant.PRAETYR;
        boolean vaelthornShape = visualVariant == SymbioteVariant.VAELTHORN;
        // Luxumbra borrows the royal morphology.
        SymbioteVariant.MobPhenotype morphologyPhenotype = visualVariant == null ? null
                : visualVariant == SymbioteVariant.LUXUMBRA ? SymbioteVariant.MobPhenotype.ROYAL
                : visualVariant.mobPhenotype();
        int morphology = tendril.getMorphologyStyle();
        boolean heavyBluntShape = allBlack || guardianShape;
        float shapeGirth = guardianShape ? 1.28F : allBlack ? 1.0F : vharaxisShape ? 1.08F
                : vaelthornShape ? 1.0F : praetyrShape ? 0.72F : virelleShape ? 0.82F : 1.0F;
        // ALL_BLACK caps the authored girth at 1.0. A girth of 1.5 on a thin ALL_BLACK tendril at
        // progress 0.5 gives 1.0 × 0.51 × 1.0 = 0.51.
        float authoredGirth = allBlack ? Math.min(1.0F, tendril.getGirth()) : tendril.getGirth();
        float girth = authoredGirth * thin * shapeGirth;
        // Nature subclasses scale girth by the owner's adaptation type and progress.
        int natureType = 0;
        int natureProgress = 0;
        if (visualVariant != null && visualVariant.isNatureSubclass() && tendril.getOwner() instanceof Player naturePlayer) {
            natureType = VaelthornAdaptationClientCache.bioType(naturePlayer.m_20148_());
            natureProgress = VaelthornAdaptationClientCache.bioProgress(naturePlayer.m_20148_());
            // Progress is clamped to 0..1, so at 100 or more type 6 gives ×1.25, type 5 ×0.83,
            // type 3 ×0.92 and type 2 ×1.06; any other type keeps its girth.
            float ns = Mth.m_14036_(natureProgress / 100.0F, 0.0F, 1.0F);
            if (natureType == 6) girth *= 1.0F + 0.25F * ns;
            else if (natureType == 5) girth *= 1.0F - 0.17F * ns;
            else if (natureType == 3) girth *= 1.0F - 0.08F * ns;
            else if (natureType == 2) girth *= 1.0F + 0.06F * ns;
        }
        // Tick count plus partial tick, so the animated noise moves smoothly between ticks.
        float time = tendril.f_19797_ + partial;
        // Grab anticipation pulls ring radii toward the root radius.
        float grabGrowth = grabThickness(tendril, partial);
        boolean wildSymbiote = tendril.getOwner() instanceof SymbioteMassEntity;
        // A SymbioteMassEntity owner always renders blocky, whatever RenderOptions says.
        boolean blocky = wildSymbiote || RenderOptions.blocky();
        // Free crawlers are drawn as continuous plates even when blocky rendering is active.
        boolean articulatedLinks = blocky && !freeCrawler;
        // begin and the finish after the loop are guarded by the same flag, so every capture call
        // falls between a matching pair.
        if (articulatedLinks) SegmentSurface.begin(tendril, points, partial);
        Vec3[] tangents = new Vec3[points.length];
        Vec3[] normals = new Vec3[points.length];
        Vec3[] binormals = new Vec3[points.length];
        // Interior points use the central difference of their neighbours and the ends use
        // one-sided differences; a zero-length tangent falls back to straight up, so normalising
        // never sees a zero vector.
        for (int i = 0; i < points.length; i++) {
            Vec3 tangent;
            if (i == 0) tangent = points[1].m_82546_(points[0]);
            else if (i == points.length - 1) tangent = points[i].m_82546_(points[i - 1]);
            else tangent = points[i + 1].m_82546_(points[i - 1]);
            if (tangent.m_82556_() < 1.0E-8D) tangent = new Vec3(0.0D, 1.0D, 0.0D);
            tangents[i] = tangent.m_82541_();
        }
        // The first frame is built from a fixed axis; when the tangent is parallel to the up axis
        // the result is near zero, so the X axis is used instead.
        Vec3 n0 = tangents[0].m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (n0.m_82556_() < 1.0E-6D) n0 = tangents[0].m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        normals[0] = n0.m_82541_();
        binormals[0] = tangents[0].m_82537_(normals[0]).m_82541_();
        // Parallel transport keeps the ribs coherent around gentle curves instead of flipping
        // whenever a short segment passes directly overhead.
        for (int i = 1; i < points.length; i++) {
            // Strips the component of the previous normal that lies along the new tangent, so each
            // frame follows from the one before; two fallback axes cover the case where nothing is
            // left.
            Vec3 projected = normals[i - 1].m_82546_(tangents[i].m_82490_(normals[i - 1].m_82526_(tangents[i])));
            if (projected.m_82556_() < 1.0E-6D) projected = tangents[i].m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (projected.m_82556_() < 1.0E-6D) projected = tangents[i].m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            normals[i] = projected.m_82541_();
            binormals[i] = tangents[i].m_82537_(normals[i]).m_82541_();
        }
        // Set once from the first segment's root ring and reused for every later segment while a
        // grab pulls radii inward.
        float grabRootRadius = 0.0F;
        for (int i = 0; i < points.length - 1; i++) {
            float t0 = (float) i / (points.length - 1);
            float t1 = (float) (i + 1) / (points.length - 1);
            // True for Luxumbra too, since morphologyPhenotype maps it to ROYAL.
            boolean royalShape = morphologyPhenotype == SymbioteVariant.MobPhenotype.ROYAL;
            float profile0 = vharaxisShape ? vharaxisRadiusAt(t0)
                    : praetyrShape ? praetyrRadiusAt(t0)
                    : virelleShape ? virelleRadiusAt(t0)
                    : royalShape ? (vaelthornShape ? vaelthornRoyalRadiusAt(t0) : royalRadiusAt(t0))
                    : radiusAt(t0, heavyBluntShape);
            float profile1 = vharaxisShape ? vharaxisRadiusAt(t1)
                    : praetyrShape ? praetyrRadiusAt(t1)
                    : virelleShape ? virelleRadiusAt(t1)
                    : royalShape ? (vaelthornShape ? vaelthornRoyalRadiusAt(t1) : royalRadiusAt(t1))
                    : radiusAt(t1, heavyBluntShape);
            // Vaelthorn always uses style 0 for radius shaping, whatever style the tendril
            // reports.
            int effectiveMorphology = vaelthornShape ? 0 : morphology;
            profile0 = morphologyRadius(profile0, morphologyPhenotype, effectiveMorphology, t0, seed, time);
            profile1 = morphologyRadius(profile1, morphologyPhenotype, effectiveMorphology, t1, seed, time);
            if (morphologyPhenotype == SymbioteVariant.MobPhenotype.PREDATOR) {
                // Predator-phenotype tips are boosted by up to 23%, or 12% for Vharaxis, weighted
                // by smoothstep of t between 0.68 and 1.0.
                float tipFullness = vharaxisShape ? 0.12F : 0.23F;
                profile0 *= 1.0F + tipFullness * smoothstep(0.68F, 1.0F, t0);
                profile1 *= 1.0F + tipFullness * smoothstep(0.68F, 1.0F, t1);
            }
            if (natureType > 0 && natureProgress > 0) {
                float ns = Mth.m_14036_(natureProgress / 100.0F, 0.0F, 1.0F);
                profile0 = natureAdaptedRadius(profile0, t0, natureType, ns);
                profile1 = natureAdaptedRadius(profile1, t1, natureType, ns);
            }
            // Segment i's far ring uses seed+i+1 at t1, the same inputs as segment i+1's near
            // ring, so neighbouring segments meet at equal radii without gaps.
            float r0 = organicRadius(profile0 * girth, t0, seed + i, time);
            float r1 = organicRadius(profile1 * girth, t1, seed + i + 1, time);
            if (i == 0) grabRootRadius = r0;
            // Each ring is blended toward the root radius with a weight that depends on its
            // position and the current grab growth.
            if (grabGrowth > 0.0F) {
                r0 = Mth.m_14179_(grabShaftWeight(t0, grabGrowth), r0, grabRootRadius);
                r1 = Mth.m_14179_(grabShaftWeight(t1, grabGrowth), r1, grabRootRadius);
            }
            // LOD also applies to radial resolution. Blocky tendrils always use four-sided rings.
            int ringSides = blocky ? 4 : guardianShape ? (lodStride == 1 ? 12 : lodStride == 2 ? 8 : 6)
                    : (lodStride == 1 ? 8 : lodStride == 2 ? 6 : 4);
            for (int sideIndex = 0; sideIndex < ringSides; sideIndex++) {
                // The modulo wraps the last side back to side 0, which closes the ring.
                int nextSide = (sideIndex + 1) % ringSides;
                float a0 = 6.2831855F * sideIndex / ringSides;
                float a1 = 6.2831855F * nextSide / ringSides;
                int radialMorphology = vaelthornShape ? 0 : morphology;
                Vec3 radial00 = blocky ? BlockyShape.squareCorner(normals[i], binormals[i], sideIndex)
                        : guardianShape
                        ? guardianRoundedRadial(normals[i], binormals[i], a0, seed, t0, time, morphology)
                        : vharaxisShape
                        ? vharaxisRadial(normals[i], binormals[i], a0, seed, t0, time)
                        : praetyrShape
                        ? praetyrRadial(normals[i], binormals[i], a0, seed, t0, time)
                        : virelleShape
                        ? virelleRadial(normals[i], binormals[i], a0, seed, t0, time)
                        : morphologyRadial(normals[i], binormals[i], a0, seed, t0, time, morphologyPhenotype, radialMorphology);
                Vec3 radial01 = blocky ? BlockyShape.squareCorner(normals[i], binormals[i], nextSide)
                        : guardianShape
                        ? guardianRoundedRadial(normals[i], binormals[i], a1, seed, t0, time, morphology)
                        : vharaxisShape
                        ? vharaxisRadial(normals[i], binormals[i], a1, seed, t0, time)
                        : praetyrShape
                        ? praetyrRadial(normals[i], binormals[i], a1, seed, t0, time)
                        : virelleShape
                        ? virelleRadial(normals[i], binormals[i], a1, seed, t0, time)
                        : morphologyRadial(normals[i], binormals[i], a1, seed, t0, time, morphologyPhenotype, radialMorphology);
                Vec3 radial10 = blocky ? BlockyShape.squareCorner(normals[i + 1], binormals[i + 1], sideIndex)
                        : guardianShape
                        ? guardianRoundedRadial(normals[i + 1], binormals[i + 1], a0, seed, t1, time, morphology)
                        : vharaxisShape
                        ? vharaxisRadial(normals[i + 1], binormals[i + 1], a0, seed, t1, time)
                        : praetyrShape
                        ? praetyrRadial(normals[i + 1], binormals[i + 1], a0, seed, t1, time)
                        : virelleShape
                        ? virelleRadial(normals[i + 1], binormals[i + 1], a0, seed, t1, time)
                        : morphologyRadial(normals[i + 1], binormals[i + 1], a0, seed, t1, time, morphologyPhenotype, radialMorphology);
                Vec3 radial11 = blocky ? BlockyShape.squareCorner(normals[i + 1], binormals[i + 1], nextSide)
                        : guardianShape
                        ? guardianRoundedRadial(normals[i + 1], binormals[i + 1], a1, seed, t1, time, morphology)
                        : vharaxisShape
                        ? vharaxisRadial(normals[i + 1], binormals[i + 1], a1, seed, t1, time)
                        : praetyrShape
                        ? praetyrRadial(normals[i + 1], binormals[i + 1], a1, seed, t1, time)
                        : virelleShape
                        ? virelleRadial(normals[i + 1], binormals[i + 1], a1, seed, t1, time)
                        : morphologyRadial(normals[i + 1], binormals[i + 1], a1, seed, t1, time, morphologyPhenotype, radialMorphology);
                // The near ring uses r0 and the frame at i, the far ring r1 and the frame at i+1;
                // each corner is the centre point plus the radial direction scaled by the ring
                // radius.
                Vec3 p00 = points[i].m_82549_(radial00.m_82490_(r0));
                Vec3 p01 = points[i].m_82549_(radial01.m_82490_(r0));
                Vec3 p10 = points[i + 1].m_82549_(radial10.m_82490_(r1));
                Vec3 p11 = points[i + 1].m_82549_(radial11.m_82490_(r1));
                float u0 = (float) sideIndex / ringSides;
                float u1 = (float) (sideIndex + 1) / ringSides;
                // Colour is taken once per quad from its starting angle and near-ring t; Vaelthorn
                // keeps the base colour unchanged.
                int[] morphColor = vaelthornShape ? color
                        : morphologyColor(color, morphologyPhenotype, morphology, a0, t0,
                        tendril.getWrapTarget() > 0, time);
                if (articulatedLinks) SegmentSurface.capture(v, pose, p00, p01, p11, p10, u0, u1, t0, t1,
                        radial00, radial01, radial11, radial10, morphColor, alpha, light, overlay);
                else if (freeCrawler) {
                    // Every fourth section is darkened so the continuous body reads as segmented.
                    int[] sectionColor = i % 4 == 0 && i > 0
                            ? new int[]{Math.max(0, (int) (morphColor[0] * 0.72F)),
                            Math.max(0, (int) (morphColor[1] * 0.72F)), Math.max(0, (int) (morphColor[2] * 0.72F))}
                            : morphColor;
                    BlockyShape.flatQuad(v, pose, p00, p01, p11, p10, u0, u1, t0, t1,
                            radial00, radial01, radial11, radial10, sectionColor, alpha, light, overlay);
                } else quad(v, pose, p00, p01, p11, p10, u0, u1, t0, t1,
                        radial00, radial01, radial11, radial10, morphColor, alpha, light, overlay);
            }
        }
        if (articulatedLinks) SegmentSurface.finish();
        // Detail geometry is added after the tube has been emitted; Virelle gets both the general
        // morphology details and its leaflets, while the other listed variants replace the general
        // details.
        if (vharaxisShape) renderVharaxisHarpoonDetails(points, tangents, normals, binormals, v, pose, color,
                alpha, light, overlay);
        else if (vaelthornShape) renderVaelthornReferenceThorns(tendril, points, tangents, v, pose, color,
                alpha, light, overlay, girth);
        else if (praetyrShape) renderPraetyrVineDetails(points, tangents, normals, binormals, v, pose, color,
                alpha, light, overlay);
        else if (virelleShape) {
            renderMorphologyDetails(points, tangents, normals, binormals, v, pose, color, alpha, light, overlay,
                    morphologyPhenotype, morphology);
            renderVirelleLeafletDetails(points, tangents, normals, binormals, v, pose, color, alpha, light, overlay);
        } else renderMorphologyDetails(points, tangents, normals, binormals, v, pose, color, alpha, light, overlay,
                morphologyPhenotype, morphology);
    }

    /** Whether the tendril is performing an organic grab or mantle wrap. */
    private static boolean isOrganicGrab(TendrilFxEntity tendril) {
        // Nano-suit, negative, negative-mantle and retracting tendrils never count as an organic
        // grab.
        if (tendril.isNanoSuitTentacle() || isNegativeVisual(tendril)
                || tendril.isNegativeMantleVisual() || tendril.isRetracting()) return false;
        // In mode 3 a mantle job and a positive wrap target are required. An end of 0 or less
        // means the job has no expiry; otherwise it lasts until the world's time value passes end.
        if (tendril.getMode() == 3) {
            if (!tendril.hasMantleJob() || tendril.getWrapTarget() <= 0) return false;
            int end = tendril.getMantleJobEnd();
            return end <= 0 || tendril.m_9236_().m_46467_() <= end;
        }
        // Outside mode 3 only mode 1 qualifies, and only with a positive target id, arm kind 0 and
        // a living owner.
        if (tendril.getMode() != 1 || tendril.getTargetId() <= 0 || tendril.getArmKind() != 0) return false;
        return tendril.getOwner() instanceof LivingEntity;
    }

}
