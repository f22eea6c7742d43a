/*
 * Draws a symbiote mass as a pulsing ellipsoid body made from a latitude/longitude quad grid, then
 * adds walking legs, a woven core and free decorative tendrils, all built as tubes by one shared
 * routine. The squared camera distance and the decay progress choose the mesh resolution, the leg
 * sample count and which decorative layers are drawn. Vertex colors pass through stacked wrapper
 * consumers (darkening for corruption, a hybrid palette, then a tentacle pattern) before they
 * reach the buffer. Foot motion keeps per-entity state in a weak map, so steps swing between
 * planted points and legs fold when retracted. Each variant, phenotype and morphology style bends,
 * thickens and reshapes the tendril cross-sections through the morph helpers.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.api.AddonNativeMassVisuals;
import com.obdenix.symbiotesunleashed.client.NatureBlackExpanseVisuals;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;

import dev.obdelor.blockytendrils.MassTendrilSurface;
import dev.obdelor.blockytendrils.RenderOptions;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SymbioteMassRenderer extends EntityRenderer<SymbioteMassEntity> {
    /**
     * Base body grid resolution at close range. Far and medium distance lower it, and decay raises
     * it so holes can be cut into a finer mesh.
     */
    private static final int LAT_SEGMENTS = 8;
    private static final int LON_SEGMENTS = 18;
    /**
     * Sample count along each core-weave arm and each decorative tendril. It must stay at least 7
     * so Virelle leaflets are drawn, and at least 2 for the tangent step in renderDecorativeTube.
     */
    private static final int DECORATIVE_POINTS = 14;
    private static final int DECORATIVE_SIDES = 5;
    /**
     * Foot animation state per entity. Weak keys let an entry go once the entity object is no
     * longer strongly referenced, so no explicit cleanup is needed when a mass is removed.
     */
    private static final Map<SymbioteMassEntity, FootAnimation> FOOT_ANIMATIONS = new WeakHashMap<>();

    /**
     * Accepts the entity when the inherited check passes, or when the frustum test passes on the
     * region grown by 5.0. Legs and tendrils reach past the entity itself, so without the wider
     * test they would vanish at the screen edge while still in view.
     */
    @Override
    public boolean m_5523_(SymbioteMassEntity mass, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return super.m_5523_(mass, frustum, cameraX, cameraY, cameraZ)
                || frustum.m_113029_(mass.m_20191_().m_82400_(5.0D));
    }

    public SymbioteMassRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.3F;
    }

    @Override
    public void m_7392_(SymbioteMassEntity mass, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Nothing is drawn while the mass is hosting or while m_20145_() is true. In that case the
        // super call at the end is skipped as well.
        if (mass.isHosting() || mass.m_20145_()) {
            return;
        }

        // This is a squared distance, so every threshold below is squared. For example, at 20
        // blocks the value is 400: that exceeds 16² = 256 (medium) but not 26² = 676 (reduced).
        double cameraDistanceSqr = this.f_114476_.f_114358_.m_90583_().m_82557_(mass.m_20182_());
        boolean reducedDetail = cameraDistanceSqr > 26.0D * 26.0D;
        boolean mediumDetail = cameraDistanceSqr > 16.0D * 16.0D;
        boolean farDetail = cameraDistanceSqr > 44.0D * 44.0D;
        // Called before any geometry of this pass is emitted, once per render call.
        RenderOptions.refresh();
        ResourceLocation texture = this.m_5478_(mass);
        // One buffer is shared by the body, legs, weave and tendrils, so every part uses the
        // single texture chosen by m_5478_.
        VertexConsumer rawConsumer = buffers.m_6299_(RenderType.m_110473_(texture));
        float corruption = mass.getVoidCorruptionProgress();
        // The darkening factor falls linearly with corruption and has a floor. Corruption 0.5
        // gives 1 − 0.4825 = 0.5175, and full corruption gives exactly the 0.035 floor, so the
        // mass never turns fully black. At or below 0.001 no wrapper is added.
        VertexConsumer consumer = corruption > 0.001F
                ? new DarkenVertexConsumer(rawConsumer, Math.max(0.035F, 1.0F - corruption * 0.965F))
                : rawConsumer;
        // The hybrid wrapper sits outside the darkening one, so palette colors are picked first
        // and then darkened.
        if (mass.getVisualVariant() == SymbioteVariant.HYBRID) {
            consumer = new HybridPaletteVertexConsumer(consumer, mass);
        }
        PoseStack.Pose pose = poseStack.m_85850_();
        SymbioteVariant variant = mass.getVisualVariant();
        int morphology = mass.getVisualTentacleMorphologyStyle();
        int walkingLegs = variant.walkingLegCount();
        float bleach = mass.getBleachProgress();
        float vaelDecay = mass.getVaelDecay();
        // Above 0.001 bleach, the overlay is packed from the bleach progress. Otherwise the
        // default f_118083_ overlay is used, so an unbleached mass gets no tint.
        int bleachOverlay = bleach > 0.001F ? OverlayTexture.m_118093_(OverlayTexture.m_118088_(bleach), OverlayTexture.m_118096_(false)) : OverlayTexture.f_118083_;
        // Three scale factors multiply together: growth, consumption and genetics. The variant's
        // blobScale below applies on top of this product.
        double growthScale = mass.getGrowthScale() * mass.getConsumptionScale() * mass.getGeneticVisualScale();
        double blobScale = variant.blobScale() * growthScale;
        float age = (float) mass.f_19797_ + partialTick;
        double pulse = 1.0D + Math.sin(age * 0.065D) * 0.035D;
        // The body centre is lifted by 0.10 for each unit of blobScale above 1. For example, a
        // blobScale of 1.5 adds 0.05 on top of m_20206_() × 0.66 + 0.08. Scales below 1 add
        // nothing.
        double centerY = mass.m_20206_() * 0.66D + 0.08D + Math.max(0.0D, blobScale - 1.0D) * 0.10D;
        // Predator cores are drawn about 9% larger than the others (0.76 against 0.70).
        double coreScale = variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR
                ? 0.76D : 0.70D;
        // The horizontal radius breathes ±3.5% on a sine of age. The vertical radius wobbles ±2.5%
        // on its own cosine rate, so the two axes drift out of phase.
        double radiusXZ = 0.325D * blobScale * pulse * coreScale;
        double radiusY = 0.215D * blobScale * (1.0D + Math.cos(age * 0.052D) * 0.025D) * coreScale;

        // The resolution table for lat × lon is: near 8×18, medium 6×14, far 5×10. With decay
        // above zero it is near 24×48 and medium 12×24, so the hash-culled holes stay small and
        // ragged rather than removing huge quads.
        int latCells = vaelDecay > 0.0F
                ? (mediumDetail ? LAT_SEGMENTS + 4 : LAT_SEGMENTS * 3)
                : (farDetail ? 5 : (mediumDetail ? LAT_SEGMENTS - 2 : LAT_SEGMENTS));
        int lonCells = vaelDecay > 0.0F
                ? (mediumDetail ? LON_SEGMENTS + 6 : 48)
                : (farDetail ? 10 : (mediumDetail ? LON_SEGMENTS - 4 : LON_SEGMENTS));
        // The grid has one extra row and column so that quad (lat, lon) can read its far corners
        // at lat + 1 and lon + 1. The last column repeats theta = 2π, which closes the seam.
        BlobVertex[][] bodyGrid = new BlobVertex[latCells + 1][lonCells + 1];
        for (int lat = 0; lat <= latCells; lat++) {
            // Phi runs from −π/2 at the bottom pole to +π/2 at the top.
            double phi = -Math.PI / 2.0D + Math.PI * lat / latCells;
            for (int lon = 0; lon <= lonCells; lon++) {
                double theta = 6.2831855F * lon / lonCells;
                bodyGrid[lat][lon] = blobVertex(phi, theta, centerY, radiusXZ, radiusY, age, walkingLegs);
            }
        }

        for (int lat = 0; lat < latCells; lat++) {
            double v0 = (double) lat / latCells;
            double v1 = (double) (lat + 1) / latCells;
            for (int lon = 0; lon < lonCells; lon++) {
                // A fixed per-cell hash in 0..255 decides the order in which cells disappear as
                // decay rises. Example: lat 1, lon 2 gives 37 + 142 + 34 = 213, so that cell is
                // skipped once vaelDecay exceeds 213/255 ≈ 0.835. Because the hash ignores time,
                // the holes grow steadily without flicker.
                int cellHash = (lat * 37 + lon * 71 + lat * lon * 17) & 255;
                if (vaelDecay > 0.0F && ((float) cellHash / 255.0F) < vaelDecay) {
                    continue;
                }
                double u0 = (double) lon / lonCells;
                double u1 = (double) (lon + 1) / lonCells;
                BlobVertex v00 = bodyGrid[lat][lon];
                BlobVertex v01 = bodyGrid[lat][lon + 1];
                BlobVertex v11 = bodyGrid[lat + 1][lon + 1];
                BlobVertex v10 = bodyGrid[lat + 1][lon];
                // Corners are emitted in the order v00, v01, v11, v10, which walks the cell
                // perimeter so the four vertices form one quad. U follows longitude and v follows
                // latitude.
                vertex(consumer, pose, v00, (float) u0, (float) v0, packedLight, bleachOverlay);
                vertex(consumer, pose, v01, (float) u1, (float) v0, packedLight, bleachOverlay);
                vertex(consumer, pose, v11, (float) u1, (float) v1, packedLight, bleachOverlay);
                vertex(consumer, pose, v10, (float) u0, (float) v1, packedLight, bleachOverlay);
            }
        }

        // Only the body above used the unpatterned consumer. Legs, weave and tendrils all go
        // through this pattern wrapper.
        VertexConsumer patternedTentacles = TentaclePatternVertexConsumer.wrap(consumer, mass.getTentaclePatternId());
        // Legs are drawn at every distance. They lower their own sample count instead of being
        // dropped.
        renderWalkingLegs(mass, patternedTentacles, pose, packedLight, bleachOverlay, age, variant, morphology, cameraDistanceSqr);

        // The core weave appears only within 16 blocks and while decay is below 0.35.
        if (!reducedDetail && !mediumDetail && vaelDecay < 0.35F) {
            renderCoreWeave(patternedTentacles, pose, packedLight, bleachOverlay, centerY, radiusXZ, radiusY, age, variant, growthScale, morphology);
        }
        // Decorative tendrils appear within 26 blocks while decay is below 0.65. Between 16 and 26
        // blocks a stride of 2 draws every other tendril.
        if (!reducedDetail && vaelDecay < 0.65F) {
            renderDecorativeTendrils(patternedTentacles, pose, packedLight, bleachOverlay, centerY, radiusXZ, radiusY, age, variant, growthScale, morphology, mediumDetail ? 2 : 1);
        }

        super.m_7392_(mass, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * Each leg is drawn as a cubic Bézier from a root ring on the body to an animated foot point.
     * Foot positions are world coordinates, so they are converted to offsets from the interpolated
     * entity position before drawing. This method returns at once for variants with no walking
     * legs.
     */
    private static void renderWalkingLegs(SymbioteMassEntity mass, VertexConsumer consumer, PoseStack.Pose pose,
                                          int light, int overlay, float age, SymbioteVariant variant, int morphology,
                                          double distanceSqr) {
        int legCount = variant.walkingLegCount();
        if (legCount <= 0) {
            return;
        }

        // The sample count per leg is 12 within 24 blocks, 7 up to 48 blocks and 4 beyond. For
        // example, 30 blocks gives 900 > 576, so 7 samples are used. At least 4 samples keeps the
        // Bézier divisor pointsCount − 1 above zero.
        int pointsCount = distanceSqr > 48.0D * 48.0D ? 4 : distanceSqr > 24.0D * 24.0D ? 7 : 12;
        FootAnimation anim = FOOT_ANIMATIONS.computeIfAbsent(mass, ignored -> new FootAnimation());
        // age − f_19797_ is just the partial tick, because age was built as f_19797_ +
        // partialTick. The position is blended by that fraction so leg roots track the drawn body
        // between ticks.
        double positionX = Mth.m_14139_(age - mass.f_19797_, mass.f_19790_, mass.m_20185_());
        double positionY = Mth.m_14139_(age - mass.f_19797_, mass.f_19791_, mass.m_20186_());
        double positionZ = Mth.m_14139_(age - mass.f_19797_, mass.f_19792_, mass.m_20189_());
        float partial = Mth.m_14036_(age - mass.f_19797_, 0.0F, 1.0F);
        // The yaw is blended by the same fraction between the f_20884_ and f_20883_ values.
        float yaw = Mth.m_14189_(partial, mass.f_20884_, mass.f_20883_);
        double radians = Math.toRadians(yaw);
        // At yaw 0, forward is (0, 0, 1) and right is (1, 0, 0). The two always stay perpendicular
        // in the horizontal plane.
        Vec3 forward = new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
        Vec3 right = new Vec3(Math.cos(radians), 0.0D, Math.sin(radians));
        // The larger of two horizontal magnitudes is used: the x/z offset from the
        // f_19790_/f_19792_ pair, and the x/z part of m_20184_(). This lets the gait react even
        // when one of them is zero.
        double speed = Math.max(
                Math.hypot(mass.m_20185_() - mass.f_19790_, mass.m_20189_() - mass.f_19792_),
                Math.hypot(mass.m_20184_().f_82479_, mass.m_20184_().f_82481_)
        );
        // gaitSpeed reaches 1 at a speed of 0.38. For example, a speed of 0.19 gives 0.5, which
        // sets swingTicks to 6.0 + 0.5 × (2.5 − 6.0) = 4.25 and rootLead to 0.07, so faster masses
        // step quicker and lean their roots forward.
        double gaitSpeed = Mth.m_14008_(speed / 0.38D, 0.0D, 1.0D);
        double swingTicks = Mth.m_14139_(gaitSpeed, 6.0D, 2.5D);
        double rootLead = gaitSpeed * 0.14D;
        double blobScale = variant.blobScale();
        // The root ring's radius follows m_20205_() and the variant blobScale, capped at 1.55 so
        // large variants do not push roots outside the body.
        double rootRadius = mass.m_20205_() * 0.15D * Math.min(1.55D, blobScale);
        // This matches the centerY formula in m_7392_, but uses variant.blobScale() without the
        // growth factors.
        double rootY = mass.m_20206_() * 0.66D + 0.08D + Math.max(0.0D, blobScale - 1.0D) * 0.10D;
        float girth = variant.walkingLegGirth() * (float) Math.sqrt(mass.getGrowthScale());
        boolean guardian = variant.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN;
        boolean retracted = mass.areWalkingTentaclesRetracted();
        // This must run before foldProgress and deploymentProgress, because both measure time from
        // the changeTime it sets.
        anim.syncRetraction(retracted, age);
        float fold = anim.foldProgress(age);
        float deployment = anim.deploymentProgress(age);

        for (int leg = 0; leg < legCount; leg++) {
            // When retracted, each leg is drawn from the foot position saved at the moment of
            // retraction and folds back toward the root. Otherwise the live foot point is animated
            // and remembered as lastVisible for a later retraction.
            Vec3 foot = retracted ? null : mass.getWalkingFootPoint(leg);
            Vec3 displayedFoot = retracted ? anim.retractFrom[leg] : null;
            if (!retracted && foot != null) {
                displayedFoot = anim.animate(leg, foot, age, swingTicks);
                anim.lastVisible[leg] = displayedFoot;
            }
            // A missing foot while deployed clears that leg's swing state, so the next foot point
            // snaps in instead of swinging from a stale spot. A fully folded leg is simply
            // skipped.
            if (displayedFoot == null || retracted && fold >= 1.0F) {
                if (!retracted) {
                    anim.reset(leg);
                    anim.lastVisible[leg] = null;
                }
                continue;
            }

            // Legs are spaced evenly around the body starting behind it. With 4 legs, leg 0 gets
            // theta −π/2 (radial = −right) and leg 1 gets theta 0 (radial = forward).
            double theta = 6.2831855F * leg / legCount - Math.PI / 2.0D;
            Vec3 radial = forward.m_82490_(Math.cos(theta)).m_82549_(right.m_82490_(Math.sin(theta)));
            Vec3 root = new Vec3(0.0D, rootY, 0.0D)
                    .m_82549_(radial.m_82490_(rootRadius))
                    .m_82549_(forward.m_82490_(rootLead));
            Vec3 worldRoot = root.m_82520_(positionX, positionY, positionZ);
            // A saved foot more than 8 blocks (64 squared) from its root is not drawn while
            // folding. This stops long tubes being stretched across a teleport.
            if (retracted && displayedFoot.m_82557_(worldRoot) > 64.0D) {
                continue;
            }
            // The leg grows out with deployment after un-retracting and shrinks with 1 − fold
            // while retracting, both over 6 ticks.
            double extension = retracted ? 1.0D - fold : deployment;
            // The tip is blended in world space from root to foot by the extension, then made
            // relative to the entity position. At extension 0 the tip sits on the root.
            Vec3 tip = worldRoot.m_165921_(displayedFoot, extension).m_82492_(positionX, positionY, positionZ);
            Vec3 delta = tip.m_82546_(root);
            Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
            double reach = horizontal.m_82553_();
            // When the foot is almost straight below the root, there is no horizontal direction.
            // The leg's radial direction is used instead so lateral stays defined.
            Vec3 travel = reach > 1.0E-5D ? horizontal.m_82490_(1.0D / reach) : radial.m_82541_();
            Vec3 lateral = new Vec3(-travel.f_82481_, 0.0D, travel.f_82479_);
            // Odd and even legs bow to opposite sides, which keeps neighbouring legs from
            // overlapping.
            double sign = (leg & 1) == 0 ? -1.0D : 1.0D;
            // The arch height varies by leg index modulo 3, grows with reach (capped at 0.36) and
            // flattens as gait speeds up. Example: leg 0, reach 1, gaitSpeed 0.5 gives 0.695 +
            // 0.12 − 0.08 = 0.735.
            double rise = 0.74D + (leg % 3 - 1) * 0.045D + Math.min(0.36D, reach * 0.12D) - gaitSpeed * 0.16D;
            // The first control point sits just past the root, and the second sits short of the
            // tip at 70% of the height. Together they form a knee-like arch that drops onto the
            // foot.
            Vec3 c1 = root.m_82549_(travel.m_82490_(Math.min(0.46D, reach * 0.19D)))
                    .m_82549_(lateral.m_82490_(sign * 0.085D))
                    .m_82520_(0.0D, rise, 0.0D);
            Vec3 c2 = tip.m_82546_(travel.m_82490_(Math.min(1.02D, Math.max(0.28D, reach * 0.36D))))
                    .m_82549_(lateral.m_82490_(sign * 0.12D))
                    .m_82520_(0.0D, rise * 0.7D, 0.0D);
            Vec3[] spline = new Vec3[pointsCount];
            for (int j = 0; j < pointsCount; j++) {
                // These are the standard cubic Bernstein weights: t = 0 gives exactly root and t =
                // 1 gives exactly tip.
                double t = (double) j / (pointsCount - 1);
                double u = 1.0D - t;
                spline[j] = root.m_82490_(u * u * u)
                        .m_82549_(c1.m_82490_(3.0D * u * u * t))
                        .m_82549_(c2.m_82490_(3.0D * u * t * t))
                        .m_82549_(tip.m_82490_(t * t * t));
            }
            // A seed offset of 1000 + leg keeps leg pulse phases apart from the weave seeds (100+)
            // and tendril seeds (0+). Girth shrinks with extension down to a 0.002 floor, so a
            // folding leg thins as it shortens.
            renderDecorativeTube(consumer, pose, light, overlay, spline, 1000 + leg, age,
                    Math.max(0.002F, girth * (float) extension), guardian, variant, morphology);
        }
    }

    /**
     * Per-leg arrays hold 15 slots, so walkingLegCount must not exceed 15. The from/to/started
     * fields describe the current swing, planted holds the last drawn point, and retractFrom is a
     * snapshot used while folding.
     */
    private static final class FootAnimation {
        private final Vec3[] planted = new Vec3[15];
        private final Vec3[] from = new Vec3[15];
        private final Vec3[] to = new Vec3[15];
        private final float[] started = new float[15];
        private final Vec3[] lastVisible = new Vec3[15];
        private final Vec3[] retractFrom = new Vec3[15];
        private boolean stateSet;
        private boolean retracting;
        private float changeTime;

        /**
         * Records when the retract state flips. The first call sets changeTime 8 ticks in the
         * past, so a mass first seen already deployed or retracted shows the finished pose instead
         * of animating in.
         */
        private void syncRetraction(boolean nextRetracting, float age) {
            if (!stateSet) {
                stateSet = true;
                retracting = nextRetracting;
                changeTime = age - 8.0F;
                return;
            }
            if (retracting == nextRetracting) {
                return;
            }
            retracting = nextRetracting;
            changeTime = age;
            // On retract, the current lastVisible points are copied into a fixed snapshot, so each
            // leg folds from where it was last shown.
            if (nextRetracting) {
                System.arraycopy(lastVisible, 0, retractFrom, 0, retractFrom.length);
            } else {
                // On deploy, every slot is cleared so the feet snap to fresh targets instead of
                // swinging from pre-retraction positions.
                for (int leg = 0; leg < planted.length; leg++) {
                    reset(leg);
                    retractFrom[leg] = null;
                    lastVisible[leg] = null;
                }
            }
        }

        /**
         * This is a smoothstep over 6 ticks measured from changeTime. For example, 3 ticks after a
         * change it gives 0.5.
         */
        private float foldProgress(float age) {
            float t = Mth.m_14036_((age - changeTime) / 6.0F, 0.0F, 1.0F);
            return t * t * (3.0F - 2.0F * t);
        }

        private float deploymentProgress(float age) {
            float t = Mth.m_14036_((age - changeTime) / 6.0F, 0.0F, 1.0F);
            return t * t * (3.0F - 2.0F * t);
        }

        private void reset(int leg) {
            to[leg] = from[leg] = planted[leg] = null;
        }

        /**
         * Returns the displayed foot for one leg. A new target close to the last one starts a
         * swing, a target over 8 blocks away snaps into place, and a change under the 0.002
         * squared threshold keeps the current swing running.
         */
        private Vec3 animate(int leg, Vec3 target, float age, double swingTicks) {
            if (to[leg] == null) {
                to[leg] = from[leg] = planted[leg] = target;
                // Setting the start 9 ticks in the past makes progress at least 1 for any
                // swingTicks up to 9 (which is at most 6 here), so a first or snapped placement
                // shows no arc.
                started[leg] = age - 9.0F;
            } else if (to[leg].m_82557_(target) > 0.002D) {
                if (to[leg].m_82557_(target) > 64.0D) {
                    to[leg] = from[leg] = planted[leg] = target;
                    started[leg] = age - 9.0F;
                } else {
                    // A new swing starts from the currently displayed point, which may be mid-arc.
                    // Retargeting during a step therefore continues smoothly instead of jumping
                    // back to the old target.
                    from[leg] = planted[leg] == null ? to[leg] : planted[leg];
                    to[leg] = target;
                    started[leg] = age;
                }
            }
            // Progress is the fraction of swingTicks that has passed since the swing began,
            // clamped to 0..1 and then eased by smoothstep.
            float progress = Mth.m_14036_((float) ((age - started[leg]) / swingTicks), 0.0F, 1.0F);
            double ease = progress * progress * (3.0D - 2.0D * progress);
            Vec3 p = from[leg].m_165921_(to[leg], ease);
            if (progress < 1.0F) {
                // The foot lifts along a sine arc, peaking at 0.28 halfway through the swing and
                // landing flat.
                p = p.m_82520_(0.0D, Math.sin(progress * Math.PI) * 0.28D, 0.0D);
            }
            planted[leg] = p;
            return p;
        }
    }

    /**
     * Builds one body vertex on an ellipsoid, pushed out by radial lobes and organic ripples. The
     * normal is the plain ellipsoid gradient, so lighting ignores the lobes and ripples.
     */
    private static BlobVertex blobVertex(double phi, double theta, double centerY,
                                         double radiusXZ, double radiusY, float age, int walkingLegs) {
        double cosPhi = Math.cos(phi);
        double sinPhi = Math.sin(phi);
        // The lobes fade away from the equator. At sinPhi 0 the band is 1, and it reaches 0 once
        // |sinPhi| is at or above 1/1.45 ≈ 0.69, so the poles stay smooth.
        double rootBand = Math.max(0.0D, 1.0D - Math.abs(sinPhi) * 1.45D);
        // One lobe points toward each walking-leg angle, adding up to 13% radius. With 4 legs,
        // cos(4θ) peaks at θ = 0, π/2, π and 3π/2. With 0 legs the cosine is 1 everywhere, so the
        // equator swells evenly.
        double rootLobes = Math.max(0.0D, Math.cos(theta * walkingLegs)) * 0.13D * rootBand;
        // Three sine terms with different angular frequencies and slow, opposed time rates make
        // the surface crawl. Together they move the radius by at most about ±11%.
        double organic = Math.sin(theta * 3.0D + phi * 2.0D + age * 0.022D) * 0.055D
                + Math.cos(theta * 5.0D - phi + age * 0.017D) * 0.034D
                + Math.sin(theta * 7.0D + phi * 3.0D - age * 0.013D) * 0.020D;
        double radial = 1.0D + rootLobes + organic;
        double x = Math.cos(theta) * cosPhi * radiusXZ * radial;
        double z = Math.sin(theta) * cosPhi * radiusXZ * radial;
        double y = centerY + sinPhi * radiusY * (1.0D + organic * 0.35D);
        // The gradient of an ellipsoid with these radii. The 0.001 floors keep a zero radius from
        // dividing by zero.
        Vec3 normal = new Vec3(
                x / Math.max(0.001D, radiusXZ * radiusXZ),
                (y - centerY) / Math.max(0.001D, radiusY * radiusY),
                z / Math.max(0.001D, radiusXZ * radiusXZ)
        ).m_82541_();
        return new BlobVertex(new Vec3(x, y, z), normal);
    }

    /**
     * Vertices are always emitted in full white, so all tinting comes from the texture and the
     * wrapping consumers.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, BlobVertex vertex,
                               float u, float v, int packedLight, int overlay) {
        consumer.m_252986_(pose.m_252922_(), (float) vertex.pos.f_82479_, (float) vertex.pos.f_82480_, (float) vertex.pos.f_82481_)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), (float) vertex.normal.f_82479_, (float) vertex.normal.f_82480_, (float) vertex.normal.f_82481_)
                .m_5752_();
    }

    /**
     * Draws arms that arch over the body between two points on its surface. Each arm's angles,
     * heights and curvature come from fixed functions of its index, so the layout stays the same
     * from frame to frame.
     */
    private static void renderCoreWeave(VertexConsumer consumer, PoseStack.Pose pose, int packedLight, int overlay,
                                        double centerY, double radiusXZ, double radiusY, float age,
                                        SymbioteVariant variant, double growthScale, int morphology) {
        // The switch has no default, so every MobPhenotype constant needs a case here.
        int weaveCount = switch (variant.mobPhenotype()) {
            case PREDATOR -> 12;
            case ROYAL -> 10;
            case ANOMALIES -> 11;
            case GUARDIAN -> 8;
            case NEGATIVE -> 10;
        };
        double thickness = variant.decorativeThicknessScale() * Math.sqrt(growthScale) * 1.12D;
        for (int arm = 0; arm < weaveCount; arm++) {
            // Arms are spread evenly around the body with a small fixed jitter of up to ±0.22 rad.
            double a0 = 6.2831855F * arm / weaveCount + Math.sin(arm * 1.91D) * 0.22D;
            // Each arm spans 0.72π to 0.98π around the body, depending on arm % 3. For example,
            // arm 0 crosses about 130°.
            double a1 = a0 + Math.PI * (0.72D + arm % 3 * 0.13D);
            double y0 = centerY + Math.sin(arm * 2.37D) * radiusY * 0.62D;
            double y1 = centerY + Math.cos(arm * 1.73D) * radiusY * 0.62D;
            Vec3 start = new Vec3(Math.cos(a0) * radiusXZ * 0.82D, y0, Math.sin(a0) * radiusXZ * 0.82D);
            Vec3 end = new Vec3(Math.cos(a1) * radiusXZ * 0.82D, y1, Math.sin(a1) * radiusXZ * 0.82D);
            // The arch bulges outward toward the mid-angle between the arm's two ends, so it
            // passes over the body rather than through it.
            Vec3 outward = new Vec3(Math.cos((a0 + a1) * 0.5D), 0.0D, Math.sin((a0 + a1) * 0.5D)).m_82541_();
            Vec3[] points = new Vec3[DECORATIVE_POINTS];
            for (int j = 0; j < DECORATIVE_POINTS; j++) {
                double t = j / (double) (DECORATIVE_POINTS - 1);
                double arch = Math.sin(Math.PI * t);
                Vec3 base = start.m_82490_(1.0D - t).m_82549_(end.m_82490_(t));
                // The pulse is scaled by the arch factor, so both ends stay fixed on the body
                // surface while the middle ripples.
                double pulse = Math.sin(age * (0.045D + (arm % 4) * 0.004D) + arm * 1.19D + t * 8.5D) * 0.035D * arch;
                double lift = arch * (radiusY * (0.80D + arm % 2 * 0.24D));
                points[j] = base.m_82549_(outward.m_82490_(arch * radiusXZ * (0.55D + arm % 3 * 0.10D)))
                        .m_82520_(0.0D, lift + pulse, 0.0D);
            }
            // A seed of 100 + arm gives the weave tubes their own pulse phases.
            renderDecorativeTube(consumer, pose, packedLight, overlay, points, 100 + arm, age, thickness, variant.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN, variant, morphology);
        }
    }

    /**
     * Grows tendrils outward from inside the body, each along its own direction, with two crossing
     * waves and a corkscrew. Afterwards the variant motion bends them, and then they are drawn as
     * tubes.
     */
    private static void renderDecorativeTendrils(VertexConsumer consumer, PoseStack.Pose pose, int packedLight, int overlay,
                                                 double centerY, double radiusXZ, double radiusY, float age,
                                                 SymbioteVariant variant, double growthScale, int morphology,
                                                 int detailStride) {
        int decorativeCount = variant.decorativeTendrilCount();
        boolean praetyr = variant == SymbioteVariant.PRAETYR;
        boolean virelle = variant == SymbioteVariant.VIRELLE;
        double lengthScale = variant.decorativeLengthScale() * growthScale
                * (praetyr ? 1.55D : (virelle ? 1.18D : 1.0D));
        double thicknessScale = variant.decorativeThicknessScale() * Math.sqrt(growthScale)
                * (praetyr ? 0.72D : (virelle ? 0.82D : 1.0D));
        // With detailStride 2 the tendril at arm 1 is skipped. The spacing still divides by the
        // full decorativeCount, so the remaining tendrils keep their positions.
        for (int arm = 0; arm < decorativeCount; arm += detailStride) {
            double yaw = 6.2831855F * arm / decorativeCount + Math.sin(arm * 2.17D) * 0.24D;
            // Elevation cycles through five fixed values, so tendrils fan at mixed heights rather
            // than in a ring.
            double vertical = switch (arm % 5) {
                case 0 -> 0.88D;
                case 1 -> 0.48D;
                case 2 -> 0.20D;
                case 3 -> 0.64D;
                default -> 0.34D;
            };
            // The horizontal share is taken from the elevation so the direction is close to unit
            // length. For example, vertical 0.88 gives √(1 − 0.7744) ≈ 0.475.
            double horizontal = Math.sqrt(Math.max(0.08D, 1.0D - vertical * vertical));
            Vec3 direction = new Vec3(Math.cos(yaw) * horizontal, vertical, Math.sin(yaw) * horizontal).m_82541_();
            // Lateral and bend form a frame perpendicular to the tendril. The X-axis fallback
            // covers a direction parallel to up, where the cross product would vanish.
            Vec3 lateral = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (lateral.m_82556_() < 1.0E-6D) {
                lateral = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            }
            lateral = lateral.m_82541_();
            Vec3 bend = direction.m_82537_(lateral).m_82541_();
            double rootAngle = yaw + Math.sin(arm * 1.31D) * 0.18D;
            Vec3 base = new Vec3(
                    Math.cos(rootAngle) * radiusXZ * 0.48D,
                    centerY + (arm % 3 - 1) * radiusY * 0.20D,
                    Math.sin(rootAngle) * radiusXZ * 0.48D
            );
            // Length varies per arm between roughly 0.58 and 1.0 before scaling. For example, arm
            // 0 gives 0.58 + 0 + 0.5 × 0.12 = 0.64 times lengthScale.
            double length = (0.58D + (arm % 4) * 0.10D + (0.5D + 0.5D * Math.sin(arm * 4.13D)) * 0.12D) * lengthScale;
            double wave = (0.13D + (arm % 3) * 0.025D)
                    * (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? 0.78D : 1.0D)
                    * (praetyr ? 1.28D : (virelle ? 1.05D : 1.0D));
            double cyclesA = 2.55D + (arm % 4) * 0.47D;
            double cyclesB = 1.55D + (arm % 5) * 0.29D;
            double phase = arm * 1.73D + age * (0.075D + (arm % 3) * 0.011D);
            Vec3[] points = new Vec3[DECORATIVE_POINTS];
            for (int i = 0; i < DECORATIVE_POINTS; i++) {
                double t = i / (double) (DECORATIVE_POINTS - 1);
                // The wave amplitude fades in over the first 16% of length, so the root stays
                // anchored at its base point. Past that point it grows toward the tip.
                double rootGate = smoothstep(0.0D, 0.16D, t);
                double amplitude = wave * rootGate * (0.42D + t * 0.78D);
                double waveA = Math.sin(t * 6.2831855F * cyclesA + phase) * amplitude;
                double waveB = Math.cos(t * 6.2831855F * cyclesB - phase * 0.73D) * amplitude * 0.82D;
                double corkscrew = Math.sin(t * 6.2831855F * (cyclesA * 0.54D) + phase * 1.21D) * amplitude * 0.45D;
                points[i] = base
                        .m_82549_(direction.m_82490_(length * t))
                        .m_82549_(lateral.m_82490_(waveA + corkscrew))
                        .m_82549_(bend.m_82490_(waveB))
                        .m_82520_(0.0D, Math.sin(t * Math.PI) * (0.05D + 0.03D * (arm % 2)), 0.0D);
            }
            // Praetyr uses only its vine motion, Virelle stacks morph motion with leaf motion, and
            // every other variant gets only the morph motion.
            if (praetyr) {
                applyPraetyrMassVineMotion(points, arm, age, lateral, bend);
            } else if (virelle) {
                applyMassMorphMotion(points, variant.mobPhenotype(), morphology, arm, age, lateral, bend);
                applyVirelleMassLeafMotion(points, arm, age, lateral, bend);
            } else {
                applyMassMorphMotion(points, variant.mobPhenotype(), morphology, arm, age, lateral, bend);
            }
            // Virelle is left out of the blunt guardian profile even when its phenotype is
            // GUARDIAN, so it keeps its own leaf radius and cross-section.
            renderDecorativeTube(consumer, pose, packedLight, overlay, points, arm, age, thicknessScale,
                    variant.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
                            && variant != SymbioteVariant.VIRELLE, variant, morphology);
        }
    }

    /**
     * Sweeps a ring of sides along the point chain, using parallel-transported frames so the tube
     * does not twist. It needs at least 2 points, because the first tangent reads points[1].
     */
    private static void renderDecorativeTube(VertexConsumer consumer, PoseStack.Pose pose, int packedLight, int overlay,
                                             Vec3[] points, int seed, float age, double thicknessScale,
                                             boolean guardianBlunt, SymbioteVariant variant, int morphology) {
        SymbioteVariant.MobPhenotype phenotype = variant.mobPhenotype();
        boolean praetyr = variant == SymbioteVariant.PRAETYR;
        boolean virelle = variant == SymbioteVariant.VIRELLE;
        boolean blocky = true;
        Vec3[] tangents = new Vec3[points.length];
        Vec3[] normals = new Vec3[points.length];
        Vec3[] binormals = new Vec3[points.length];
        // The ends use one-sided differences and interior points use central differences. A zero
        // tangent from duplicate points falls back to straight up.
        for (int i = 0; i < points.length; i++) {
            Vec3 tangent = i == 0
                    ? points[1].m_82546_(points[0])
                    : i == points.length - 1
                    ? points[i].m_82546_(points[i - 1])
                    : points[i + 1].m_82546_(points[i - 1]);
            if (tangent.m_82556_() < 1.0E-8D) {
                tangent = new Vec3(0.0D, 1.0D, 0.0D);
            }
            tangents[i] = tangent.m_82541_();
        }

        // The first normal is perpendicular to the tangent and to up. The X-axis fallback covers a
        // vertical start.
        Vec3 n0 = tangents[0].m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (n0.m_82556_() < 1.0E-6D) {
            n0 = tangents[0].m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        normals[0] = n0.m_82541_();
        binormals[0] = tangents[0].m_82537_(normals[0]).m_82541_();
        // Each later normal is the previous one with its component along the new tangent removed.
        // This keeps the ring orientation continuous along the tube, and the cross-product
        // fallbacks cover a projection that collapses to zero.
        for (int i = 1; i < points.length; i++) {
            Vec3 projected = normals[i - 1].m_82546_(tangents[i].m_82490_(normals[i - 1].m_82526_(tangents[i])));
            if (projected.m_82556_() < 1.0E-6D) {
                projected = tangents[i].m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            }
            if (projected.m_82556_() < 1.0E-6D) {
                projected = tangents[i].m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            }
            normals[i] = projected.m_82541_();
            binormals[i] = tangents[i].m_82537_(normals[i]).m_82541_();
        }

        int tubeSides = blocky
                ? MassTendrilSurface.sides(guardianBlunt)
                : (guardianBlunt ? 12 : DECORATIVE_SIDES);
        Vec3[][] ringNormals = new Vec3[points.length][tubeSides];
        Vec3[][] ringPositions = new Vec3[points.length][tubeSides];
        for (int ring = 0; ring < points.length; ring++) {
            double t = ring / (double) (points.length - 1);
            // Each ring's radius breathes ±10% along a wave that travels with age and is offset by
            // the seed.
            double pulse = 1.0D + Math.sin(age * 0.11D + seed * 0.73D + t * 11.0D) * 0.10D;
            double baseRadius;
            if (guardianBlunt) {
                baseRadius = bluntMassRadius(t);
            } else if (praetyr) {
                baseRadius = praetyrMassRadius(t);
            } else if (virelle) {
                baseRadius = virelleMassRadius(t);
            } else {
                // The default taper blends from 0.064 toward 0.008 by t². For example, at t = 0.5
                // it gives 0.064 − 0.25 × 0.056 = 0.050.
                baseRadius = Mth.m_14139_(t * t, 0.064D, 0.008D);
            }
            baseRadius = massMorphRadius(baseRadius, phenotype, morphology, t, seed, age);
            // The final radius keeps a floor of 0.020 for blunt guardian tubes and 0.008 for all
            // others, so tips never collapse to a point.
            double radius = Math.max(guardianBlunt ? 0.020D : 0.008D, baseRadius * pulse * thicknessScale);
            for (int side = 0; side < tubeSides; side++) {
                double angle = 6.2831855F * side / tubeSides;
                Vec3 radial = guardianBlunt
                        ? roundedGuardianMassRadial(normals[ring], binormals[ring], angle, morphology, t, age)
                        : (praetyr
                        ? praetyrMassRadial(normals[ring], binormals[ring], angle, t, age)
                        : (virelle
                        ? virelleMassRadial(normals[ring], binormals[ring], angle, t, age)
                        : massMorphRadial(normals[ring], binormals[ring], angle, phenotype, morphology, t, age)));
                // Every radial passes through MassTendrilSurface.square before it is used. The
                // result serves both as the ring offset direction and as the stored normal.
                if (blocky) {
                    radial = MassTendrilSurface.square(radial, angle);
                }
                ringNormals[ring][side] = radial;
                ringPositions[ring][side] = points[ring].m_82549_(radial.m_82490_(radius));
            }
        }

        // Each segment between adjacent rings makes one quad per side. Side index tubeSides − 1
        // wraps to 0 to close the tube. U runs around the ring and v runs along the length from 0
        // to 1.
        for (int i = 0; i < points.length - 1; i++) {
            float t0 = i / (float) (points.length - 1);
            float t1 = (i + 1) / (float) (points.length - 1);
            for (int side = 0; side < tubeSides; side++) {
                int next = (side + 1) % tubeSides;
                Vec3 p00 = ringPositions[i][side];
                Vec3 p01 = ringPositions[i][next];
                Vec3 p10 = ringPositions[i + 1][side];
                Vec3 p11 = ringPositions[i + 1][next];
                Vec3 radial00 = ringNormals[i][side];
                Vec3 radial01 = ringNormals[i][next];
                Vec3 radial10 = ringNormals[i + 1][side];
                Vec3 radial11 = ringNormals[i + 1][next];
                float u0 = side / (float) tubeSides;
                float u1 = (side + 1) / (float) tubeSides;
                if (blocky) {
                    MassTendrilSurface.quad(consumer, pose, p00, p01, p11, p10,
                            u0, u1, t0, t1, packedLight, overlay, radial00);
                    continue;
                }
                tubeVertex(consumer, pose, p00, u0, t0, packedLight, overlay, radial00);
                tubeVertex(consumer, pose, p01, u1, t0, packedLight, overlay, radial01);
                tubeVertex(consumer, pose, p11, u1, t1, packedLight, overlay, radial11);
                tubeVertex(consumer, pose, p10, u0, t1, packedLight, overlay, radial10);
            }
        }

        if (praetyr) {
            renderPraetyrMassThorns(consumer, pose, packedLight, overlay, points, tangents, normals, binormals);
        } else if (virelle) {
            renderVirelleMassLeaflets(consumer, pose, packedLight, overlay, points, tangents, normals, binormals);
        }
    }

    /**
     * The interior points of a Virelle tendril get a slow sideways sweep and a lift that increases
     * toward the tip. The endpoints are skipped, and the sin(πt) envelope keeps nearby points
     * close to their origins.
     */
    private static void applyVirelleMassLeafMotion(Vec3[] points, int seed, float age, Vec3 lateral, Vec3 bend) {
        for (int i = 1; i < points.length - 1; i++) {
            double t = i / (double) (points.length - 1);
            double env = Math.sin(Math.PI * t);
            double sweep = Math.sin(t * Math.PI * 2.05D + seed * 0.63D - age * 0.020D) * 0.085D * env;
            double lift = (0.05D + 0.06D * smoothstep(0.55D, 1.0D, t)) * env;
            points[i] = points[i]
                    .m_82549_(lateral.m_82490_(sweep))
                    .m_82549_(bend.m_82490_(lift * 0.42D));
        }
    }

    /**
     * A stem that tapers from 0.054 to 0.006 gets two triangular swellings near the tip. For
     * example, at t = 0.86 the stem is 0.0185 and the first leaf adds 0.028, giving 0.0465.
     */
    private static double virelleMassRadius(double t) {
        double stem = Mth.m_14139_(t * t, 0.054D, 0.006D);
        double leaf = triPulse(t, 0.86D, 0.11D) * 0.028D + triPulse(t, 0.95D, 0.05D) * 0.016D;
        return Math.max(0.004D, stem + leaf);
    }

    /**
     * Past t = 0.6 the cross-section flattens into a blade. At the tip, the x extent halves and
     * the y extent grows by 1.82, with a slight crease, and the result is normalized.
     */
    private static Vec3 virelleMassRadial(Vec3 n, Vec3 b, double angle, double t, float age) {
        double leaf = smoothstep(0.60D, 1.0D, t);
        double x = Math.cos(angle) * (1.0D - 0.50D * leaf);
        double y = Math.sin(angle) * (1.0D + 0.82D * leaf);
        double crease = Math.cos(angle * 2.0D) * 0.08D * leaf;
        Vec3 r = n.m_82490_(x + crease).m_82549_(b.m_82490_(y));
        return r.m_82556_() < 1.0E-8D ? n : r.m_82541_();
    }

    /**
     * Adds three leaf quads at the tendril tip: two spread about ±0.14 along the binormal and one
     * reaching 0.06 past the tip. Chains with fewer than 7 points get none.
     */
    private static void renderVirelleMassLeaflets(VertexConsumer consumer, PoseStack.Pose pose, int packedLight, int overlay,
                                                  Vec3[] points, Vec3[] tangents, Vec3[] normals, Vec3[] binormals) {
        if (points.length < 7) return;
        int tipI = points.length - 1;
        // The leaves grow from 3 points short of the tip (index 10 of 14), pulled back 0.02 along
        // the tip tangent so their bases tuck into the stem.
        int midI = Math.max(1, points.length - 4);
        Vec3 tip = points[tipI];
        Vec3 tangent = tangents[tipI];
        Vec3 normal = normals[tipI];
        Vec3 binormal = binormals[tipI];
        Vec3 root = points[midI].m_82546_(tangent.m_82490_(0.020D));

        renderMassLeafPetal(consumer, pose, packedLight, overlay,
                root,
                tip.m_82549_(binormal.m_82490_(0.14D)).m_82549_(normal.m_82490_(0.025D)),
                tangent, normal);
        renderMassLeafPetal(consumer, pose, packedLight, overlay,
                root,
                tip.m_82549_(binormal.m_82490_(-0.14D)).m_82549_(normal.m_82490_(0.025D)),
                tangent, normal);
        renderMassLeafPetal(consumer, pose, packedLight, overlay,
                root.m_82549_(normal.m_82490_(-0.010D)),
                tip.m_82549_(tangent.m_82490_(0.060D)).m_82549_(normal.m_82490_(-0.012D)),
                binormal, normal);
    }

    /**
     * Emits a single diamond-shaped quad: start, right shoulder, end, left shoulder. The shoulders
     * sit at the midpoint, 0.033 to each side, and the whole face shares one normal.
     */
    private static void renderMassLeafPetal(VertexConsumer consumer, PoseStack.Pose pose, int packedLight, int overlay,
                                            Vec3 start, Vec3 end, Vec3 facing, Vec3 upHint) {
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1.0E-8D) return;
        axis = axis.m_82541_();
        // The width direction is perpendicular to the petal axis. It falls back through the facing
        // vector and then world X when an earlier cross product vanishes.
        Vec3 width = axis.m_82537_(upHint);
        if (width.m_82556_() < 1.0E-8D) width = axis.m_82537_(facing);
        if (width.m_82556_() < 1.0E-8D) width = new Vec3(1.0D, 0.0D, 0.0D);
        width = width.m_82541_().m_82490_(0.030D);
        Vec3 normal = facing.m_82537_(width);
        if (normal.m_82556_() < 1.0E-8D) {
            normal = upHint;
        } else {
            normal = normal.m_82541_();
        }
        Vec3 mid = start.m_82549_(end).m_82490_(0.5D);
        Vec3 shoulder = width.m_82490_(1.10D);
        tubeVertex(consumer, pose, start, 0.0F, 0.0F, packedLight, overlay, normal);
        tubeVertex(consumer, pose, mid.m_82549_(shoulder), 1.0F, 0.35F, packedLight, overlay, normal);
        tubeVertex(consumer, pose, end, 0.5F, 1.0F, packedLight, overlay, normal);
        tubeVertex(consumer, pose, mid.m_82546_(shoulder), 0.0F, 0.35F, packedLight, overlay, normal);
    }

    /**
     * A Praetyr vine sways on two independent waves, one sideways and one along the bend axis.
     * Both move at different time rates, which keeps the motion irregular, and both fade to zero
     * at the ends.
     */
    private static void applyPraetyrMassVineMotion(Vec3[] points, int seed, float age, Vec3 lateral, Vec3 bend) {
        for (int i = 1; i < points.length - 1; i++) {
            double t = i / (double) (points.length - 1);
            double env = Math.sin(Math.PI * t);
            double sideSway = Math.sin(t * Math.PI * 3.25D + seed * 0.71D - age * 0.030D) * 0.130D * env;
            double bendSway = Math.cos(t * Math.PI * 2.10D - seed * 0.43D + age * 0.021D) * 0.085D * env;
            points[i] = points[i]
                    .m_82549_(lateral.m_82490_(sideSway))
                    .m_82549_(bend.m_82490_(bendSway));
        }
    }

    /**
     * A taper from 0.050 to 0.006 gets three node swellings. For example, at t = 0.28 the base is
     * about 0.0466 and the first node adds 0.009, giving about 0.0556.
     */
    private static double praetyrMassRadius(double t) {
        double base = Mth.m_14139_(t * t, 0.050D, 0.006D);
        double nodes = 0.009D * triPulse(t, 0.28D, 0.055D)
                + 0.008D * triPulse(t, 0.52D, 0.050D)
                + 0.006D * triPulse(t, 0.74D, 0.045D);
        return Math.max(0.004D, base + nodes);
    }

    private static Vec3 praetyrMassRadial(Vec3 n, Vec3 b, double angle, double t, float age) {
        double ridge = 1.0D + 0.10D * Math.cos(angle * 3.0D + t * 12.0D + age * 0.014D);
        Vec3 r = n.m_82490_(Math.cos(angle) * ridge).m_82549_(b.m_82490_(Math.sin(angle) * ridge));
        return r.m_82556_() < 1.0E-8D ? n : r.m_82541_();
    }

    /**
     * Places two thorn quads on every other interior point. The sign flips for each thorn pair: i
     * = 1 gives +, i = 3 gives − and i = 5 gives +, so the thorns spiral along the vine.
     */
    private static void renderPraetyrMassThorns(VertexConsumer consumer, PoseStack.Pose pose, int packedLight, int overlay,
                                                Vec3[] points, Vec3[] tangents, Vec3[] normals, Vec3[] binormals) {
        for (int i = 1; i < points.length - 1; i += 2) {
            double sign = ((i / 2) & 1) == 0 ? 1.0D : -1.0D;
            Vec3 base = points[i];
            Vec3 dir = normals[i].m_82490_(sign * 0.120D)
                    .m_82549_(binormals[i].m_82490_(0.035D))
                    .m_82546_(tangents[i].m_82490_(0.026D));
            renderMassThornQuad(consumer, pose, packedLight, overlay, base, base.m_82549_(dir), tangents[i], binormals[i]);
            Vec3 second = binormals[i].m_82490_(-sign * 0.095D).m_82549_(normals[i].m_82490_(0.022D));
            renderMassThornQuad(consumer, pose, packedLight, overlay,
                    base.m_82549_(tangents[i].m_82490_(0.012D)),
                    base.m_82549_(second), tangents[i], normals[i]);
        }
    }

    /**
     * Each thorn is a narrow tapered quad 0.024 wide at the base and 12% of that at the tip, with
     * a single face normal.
     */
    private static void renderMassThornQuad(VertexConsumer consumer, PoseStack.Pose pose, int packedLight, int overlay,
                                            Vec3 base, Vec3 tip, Vec3 tangent, Vec3 fallbackNormal) {
        Vec3 spike = tip.m_82546_(base);
        // The width is set perpendicular to both the spike and the tube tangent. If the spike runs
        // along the tangent, the supplied fallback direction is used instead.
        Vec3 width = spike.m_82537_(tangent);
        if (width.m_82556_() < 1.0E-8D) {
            width = fallbackNormal;
        }
        width = width.m_82541_().m_82490_(0.012D);
        Vec3 normal = tangent.m_82537_(width);
        if (normal.m_82556_() < 1.0E-8D) {
            normal = fallbackNormal;
        } else {
            normal = normal.m_82541_();
        }
        tubeVertex(consumer, pose, base.m_82549_(width), 0.0F, 0.0F, packedLight, overlay, normal);
        tubeVertex(consumer, pose, base.m_82546_(width), 1.0F, 0.0F, packedLight, overlay, normal);
        tubeVertex(consumer, pose, tip.m_82546_(width.m_82490_(0.12D)), 1.0F, 1.0F, packedLight, overlay, normal);
        tubeVertex(consumer, pose, tip.m_82549_(width.m_82490_(0.12D)), 0.0F, 1.0F, packedLight, overlay, normal);
    }

    /**
     * Moves only the interior points for the phenotype and style combinations listed, so both
     * endpoints stay fixed. A negative style or a chain shorter than 3 points leaves the chain
     * unchanged, and unlisted styles do nothing.
     */
    private static void applyMassMorphMotion(Vec3[] points, SymbioteVariant.MobPhenotype phenotype, int style,
                                             int seed, float age, Vec3 lateral, Vec3 bend) {
        if (style < 0 || points.length < 3) return;
        // The envelope sin(πt) is 0 at both ends and 1 at the middle, so each offset fades toward
        // the root and tip.
        for (int i = 1; i < points.length - 1; i++) {
            double t = i / (double) (points.length - 1);
            double env = Math.sin(Math.PI * t);
            if (phenotype == SymbioteVariant.MobPhenotype.GUARDIAN) {
                if (style == 2) points[i] = points[i].m_82549_(lateral.m_82490_(Math.sin(t * Math.PI * 2.0D + seed * 0.37D) * 0.045D * env)).m_82520_(0.0D, -0.04D * env, 0.0D);
                else if (style == 6) points[i] = points[i].m_82520_(0.0D, 0.18D * env, 0.0D).m_82549_(lateral.m_82490_((seed & 1) == 0 ? -0.08D * env : 0.08D * env));
                else if (style == 10) points[i] = points[i].m_82520_(0.0D, 0.10D * env, 0.0D).m_82549_(lateral.m_82490_((seed & 1) == 0 ? -0.10D * env : 0.10D * env));
                else if (style == 11) points[i] = points[i].m_82549_(lateral.m_82490_(Math.sin(t * Math.PI * 1.5D + age * 0.018D) * 0.035D * env));
            } else if (phenotype == SymbioteVariant.MobPhenotype.PREDATOR) {
                if (style == 3 || style == 15) {
                    double freq = style == 15 ? 5.4D : 4.2D;
                    double amp = style == 15 ? 0.12D : 0.09D;
                    points[i] = points[i]
                            .m_82549_(lateral.m_82490_(Math.sin(t * Math.PI * freq + age * 0.095D) * amp * env))
                            .m_82549_(bend.m_82490_(Math.cos(t * Math.PI * (freq - 0.7D) + age * 0.075D) * amp * 0.45D * env));
                } else if (style == 6) points[i] = points[i].m_82549_(lateral.m_82490_(smoothstep(0.58D, 0.96D, t) * smoothstep(0.58D, 0.96D, t) * 0.16D));
                else if (style == 12) points[i] = points[i].m_82549_(lateral.m_82490_(Math.sin(Math.floor(t * 7.0D) * 1.35D + age * 0.075D) * 0.055D * env));
                else if (style == 13) points[i] = points[i].m_82549_(bend.m_82490_(-0.055D * smoothstep(0.42D, 0.90D, t) * env));
            } else if (phenotype == SymbioteVariant.MobPhenotype.ROYAL) {
                if (style == 0) points[i] = points[i].m_82520_(0.0D, 0.15D * env, 0.0D);
                else if (style == 5) points[i] = points[i].m_82549_(lateral.m_82490_((seed & 1) == 0 ? -0.12D * env : 0.12D * env)).m_82520_(0.0D, 0.06D * env, 0.0D);
            } else if (phenotype == SymbioteVariant.MobPhenotype.ANOMALIES) {
                if (style == 0) points[i] = points[i].m_82549_(lateral.m_82490_(0.10D * env));
                else if (style == 3) points[i] = points[i].m_82549_(lateral.m_82490_((Math.floor(t * 7.0D + age / 7.0D) % 3.0D - 1.0D) * 0.04D * env));
                else if (style == 5) points[i] = points[i].m_82549_(lateral.m_82490_((triPulse(t, 0.35D, 0.06D) - triPulse(t, 0.68D, 0.06D)) * 0.14D));
                else if (style == 10) points[i] = points[i].m_82549_(lateral.m_82490_(Math.sin(t * Math.PI * 6.0D + age * 0.110D) * 0.16D * env)).m_82549_(bend.m_82490_(Math.cos(t * Math.PI * 5.0D + age * 0.080D) * 0.09D * env));
                else if (style == 11) points[i] = points[i].m_82549_(lateral.m_82490_(Math.sin(t * Math.PI * 4.0D + age * (0.035D + (seed % 7) * 0.009D)) * 0.11D * env));
            } else if (phenotype == SymbioteVariant.MobPhenotype.NEGATIVE) {
                if (style == 0) {
                    points[i] = points[i]
                            .m_82549_(lateral.m_82490_(Math.sin(t * Math.PI * 2.2D + age * 0.020D) * 0.040D * env))
                            .m_82549_(bend.m_82490_(Math.sin(t * Math.PI * 6.0D + age * 0.030D) * 0.018D * env));
                }
                else if (style == 2) {
                    points[i] = points[i].m_82549_(lateral.m_82490_(-0.035D * smoothstep(0.58D, 0.92D, t) * env));
                }
                else if (style == 3) {
                    points[i] = points[i].m_82549_(lateral.m_82490_(Math.sin(t * Math.PI * 3.0D + age * 0.024D) * 0.060D * env));
                }
                else if (style == 5) {
                    points[i] = points[i]
                            .m_82549_(lateral.m_82490_(Math.sin(t * Math.PI * 5.0D + age * 0.040D) * 0.090D * env))
                            .m_82549_(bend.m_82490_(Math.cos(t * Math.PI * 5.0D + age * 0.040D) * 0.070D * env));
                }
                else if (style == 6) {
                    points[i] = points[i]
                            .m_82549_(lateral.m_82490_(Math.sin(t * Math.PI * 4.0D + age * 0.030D) * 0.035D * env))
                            .m_82520_(0.0D, 0.035D * smoothstep(0.55D, 1.0D, t) * env, 0.0D);
                }
                else if (style == 8) {
                    points[i] = points[i].m_82520_(0.0D, -0.18D * env, 0.0D);
                }
                else if (style == 11) {
                    points[i] = points[i].m_82549_(lateral.m_82490_(Math.sin(t * Math.PI * 2.0D + age * 0.018D) * 0.045D * env));
                }
            }
        }
        // Royal style 4 smooths the chain with a 1-2-1 kernel over the original points
        if (phenotype == SymbioteVariant.MobPhenotype.ROYAL && style == 4) {
            // The copy is required so each point averages the unsmoothed neighbours. Writing in
            // place would let each point read its left neighbour after that neighbour had already
            // been smoothed.
            Vec3[] old = points.clone();
            for (int i = 1; i < points.length - 1; i++) points[i] = old[i - 1].m_82549_(old[i].m_82490_(2.0D)).m_82549_(old[i + 1]).m_82490_(0.25D);
        }
    }
    /**
     * A triangle pulse that is 1 at c and falls linearly to 0 at distance w. For example,
     * triPulse(0.9, 0.91, 0.09) = 1 − 0.01/0.09 ≈ 0.889.
     */
    private static double triPulse(double t, double c, double w) { return Math.max(0.0D, 1.0D - Math.abs(t - c) / w); }

    /**
     * Multiplies or adds to a scale factor for the listed phenotype and style pairs, then applies
     * it to the base radius. For example, Guardian style 0 at t = 1 gives 1 + 0.5 − 0.18 = 1.32.
     * The 0.003 floor keeps negative or tiny scales from inverting the tube.
     */
    private static double massMorphRadius(double base, SymbioteVariant.MobPhenotype phenotype, int style,
                                          double t, int seed, float age) {
        if (style < 0) return base;
        double scale = 1.0D;
        if (phenotype == SymbioteVariant.MobPhenotype.GUARDIAN) {
            if (style == 0) scale *= 1.0D + 0.50D * smoothstep(0.58D, 0.9D, t) - 0.18D * smoothstep(0.93D, 1.0D, t);
            else if (style == 1) scale *= 1.0D + 0.68D * triPulse(t, 0.91D, 0.09D);
            else if (style == 3) scale += 0.23D * Math.max(0.0D, Math.sin(t * Math.PI * 9.0D));
            else if (style == 4) scale *= 1.4D;
            else if (style == 7) scale *= 1.17D;
            else if (style == 8) scale += 0.46D * (triPulse(t, 0.26D, 0.07D) + triPulse(t, 0.50D, 0.07D) + triPulse(t, 0.73D, 0.07D));
            else if (style == 10) scale *= 1.26D + 0.25D * smoothstep(0.46D, 0.88D, t);
            else if (style == 11) scale *= 1.58D;
        } else if (phenotype == SymbioteVariant.MobPhenotype.PREDATOR) {
            if (style == 2) scale *= 1.04D + 0.18D * smoothstep(0.50D, 0.88D, t);
            else if (style == 3) scale *= 0.58D;
            else if (style == 5) scale *= 1.0D - 0.70D * smoothstep(0.66D, 1.0D, t);
            else if (style == 9) scale *= 0.90D;
            else if (style == 10) scale *= 0.78D - 0.24D * smoothstep(0.72D, 1.0D, t);
            else if (style == 11) scale *= 0.92D - 0.58D * smoothstep(0.62D, 1.0D, t);
            else if (style == 12) scale *= 0.79D + 0.32D * Math.max(0.0D, Math.sin(t * Math.PI * 12.0D));
            else if (style == 13) scale *= 1.0D + 0.44D * triPulse(t, 0.72D, 0.18D);
            else if (style == 15) scale *= 0.47D + 0.52D * triPulse(t, 0.94D, 0.07D);
        } else if (phenotype == SymbioteVariant.MobPhenotype.ROYAL) {
            if (style == 3) scale += 0.22D * Math.max(0.0D, Math.sin(t * Math.PI * 8.0D));
            else if (style == 7) scale *= 1.0D - 0.60D * smoothstep(0.72D, 1.0D, t);
        } else if (phenotype == SymbioteVariant.MobPhenotype.ANOMALIES) {
            if (style == 3) scale *= 0.80D + 0.30D * Math.sin(Math.floor(t * 9.0D) * 2.17D + Math.floor(age / 8.0D));
            else if (style == 4) scale *= 0.84D + 0.26D * Math.abs(Math.sin(t * 17.0D + seed * 0.01D));
            else if (style == 7) scale += 0.40D * (triPulse(t, 0.24D, 0.07D) + triPulse(t, 0.52D, 0.07D) + triPulse(t, 0.78D, 0.06D));
            else if (style == 9) scale *= 0.92D - 0.28D * smoothstep(0.72D, 1.0D, t);
        } else if (phenotype == SymbioteVariant.MobPhenotype.NEGATIVE) {
            if (style == 0) scale += 0.20D * (triPulse(t, 0.22D, 0.05D) + triPulse(t, 0.48D, 0.05D) + triPulse(t, 0.74D, 0.05D));
            else if (style == 2) scale *= 1.05D - 0.18D * smoothstep(0.72D, 1.0D, t);
            else if (style == 4) scale *= 1.0D - 0.35D * triPulse(t, 0.88D, 0.07D) + 0.30D * triPulse(t, 0.97D, 0.035D);
            else if (style == 6) scale *= 0.96D + 0.18D * smoothstep(0.62D, 0.92D, t);
            else if (style == 10) scale *= 1.0D + 0.32D * smoothstep(0.75D, 0.98D, t);
            else if (style == 11) scale *= 0.84D;
        }
        return Math.max(0.003D, base * scale);
    }

    /**
     * Returns the normalized direction at the given angle in the normal–binormal plane. It is used
     * for blunt guardian tubes.
     */
    private static Vec3 roundedGuardianMassRadial(Vec3 n, Vec3 b, double angle, int style, double t, float age) {
        double soft = 1.0D + 0.028D * Math.cos(angle * 3.0D + t * 3.5D + age * 0.012D);
        if (style == 2) soft += 0.020D * Math.cos(angle * 4.0D + t * 2.0D);
        else if (style == 3) soft += 0.018D * Math.cos(angle * 4.0D);
        else if (style == 7) soft += 0.026D * Math.cos(angle * 3.0D + t * 9.0D);
        else if (style == 11) soft += 0.014D * Math.cos(angle * 3.0D + t * 5.0D);
        Vec3 r = n.m_82490_(Math.cos(angle) * soft).m_82549_(b.m_82490_(Math.sin(angle) * soft));
        return r.m_82556_() < 1.0E-8D ? n : r.m_82541_();
    }

    /**
     * Shapes the cross-section per phenotype and style, either by stretching x and y into an
     * ellipse or by angular bulges. Unlike the other radial helpers, it does not normalize, so
     * these factors change the actual ring radius.
     */
    private static Vec3 massMorphRadial(Vec3 n, Vec3 b, double angle, SymbioteVariant.MobPhenotype phenotype,
                                        int style, double t, float age) {
        double x = Math.cos(angle);
        double y = Math.sin(angle);
        double bulge = 1.0D;
        if (style >= 0) {
            if (phenotype == SymbioteVariant.MobPhenotype.GUARDIAN) {
                if (style == 0) {
                    double falloff = smoothstep(0.48D, 0.92D, t);
                    x *= 1.0D + 0.70D * falloff;
                    y *= 1.0D - 0.40D * falloff;
                } else if (style == 2) {
                    bulge = 1.0D + 0.17D * Math.pow(Math.max(0.0D, Math.cos(angle * 4.0D + t * 2.0D)), 4.0D);
                } else if (style == 3) {
                    bulge = 1.0D + 0.16D * Math.pow(Math.max(0.0D, Math.cos(angle * 4.0D)), 8.0D);
                } else if (style == 7) {
                    bulge = 1.0D + 0.21D * Math.cos(angle * 3.0D + t * 15.0D);
                } else if (style == 10) {
                    x *= 1.50D;
                    y *= 0.64D;
                } else if (style == 11) {
                    bulge = 1.0D + 0.08D * Math.cos(angle * 3.0D + t * 6.0D);
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.PREDATOR) {
                if (style == 2) {
                    double falloff = smoothstep(0.46D, 0.92D, t);
                    x *= 1.0D + 0.78D * falloff;
                    y *= 1.0D - 0.50D * falloff;
                } else if (style == 4) {
                    bulge = 1.0D + 0.15D * Math.pow(Math.max(0.0D, Math.cos(angle * 2.0D)), 7.0D);
                } else if (style == 9) {
                    bulge = 0.92D + 0.23D * Math.abs(Math.cos(angle * 5.0D + t * 8.0D));
                } else if (style == 11) {
                    bulge = 1.0D + 0.19D * Math.cos(angle * 3.0D);
                } else if (style == 12) {
                    bulge = 0.95D + 0.13D * Math.cos(angle * 4.0D + Math.floor(t * 8.0D));
                } else if (style == 13) {
                    double falloff = smoothstep(0.45D, 0.88D, t);
                    x *= 1.0D + 0.98D * falloff;
                    y *= 1.0D - 0.55D * falloff;
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.ROYAL) {
                if (style == 1) {
                    bulge = 1.0D + 0.18D * Math.pow(Math.max(0.0D, Math.cos(angle * 4.0D)), 6.0D);
                } else if (style == 6) {
                    bulge = 1.0D + 0.12D * Math.pow(Math.max(0.0D, Math.cos(angle * 2.0D + 0.25D)), 8.0D);
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.ANOMALIES) {
                if (style == 0) {
                    x *= 1.28D;
                    y *= 0.74D;
                } else if (style == 4) {
                    bulge = 0.88D + 0.32D * Math.abs(Math.cos(angle * 5.0D + t * 11.0D));
                } else if (style == 8) {
                    bulge = 1.0D + 0.15D * Math.cos(angle * 3.0D + t * 13.0D + age * 0.045D);
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.NEGATIVE) {
                if (style == 0) bulge = 0.96D + 0.12D * Math.cos(angle * 3.0D + Math.floor(t * 9.0D));
                else if (style == 2) bulge = 1.0D + 0.14D * Math.cos(angle * 3.0D);
                else if (style == 3) {
                    x *= 1.40D;
                    y *= 0.60D;
                } else if (style == 7) bulge = 1.0D + 0.10D * Math.cos(angle * 3.0D - t * 12.0D + age * 0.060D);
                else if (style == 9) {
                    x *= 1.72D;
                    y *= 0.40D;
                }
            }
        }
        Vec3 r = n.m_82490_(x * bulge).m_82549_(b.m_82490_(y * bulge));
        // The returned radial is left unnormalized. Only a vector that collapses to zero is
        // replaced, by the plain normal.
        return r.m_82556_() < 1.0E-8D ? n : r;
    }

    /**
     * A thick, blunt profile: 0.075 at the root, narrowing to 0.056 by t ≈ 0.69 and to 0.032 at
     * the tip. A bulb then multiplies it by up to 1.28, so t = 1 gives about 0.041, and the floor
     * is 0.020.
     */
    private static double bluntMassRadius(double t) {
        double rootToMid = Mth.m_14139_(Math.min(1.0D, t * 1.45D), 0.075D, 0.056D);
        double distal = Mth.m_14139_(smoothstep(0.55D, 1.0D, t), rootToMid, 0.032D);
        double endBulb = 1.0D + 0.28D * smoothstep(0.76D, 0.97D, t);
        return Math.max(0.020D, distal * endBulb);
    }

    private static double smoothstep(double edge0, double edge1, double x) {
        // When the edges are equal or reversed, the interpolation would divide by zero or go
        // negative. Instead it acts as a hard step at edge1.
        if (edge1 <= edge0) return x >= edge1 ? 1.0D : 0.0D;
        double t = Mth.m_14008_((x - edge0) / (edge1 - edge0), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Has the same vertex layout as vertex() but takes a plain position and normal. It is used for
     * tube quads and flat leaf and thorn quads.
     */
    private static void tubeVertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 pos, float u, float v,
                                   int packedLight, int overlay, Vec3 normal) {
        consumer.m_252986_(pose.m_252922_(), (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * Repaints each vertex with one of four mass-supplied colors. The choice comes from a noise
     * function of that vertex's position, so patches form in model space.
     */
    private static final class HybridPaletteVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final int[] colors = new int[4];
        private final int pattern;
        /**
         * These hold the untransformed coordinates last passed to m_252986_, or those passed to
         * m_5483_ directly. A color call that follows reads them, so the position must be set
         * before the color, as vertex() and tubeVertex() do.
         */
        private double x;
        private double y;
        private double z;

        private HybridPaletteVertexConsumer(VertexConsumer delegate, SymbioteMassEntity mass) {
            this.delegate = delegate;
            this.pattern = mass.hybridPattern();
            for (int i = 0; i < 4; i++) this.colors[i] = mass.hybridColor(i);
        }

        /**
         * Two sine terms, tuned by the pattern value, give a noise value of roughly −1.55 to 1.55.
         * Thresholds at 0.72, 0.10 and −0.55 map it to palette slots 3, 2, 1 and 0.
         */
        private int chosen() {
            double n = Math.sin(x * (3.1D + pattern * 0.17D) + y * (5.3D + pattern * 0.11D)
                    + z * (4.7D + pattern * 0.09D)) + 0.55D * Math.sin((x - z) * 9.7D + y * 2.3D + pattern * 1.73D);
            int idx = n > 0.72D ? 3 : n > 0.10D ? 2 : n > -0.55D ? 1 : 0;
            return colors[idx];
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; delegate.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) { this.x = x; this.y = y; this.z = z; delegate.m_252986_(matrix, x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            int c = chosen();
            // The requested color channels scale the palette color. White input passes the palette
            // through unchanged, while 0xFF8040 at green 255 gives green 128.
            delegate.m_6122_(((c >> 16) & 255) * red / 255, ((c >> 8) & 255) * green / 255, (c & 255) * blue / 255, alpha);
            return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) { delegate.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { delegate.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { delegate.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { delegate.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { delegate.m_5752_(); }
        @Override public void m_7404_(int red, int green, int blue, int alpha) {
            int c = chosen();
            delegate.m_7404_(((c >> 16) & 255) * red / 255, ((c >> 8) & 255) * green / 255, (c & 255) * blue / 255, alpha);
        }
        @Override public void m_141991_() { delegate.m_141991_(); }
    }

    /**
     * Scales the RGB of every color call by a fixed factor and leaves alpha alone. It forwards
     * everything else to the wrapped consumer unchanged.
     */
    private static final class DarkenVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float factor;

        private DarkenVertexConsumer(VertexConsumer delegate, float factor) {
            this.delegate = delegate;
            // The factor is clamped to 0..1 so darkening can never brighten a color or produce
            // negative channels.
            this.factor = Mth.m_14036_(factor, 0.0F, 1.0F);
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            this.delegate.m_5483_(x, y, z);
            return this;
        }

        @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // The int cast truncates. For example, 255 × 0.5175 = 131.96 becomes 131.
            this.delegate.m_6122_((int) (red * this.factor), (int) (green * this.factor), (int) (blue * this.factor), alpha);
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) {
            this.delegate.m_7421_(u, v);
            return this;
        }

        @Override public VertexConsumer m_7122_(int u, int v) {
            this.delegate.m_7122_(u, v);
            return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) {
            this.delegate.m_7120_(u, v);
            return this;
        }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            this.delegate.m_5601_(x, y, z);
            return this;
        }

        @Override public void m_5752_() {
            this.delegate.m_5752_();
        }

        /**
         * The second color method is scaled the same way, so it cannot skip the darkening.
         */
        @Override public void m_7404_(int red, int green, int blue, int alpha) {
            this.delegate.m_7404_((int) (red * this.factor), (int) (green * this.factor), (int) (blue * this.factor), alpha);
        }

        @Override public void m_141991_() {
            this.delegate.m_141991_();
        }
    }

    /**
     * Picks the tendril texture in priority order: an addon species texture, then the
     * NatureBlackExpanse override, then the variant's built-in file. All-black followers skip both
     * overrides and always use the ALL_BLACK texture id. A null from either lookup falls through
     * to the next step.
     */
    @Override
    public ResourceLocation m_5478_(SymbioteMassEntity mass) {
        if (mass.getAddonSpeciesId() != null && !mass.isAllBlackFollower()) {
            ResourceLocation addon = AddonNativeMassVisuals.textureFor(mass.getAddonSpeciesId());
            if (addon != null) {
                return addon;
            }
        }
        if (!mass.isAllBlackFollower()
                && NatureBlackExpanseVisuals.applies(mass, mass.getVariant())) {
            ResourceLocation override = NatureBlackExpanseVisuals.tendril(mass.getVariant());
            if (override != null) return override;
        }
        String textureId = mass.isAllBlackFollower()
                ? SymbioteVariant.ALL_BLACK.tendrilTextureId()
                : mass.getVariant().tendrilTextureId();
        // The path is built from the texture id, for example tendril_fx_<id>.png under
        // textures/entity.
        return new ResourceLocation("symbiotesunleashed", "textures/entity/tendril_fx_" + textureId + ".png");
    }

    /**
     * Holds a body grid position with its ellipsoid normal, both relative to the entity origin.
     */
    private record BlobVertex(Vec3 pos, Vec3 normal) {
    }
}
