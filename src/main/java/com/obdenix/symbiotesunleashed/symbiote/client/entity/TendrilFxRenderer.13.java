/*
 * Renders tendril effect entities by choosing each tendril's texture and motion tuning, and
 * supplies curve, blending and resampling math over Vec3 points. Texture and profile selection
 * both try the variant ordinal stored on the tendril first, then the owner (a SymbioteMassEntity's
 * variant, or a player's id looked up in the client caches), and fall back to the tendril's
 * strain. MotionProfile holds fixed tuning constants per kind of movement. VisualRouteState is an
 * immutable route snapshot, while TargetState and ChainState hold mutable positions and velocities
 * together with their last time and transition values between updates.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.obdenix.symbiotesunleashed.api.AddonTendrilVisualRegistry;
import com.obdenix.symbiotesunleashed.client.ApexClientCache;
import com.obdenix.symbiotesunleashed.client.BiohazardClientCache;
import com.obdenix.symbiotesunleashed.client.JuggernautClientCache;
import com.obdenix.symbiotesunleashed.client.MaeveClientCache;
import com.obdenix.symbiotesunleashed.client.MirraClientCache;
import com.obdenix.symbiotesunleashed.client.NatureBlackExpanseVisuals;
import com.obdenix.symbiotesunleashed.client.NexusClientCache;
import com.obdenix.symbiotesunleashed.client.NoctyraClientCache;
import com.obdenix.symbiotesunleashed.client.NyctusClientCache;
import com.obdenix.symbiotesunleashed.client.PlasmaClientCache;
import com.obdenix.symbiotesunleashed.client.PraetyrAdaptiveTextures;
import com.obdenix.symbiotesunleashed.client.RavokClientCache;
import com.obdenix.symbiotesunleashed.client.RayquazaClientCache;
import com.obdenix.symbiotesunleashed.client.ReaperClientCache;
import com.obdenix.symbiotesunleashed.client.RookClientCache;
import com.obdenix.symbiotesunleashed.client.TenacityClientCache;
import com.obdenix.symbiotesunleashed.client.VaelthornAdaptationClientCache;
import com.obdenix.symbiotesunleashed.client.VaelthornAdaptiveTextures;
import com.obdenix.symbiotesunleashed.client.VesperaClientCache;
import com.obdenix.symbiotesunleashed.client.VexrenClientCache;
import com.obdenix.symbiotesunleashed.client.VharaxisClientCache;
import com.obdenix.symbiotesunleashed.client.ViridianAdaptiveTextures;
import com.obdenix.symbiotesunleashed.client.ViridianClientCache;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {
    private static final ResourceLocation TEX_GUARDIAN = tex("guardian");
    private static final ResourceLocation TEX_PREDATOR = tex("predator");
    /**
     * Cached once because values() builds a new array on every call; every lookup checks the
     * ordinal against its length first, so a negative or out-of-range ordinal simply means no
     * visual variant.
     */
    private static final SymbioteVariant[] VARIANTS_BY_ORDINAL = SymbioteVariant.values();

    /**
     * Fixed tuning constants for one kind of tendril movement; the instances below differ only in
     * their numbers and are chosen by motionProfile.
     */
    private static final class MotionProfile {
        final double spring;
        final double drag;
        final double maxSpeed;
        final double maxAcceleration;
        final double activeSpeedMultiplier;
        final double targetLead;
        final double maxLead;
        final double targetVelocityResponse;
        final double chainRootSpring;
        final double chainTipSpring;
        final double chainRootDrag;
        final double chainTipDrag;
        final double chainMaxSpeed;
        final double constraintFollow;
        final double waveAmplitude;
        final double waveSpeed;
        final double activeResponseMultiplier;

        MotionProfile(
                double spring,
                double drag,
                double maxSpeed,
                double maxAcceleration,
                double activeSpeedMultiplier,
                double targetLead,
                double maxLead,
                double targetVelocityResponse,
                double chainRootSpring,
                double chainTipSpring,
                double chainRootDrag,
                double chainTipDrag,
                double chainMaxSpeed,
                double constraintFollow,
                double waveAmplitude,
                double waveSpeed
        ) {
            this.spring = spring;
            this.drag = drag;
            this.maxSpeed = maxSpeed;
            this.maxAcceleration = maxAcceleration;
            this.activeSpeedMultiplier = activeSpeedMultiplier;
            this.targetLead = targetLead;
            this.maxLead = maxLead;
            this.targetVelocityResponse = targetVelocityResponse;
            this.chainRootSpring = chainRootSpring;
            this.chainTipSpring = chainTipSpring;
            this.chainRootDrag = chainRootDrag;
            this.chainTipDrag = chainTipDrag;
            this.chainMaxSpeed = chainMaxSpeed;
            this.constraintFollow = constraintFollow;
            this.waveAmplitude = waveAmplitude;
            this.waveSpeed = waveSpeed;
            // Derived rather than passed in: 0.86 of the active speed multiplier, raised to at
            // least 1.0. GUARDIAN gives 1.25 × 0.86 = 1.075, PRAETYR gives 1.05 × 0.86 = 0.903,
            // which becomes 1.0, and ALL_BLACK gives 2.15 × 0.86 = 1.849.
            this.activeResponseMultiplier = Math.max(1.0, activeSpeedMultiplier * 0.86);
        }

        /**
         * Arguments follow the constructor order. The groups are: spring, drag, max speed, max
         * acceleration and active speed multiplier; target lead and max lead; target velocity
         * response; chain root and tip spring; chain root and tip drag; chain max speed;
         * constraint follow; and wave amplitude with wave speed.
         */
        static final MotionProfile GUARDIAN = new MotionProfile(
                0.30, 0.82, 1.00, 0.34, 1.25,
                0.12, 0.72,
                1.45,
                0.18, 0.34,
                0.80, 0.48,
                0.78,
                0.22,
                0.84, 1.00
        );
        /**
         * The fastest and least damped profile here: the highest max speed (1.48), the lowest drag
         * (0.48), and the largest target lead, max lead and target velocity response.
         */
        static final MotionProfile PREDATOR = new MotionProfile(
                0.43, 0.48, 1.48, 0.52, 1.70,
                0.17, 0.92,
                2.20,
                0.24, 0.48,
                0.58, 0.34,
                1.08,
                0.16,
                1.16, 1.18
        );
        static final MotionProfile ROYAL = new MotionProfile(
                0.24, 0.88, 0.86, 0.29, 1.18,
                0.09, 0.60,
                1.25,
                0.15, 0.29,
                0.92, 0.58,
                0.68,
                0.25,
                0.74, 0.78
        );
        static final MotionProfile NEGATIVE = new MotionProfile(
                0.38, 1.08, 1.14, 0.46, 1.38,
                0.055, 0.42,
                0.82,
                0.24, 0.41,
                1.05, 0.78,
                0.88,
                0.31,
                0.42, 0.70
        );
        static final MotionProfile ANOMALY = new MotionProfile(
                0.32, 0.58, 1.20, 0.42, 1.42,
                0.13, 0.78,
                1.65,
                0.17, 0.39,
                0.66, 0.42,
                0.91,
                0.18,
                1.22, 1.06
        );
        static final MotionProfile LUXUMBRA = new MotionProfile(
                0.21, 0.94, 0.88, 0.28, 1.28,
                0.10, 0.72,
                1.18,
                0.13, 0.26,
                0.96, 0.66,
                0.72,
                0.27,
                1.08, 0.62
        );
        static final MotionProfile PRAETYR = new MotionProfile(
                0.20, 0.92, 0.72, 0.25, 1.05,
                0.07, 0.52,
                1.05,
                0.12, 0.24,
                0.98, 0.66,
                0.58,
                0.27,
                1.18, 0.58
        );
        /**
         * The most damped profile: its drag of 1.42 and chain drags of 1.38 and 1.05 are the
         * highest. Its target lead (0.025), max lead (0.20) and wave values are the lowest, while
         * its active speed multiplier of 2.15 is the highest.
         */
        static final MotionProfile ALL_BLACK = new MotionProfile(
                0.28, 1.42, 0.82, 0.38, 2.15,
                0.025, 0.20,
                1.70,
                0.18, 0.36,
                1.38, 1.05,
                0.74,
                0.34,
                0.38, 0.34
        );
    }

    /**
     * ALL_BLACK, PRAETYR and LUXUMBRA are tested before the phenotype switch, so they get their
     * own profiles instead of their phenotype's. With no variant at all, only the strain decides:
     * PREDATOR and ROYAL map to their own profiles and every other strain maps to GUARDIAN, so
     * NEGATIVE and ANOMALY are reachable only through a variant.
     */
    private static MotionProfile motionProfile(TendrilFxEntity e) {
        SymbioteVariant variant = null;
        int visual = e.getVisualVariantOrdinal();
        if (visual >= 0 && visual < VARIANTS_BY_ORDINAL.length) {
            variant = VARIANTS_BY_ORDINAL[visual];
        }
        Entity owner = e.getOwner();
        // The owner is consulted only when the ordinal gave nothing, so a valid visual ordinal
        // always wins over a mass owner's own variant.
        if ((variant == null) && (owner instanceof SymbioteMassEntity mass)) {
            variant = mass.getVariant();
        }
        if (variant == SymbioteVariant.ALL_BLACK) return MotionProfile.ALL_BLACK;
        if (variant == SymbioteVariant.PRAETYR) return MotionProfile.PRAETYR;
        if (variant == SymbioteVariant.LUXUMBRA) return MotionProfile.LUXUMBRA;
        // This switch expression covers every phenotype with no default, so a new phenotype
        // constant needs a case here before this will compile.
        if (variant != null) return switch (variant.mobPhenotype()) {
            case PREDATOR -> MotionProfile.PREDATOR;
            case ROYAL -> MotionProfile.ROYAL;
            case NEGATIVE -> MotionProfile.NEGATIVE;
            case ANOMALIES -> MotionProfile.ANOMALY;
            case GUARDIAN -> MotionProfile.GUARDIAN;
        };

        return switch (e.getStrain()) {
            case PREDATOR -> MotionProfile.PREDATOR;
            case ROYAL -> MotionProfile.ROYAL;
            default -> MotionProfile.GUARDIAN;
        };
    }

    private static boolean isLuxumbraVisual(TendrilFxEntity tendril) {
        return false;
    }

    /**
     * A null-safe wrapper that defers to the tendril's own flag, instead of checking the variant
     * ordinal the way the two helpers below do.
     */
    private static boolean isVaelthornVisual(TendrilFxEntity tendril) {
        return tendril != null && tendril.isVaelthornVisual();
    }

    /**
     * False for a null tendril and for any ordinal below 0 or past the end of the variant array.
     */
    private static boolean isVharaxisVisual(TendrilFxEntity tendril) {
        if (tendril == null) return false;
        int ordinal = tendril.getVisualVariantOrdinal();
        return ordinal >= 0
                && ordinal < VARIANTS_BY_ORDINAL.length
                && VARIANTS_BY_ORDINAL[ordinal] == SymbioteVariant.VHARAXIS;
    }

    /**
     * Uses the same bounds checks as isVharaxisVisual, but matches any variant whose mob phenotype
     * is NEGATIVE rather than one specific variant.
     */
    private static boolean isNegativeVisual(TendrilFxEntity tendril) {
        if (tendril == null) return false;
        int ordinal = tendril.getVisualVariantOrdinal();
        return ordinal >= 0
                && ordinal < VARIANTS_BY_ORDINAL.length
                && VARIANTS_BY_ORDINAL[ordinal].mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE;
    }

    /**
     * Texture choice follows a fixed precedence and returns on the first hit. The order is: the
     * addon registry, for a player's back-origin tendril that is not a nano-suit tentacle; then
     * the tendril's visual variant; then a SymbioteMassEntity owner's variant; then the owner's id
     * against the client caches; then the strain. Reordering the steps changes which texture wins
     * when several apply.
     */
    @Override
    public ResourceLocation m_5478_(TendrilFxEntity e) {
        Entity addonOwner = e.getOwner();
        if (addonOwner instanceof Player player
                && e.usesBackOrigin()
                && !e.isNanoSuitTentacle()) {
            // A null from the registry means no addon texture, so the lookup falls through to the
            // variant rules.
            ResourceLocation addonTexture = AddonTendrilVisualRegistry.textureFor(addonLivingArmorId(player));
            if (addonTexture != null) return addonTexture;
        }

        int visualVariant = e.getVisualVariantOrdinal();
        if (visualVariant >= 0 && visualVariant < VARIANTS_BY_ORDINAL.length) {
            SymbioteVariant variant = VARIANTS_BY_ORDINAL[visualVariant];
            // The black-expanse override is tried first. VAELTHORN uses a fixed path and other
            // variants ask NatureBlackExpanseVisuals.tendril; a null result falls through to the
            // normal variant textures.
            if (NatureBlackExpanseVisuals.applies(e, variant)) {
                ResourceLocation override = variant == SymbioteVariant.VAELTHORN
                        ? new ResourceLocation("symbiotesunleashed", "textures/entity/tendril_fx_vaelthorn_black_expanse.png")
                        : NatureBlackExpanseVisuals.tendril(variant);
                if (override != null) return override;
            }
            // The adaptive textures are keyed by the owner's m_20148_ value and need a Player
            // owner. A VAELTHORN, PRAETYR or VIRIDIAN tendril with any other owner ends at the
            // plain variant texture below.
            if (variant == SymbioteVariant.VAELTHORN) {
                Entity owner = e.getOwner();
                if (owner instanceof Player player) {
                    // Only VAELTHORN also passes the cached adaptation progress for that player.
                    int adaptation = VaelthornAdaptationClientCache.progress(player.m_20148_());
                    return VaelthornAdaptiveTextures.tendril(player.m_20148_(), adaptation);
                }
            }
            if (variant == SymbioteVariant.PRAETYR) {
                Entity owner = e.getOwner();
                if (owner instanceof Player player) {
                    return PraetyrAdaptiveTextures.tendril(player.m_20148_());
                }
            }
            if (variant == SymbioteVariant.VIRIDIAN) {
                Entity owner = e.getOwner();
                if (owner instanceof Player player) {
                    return ViridianAdaptiveTextures.tendril(player.m_20148_());
                }
            }
            // Every in-range ordinal returns by this point, so the owner and cache checks below
            // run only when the ordinal is out of range.
            return tex(variant.tendrilTextureId());
        }

        Entity owner = e.getOwner();
        if (owner instanceof SymbioteMassEntity mass) {
            if (NatureBlackExpanseVisuals.applies(mass, mass.getVariant())) {
                ResourceLocation override = NatureBlackExpanseVisuals.tendril(mass.getVariant());
                if (override != null) return override;
            }
            return tex(mass.getVariant().tendrilTextureId());
        }

        // A null owner gives a null id, which skips every cache check and leaves only the strain
        // fallback.
        UUID id = owner == null ? null : owner.m_20148_();
        if (id != null) {
            // The caches are checked in this order and the first one that claims the id wins, so
            // an id present in two caches gets the earlier texture.
            if (MirraClientCache.isMirra(id)) return tex("mirra");
            if (RavokClientCache.isRavok(id)) return tex("ravok");
            if (VesperaClientCache.isVespera(id)) return tex("vespera");
            if (VharaxisClientCache.isVharaxis(id)) return tex("vharaxis");
            if (NyctusClientCache.isNyctus(id)) return tex("nyctus");
            if (NoctyraClientCache.isNoctyra(id)) return tex("noctyra");
            if (BiohazardClientCache.isBiohazard(id)) return tex("biohazard");
            if (JuggernautClientCache.isJuggernaut(id)) return tex("juggernaut");
            if (NexusClientCache.isNexus(id)) return tex("nexus");
            if (RookClientCache.isRook(id)) return tex("rook");
            if (ReaperClientCache.isReaper(id)) return tex("reaper");
            if (RayquazaClientCache.isRayquaza(id)) return tex("rayquaza");
            if (TenacityClientCache.isTenacity(id)) return tex("tenacity");
            if (VexrenClientCache.isVexren(id)) return tex("vexren");
            // The Viridian case also requires a Player owner; an id in that cache with a
            // non-player owner goes on to the Apex, Maeve and Plasma checks.
            if (ViridianClientCache.isViridian(id) && owner instanceof Player player) {
                return ViridianAdaptiveTextures.tendril(player.m_20148_());
            }
            if (ApexClientCache.isApex(id)) return tex("cyan_apex");
            if (MaeveClientCache.isMaeve(id)) return tex("maeve");
            if (PlasmaClientCache.isPlasma(id)) return tex("plasma");
        }

        // Unlike motionProfile, ROYAL shares the predator texture here; every other strain gets
        // the guardian texture.
        return switch (e.getStrain()) {
            case PREDATOR, ROYAL -> TEX_PREDATOR;
            default -> TEX_GUARDIAN;
        };
    }

    private static int[] tint(TendrilFxEntity e) {
        return new int[]{255, 255, 255};
    }

    /**
     * Builds a new location on each call in the symbiotesunleashed namespace. For example,
     * tex("mirra") gives textures/entity/tendril_fx_mirra.png, so every tendrilTextureId and cache
     * name must match a file named this way.
     */
    private static ResourceLocation tex(String name) {
        return new ResourceLocation("symbiotesunleashed", "textures/entity/tendril_fx_" + name + ".png");
    }

    /**
     * Each axis passes the partial tick a, the f_19790_, f_19791_ or f_19792_ field, and the
     * matching m_20185_, m_20186_ or m_20189_ value through Mth.m_14139_.
     */
    private static Vec3 lerpPos(Entity e, float a) {
        return new Vec3(
                Mth.m_14139_(a, e.f_19790_, e.m_20185_()),
                Mth.m_14139_(a, e.f_19791_, e.m_20186_()),
                Mth.m_14139_(a, e.f_19792_, e.m_20189_())
        );
    }

    /**
     * Weights p0 to p3 by mt³, 3mt²t, 3mt·t² and t³, which always sum to 1: at t = 0 only p0
     * counts and at t = 1 only p3. At t = 0.5 the weights are 0.125, 0.375, 0.375 and 0.125.
     */
    private static Vec3 bezierCubic(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float t) {
        double mt = 1.0 - t;
        return p0.m_82490_(mt * mt * mt)
                .m_82549_(p1.m_82490_(3.0 * mt * mt * t))
                .m_82549_(p2.m_82490_(3.0 * mt * t * t))
                .m_82549_(p3.m_82490_(t * t * t));
    }

    /**
     * Follows the same scheme with six points and factors 1, 5, 10, 10, 5, 1; the powers are
     * computed once and reused. At t = 0.5 every power product is 1/32, so the weights are 1/32,
     * 5/32, 10/32, 10/32, 5/32 and 1/32.
     */
    private static Vec3 bezierQuintic(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, Vec3 p5, float t) {
        double mt = 1.0 - t;
        double t2 = t * t;
        double t3 = t2 * t;
        double t4 = t3 * t;
        double t5 = t4 * t;
        double mt2 = mt * mt;
        double mt3 = mt2 * mt;
        double mt4 = mt3 * mt;
        double mt5 = mt4 * mt;
        return p0.m_82490_(mt5)
                .m_82549_(p1.m_82490_(5.0 * mt4 * t))
                .m_82549_(p2.m_82490_(10.0 * mt3 * t2))
                .m_82549_(p3.m_82490_(10.0 * mt2 * t3))
                .m_82549_(p4.m_82490_(5.0 * mt * t4))
                .m_82549_(p5.m_82490_(t5));
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double value) {
        // value goes through Mth.m_14008_ with bounds 0.0 and 1.0 before it scales b.m_82546_(a),
        // which is then added to a.
        return a.m_82549_(b.m_82546_(a).m_82490_(Mth.m_14008_(value, 0.0, 1.0)));
    }

    /**
     * After Mth.m_14036_ with bounds 0 and 1, the cubic t²(3 − 2t) maps 0 to 0, 0.5 to 0.5 and 1
     * to 1, with zero slope at both ends; t = 0.25 gives 0.15625.
     */
    private static float smoothstep(float value) {
        float t = Mth.m_14036_(value, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // An empty or inverted range would divide by zero or flip the curve, so it becomes a hard
        // step at edge1: with both edges at 2, a value of 2 gives 1 and 1.9 gives 0. Otherwise
        // edges 2 and 4 with value 3 give smoothstep(0.5) = 0.5.
        if (edge1 <= edge0) return value >= edge1 ? 1.0f : 0.0f;
        return smoothstep((value - edge0) / (edge1 - edge0));
    }

    /**
     * Spreads count output points evenly over the source index range and blends the two neighbours
     * of each fractional index. Going from 3 source points to a count of 5 gives x = 0, 0.5, 1,
     * 1.5 and 2; the last lands on index 2, where hi is capped at src.length - 1, so no read
     * passes the end.
     */
    private static Vec3[] resample(Vec3[] src, int count) {
        // Equal lengths return a fresh array holding the same Vec3 references, so the caller can
        // replace entries without touching src.
        if (src.length == count) return copy(src);
        Vec3[] out = new Vec3[count];
        for (int i = 0; i < count; i++) {
            double x = i * (src.length - 1.0) / (count - 1.0);
            int lo = (int) Math.floor(x);
            int hi = Math.min(src.length - 1, lo + 1);
            out[i] = lerp(src[lo], src[hi], x - lo);
        }
        return out;
    }

    private static Vec3[] copy(Vec3[] src) {
        Vec3[] out = new Vec3[src.length];
        System.arraycopy(src, 0, out, 0, src.length);
        return out;
    }

    /**
     * An immutable snapshot of one tendril's route inputs: level, owner id, origin, target, route
     * points, tick, mode, the jobStart, transitionStart and retractStart values, and the active
     * flag.
     */
    private static final class VisualRouteState {
        private final Level level;
        private final int ownerId;
        private final Vec3 origin;
        private final Vec3 target;
        private final List<Vec3> route;
        private final int tick;
        private final int mode;
        private final int jobStart;
        private final int transitionStart;
        private final int retractStart;
        private final boolean active;

        private VisualRouteState(
                Level level,
                int ownerId,
                Vec3 origin,
                Vec3 target,
                List<Vec3> route,
                int tick,
                int mode,
                int jobStart,
                int transitionStart,
                int retractStart,
                boolean active
        ) {
            this.level = level;
            this.ownerId = ownerId;
            this.origin = origin;
            this.target = target;
            // List.copyOf makes an unmodifiable copy, so later edits to the caller's list never
            // reach the snapshot; it throws if the list or any element is null.
            this.route = List.copyOf(route);
            this.tick = tick;
            this.mode = mode;
            this.jobStart = jobStart;
            this.transitionStart = transitionStart;
            this.retractStart = retractStart;
            this.active = active;
        }
    }

    /**
     * Mutable target tracking whose fields are rewritten in place. lastRaw starts equal to
     * position, and measuredTargetVelocity starts at Vec3.f_82478_, the same value ChainState uses
     * to reset its velocities.
     */
    private static final class TargetState {
        private Vec3 position;
        private Vec3 velocity;
        private Vec3 measuredTargetVelocity = Vec3.f_82478_;
        private Vec3 lastRaw;
        private double lastTime;
        private int lastTransitionStart;
        private int lastRetractStart;

        private TargetState(Vec3 position, Vec3 velocity, double lastTime, int transitionStart, int retractStart) {
            this.position = position;
            this.velocity = velocity;
            this.lastRaw = position;
            this.lastTime = lastTime;
            this.lastTransitionStart = transitionStart;
            this.lastRetractStart = retractStart;
        }
    }

    /**
     * A mutable chain with one velocity per point: index i of velocities belongs to index i of
     * points, so the two arrays must keep the same length. The points array is held by reference,
     * not copied, so it stays shared with whoever passed it in.
     */
    private static final class ChainState {
        private Vec3[] points;
        private Vec3[] velocities;
        private boolean wasMantleJob;
        private int lastTransitionStart;
        /**
         * Starts at -1.0, while wasMantleJob and lastTransitionStart start at false and 0.
         */
        private double lastTime = -1.0;

        private ChainState(Vec3[] points) {
            this.points = points;
            this.velocities = new Vec3[points.length];
            zeroVelocities();
            this.wasMantleJob = false;
            this.lastTransitionStart = 0;
        }

        private void zeroVelocities() {
            // Reallocates when points has been replaced by an array of a different length, then
            // fills every slot, so the two arrays line up again and no velocity is null.
            if (velocities == null || velocities.length != points.length) velocities = new Vec3[points.length];
            for (int i = 0; i < velocities.length; i++) velocities[i] = Vec3.f_82478_;
        }
    }
}
