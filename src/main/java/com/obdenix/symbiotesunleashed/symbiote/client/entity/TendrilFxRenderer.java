/*
 * Draws tendril effect entities as textured tubes along a spline, and separately draws a fixed
 * "mantle" of strands on armor stands. The armor-stand path turns a variant id into a set of
 * strand slots. It builds each strand once against a stationary sample stand, converts it into the
 * stand's model space, and caches the result per stand UUID until the stand's level, species,
 * position or yaw changes. Per-tendril motion state lives in static UUID-keyed maps shared by
 * every render. Culling limits tendrils to 96 blocks and tests a padded root-to-tip box against
 * the frustum.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import dev.obdelor.blockytendrils.BrightTextures;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {

    /**
     * Mutable holder whose fields are not final, so one instance is updated in place rather than
     * replaced.
     */
    private static final class GrabGrowthState {
        float strength;
        float lastSample;

        GrabGrowthState(float strength, float lastSample) {
            this.strength = strength;
            this.lastSample = lastSample;
        }
    }

    /**
     * Immutable snapshot of a route and its timing fields. List.copyOf makes the stored route
     * unmodifiable and detached from the caller's list, and it throws if the list or any point is
     * null.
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

        private VisualRouteState(Level level, int ownerId, Vec3 origin, Vec3 target, List<Vec3> route, int tick,
                int mode, int jobStart, int transitionStart, int retractStart, boolean active) {
            this.level = level;
            this.ownerId = ownerId;
            this.origin = origin;
            this.target = target;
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
     * The lastRaw field starts equal to the initial position, and measuredTargetVelocity starts at
     * Vec3.f_82478_ until something overwrites it.
     */
    private static final class TargetState {
        private Vec3 position;
        private Vec3 velocity;
        private Vec3 measuredTargetVelocity = Vec3.f_82478_;
        private Vec3 lastRaw;
        private double lastTime;
        private int lastTransitionStart;
        private int lastRetractStart;

        private TargetState(Vec3 position, Vec3 velocity, double lastTime, int transition, int retract) {
            this.position = position;
            this.velocity = velocity;
            lastRaw = position;
            this.lastTime = lastTime;
            lastTransitionStart = transition;
            lastRetractStart = retract;
        }
    }

    /**
     * After construction the velocities array always has the same length as points, and every
     * entry is Vec3.f_82478_.
     */
    private static final class ChainState {
        private Vec3[] points;
        private Vec3[] velocities;
        private boolean wasMantleJob;
        private int lastTransitionStart;
        private double lastTime = -1.0;

        private ChainState(Vec3[] points) {
            this.points = points;
            velocities = new Vec3[points.length];
            zeroVelocities();
            wasMantleJob = false;
            lastTransitionStart = 0;
        }

        /**
         * The array is reallocated when it is missing or its length differs from points, so this
         * is safe to call after points is swapped for an array of another length. The loop then
         * overwrites every entry, and a null points array throws.
         */
        private void zeroVelocities() {
            if (velocities == null || velocities.length != points.length) {
                velocities = new Vec3[points.length];
            }
            for (int i = 0; i < velocities.length; i++) {
                velocities[i] = Vec3.f_82478_;
            }
        }
    }

    private static final SymbioteVariant[] VARIANTS_BY_ORDINAL = SymbioteVariant.values();
    /**
     * Keyed by armor stand UUID and shared by every call, so one stand's mantle is built once and
     * reused across frames.
     */
    private static final Map<UUID, FrozenMantle> FROZEN_STAND_MANTLES = new HashMap<>();
    private static final double PLAYER_FORWARD_VIEW_CLEARANCE = 1.5;
    private static final int SPLINE_POINTS = 32;
    private static final int RING_SIDES = 8;
    private static final int CHAIN_POINTS = 14;
    private static final int CHAIN_RELAX = 3;
    private static final float RADIUS_ROOT = 0.17F;
    private static final float RADIUS_TIP = 0.024F;
    private static final float MID_BULGE_ADD = 0.045F;
    private static final float TIP_SQUEEZE = 0.78F;
    private static final float WHIP_EXTEND_END = 0.15F;
    private static final float WHIP_APEX_END = 0.25F;
    private static final float WHIP_OVERSHOOT = 1.35F;
    private static final float GRAB_THICKEN_TICKS = 5.0F;
    private static final float GRAB_RELAX_TICKS = 8.0F;
    private static final float GRAB_TAPER_START = 0.32F;
    private static final float GRAB_TAPER_FULL = 0.72F;
    private static final float MANTLE_ROOT_BACK = 0.02F;
    private static final float MANTLE_ROOT_SIDE = 0.22F;
    private static final float MANTLE_ROOT_HEIGHT = 1.27F;
    private static final float MANTLE_ARC_BACK = 0.97F;
    private static final float MANTLE_ARC_LIFT = 0.58F;
    private static final float MANTLE_ARC2_BACK = 0.22F;
    private static final float MANTLE_ARC2_LIFT = 0.64F;

    private record FrozenStrand(TendrilFxEntity visual, Vec3[] modelPoints) {}

    private record FrozenMantle(Object world, String species, Vec3 position, float yaw, List<FrozenStrand> strands) {}

    public static boolean renderFrozenArmorStandMantle(PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            ArmorStandArmorModel model,
            ArmorStand stand,
            String variantId) {
        // An unknown id or a removed placeholder variant draws nothing and returns false.
        SymbioteVariant variant = SymbioteVariant.byId(variantId);
        if (variant == null || variant.isRemovedPlaceholder()) return false;
        // Once the cache holds more than 192 stands it is emptied entirely rather than trimmed.
        // Every stand then rebuilds on its next render, which keeps the map bounded.
        if (FROZEN_STAND_MANTLES.size() > 192) FROZEN_STAND_MANTLES.clear();

        // The position check compares a squared distance, so 0.0001 means moving more than 0.01
        // blocks. The yaw difference goes through Mth.m_14177_ before the 0.05 test, and the yaw
        // read here is reused for the rebuild.
        float yaw = stand.f_20883_;
        FrozenMantle mantle = FROZEN_STAND_MANTLES.get(stand.m_20148_());
        // Rebuild the cached mantle when the stand changed level, species, position or heading.
        if (mantle == null || mantle.world != stand.m_9236_()
                || !mantle.species.equals(variantId)
                || mantle.position.m_82557_(stand.m_20182_()) > 0.0001
                || Math.abs(Mth.m_14177_(mantle.yaw - yaw)) > 0.05f) {
            mantle = makeFrozenMantle(stand, variant, yaw);
            FROZEN_STAND_MANTLES.put(stand.m_20148_(), mantle);
        }

        // The texture comes from the variant's tendril texture id, mapped through tex and then
        // BrightTextures.select.
        ResourceLocation textureLocation = BrightTextures.select(tex(variant.tendrilTextureId()));
        VertexConsumer vertex = buffers.m_6299_(RenderType.m_110473_(textureLocation));
        poseStack.m_85836_();
        // The finally block pairs m_85849_ with the m_85836_ above, even if a strand render
        // throws.
        try {
            // Enter the model's body-part coordinate space.
            model.f_102810_.m_104299_(poseStack);
            PoseStack.Pose pose = poseStack.m_85850_();
            for (FrozenStrand strand : mantle.strands) {
                // Every strand shares one vertex consumer, one pose and the same fixed colour and
                // numeric arguments, so the whole mantle goes through a single render type.
                renderTube(
                        strand.visual, strand.modelPoints, vertex, pose,
                        packedLight, OverlayTexture.f_118083_,
                        new int[]{255, 255, 255}, 1.0f, 0.0f, 0.0, false);
            }
        } finally { poseStack.m_85849_(); }
        return true;
    }

    /**
     * Slot lists come first from specific variants, then from the mob phenotype, with slots 4 to 7
     * as the fallback. Yaw gives the right and back axes: yaw 0 gives right (1,0,0) and back
     * (0,0,-1), and yaw 90 gives right (0,0,1) and back (1,0,0).
     */
    private static FrozenMantle makeFrozenMantle(ArmorStand stand,
                                                 SymbioteVariant variant,
                                                 float yaw) {
        int[] slots;
        switch (variant) {
            case ALL_BLACK -> slots = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
            case VHARAXIS, PRAETYR -> slots = new int[] {0, 1, 2, 3, 4, 5};
            case FAESARAL -> slots = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
            case LUXUMBRA -> slots = new int[] {4, 5, 6, 7, 8, 9, 10, 11};
            case VAELTHORN, AGENT, GUARDIAN -> slots = new int[] {4, 5, 6, 7};
            default -> {
                slots = switch (variant.mobPhenotype()) {
                case PREDATOR -> new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
                case ROYAL, NEGATIVE -> new int[] {4, 5, 6, 7, 8, 9};
                default -> new int[] {4, 5, 6, 7};
                };
            }
        }
        double rad = Math.toRadians(yaw);
        Vec3 right = new Vec3(Math.cos(rad), 0.0, Math.sin(rad));
        Vec3 back = new Vec3(Math.sin(rad), 0.0, -Math.cos(rad));
        // A fresh stand copies the real stand's position into both its current and f_19790_ to
        // f_19792_ fields, and the yaw into every rotation field. Sampling therefore never reads
        // the real stand's motion.
        ArmorStand sampleStand = new ArmorStand(EntityType.f_20529_, stand.m_9236_());
        sampleStand.m_6034_(stand.m_20185_(), stand.m_20186_(), stand.m_20189_());
        sampleStand.f_19790_ = sampleStand.m_20185_();
        sampleStand.f_19791_ = sampleStand.m_20186_();
        sampleStand.f_19792_ = sampleStand.m_20189_();
        sampleStand.m_146922_(yaw);
        sampleStand.f_19859_ = yaw;
        sampleStand.f_20883_ = yaw;
        sampleStand.f_20884_ = yaw;
        sampleStand.f_19797_ = 0;
        // The scale is never above 1: a height of 1.8 or less gives 1.0, and a height of 3.6 gives
        // 0.5.
        double bodyScale = 1.8 / Math.max(1.8, sampleStand.m_20206_());
        List<FrozenStrand> strands = new ArrayList<>(slots.length);
        for (int slot : slots) {
            TendrilFxEntity tendril = new TendrilFxEntity(ModEntities.TENDRIL_FX.get(), stand.m_9236_());
            // The UUID is derived from the stand UUID, variant id and slot, so a rebuild recreates
            // identical ids for the same strand.
            tendril.m_20084_(UUID.nameUUIDFromBytes(("vial-exhibit:" + stand.m_20148_() + ":" + variant.id() + ":" + slot).getBytes(StandardCharsets.UTF_8)));
            tendril.setOwner(sampleStand);
            // Each strand gets a distinct value of 1_800_000 plus its slot.
            tendril.m_20234_(1_800_000 + slot);
            tendril.m_6034_(sampleStand.m_20185_(), sampleStand.m_20186_() + 1.0, sampleStand.m_20189_());
            tendril.setVisualVariantOrdinal(variant.ordinal());
            tendril.setMode(3);
            tendril.setLifetime(536870911);
            tendril.setUseBackOrigin(true);
            tendril.setMantleSlot(slot);
            // The sign alternates, negative for even slots and positive for odd ones, and the
            // magnitude depends on the slot band. For example, slot 0 gives -0.82, slot 3 gives
            // 0.40, slot 5 gives 0.92, slot 6 gives -0.58 and slot 11 gives 0.58.
            tendril.setHoverBaseAngle((float) ((slot % 2 == 0 ? -1.0 : 1.0) * (slot < 2 ? 0.82 : slot < 4 ? 0.40 : slot < 6 ? 0.92 : 0.58)));
            tendril.setGirth(variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? 0.58f : 1.25f);
            tendril.setThick(false);
            // Slots 8 and up use 0.38, slots below 4 use 0.34, and the rest use 0.29. The second
            // argument is always 0.65.
            tendril.setArc(slot >= 8 ? 0.38f : (slot < 4 ? 0.34f : 0.29f), 0.65f);
            // The fixed value means every rebuild samples the same state rather than depending on
            // when the cache was refilled.
            tendril.f_19797_ = 56;
            // Origin, rest target and spline are all evaluated at partial tick 0 against the
            // sample stand.
            Vec3 origin = resolveOrigin(tendril, sampleStand, 0.0f);
            Vec3 target = tendril.getMantleRestTarget(sampleStand, 0.0f);
            Vec3[] spline = buildDesiredSpline(tendril, origin, target, sampleStand, 0.0f);
            Vec3[] modelPoints = new Vec3[spline.length];
            // Convert world-space spline points into the stand's model space.
            for (int i = 0; i < spline.length; i++) {
                Vec3 offset = spline[i].m_82546_(stand.m_20182_());
                // X is the negated projection on right, Y is 1.5 minus the scaled height above the
                // stand's feet, and Z is the projection on back. A point 1.0 above the feet with
                // bodyScale 1 lands at Y 0.5.
                modelPoints[i] = new Vec3(
                        -offset.m_82526_(right),
                        1.5 - offset.f_82480_ * bodyScale,
                        offset.m_82526_(back));
            }
            strands.add(new FrozenStrand(tendril, modelPoints));
        }
        // The stored level, id, position and yaw are exactly what the rebuild check compares. The
        // strand list is copied into an unmodifiable list.
        return new FrozenMantle(stand.m_9236_(), variant.id(), stand.m_20182_(), yaw, List.copyOf(strands));
    }

    private static final ResourceLocation TEX_GUARDIAN = tex("guardian");
    private static final ResourceLocation TEX_PREDATOR = tex("predator");
    private static final ResourceLocation TEX_NANO_METAL = new ResourceLocation("symbiotesunleashed",
            "textures/entity/nano_tentacle_metal.png");
    private static final ResourceLocation TEX_LUXUMBRA_CARAPACE = new ResourceLocation("symbiotesunleashed",
            "textures/entity/luxumbra_carapace_plate.png");
    /**
     * Static UUID-keyed maps shared by every tendril render, so state outlives any single frame.
     */
    private static final Map<UUID, ChainState> CHAIN_CACHE = new HashMap<>();
    private static final Map<UUID, TargetState> TARGET_CACHE = new HashMap<>();
    private static final Map<UUID, VisualRouteState> VISUAL_ROUTE_CACHE = new HashMap<>();
    private static final Map<UUID, GrabGrowthState> GRAB_GROWTH_CACHE = new HashMap<>();
    private static final Map<UUID, ReachGrowthState> REACH_GROWTH_CACHE = new HashMap<>();
    /**
     * These are squared distances: about 0.35 blocks for the idle value and 0.2 blocks for the
     * active one.
     */
    private static final double IDLE_ROUTE_MOVE_SQR = 0.12249999999999998;
    private static final double ACTIVE_ROUTE_MOVE_SQR = 0.04000000000000001;

    private static final class ReachGrowthState {
        double visibleLength;
        double time;
        int jobStart;
        int mode;

        ReachGrowthState(double length, double now, int jobStart, int mode) {
            visibleLength = length;
            time = now;
            this.jobStart = jobStart;
            this.mode = mode;
        }
    }

    public TendrilFxRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    /**
     * A tendril with no owner falls back to the base test. Otherwise the owner's distance from the
     * given point is compared squared against 96 squared, which avoids a square root.
     */
    @Override
    public boolean m_5523_(TendrilFxEntity t, Frustum f, double x, double y, double z) {
        Entity owner = t.getOwner();
        if (owner == null) return super.m_5523_(t, f, x, y, z);
        double dx = owner.m_20185_() - x;
        double dy = owner.m_20186_() - y;
        double dz = owner.m_20189_() - z;
        if (dx * dx + dy * dy + dz * dz > 96.0 * 96.0) return false;
        // The root is placed at 55% of the owner's height.
        Vec3 start = owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.55, 0.0);
        Entity target = t.getTarget();
        Vec3 end;
        // The end point is picked in order: the target's mid-height, then 1.8 below the owner for
        // the elytra boost case, then the mantle rest target for mode 3 without a mantle job, and
        // finally the stored target position.
        if (target != null) {
            end = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        } else if (isElytraAirBoostTendril(t, owner)) {
            end = owner.m_20182_().m_82520_(0.0, -1.8, 0.0);
        } else if (t.getMode() == 3 && !t.hasMantleJob()) {
            end = t.getMantleRestTarget(owner, 0.0f);
        } else {
            end = t.getTargetPos();
        }
        // The spline bows away from the straight root-to-tip line, so the
        // endpoint box is padded generously.
        AABB bounds = new AABB(start, end).m_82400_(2.25);
        // Returns the frustum test on the padded box, so a tendril is drawn whenever any part of
        // that box can be seen.
        return f.m_113029_(bounds);
    }

}
