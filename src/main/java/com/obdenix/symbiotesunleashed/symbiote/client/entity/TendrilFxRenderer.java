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
import com.obdenix.symbiotesunleashed.api.AddonTendrilVisualRegistry;
import com.obdenix.symbiotesunleashed.api.ExtraVisualsGrabContactApi;
import com.obdenix.symbiotesunleashed.client.ApexClientCache;
import com.obdenix.symbiotesunleashed.client.BiohazardClientCache;
import com.obdenix.symbiotesunleashed.client.JuggernautClientCache;
import com.obdenix.symbiotesunleashed.client.MaeveClientCache;
import com.obdenix.symbiotesunleashed.client.MirraClientCache;
import com.obdenix.symbiotesunleashed.client.NatureAdaptationVisuals;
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
import com.obdenix.symbiotesunleashed.client.SymbioteRenderClientCache;
import com.obdenix.symbiotesunleashed.client.TenacityClientCache;
import com.obdenix.symbiotesunleashed.client.VaelthornAdaptationClientCache;
import com.obdenix.symbiotesunleashed.client.VaelthornAdaptiveTextures;
import com.obdenix.symbiotesunleashed.client.VesperaClientCache;
import com.obdenix.symbiotesunleashed.client.VexrenClientCache;
import com.obdenix.symbiotesunleashed.client.VharaxisClientCache;
import com.obdenix.symbiotesunleashed.client.ViridianAdaptiveTextures;
import com.obdenix.symbiotesunleashed.client.ViridianClientCache;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import dev.obdelor.blockytendrils.BlockyShape;
import dev.obdelor.blockytendrils.BrightTextures;
import dev.obdelor.blockytendrils.RenderOptions;
import dev.obdelor.blockytendrils.SegmentSurface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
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
        /**
         * points and velocities are parallel arrays indexed by chain position; zeroVelocities
         * keeps their lengths equal.
         */
        private Vec3[] points;
        private Vec3[] velocities;
        private boolean wasMantleJob;
        private int lastTransitionStart;
        /**
         * Starts at -1.0, while wasMantleJob and lastTransitionStart start at false and 0.
         */
        private double lastTime = -1.0;

        /**
         * The given array is stored without copying, so the state and the caller share it; every
         * velocity starts at zero.
         */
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

    /**
     * Cached once so the visual variant ordinal read from the tendril can be looked up without
     * allocating; the ordinal is bounds-checked before use because it may be out of range.
     */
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

    /**
     * Used in place of BrightTextures.select for nano-suit tentacles, which also get a fixed grey
     * tint instead of tint(tendril).
     */
    private static final ResourceLocation TEX_NANO_METAL = new ResourceLocation("symbiotesunleashed",
            "textures/entity/nano_tentacle_metal.png");
    /**
     * The only texture bound here, used by the carapace plates; the other helpers draw into
     * whatever consumer the caller passes.
     */
    private static final ResourceLocation TEX_LUXUMBRA_CARAPACE = new ResourceLocation("symbiotesunleashed",
            "textures/entity/luxumbra_carapace_plate.png");
    /**
     * Static UUID-keyed maps shared by every tendril render, so state outlives any single frame.
     */
    private static final Map<UUID, ChainState> CHAIN_CACHE = new HashMap<>();
    /**
     * Spring state per tendril, keyed by entity UUID and shared by every renderer instance; it is
     * wiped wholesale above 512 entries, after which each tendril simply reseeds from its raw
     * target.
     */
    private static final Map<UUID, TargetState> TARGET_CACHE = new HashMap<>();
    /**
     * Last pathed route per tendril UUID, cleared wholesale past 512 entries like the target
     * cache.
     */
    private static final Map<UUID, VisualRouteState> VISUAL_ROUTE_CACHE = new HashMap<>();
    // Per-tendril grab growth, sampled in render time so thickness eases in and out between frames.
    private static final Map<UUID, GrabGrowthState> GRAB_GROWTH_CACHE = new HashMap<>();
    /**
     * An entry is removed as soon as its tendril is in a mode with no reach, and the whole map is
     * cleared above 1024 entries.
     */
    private static final Map<UUID, ReachGrowthState> REACH_GROWTH_CACHE = new HashMap<>();
    /**
     * These are squared distances: about 0.35 blocks for the idle value and 0.2 blocks for the
     * active one.
     */
    private static final double IDLE_ROUTE_MOVE_SQR = 0.12249999999999998;
    private static final double ACTIVE_ROUTE_MOVE_SQR = 0.04000000000000001;

    /**
     * visibleLength is how much of the spline is shown, and time is the tick plus partial when it
     * last advanced. jobStart and mode identify the reach, and a change in either restarts growth.
     */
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

    /*
     * Draws a tendril effect entity as a textured tube running from an owner-side origin to a target
     * point. The overridden entry point first picks the origin: an addon socket, or the default origin
     * with per-variant living-armor and Vaelthorn offsets. It then builds a spline to the target and
     * passes the points through a fixed chain of pathing, motion, containment and surface steps.
     * Finally it converts the points to entity-local space and draws them with a chosen texture, tint
     * and overlay. For the local player, living-armor state comes from SymbioteClientState; for every
     * other player it comes from SymbioteRenderClientCache, keyed by UUID.
     */
    /**
     * Holds no instance state of its own, so every per-frame value is derived from the tendril, its
     * owner and the client caches on each call.
     */
    /**
     * The order of the point transforms matters, because each step works on the previous step's
     * output: spline, resample, bend, length lifecycle, chain motion, glass clamp, body avoidance,
     * surface constraint, long-reach growth, then grip pinning.
     */
    @Override
    public void m_7392_(TendrilFxEntity tendril, float yaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int light) {
        if (tendril.f_19797_ < 1) {
            return;
        }
        Entity owner = tendril.getOwner();
        // An owner id above zero whose entity is not resolvable on the client skips drawing
        // entirely; an id of zero or less lets an ownerless tendril render with owner left null.
        if (owner == null && tendril.getOwnerId() > 0) {
            return;
        }

        Vec3 entityPosition = lerpPos(tendril, partialTick);
        // Only player owners can use an addon socket; a null result falls back to resolveOrigin.
        Vec3 addonSocket = owner instanceof Player player
                ? resolveAddonSocket(tendril, player, partialTick) : null;
        Vec3 origin = addonSocket != null
                ? addonSocket
                : resolveOrigin(tendril, owner, partialTick);
        // The living-armor and Vaelthorn offsets apply only to the default origin, and never to
        // forward-leap, dash, building-place or elytra-boost tendrils.
        if (owner instanceof Player player
                && addonSocket == null
                && !isForwardLeapPullTendril(tendril, owner)
                && !isDashPushOffTendril(tendril, owner)
                && !isBuildingPlaceTendril(tendril, owner)
                && !isElytraAirBoostTendril(tendril, owner)) {
            origin = adjustLivingArmorBackAttachment(origin, player, partialTick);
            if (isVaelthornVisual(tendril)) {
                origin = shiftVaelthornOriginSlightlyForward(origin, owner, partialTick);
            }
        }
        Vec3 target = resolveTarget(tendril, owner, partialTick, origin);
        if (owner != null) {
            // The clamp runs before smoothing, so smoothTarget always receives an already clamped
            // endpoint.
            target = TendrilPathing.clampEndpoint(owner, target);
        }
        if (!isElytraAirBoostTendril(tendril, owner)) {
            target = smoothTarget(tendril, target, origin, partialTick);
        }

        // Near-invisible tendrils return before any spline work is done.
        float alpha = alpha(tendril, partialTick);
        if (alpha <= 0.01f) {
            return;
        }
        boolean freeCrawler = isFreeSymbioteCrawlerTendril(tendril, owner);

        Vec3[] desired = buildDesiredSpline(tendril, origin, target, owner, partialTick);
        if (freeCrawler) {
            // Free crawler splines are resampled to exactly 20 points, and the same freeCrawler
            // flag is later passed to renderTube.
            desired = resample(desired, 20);
        }
        if (owner != null && !isElytraAirBoostTendril(tendril, owner)) {
            if (owner instanceof Player) {
                // Player owners bend along a cached route between origin and target, while other
                // owners bend with the plain bendSpline call.
                List<Vec3> route = cachedVisualRoute(tendril, owner, origin, target);
                desired = TendrilPathing.bendSplineWithRoute(owner, desired, origin, target, route);
            } else {
                desired = TendrilPathing.bendSpline(owner, desired, origin, target);
            }
        }
        desired = applyMantleLengthLifecycle(tendril, desired, origin, partialTick);
        Vec3[] points = applyChainMotion(tendril, desired, owner, partialTick);
        // Every point is clamped individually, so a tendril owned by a glass-contained mass stays
        // inside its container even after chain motion.
        if (owner instanceof SymbioteMassEntity glassMass && glassMass.isGlassContained()) {
            for (int i = 0; i < points.length; i++) {
                points[i] = glassMass.clampGlassContainmentPoint(points[i]);
            }
        }
        // Body avoidance applies only to mode 3 tendrils that are not retracting and have an
        // f_19797_ of at least 16; players with a mantle job are additionally routed around the
        // forward view.
        if (owner != null
                && tendril.getMode() == 3
                && !tendril.isRetracting()
                && tendril.f_19797_ >= 16) {
            points = keepOutsideOwnerBody(tendril, points, owner, partialTick);
            if (owner instanceof Player && tendril.hasMantleJob()) {
                points = routeActiveJobAroundForwardView(tendril, points, owner, partialTick);
            }
        }
        if (owner != null && !isElytraAirBoostTendril(tendril, owner)) {
            // Surface constraints run after body avoidance, so the avoidance step cannot push
            // points back into surfaces; elytra-boost tendrils skip this step, as they skip
            // bending and smoothing.
            points = TendrilPathing.constrainToSurfaces(owner, points);
        }
        points = applyLongReachGrowth(tendril, points, owner, partialTick);

        ExtraVisualsGrabAttachment.GripContact grip =
                ExtraVisualsGrabAttachment.findContact(tendril, owner, points, partialTick);
        // Pinning only happens when a contact was found and pinTipWhenReached reports that the tip
        // reached it; later, only that case emits the grip event.
        boolean gripAttached = grip != null && ExtraVisualsGrabAttachment.pinTipWhenReached(points, grip);

        Vec3[] local = new Vec3[points.length];
        for (int i = 0; i < points.length; i++) {
            // Vertices are written relative to the interpolated entity position, while origin and
            // target stay in world space for the distance check below.
            local[i] = points[i].m_82546_(entityPosition);
        }

        RenderOptions.refresh();
        boolean praetyrCamouflage = owner instanceof Player p
                && p.m_21023_(ModEffects.PRAETYR_CAMOUFLAGE.get());
        if (praetyrCamouflage) {
            // Camouflaged tendrils are only drawn, faintly, for their own player.
            Player localPlayer = Minecraft.m_91087_().f_91074_;
            if (localPlayer == null
                    || owner == null
                    || !localPlayer.m_20148_().equals(owner.m_20148_())) {
                return;
            }
            // With the factor 0.18, a starting alpha of 0.5 becomes 0.09; any alpha below about
            // 0.0556 falls under the 0.01 cutoff and is not drawn.
            alpha *= 0.18f;
            if (alpha <= 0.01f) {
                return;
            }
        }

        ResourceLocation nativeTexture = m_5478_(tendril);
        ResourceLocation texture = tendril.isNanoSuitTentacle() ? TEX_NANO_METAL
                : BrightTextures.select(nativeTexture);
        int[] color = tendril.isNanoSuitTentacle() ? new int[]{118, 122, 128} : tint(tendril);
        if (!tendril.isNanoSuitTentacle() && owner instanceof Player player) {
            int vo = tendril.getVisualVariantOrdinal();
            if (vo >= 0 && vo < VARIANTS_BY_ORDINAL.length) {
                SymbioteVariant variant = VARIANTS_BY_ORDINAL[vo];
                // Nature subclasses other than Vaelthorn, Praetyr and Viridian take a per-player
                // tint, unpacked from 0xRRGGBB; for example 0x3A7F2C becomes {58, 127, 44}.
                if (variant.isNatureSubclass()
                        && variant != SymbioteVariant.VAELTHORN
                        && variant != SymbioteVariant.PRAETYR
                        && variant != SymbioteVariant.VIRIDIAN) {
                    int natureTint = NatureAdaptationVisuals.tint(player.m_20148_());
                    color = new int[]{(natureTint >> 16) & 0xFF, (natureTint >> 8) & 0xFF, natureTint & 0xFF};
                }
            }
        }

        // Only a SymbioteMassEntity owner supplies bleach progress; a value at or below 0.001
        // keeps the default overlay instead of building one.
        float bleach = owner instanceof SymbioteMassEntity glassBleachSource
                ? glassBleachSource.getBleachProgress() : 0f;
        int bleachOverlay = bleach > 0.001f
                ? OverlayTexture.m_118093_(OverlayTexture.m_118088_(bleach),
                        OverlayTexture.m_118096_(false))
                : OverlayTexture.f_118083_;

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110473_(texture));
        Vec3 camera = this.f_114476_.f_114358_.m_90583_();
        double lx = origin.f_82479_ - camera.f_82479_;
        double ly = origin.f_82480_ - camera.f_82480_;
        double lz = origin.f_82481_ - camera.f_82481_;
        double tx = target.f_82479_ - camera.f_82479_;
        double ty = target.f_82480_ - camera.f_82480_;
        double tz = target.f_82481_ - camera.f_82481_;
        // The squared camera distance uses whichever tendril end is closer, so a long tendril
        // reaching toward the camera counts as near even when its origin is far away.
        double visualDistanceSqr = Math.min(lx * lx + ly * ly + lz * lz, tx * tx + ty * ty + tz * tz);
        renderTube(tendril, local, vc, poseStack.m_85850_(), light, bleachOverlay,
                color, alpha, partialTick, visualDistanceSqr, freeCrawler);
        if (gripAttached) {
            // The grab event fires only when the wrap target resolves to a LivingEntity in the
            // tendril's level; the grip fields are forwarded unchanged.
            Entity grabbed = tendril.m_9236_().m_6815_(tendril.getWrapTarget());
            if (grabbed instanceof net.minecraft.world.entity.LivingEntity livingGrabbed) {
                ExtraVisualsGrabContactApi.emit(new ExtraVisualsGrabContactApi.GripContactRenderEvent(
                        tendril, livingGrabbed, grip.surface(), grip.tip(), grip.normal(),
                        grip.tangent(), grip.bitangent(), grip.spread(), entityPosition,
                        poseStack, buffers, light, alpha, partialTick));
            }
        }

        // Carapace and tip blade are drawn after the tube and use the same local points; Vaelthorn
        // drips use the world-space points instead.
        if (isLuxumbraVisual(tendril)) {
            renderLuxumbraCarapace(tendril, local, poseStack.m_85850_(), buffers,
                    light, bleachOverlay, alpha, partialTick);
        }
        if (isVaelthornVisual(tendril)) {
            VaelthornTipBladeRenderer.render(tendril, local, poseStack.m_85850_(), buffers,
                    light, alpha, partialTick);
            VaelthornTipBladeRenderer.maybeDrip(tendril, points, partialTick);
        }
        super.m_7392_(tendril, yaw, partialTick, poseStack, buffers, light);
    }

    /**
     * Returns the active living-armor variant id for the owner, or null when the owner is null or
     * living armor is inactive; the local player is read from client state, everyone else from the
     * render cache.
     */
    private static String addonLivingArmorId(Player owner) {
        if (owner == null) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        boolean isLocal = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(owner.m_20148_());
        boolean active = isLocal
                ? SymbioteClientState.isLivingArmorActive()
                : SymbioteRenderClientCache.isLivingArmorActive(owner.m_20148_());
        if (!active) {
            return null;
        }
        return isLocal ? SymbioteClientState.getVariantId()
                : SymbioteRenderClientCache.getVariantId(owner.m_20148_());
    }

    /**
     * Only back-origin tendrils that are not nano-suit tentacles can use an addon socket. In mode
     * 3, passive defense arms pass the low three bits of the mantle mood (0 to 7) and other arms
     * pass their mantle slot. Other modes pass the hover base angle rounded to the nearest whole
     * number, so 44.6 becomes 45.
     */
    private static Vec3 resolveAddonSocket(TendrilFxEntity tendril, Player owner, float partial) {
        if (tendril == null || !tendril.usesBackOrigin() || tendril.isNanoSuitTentacle()) {
            return null;
        }
        String variantId = addonLivingArmorId(owner);
        if (variantId == null) {
            return null;
        }
        int slotOrAngle;
        if (tendril.getMode() == 3) {
            slotOrAngle = tendril.isPassiveDefenseArm()
                    ? (tendril.getMantleMood() & 0x7) : tendril.getMantleSlot();
        } else {
            slotOrAngle = Math.round(tendril.getHoverBaseAngle());
        }
        return AddonTendrilVisualRegistry.resolve(variantId, owner, slotOrAngle, partial);
    }

    /**
     * Applies a per-variant offset to the origin: up is added to y, and back is applied along the
     * body yaw by shiftForward. Variants without a table entry and no matching phenotype return
     * the origin unchanged.
     */
    private static Vec3 adjustLivingArmorBackAttachment(Vec3 origin, Player owner, float partial) {
        if (origin == null || owner == null) {
            return origin;
        }
        Minecraft mc = Minecraft.m_91087_();
        boolean isLocal = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(owner.m_20148_());
        String variantId = isLocal
                ? SymbioteClientState.getVariantId()
                : SymbioteRenderClientCache.getVariantId(owner.m_20148_());
        boolean active = isLocal
                ? SymbioteClientState.isLivingArmorActive()
                : SymbioteRenderClientCache.isLivingArmorActive(owner.m_20148_());
        if (!active || variantId == null || variantId.isBlank()) {
            return origin;
        }
        // Guardian-family, voidborn and agent origins are left as they are, while praetyr gets
        // only a 0.05 horizontal shift.
        if (SymbioteRenderClientCache.isGuardianFamilyVariant(variantId)
                || "voidborn".equals(variantId)
                || "praetyr".equals(variantId)
                || "agent".equals(variantId)) {
            if ("praetyr".equals(variantId)) {
                return shiftForward(origin, owner, partial, 0.0, 0.05);
            }
            return origin;
        }

        double up;
        double back;
        // The prefix check matches compound ids that begin with "hybrid|" as well as the plain
        // "hybrid" id.
        if ("hybrid".equals(variantId) || variantId.startsWith("hybrid|")) {
            up = 0.090;
            back = 0.115;
        } else if ("all_black".equals(variantId)) {
            up = 0.055;
            back = 0.080;
        } else if ("vespera".equals(variantId)) {
            up = 0.065;
            back = 0.090;
        } else if ("orryx".equals(variantId)) {
            up = 0.035;
            back = 0.070;
        } else if ("maul".equals(variantId)) {
            up = 0.070;
            back = 0.090;
        } else if ("cyanide".equals(variantId)) {
            up = 0.095;
            back = 0.120;
        } else if (SymbioteRenderClientCache.isFullBodyLivingArmorVariant(variantId)) {
            // For full-body variants, an unknown id (null variant) or a phenotype that is neither
            // ROYAL nor PREDATOR falls through to the default 0.075 up and 0.090 back.
            SymbioteVariant variant = SymbioteVariant.byId(variantId);
            if (variant != null
                    && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL) {
                up = -0.025;
                back = 0.115;
            } else if (variant != null
                    && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
                up = 0.095;
                back = 0.130;
            } else {
                up = 0.075;
                back = 0.090;
            }
        } else {
            // For other variants, only PREDATOR and ROYAL phenotypes are shifted; an unknown id or
            // any other phenotype keeps the origin.
            SymbioteVariant variant = SymbioteVariant.byId(variantId);
            if (variant == null) {
                return origin;
            }
            if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
                up = 0.0;
                back = 0.075;
            } else if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL) {
                up = -0.045;
                back = 0.055;
            } else {
                return origin;
            }
        }

        return shiftForward(origin, owner, partial, up, back);
    }

    /**
     * Adds (-sin(yaw)·back, up, cos(yaw)·back). At yaw 0 with back 0.1 and up 0.05, the origin
     * moves +0.1 on z and +0.05 on y; at yaw 90, it moves -0.1 on x.
     */
    private static Vec3 shiftForward(Vec3 origin, Player owner, float partial, double up, double back) {
        float bodyYaw = Mth.m_14189_(partial, owner.f_20884_, owner.f_20883_);
        double yawRad = Math.toRadians(bodyYaw);
        return origin.m_82520_(-Math.sin(yawRad) * back, up, Math.cos(yawRad) * back);
    }

    private static Vec3 shiftVaelthornOriginSlightlyForward(Vec3 origin, Entity owner, float partial) {
        if (origin == null || owner == null) {
            return origin;
        }
        // Moves the origin a small step along the body's facing direction.
        final double forwardNudge = -0.055;
        // Living owners take their yaw from their body yaw fields; any other entity uses its
        // rotation fields instead.
        float bodyYaw = owner instanceof net.minecraft.world.entity.LivingEntity living
                ? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
                : Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_());
        double yawRad = Math.toRadians(bodyYaw);
        // Scaling this vector by -0.055 adds (-0.055·sin, 0, 0.055·cos), which is the same
        // direction shiftForward uses; at yaw 0 it moves +0.055 on z.
        Vec3 back = new Vec3(Math.sin(yawRad), 0.0, -Math.cos(yawRad));
        return origin.m_82549_(back.m_82490_(forwardNudge));
    }

    /**
     * The local player qualifies when living armor is active and the variant is guardian-family or
     * voidborn, but not agent; other players defer to the render cache's own flag.
     */
    private static boolean usesLivingArmorTendrilReposition(Player owner) {
        if (owner == null) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(owner.m_20148_())) {
            return com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState.isLivingArmorActive()
                    && (com.obdenix.symbiotesunleashed.client.SymbioteRenderClientCache.isGuardianFamilyVariant(
                            com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState.getVariantId())
                    || "voidborn".equals(com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState.getVariantId()))
                    && !"agent".equals(com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState.getVariantId());
        }
        return com.obdenix.symbiotesunleashed.client.SymbioteRenderClientCache.shouldRepositionLivingArmorTendrils(
                owner.m_20148_());
    }

    /**
     * True only when living armor is active with the praetyr variant, read from client state for
     * the local player and from the render cache for others.
     */
    private static boolean usesPraetyrLivingArmorTendrilReposition(Player owner) {
        if (owner == null) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(owner.m_20148_())) {
            return com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState.isLivingArmorActive()
                    && "praetyr".equals(
                            com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState.getVariantId());
        }
        return com.obdenix.symbiotesunleashed.client.SymbioteRenderClientCache.isLivingArmorActive(owner.m_20148_())
                && "praetyr".equals(com.obdenix.symbiotesunleashed.client.SymbioteRenderClientCache.getVariantId(
                        owner.m_20148_()));
    }

    /*
     * Computes the world-space anchor point for a tendril effect on its owner, for use by the tendril
     * entity renderer. The owner position is blended by the partial tick. The method builds a
     * horizontal frame of right, back and front vectors from the owner's body yaw. It then walks an
     * ordered chain of cases, and the first one that matches returns. Every offset is a multiple of
     * the owner's m_20205_() or m_20206_(), sometimes capped by a constant, so anchors scale with the
     * owner.
     */
    /**
     * Renderer for TendrilFxEntity; the origin logic is static and reads only its arguments, so it
     * holds no per-frame state.
     */
    /**
     * Works out the world-space point where a tendril is anchored on its owner.
     */
    private static Vec3 resolveOrigin(TendrilFxEntity tendril, Entity owner, float partial) {
        // With no owner the anchor falls back to the tendril's own interpolated position, so none
        // of the owner-relative frames below are built.
        if (owner == null) return lerpPos(tendril, partial);
        // Each axis passes partial with the owner's stored field and its current coordinate to
        // m_14139_, so the anchor moves smoothly between ticks instead of snapping each tick.
        double ox = Mth.m_14139_(partial, owner.f_19790_, owner.m_20185_());
        double oy = Mth.m_14139_(partial, owner.f_19791_, owner.m_20186_());
        double oz = Mth.m_14139_(partial, owner.f_19792_, owner.m_20189_());
        // The crawler case is checked before usesBackOrigin, so free crawler tendrils always get
        // leg anchors whatever that flag says.
        if (isFreeSymbioteCrawlerTendril(tendril, owner)) {
            SymbioteMassEntity mass = (SymbioteMassEntity) owner;
            SymbioteVariant variant = mass.getVariant();
            // The leg count comes from the variant, so the spacing of anchors around the body
            // changes with the variant.
            int legCount = variant.walkingLegCount();
            float bodyYaw = owner instanceof LivingEntity living ? Mth.m_14189_(partial, living.f_20884_, living.f_20883_) : Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_());
            double yaw = Math.toRadians(bodyYaw);
            // right and back are perpendicular horizontal unit vectors built from the same yaw,
            // and front is back negated, so the frame turns with the body.
            Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
            Vec3 back = new Vec3(Math.sin(yaw), 0.0, -Math.cos(yaw));
            Vec3 front = back.m_82490_(-1.0);
            // The hover base angle is read as a leg index, rounded and bounded by m_14045_ to
            // 0..legCount - 1.
            int leg = Mth.m_14045_(Math.round(tendril.getHoverBaseAngle()), 0, legCount - 1);
            // Legs are spread evenly around a circle, starting a quarter turn back. With 4 legs,
            // leg 0 gives -π/2 (cos 0, sin -1), so outward = -right; leg 1 gives 0, so outward =
            // front.
            double angle = (double) (6.2831855F * leg) / legCount - Math.PI / 2.0;
            Vec3 outward = front.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle)));
            double scale = variant.blobScale();
            // The ring radius grows with blobScale but stops at 1.55. At scale 2 the radius is
            // m_20205_() * 0.15 * 1.55, not * 2.
            double radius = owner.m_20205_() * 0.15 * Math.min(1.55, scale);
            // Height starts at 66% of m_20206_() plus 0.08, and only scales above 1 raise it.
            // Scale 2 adds 0.1; scale 0.8 adds nothing.
            double y = owner.m_20206_() * 0.66 + 0.08 + Math.max(0.0, scale - 1.0) * 0.1;
            return new Vec3(ox, oy + y, oz).m_82549_(outward.m_82490_(radius));
        }
        // Tendrils that do not use the back origin get a plain point at 55% of m_20206_() over the
        // owner's blended position, with no yaw frame.
        if (!tendril.usesBackOrigin()) return new Vec3(ox, oy + owner.m_20206_() * 0.55, oz);
        // The yaw comes from one pair of fields for living owners and another pair for other
        // entities, and is blended by m_14189_.
        float bodyYaw = owner instanceof LivingEntity living
                ? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
                : Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_());
        double yaw = Math.toRadians(bodyYaw);
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        Vec3 back = new Vec3(Math.sin(yaw), 0.0, -Math.cos(yaw));
        Vec3 front = back.m_82490_(-1.0);
        // The special-purpose cases below are checked in this order, and the first match returns,
        // so a tendril matching several predicates takes the earliest one.
        if (isElytraAirBoostTendril(tendril, owner)) {
            // The hover base angle acts as a signed side factor bounded to -1..1. If m_20205_() is
            // 0.6, 0.6 * 0.24 = 0.144 is over the 0.14 cap, so the back offset is 0.14, while the
            // side reach is min(0.23, 0.228) = 0.228 times side.
            double side = Mth.m_14036_(tendril.getHoverBaseAngle(), -1.0F, 1.0F);
            return new Vec3(ox, oy + owner.m_20206_() * 0.34, oz)
                    .m_82549_(back.m_82490_(Math.min(0.14, owner.m_20205_() * 0.24)))
                    .m_82549_(right.m_82490_(side * Math.min(0.23, owner.m_20205_() * 0.38)));
        }
        // Same side-factor scheme as above, but the anchor sits forward of the chest at 47% of
        // m_20206_() rather than behind it.
        if (isBuildingPlaceTendril(tendril, owner) && !isPortalResistanceTendril(tendril, owner)) {
            double side = Mth.m_14036_(tendril.getHoverBaseAngle(), -1.0F, 1.0F);
            return new Vec3(ox, oy + owner.m_20206_() * 0.47, oz)
                    .m_82549_(front.m_82490_(Math.min(0.165, owner.m_20205_() * 0.3)))
                    .m_82549_(right.m_82490_(side * Math.min(0.25, owner.m_20205_() * 0.4)));
        }
        // Nearly the same as the placing case, with slightly different height, forward and side
        // caps.
        if (isForwardLeapPullTendril(tendril, owner)) {
            double side = Mth.m_14036_(tendril.getHoverBaseAngle(), -1.0F, 1.0F);
            return new Vec3(ox, oy + owner.m_20206_() * 0.49, oz)
                    .m_82549_(front.m_82490_(Math.min(0.15, owner.m_20205_() * 0.29)))
                    .m_82549_(right.m_82490_(side * Math.min(0.24, owner.m_20205_() * 0.39)));
        }
        // Here the hover base angle is an angle in radians. It places the anchor on an ellipse
        // around the chest, with a 0.19 width radius along back and a 0.25 width radius along
        // right.
        if (isPortalResistanceTendril(tendril, owner)) {
            float angle = tendril.getHoverBaseAngle();
            double chestY = oy + owner.m_20206_() * 0.49;
            return new Vec3(ox, chestY, oz)
                    .m_82549_(back.m_82490_(Math.cos(angle) * owner.m_20205_() * 0.19))
                    .m_82549_(right.m_82490_(Math.sin(angle) * owner.m_20205_() * 0.25));
        }
        // Same chest-ring placement as the portal case, with a smaller ring of 0.17 width back and
        // 0.24 width to the side.
        if (isDashPushOffTendril(tendril, owner)) {
            float angle = tendril.getHoverBaseAngle();
            double chestY = oy + owner.m_20206_() * 0.49;
            double side = owner.m_20205_() * 0.24;
            double backOffset = owner.m_20205_() * 0.17;
            // An angle of 0 puts the anchor straight behind at backOffset; π/2 puts it fully to
            // the right at side.
            Vec3 chestRing = back.m_82490_(Math.cos(angle) * backOffset)
                    .m_82549_(right.m_82490_(Math.sin(angle) * side));
            return new Vec3(ox, chestY, oz).m_82549_(chestRing);
        }
        // The three armor flags are worked out once and reused by both the mode 3 and non-mode 3
        // branches below; only player owners can set them.
        boolean livingArmor = owner instanceof Player player && usesLivingArmorTendrilReposition(player);
        boolean praetyrLivingArmor = owner instanceof Player player && usesPraetyrLivingArmorTendrilReposition(player);
        boolean negativeLivingArmor = owner instanceof Player && isNegativeVisual(tendril);
        // Outside the mantle layouts, the hover base angle is used directly as a signed sideways
        // scale.
        float side = tendril.getHoverBaseAngle();
        // Mode 3 lays out mantle slots. The slot is bounded to 0..14 before any table lookups, so
        // the arrays below are never indexed out of range from the slot.
        if (tendril.getMode() == 3) {
            int slot = Mth.m_14045_(tendril.getMantleSlot(), 0, 14);
            // The praetyr layout takes priority over the plain living armor layout when both flags
            // are set.
            if (praetyrLivingArmor) {
                double y = oy + owner.m_20206_() * 0.76;
                double planeBackOffset = Math.min(0.105, owner.m_20205_() * 0.19);
                double planeFrontOffset = 0.145;
                double xOffset;
                if (tendril.isPassiveDefenseArm()) {
                    // The mood's low three bits pick one of seven fixed sockets. The value 7 is
                    // bounded to index 6, so it shares the outermost right socket.
                    int idx = tendril.getMantleMood() & 7;
                    double[] passiveSides = {-0.33, -0.23, -0.12, 0.0, 0.12, 0.23, 0.33};
                    xOffset = owner.m_20205_() * passiveSides[Mth.m_14045_(idx, 0, passiveSides.length - 1)];
                    // idx % 3 - 1 staggers sockets vertically by -0.055, 0 or +0.055, so
                    // neighbouring arms do not overlap.
                    y += (idx % 3 - 1) * 0.055;
                } else {
                    // Even slots go left and odd slots go right. The jitter from variation01(144)
                    // adds up to ±3.5% of width around the spread.
                    double sign = slot % 2 == 0 ? -1.0 : 1.0;
                    double spread = tendril.isMantleOverheadA() ? 0.12 : tendril.isMantleGroupB() ? 0.25 : 0.20;
                    xOffset = sign * owner.m_20205_() * spread
                            + (tendril.variation01(144) - 0.5) * owner.m_20205_() * 0.07;
                    if (tendril.isMantleOverheadA()) y += 0.10;
                    else if (tendril.isMantleGroupB()) y -= 0.045;
                }
                // back and front point opposite ways, so together they give a net front offset of
                // 0.145 minus the capped back offset, which is 0.04 forward when the cap applies.
                return new Vec3(ox, y, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(front.m_82490_(planeFrontOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            // Same structure as the praetyr layout, with its own height, spreads and jitter.
            // Passive arms here get no vertical stagger.
            if (livingArmor) {
                double y = oy + owner.m_20206_() * 0.79;
                double planeBackOffset = Math.min(0.155, owner.m_20205_() * 0.29);
                double planeFrontOffset = 0.165;
                double xOffset;
                // Seven symmetric sockets, with mood values above 6 bounded to the last one.
                if (tendril.isPassiveDefenseArm()) {
                    int idx = tendril.getMantleMood() & 7;
                    double[] passiveSides = {-0.28, -0.19, -0.10, 0.0, 0.10, 0.19, 0.28};
                    xOffset = owner.m_20205_()
                            * passiveSides[Mth.m_14045_(idx, 0, passiveSides.length - 1)];
                } else {
                    double sign = slot % 2 == 0 ? -1.0 : 1.0;
                    double spread = tendril.isMantleOverheadA() ? 0.10 : tendril.isMantleGroupB() ? 0.22 : 0.18;
                    xOffset = sign * owner.m_20205_() * spread
                            + (tendril.variation01(144) - 0.5) * owner.m_20205_() * 0.08;
                }
                return new Vec3(ox, y, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(front.m_82490_(planeFrontOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            // The negative layout is a fixed grid of three levels by two sides. Both active slots
            // and passive moods map into 0..5 before the lookup.
            if (negativeLivingArmor) {
                double planeBackOffset = Math.min(0.150, owner.m_20205_() * 0.28);
                double planeFrontOffset = 0.050;
                // Passive defense arms (other than mantle slots 6 and 7) use fixed sockets without jitter
                boolean passiveSocket = tendril.isPassiveDefenseArm() && tendril.getMantleSlot() != 6 && tendril.getMantleSlot() != 7;
                // Active slots are rotated so slot 4 maps to 0. Slot 3 gives floorMod(-1, 6) = 5,
                // and slot 7 gives 3, which is level 1, right side, height 0.62, side 0.20.
                int negativeSlot = !passiveSocket
                        ? Math.floorMod(slot - 4, 6)
                        : (switch (Mth.m_14045_(tendril.getMantleMood() & 7, 0, 6)) {
                            case 0 -> 0;
                            case 1 -> 1;
                            case 2 -> 2;
                            case 3 -> 3;
                            case 4 -> 4;
                            case 5 -> 5;
                            // The mood is bounded to 0..6, so this default only handles 6, which
                            // goes to cell 2.
                            default -> 2;
                        });
                // Cell / 2 gives the level 0..2, which indexes heights and sides. Even cells go to
                // the left.
                int level = negativeSlot / 2;
                double sideSign = negativeSlot % 2 == 0 ? -1.0 : 1.0;
                double[] heights = {0.79, 0.62, 0.45};
                double[] sides = {0.16, 0.20, 0.23};
                double xOffset = passiveSocket
                        ? sideSign * owner.m_20205_() * sides[level]
                        : sideSign * owner.m_20205_() * sides[level] + (tendril.variation01(144) - 0.5) * owner.m_20205_() * 0.03;
                // Only non-passive sockets get small deterministic jitter on both axes; passive
                // sockets stay exactly on their grid point.
                double yOffset = passiveSocket ? 0.0 : (tendril.variation01(143) - 0.5) * owner.m_20206_() * 0.03;
                return new Vec3(ox, oy + owner.m_20206_() * heights[level] + yOffset, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(front.m_82490_(planeFrontOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            // This layout sits almost flush on the back, since the net back offset is the capped
            // back value minus 0.035.
            if (isLuxumbraVisual(tendril)) {
                double planeBackOffset = Math.min(0.155, owner.m_20205_() * 0.29);
                double planeFrontOffset = 0.035;
                // Helper visuals ignore levels and take one fixed pair at 73% height, split left
                // and right by slot parity.
                if (tendril.isHelperVisual()) {
                    double sideSign = slot % 2 == 0 ? -1.0 : 1.0;
                    return new Vec3(ox, oy + owner.m_20206_() * 0.73, oz)
                            .m_82549_(back.m_82490_(planeBackOffset))
                            .m_82549_(front.m_82490_(planeFrontOffset))
                            .m_82549_(right.m_82490_(sideSign * owner.m_20205_() * 0.22));
                }
                if (tendril.isPassiveDefenseArm()) {
                    int idx = tendril.getMantleMood() & 7;
                    double[] passiveSides = {-0.30, -0.22, -0.12, 0.0, 0.12, 0.22, 0.30};
                    int sideIndex = Mth.m_14045_(idx, 0, passiveSides.length - 1);
                    double xOffset = owner.m_20205_() * passiveSides[sideIndex];
                    // Passive heights cycle through 0.60, 0.655 and 0.71 of m_20206_() as the
                    // socket index goes 0, 1, 2, 0, and so on.
                    double yOffset = owner.m_20206_() * (0.60 + (sideIndex % 3) * 0.055);
                    return new Vec3(ox, oy + yOffset, oz)
                            .m_82549_(back.m_82490_(planeBackOffset))
                            .m_82549_(front.m_82490_(planeFrontOffset))
                            .m_82549_(right.m_82490_(xOffset));
                }
                // Slots from 4 map to a four-level ladder. Slot 9 gives idx 5, which is level 2,
                // right side, at 0.69 height and 0.22 width. Slots below 4 all share idx 0.
                int idx = Mth.m_14045_(slot - 4, 0, 7);
                int level = Mth.m_14045_(idx / 2, 0, 3);
                double sideSign = idx % 2 == 0 ? -1.0 : 1.0;
                double[] heights = {0.43, 0.56, 0.69, 0.80};
                double[] sides = {0.17, 0.25, 0.22, 0.14};
                double xOffset = sideSign * owner.m_20205_() * sides[level];
                double yOffset = owner.m_20206_() * heights[level];
                return new Vec3(ox, oy + yOffset, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(front.m_82490_(planeFrontOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            // The default passive layout has no front term, so the anchor sits fully on the capped
            // back plane. The centre socket is highest, and even and odd sockets alternate between
            // 0.60 and 0.66.
            if (tendril.isPassiveDefenseArm()) {
                int idx = tendril.getMantleMood() & 7;
                double planeBackOffset = Math.min(0.160, owner.m_20205_() * 0.30);
                double[] passiveSides = {-0.34, -0.24, -0.14, 0.0, 0.14, 0.24, 0.34};
                int sideIndex = Mth.m_14045_(idx, 0, passiveSides.length - 1);
                double xOffset = owner.m_20205_() * passiveSides[sideIndex];
                double yOffset = owner.m_20206_() * (sideIndex == 3 ? 0.74 : sideIndex % 2 == 0 ? 0.60 : 0.66);
                return new Vec3(ox, oy + yOffset, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            double sideSign = slot % 2 == 0 ? -1.0 : 1.0;
            // The back offset gets a small variation01(140) bump of up to 0.025 but is still
            // capped at 31% of width.
            double planeBackOffset = Math.min(0.165 + tendril.variation01(140) * 0.025, owner.m_20205_() * 0.31);
            // Royal mantle slots 4 to 9 form three levels that go up and narrow: level 0 is wide
            // and low, level 2 is narrow and high. Slots outside that range are bounded to the end
            // levels.
            if (tendril.isRoyalMantleVisual()) {
                int idx = Mth.m_14045_(slot - 4, 0, 5);
                int level = Mth.m_14045_(idx / 2, 0, 2);
                double[] yOffset = {0.45, 0.62, 0.80};
                double[] xOffset = {0.24, 0.20, 0.13};
                return new Vec3(ox, oy + owner.m_20206_() * yOffset[level], oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(right.m_82490_(sideSign * owner.m_20205_() * xOffset[level]));
            }
            // Group B tendrils get per-tendril heights from 30% to 82% and side offsets from 12%
            // to 30% of width, driven by variation01 with separate keys so height and side vary
            // independently. The nano suit case instead pins a fixed pair.
            if (tendril.isMantleGroupB()) {
                if (tendril.isNanoSuitTentacle()) {
                    double yOffset = 0.69;
                    double xOffset = 0.18;
                    return new Vec3(ox, oy + owner.m_20206_() * yOffset, oz)
                            .m_82549_(back.m_82490_(planeBackOffset))
                            .m_82549_(right.m_82490_(sideSign * owner.m_20205_() * xOffset));
                }
                double yOffset = 0.30 + tendril.variation01(141) * 0.52;
                double xOffset = owner.m_20205_() * (0.12 + tendril.variation01(142) * 0.18);
                xOffset *= sideSign;
                return new Vec3(ox, oy + owner.m_20206_() * yOffset, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            // Slots 10 to 14 take fixed sockets: two outer pairs at 58% height and slot 14 centred
            // at 70%.
            if (slot >= 10) {
                int idx = Mth.m_14045_(slot - 10, 0, 4);
                double[] xOffset = {-0.30, 0.30, -0.18, 0.18, 0.0};
                double yOffset = owner.m_20206_() * (idx == 4 ? 0.70 : 0.58);
                return new Vec3(ox, oy + yOffset, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(right.m_82490_(owner.m_20205_() * xOffset[idx]));
            }
            // The remaining slots split into overhead, upper (slots 0 and 1, or any overhead) and
            // lower rows.
            boolean overhead = tendril.isMantleOverheadA();
            boolean upper = slot < 2 || overhead;
            double yJitter = (tendril.variation01(143) - 0.5) * owner.m_20206_() * 0.13;
            double xJitter = (tendril.variation01(144) - 0.5) * owner.m_20205_() * 0.16;
            // Overhead takes precedence over upper, and both get jitter of up to ±6.5% height and
            // ±8% width on top of the base.
            double yOffset = (overhead ? owner.m_20206_() * 0.88 : upper ? owner.m_20206_() * 0.76 : owner.m_20206_() * 0.46) + yJitter;
            double xOffset = (overhead ? owner.m_20205_() * 0.10 : owner.m_20205_() * (upper ? 0.25 : 0.18)) + xJitter;
            return new Vec3(ox, oy + yOffset, oz)
                    .m_82549_(back.m_82490_(planeBackOffset))
                    .m_82549_(right.m_82490_(sideSign * xOffset));
        }
        // Non-mantle negative armor picks a level from the size of side: above 0.66 is high and
        // narrow, above 0.33 is middle, and otherwise low and wide. A side of exactly 0 is treated
        // as the right side.
        if (negativeLivingArmor) {
            double mag = Math.abs(side);
            double yOffset = mag > 0.66 ? 0.77 : mag > 0.33 ? 0.60 : 0.45;
            double xOffset = mag > 0.66 ? 0.15 : mag > 0.33 ? 0.20 : 0.23;
            return new Vec3(ox, oy + owner.m_20206_() * yOffset, oz)
                    .m_82549_(back.m_82490_(0.145))
                    .m_82549_(front.m_82490_(0.05))
                    .m_82549_(right.m_82490_((side == 0.0F ? 1.0 : Mth.m_14205_(side)) * owner.m_20205_() * xOffset));
        }
        // For both armor flags, side stays a small linear sideways offset in world units, not
        // scaled by width.
        if (praetyrLivingArmor) {
            return new Vec3(ox, oy + owner.m_20206_() * 0.76, oz)
                    .m_82549_(back.m_82490_(0.105))
                    .m_82549_(front.m_82490_(0.145))
                    .m_82549_(right.m_82490_(side * 0.055));
        }
        if (livingArmor) {
            return new Vec3(ox, oy + owner.m_20206_() * 0.79, oz)
                    .m_82549_(back.m_82490_(0.155))
                    .m_82549_(front.m_82490_(0.06))
                    .m_82549_(right.m_82490_(side * 0.06));
        }
        // The last fallback sits behind the body at 56% of m_20206_(), with side scaled by 0.08.
        return new Vec3(ox, oy + owner.m_20206_() * 0.56, oz)
                .m_82549_(back.m_82490_(0.18))
                .m_82549_(right.m_82490_(side * 0.08));
    }

    /*
     * Works out where a tendril effect's tip should be drawn on a given frame, how fast it may fade,
     * and which bent route it follows from its root. resolveTarget picks a raw tip point by mode
     * (air-boost trailing, mode 3 mantle jobs, or a reach that grows toward a target) and then layers
     * retraction or an 8-tick transition blend on top. smoothTarget runs that point through a
     * per-tendril spring-damper, and cachedVisualRoute reuses pathing results across nearby ticks.
     * Both keep per-entity state in static UUID-keyed maps between frames, so results depend on calls
     * arriving with advancing entity age.
     */

    /**
     * Returns the unsmoothed tip in world space, with from as the tendril root; the air-boost
     * branch returns early and skips the retract and transition blending below.
     */
    private static Vec3 resolveTarget(TendrilFxEntity ent, Entity owner, float partialTick, Vec3 from) {
        if (isElytraAirBoostTendril(ent, owner)) {
            Vec3 look = owner.m_20154_();
            Vec3 move = owner.m_20184_();
            // Flow follows movement once squared speed exceeds 0.09 (over 0.3 per tick), otherwise
            // the look direction.
            Vec3 flow = move.m_82556_() > 0.09D ? move.m_82541_() : look;
            Vec3 back = flow.m_82490_(-1.0D);
            double side = net.minecraft.util.Mth.m_14036_(ent.getHoverBaseAngle(), -1.0F, 1.0F);
            // Rotating look by 90 degrees in the horizontal plane gives a sideways axis; looking
            // straight up or down collapses it, so +X is used instead.
            Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
            if (right.m_82556_() < 0.01D) {
                right = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                right = right.m_82541_();
            }
            // The tip trails 1.9 behind the flow, 0.6 below it and sideways by the clamped hover
            // angle times 0.44, so side 1 gives a 0.44 offset, all scaled by reach.
            Vec3 backward = back.m_82490_(1.9D).m_82520_(0.0D, -0.60D, 0.0D).m_82549_(right.m_82490_(side * 0.44D));
            float airReach = reachFactor(ent, partialTick);
            return from.m_82549_(backward.m_82490_(airReach));
        }
        Vec3 to;
        // Mode 3 rests at the mantle point; with a job it eases toward the target, timed by level
        // game time rather than entity age.
        if (ent.getMode() == 3 && owner != null) {
            Vec3 rest = ent.getMantleRestTarget(owner, partialTick);
            if (ent.hasMantleJob()) {
                Vec3 finalTarget = targetForEntityOrPoint(ent, partialTick);
                Entity wrapTarget = ent.getWrapTarget() > 0 ? ent.m_9236_().m_6815_(ent.getWrapTarget()) : null;
                if (wrapTarget != null) {
                    finalTarget = wrappedTargetPoint(wrapTarget, partialTick, ent);
                }
                double renderTick = ent.m_9236_().m_46467_() + (double) partialTick;
                double start = ent.getMantleJobStart();
                int reachOverride = ent.getReachTicksOverride();
                // The floor of 1 keeps the division finite; with start 100, a render tick of 102
                // and the default 4 ticks, reach is smoothstep(0.5).
                int reachTicks = Math.max(1, reachOverride > 0 ? reachOverride : 4);
                float reach = smoothstep((float) ((renderTick - start) / reachTicks));
                int end = ent.getMantleJobEnd();
                // Past the job end the reach fades over 8 ticks, so at end+4 it is scaled by 1 -
                // smoothstep(0.5).
                if (end > 0 && renderTick > end) {
                    float detach = smoothstep((float) ((renderTick - end) / 8.0D));
                    reach *= (1.0F - detach);
                }
                to = lerp(rest, finalTarget, reach);
            } else {
                to = rest;
            }
        } else {
            // Other modes scale the root-to-target vector by the reach factor, which can exceed 1
            // so the tip overshoots.
            to = targetForEntityOrPoint(ent, partialTick);
            float reach = reachFactor(ent, partialTick);
            to = from.m_82549_(to.m_82546_(from).m_82490_(reach));
        }
        // Retraction takes precedence over a transition and lasts 20 ticks in mode 3, 10
        // otherwise; mode 3 holds at retractFrom instead of pulling back to the root.
        int retractStart = ent.getRetractStartTick();
        if (retractStart > 0) {
            int retractTicks = ent.getMode() == 3 ? 20 : 10;
            float retract = smoothstep((ent.f_19797_ + partialTick - retractStart) / (float) retractTicks);
            Vec3 retractFrom = ent.getTransitionFrom();
            // A near-zero transition origin counts as unset, so the current target stands in for
            // it.
            if (retractFrom.m_82556_() < 1.0E-6D) {
                retractFrom = to;
            }
            if (ent.getMode() == 3) {
                to = retractFrom;
            } else {
                to = lerp(retractFrom, from, retract);
            }
        } else if (ent.getTransitionStartTick() > 0
                && ent.f_19797_ + partialTick - ent.getTransitionStartTick() < 8.0F) {
            // Transitions run for 8 ticks after their start, with morph mapping that window onto
            // 0..1.
            float morph = net.minecraft.util.Mth.m_14036_(
                    (ent.f_19797_ + partialTick - ent.getTransitionStartTick()) / 8.0F, 0.0F, 1.0F);
            Vec3 transitionFrom = ent.getTransitionFrom();
            if (isClimbingTransitionTendril(ent) && owner != null) {
                // Mass owners hop the tip along a parabola, 4e(1-e) peaking at e = 0.5; a 2-block
                // horizontal move gives an apex of min(0.58, 0.52) = 0.52.
                if (owner instanceof SymbioteMassEntity) {
                    float eased = smoothstep(morph);
                    Vec3 base = lerp(transitionFrom, to, eased);
                    double dx = to.f_82479_ - transitionFrom.f_82479_;
                    double dz = to.f_82481_ - transitionFrom.f_82481_;
                    double horizontal = Math.sqrt(dx * dx + dz * dz);
                    double apexLift = Math.min(0.58D, 0.30D + horizontal * 0.11D);
                    double arcLift = apexLift * 4.0D * eased * (1.0D - eased);
                    to = base.m_82520_(0.0D, arcLift, 0.0D);
                } else {
                    // Other owners take two legs through a staging point 1.05 in front of the eye:
                    // the first 46% of morph reaches it, the remaining 54% goes on to the target.
                    Vec3 eye = owner.m_20299_(partialTick);
                    Vec3 facing = owner.m_20154_();
                    // Vertical facing is damped to 35% and floored at -0.12 so the staging point
                    // never drops far below eye level.
                    Vec3 outward = new Vec3(facing.f_82479_, Math.max(-0.12D, facing.f_82480_ * 0.35D), facing.f_82481_);
                    if (outward.m_82556_() < 1.0E-6D) {
                        outward = new Vec3(0.0D, 0.0D, 1.0D);
                    }
                    outward = outward.m_82541_();
                    // The phase is offset by entity id so sibling tendrils sway apart; 0.22
                    // amplitude times 0.15 moves staging by at most about 0.033 vertically.
                    double laneSway = Math.sin(ent.m_19879_() * 0.73D + (ent.f_19797_ + partialTick) * 0.24D) * 0.22D;
                    Vec3 staging = eye.m_82549_(outward.m_82490_(1.05D))
                            .m_82520_(0.0D, -0.18D + laneSway * 0.15D, 0.0D);
                    Vec3 stagingLine;
                    if (morph < 0.46F) {
                        stagingLine = lerp(transitionFrom, staging, smoothstep(morph / 0.46F));
                    } else {
                        stagingLine = lerp(staging, to, smoothstep((morph - 0.46F) / 0.54F));
                    }
                    to = stagingLine;
                }
            } else {
                // All other transitions use a plain eased blend from the stored origin.
                to = lerp(transitionFrom, to, smoothstep(morph));
            }
        }

        return to;
    }

    /**
     * Returns a route from root to tip, shifting the cached route onto the new endpoints when it
     * still fits, otherwise pathing afresh and caching the result.
     */
    private static List<Vec3> cachedVisualRoute(TendrilFxEntity ent, Entity owner, Vec3 from, Vec3 to) {
        if (VISUAL_ROUTE_CACHE.size() > 512) {
            VISUAL_ROUTE_CACHE.clear();
        }
        UUID uuid = ent.m_20148_();
        // A tendril counts as active with a job, outside mode 3, while retracting or in its first
        // 16 ticks of age.
        boolean active = ent.hasMantleJob()
                || ent.getMode() != 3
                || ent.isRetracting()
                || ent.f_19797_ < 16;
        // Active routes go stale after 2 ticks or 0.2 blocks of endpoint drift, idle ones after 6
        // ticks or 0.35; an entry stamped with a later age than now is never reused.
        int routeMaxAge = active ? 2 : 6;
        double routeMaxEndpointDriftSqr = active ? 0.2D * 0.2D : 0.35D * 0.35D;
        VisualRouteState prior = VISUAL_ROUTE_CACHE.get(uuid);
        if (prior != null
                && prior.level == owner.m_9236_()
                && prior.ownerId == owner.m_19879_()
                && prior.mode == ent.getMode()
                && prior.jobStart == ent.getMantleJobStart()
                && prior.transitionStart == ent.getTransitionStartTick()
                && prior.retractStart == ent.getRetractStartTick()
                && prior.active == active
                && ent.f_19797_ >= prior.tick
                && ent.f_19797_ - prior.tick < routeMaxAge
                && from.m_82557_(prior.origin) <= routeMaxEndpointDriftSqr
                && to.m_82557_(prior.target) <= routeMaxEndpointDriftSqr) {
            return TendrilPathing.shiftVisualRoute(prior.route, prior.origin, prior.target, from, to);
        }

        // On a miss the route is pathed from scratch and stored with the full key snapshot.
        List<Vec3> route = TendrilPathing.findPath(owner, from, to);
        VISUAL_ROUTE_CACHE.put(uuid, new VisualRouteState(owner.m_9236_(), owner.m_19879_(), from, to, route,
                ent.f_19797_, ent.getMode(), ent.getMantleJobStart(), ent.getTransitionStartTick(),
                ent.getRetractStartTick(), active));
        return route;
    }

    /**
     * Smooths the raw tip with a spring toward a velocity-led goal; non-finite input bypasses the
     * filter and leaves the cache untouched.
     */
    private static Vec3 smoothTarget(TendrilFxEntity ent, Vec3 raw, Vec3 fallback, float partialTick) {
        if (!finite(raw) || !finite(fallback)) {
            return raw;
        }

        if (TARGET_CACHE.size() > 512) {
            TARGET_CACHE.clear();
        }

        MotionProfile profile = motionProfile(ent);
        double now = ent.f_19797_ + partialTick;
        TargetState state = TARGET_CACHE.get(ent.m_20148_());
        int transitionStart = ent.getTransitionStartTick();
        int retractStart = ent.getRetractStartTick();
        // The first sighting seeds the state at the raw point with zero velocity.
        if (state == null) {
            TARGET_CACHE.put(ent.m_20148_(), new TargetState(raw, Vec3.f_82478_, now, transitionStart, retractStart));
            return raw;
        }

        double elapsedTicks = now - state.lastTime;
        // The filter resets when time has not advanced, more than 2.5 ticks passed, the target
        // jumped over 10 blocks (squared 100), or a new retraction began.
        boolean discontinuity = elapsedTicks <= 0.0D
                || elapsedTicks > 2.5D
                || state.position.m_82557_(raw) > 100.0D
                || (retractStart > 0 && retractStart != state.lastRetractStart);
        if (discontinuity) {
            state.position = raw;
            state.velocity = Vec3.f_82478_;
            state.lastRaw = raw;
            state.lastTime = now;
            state.lastTransitionStart = transitionStart;
            state.lastRetractStart = retractStart;
            return raw;
        }

        // Capping dt at one tick keeps a long frame from overshooting; a near-zero step returns
        // the last position without updating lastTime.
        double dt = net.minecraft.util.Mth.m_14008_(elapsedTicks, 0.0D, 1.0D);
        if (dt < 0.0001D) {
            return state.position;
        }

        // Blending with 1 - exp(-k*dt) filters the target velocity the same way at any frame rate.
        Vec3 instantVelocity = raw.m_82546_(state.lastRaw).m_82490_(1.0D / dt);
        double velocityBlend = 1.0D - Math.exp(-profile.targetVelocityResponse * dt);
        state.measuredTargetVelocity = lerp(state.measuredTargetVelocity, instantVelocity, velocityBlend);

        // Active tendrils get a stiffer response, higher speed, 15% more lead and a 25% higher
        // lead cap.
        boolean activeForce = ent.hasMantleJob() || ent.getMode() != 3;
        double responseScale = activeForce ? profile.activeResponseMultiplier : 1.0D;
        double speedLimit = profile.maxSpeed * (activeForce ? profile.activeSpeedMultiplier : 1.0D);
        Vec3 predictedLead = state.measuredTargetVelocity.m_82490_(profile.targetLead * (activeForce ? 1.15D : 1.0D));
        double leadLimit = activeForce ? profile.maxLead * 1.25D : profile.maxLead;
        if (predictedLead.m_82556_() > leadLimit * leadLimit) {
            predictedLead = predictedLead.m_82541_().m_82490_(leadLimit);
        }

        Vec3 goal = raw.m_82549_(predictedLead);
        // Spring force toward raw plus lead, with its length capped by maxAcceleration times the
        // response scale.
        Vec3 acceleration = goal.m_82546_(state.position).m_82490_(profile.spring * responseScale);
        double accelerationLength = acceleration.m_82553_();
        double accelerationLimit = profile.maxAcceleration * responseScale;
        if (accelerationLength > accelerationLimit && accelerationLength > 1.0E-7D) {
            acceleration = acceleration.m_82490_(accelerationLimit / accelerationLength);
        }

        // Velocity is updated first, then decays by exp(-drag*dt) and is speed-capped, before it
        // moves the position.
        state.velocity = state.velocity.m_82549_(acceleration.m_82490_(dt));
        state.velocity = state.velocity.m_82490_(Math.exp(-profile.drag * dt));
        double velocityLength = state.velocity.m_82553_();
        if (velocityLength > speedLimit && velocityLength > 1.0E-7D) {
            state.velocity = state.velocity.m_82490_(speedLimit / velocityLength);
        }
        state.position = state.position.m_82549_(state.velocity.m_82490_(dt));

        // If the output lags more than 2.4 (active) or 1.65 blocks, it moves 82% toward the
        // boundary point and loses 55% of its speed; lagging 3 with a 1.65 limit leaves it 1.893
        // away.
        Vec3 trim = raw.m_82546_(state.position);
        double maxDivergence = activeForce ? 2.40D : 1.65D;
        if (trim.m_82556_() > maxDivergence * maxDivergence) {
            Vec3 clamped = raw.m_82546_(trim.m_82541_().m_82490_(maxDivergence));
            state.position = lerp(state.position, clamped, 0.82D);
            state.velocity = state.velocity.m_82490_(0.45D);
        }

        // These stamps feed the next call's elapsed time and reset checks.
        state.lastRaw = raw;
        state.lastTime = now;
        state.lastTransitionStart = transitionStart;
        state.lastRetractStart = retractStart;
        return state.position;
    }

    /**
     * Aims at an entity's mid-height, interpolated by partialTick between its stored previous and
     * current coordinates, or else at the stored position.
     */
    private static Vec3 targetForEntityOrPoint(TendrilFxEntity ent, float partialTick) {
        Entity target = ent.getTarget();
        if (target != null) {
            return new Vec3(
                    net.minecraft.util.Mth.m_14139_(partialTick, target.f_19790_, target.m_20185_()),
                    net.minecraft.util.Mth.m_14139_(partialTick, target.f_19791_, target.m_20186_()) + target.m_20206_()
                            * 0.50D,
                    net.minecraft.util.Mth.m_14139_(partialTick, target.f_19792_, target.m_20189_()));
        }
        Vec3 fallback = ent.getTargetPos();
        // With a target id but no resolved entity and no stored point, the owner's mid-height
        // stands in instead of the zero position.
        if (ent.getTargetId() > 0 && fallback.m_82556_() < 1.0E-6D) {
            Entity owner = ent.getOwner();
            if (owner != null) {
                return owner.m_20182_().m_82520_(0.0D, owner.m_20206_() * 0.50D, 0.0D);
            }
        }
        return fallback;
    }

    /**
     * Circles the target just outside its width, about 0.47 of its height up, advancing 0.18
     * radians per tick with an id-based phase; a width of 0.6 gives a radius of 0.38.
     */
    private static Vec3 wrappedTargetPoint(Entity target, float partialTick, TendrilFxEntity ent) {
        Vec3 center = new Vec3(
                net.minecraft.util.Mth.m_14139_(partialTick, target.f_19790_, target.m_20185_()),
                net.minecraft.util.Mth.m_14139_(partialTick, target.f_19791_, target.m_20186_()) + target.m_20206_()
                        * 0.55D,
                net.minecraft.util.Mth.m_14139_(partialTick, target.f_19792_, target.m_20189_()));
        double angle = (ent.f_19797_ + partialTick) * 0.18D + ent.m_19879_() * 0.73D;
        double radius = target.m_20205_() * 0.55D + 0.05D;
        return center.m_82520_(Math.cos(angle) * radius, -target.m_20206_() * 0.08D, Math.sin(angle) * radius);
    }

    /**
     * Mode 2 overshoots to 1.35 by 15% progress, settles to 1 by 25% (0.099999994F being 0.1 in
     * float), then retracts past 85%; other modes grow over the override or a quarter of the
     * lifetime, so a lifetime of 40 takes 10 ticks.
     */
    private static float reachFactor(TendrilFxEntity ent, float partialTick) {
        float age = ent.f_19797_ + partialTick;
        if (ent.getMode() == 2) {
            float p = ent.getProgress(partialTick);
            if (p < 0.15F) {
                return smoothstep(p / 0.15F) * 1.35F;
            }
            if (p < 0.25F) {
                float t = smoothstep((p - 0.15F) / 0.099999994F);
                return net.minecraft.util.Mth.m_14179_(t, 1.35F, 1.0F);
            }
            if (p > 0.85F) {
                return 1.0F - smoothstep((p - 0.85F) / 0.15F);
            }
            return 1.0F;
        }
        int reachOverride = ent.getReachTicksOverride();
        float reachTicks = reachOverride > 0 ? reachOverride : Math.max(1.0F, ent.getLifetime() * 0.25F);
        return smoothstep(age / reachTicks);
    }

    /**
     * Mode 3 stays opaque and mode 1 fades only over its last 8%; others fade in over the first
     * 10% and out over the last 15%, so p = 0.9 gives 0.667.
     */
    private static float alpha(TendrilFxEntity ent, float partialTick) {
        if (ent.getMode() == 3) {
            return 1.0F;
        }
        float p = ent.getProgress(partialTick);
        if (ent.getMode() == 1) {
            return p > 0.92F ? net.minecraft.util.Mth.m_14036_((1.0F - p) / 0.08F, 0.0F, 1.0F) : 1.0F;
        }
        if (p < 0.10F) {
            return net.minecraft.util.Mth.m_14036_(p / 0.10F, 0.0F, 1.0F);
        }
        if (p > 0.85F) {
            return net.minecraft.util.Mth.m_14036_((1.0F - p) / 0.15F, 0.0F, 1.0F);
        }
        return 1.0F;
    }

    /*
     * Builds the 3D path that a tendril effect entity follows from its local origin to its local
     * target, as 32 sampled points. buildDesiredSpline first chooses curve control points for one
     * case: a crawler leg, one of several mode 3 mantle layouts keyed on the tendril's visual flags
     * and slot, a climbing transition, a mass bridge, or a default arc. It then samples either a cubic
     * or a six-point curve and adds a time-driven sway for that case. Later passes pitch, reshape and
     * smooth the points, and can pull the tail into rings around a grabbed entity or a guarded block.
     * The only state outside the arguments is the cached VARIANTS_BY_ORDINAL table.
     */
    /**
     * The spline code is a static helper, so its result depends only on its arguments and the shared
     * variant table, not on any renderer instance state.
     */

    // Builds the desired spine of a tendril from origin to target as 32 sampled points,
    // then layers idle waves, wrap rings and block-hugging curls on top of it.
    private static Vec3[] buildDesiredSpline(TendrilFxEntity tendril, Vec3 localOrigin, Vec3 localTarget, Entity owner, float partialTick) {
        Vec3 delta = localTarget.m_82546_(localOrigin);
        // The distance is floored at 0.001 so the 1.0 / dist on the next line never divides by
        // zero when the origin and target coincide.
        double dist = Math.max(0.001, delta.m_82553_());
        Vec3 dir = delta.m_82490_(1.0 / dist);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 side = dir.m_82537_(up);
        // When the tendril points almost straight up or down, the first side vector falls under
        // the 1e-6 magnitude check. A second reference axis (1, 0, 0) is then used, so side never
        // collapses to a zero vector.
        if (side.m_82556_() < 1.0E-6) {
            side = dir.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        side = side.m_82541_();
        // up is rebuilt from side and dir so that the three axes used below stay consistent with
        // each other even when the target is well above or below the origin.
        up = side.m_82537_(dir).m_82541_();
        // The absolute value mirrors a negative amplitude, and the 0.05 floor keeps a minimum bow
        // even when the amplitude is zero.
        double arc = Math.max(0.05, Math.abs(tendril.getArcAmplitude()));
        double arcAngle = tendril.getArcAngle();
        // upArc blends side and up by arcAngle. An angle of 0 gives pure side and pi/2 gives pure
        // up, so the default and mass-bridge curves bow in the direction the entity chooses.
        Vec3 upArc = side.m_82490_(Math.cos(arcAngle)).m_82549_(up.m_82490_(Math.sin(arcAngle))).m_82541_();
        // While this stays null, sampling uses the four-point cubic. The mantle layouts that need
        // a shoulder and elbow fill it with six points instead.
        Vec3[] groupAOverride = null;
        boolean guardianLivingArmor = false;
        Vec3 guardianSide = side;
        boolean crawlerArm = isFreeSymbioteCrawlerTendril(tendril, owner);
        // Vaelthorn visuals, and negative-mantle visuals in slots 6 and 7, never take the
        // passive-defense layouts, even when they are flagged as passive-defense arms.
        boolean passiveDefenseTendril = tendril.isPassiveDefenseArm() && !tendril.isVaelthornVisual() && !(tendril.isNegativeMantleVisual() && (tendril.getMantleSlot() == 6 || tendril.getMantleSlot() == 7));
        // A bridge applies only to non-crawler mode 1 tendrils of arm kind 5 that are owned by a
        // SymbioteMassEntity.
        boolean massBridge = !crawlerArm && owner instanceof SymbioteMassEntity && tendril.getMode() == 1 && tendril.getArmKind() == 5;
        Vec3 c1;
        Vec3 c2;
        // Crawler legs rise from the origin, bend outward and drop onto the target. All offsets
        // scale with reach, so a leg whose target sits on its root lies almost flat.
        if (crawlerArm) {
            Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
            // The leg's heading ignores height. If the offset is purely vertical it falls back to
            // dir with the height dropped, and if that is vertical too, to a fixed (0, 0, 1).
            Vec3 forward = horizontal.m_82556_() > 1.0E-6 ? horizontal.m_82541_() : new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
            if (forward.m_82556_() < 1.0E-6) {
                forward = new Vec3(0.0, 0.0, 1.0);
            }
            else {
                forward = forward.m_82541_();
            }
            Vec3 lateral = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
            // Without a mass owner the code assumes 9 legs. The rounded hover angle is used as the
            // leg index, bounded to the valid leg range.
            int legCount = owner instanceof SymbioteMassEntity mass ? mass.getVariant().walkingLegCount() : 9;
            int leg = Mth.m_14045_(Math.round(tendril.getHoverBaseAngle()), 0, legCount - 1);
            // Even legs splay to one side and odd legs to the other: leg 4 gives -1 and leg 3
            // gives +1.
            double legSide = (leg & 1) == 0 ? -1.0 : 1.0;
            double horizontalDist = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
            // Reach grows with distance up to 0.8 blocks. Beyond that the input is capped at 1.
            double reach = smoothstep((float) Mth.m_14008_(dist / 0.8, 0.0, 1.0));
            // Legs are staggered in height by leg index modulo 3: leg 3 gives -0.045, leg 4 gives
            // 0 and leg 5 gives +0.045.
            double phase = (leg % 3 - 1) * 0.045;
            // Example with a horizontal distance of 2 and leg 4 at full reach: lift is 0.74 + 0 +
            // min(0.36, 0.24) = 0.98, elbow is min(0.46, 0.38) = 0.38, and targetShelf is
            // min(1.02, max(0.28, 0.72)) = 0.72.
            double lift = (0.74 + phase + Math.min(0.36, horizontalDist * 0.12)) * reach;
            double elbow = Math.min(0.46, horizontalDist * 0.19) * reach;
            double targetShelf = Math.min(1.02, Math.max(0.28, horizontalDist * 0.36)) * reach;
            c1 = localOrigin.m_82549_(forward.m_82490_(elbow)).m_82549_(lateral.m_82490_(legSide * 0.085 * reach)).m_82520_(0.0, lift, 0.0);
            c2 = localTarget.m_82546_(forward.m_82490_(targetShelf)).m_82549_(lateral.m_82490_(legSide * 0.12 * reach)).m_82520_(0.0, lift * 0.7, 0.0);
        }
        else if (tendril.getMode() == 3) {
            // The mantle slot is bounded to 0..14 before any layout uses it.
            int slot = Mth.m_14045_(tendril.getMantleSlot(), 0, 14);
            // Bit 8 of the mantle mood raises the group A anchors a little.
            double moodLift = (tendril.getMantleMood() & 8) != 0 ? 0.18 : 0.0;
            Vec3 bodySide = side;
            Vec3 bodyBack = dir.m_82490_(-1.0);
            // Without an owner, the body axes fall back to the tendril's own side and reverse
            // direction. With an owner, they follow its interpolated body yaw, or its plain yaw if
            // the owner is not a LivingEntity.
            if (owner != null) {
                float ownerYaw = owner instanceof LivingEntity livingOwner
                        ? Mth.m_14189_(partialTick, livingOwner.f_20884_, livingOwner.f_20883_)
                        : Mth.m_14189_(partialTick, owner.f_19859_, owner.m_146908_());
                double yawRad = Math.toRadians(ownerYaw);
                bodySide = new Vec3(Math.cos(yawRad), 0.0, Math.sin(yawRad));
                bodyBack = new Vec3(Math.sin(yawRad), 0.0, -Math.cos(yawRad));
            }
            Vec3 rootBackAxis = bodyBack;
            // Players using the living-armor reposition get their root axis tilted 18 degrees
            // upward, and a -14 degree pitch is applied after sampling.
            guardianLivingArmor = owner instanceof Player ownerPlayer && usesLivingArmorTendrilReposition(ownerPlayer);
            guardianSide = bodySide;
            if (guardianLivingArmor) {
                double pitchRad = Math.toRadians(18.0);
                rootBackAxis = bodyBack.m_82490_(Math.cos(pitchRad)).m_82520_(0.0, Math.sin(pitchRad), 0.0).m_82541_();
            }
            // Owner movement since its previous recorded position. The tendril trails opposite to
            // this, with vertical drag damped to 32 percent.
            Vec3 rawOwnerMotion = owner == null
                    ? Vec3.f_82478_
                    : new Vec3(
                    owner.m_20185_() - owner.f_19790_,
                    owner.m_20186_() - owner.f_19791_,
                    owner.m_20189_() - owner.f_19792_
            );
            Vec3 followInertia = new Vec3(-rawOwnerMotion.f_82479_, -rawOwnerMotion.f_82480_ * 0.32, -rawOwnerMotion.f_82481_);
            // Drag is capped at length 0.7. For example, a motion of (1, 0, 0) gives an inertia of
            // (-1, 0, 0), which is rescaled to (-0.7, 0, 0).
            if (followInertia.m_82553_() > 0.7) {
                followInertia = followInertia.m_82541_().m_82490_(0.7);
            }
            if (passiveDefenseTendril && !isLuxumbraVisual(tendril)) {
                int mood = tendril.getMantleMood() & 7;
                // Mood bits 0..2 give a value from 0 to 7, but the table has 7 entries, so mood 7
                // is bounded to index 6 and also gets 1.1. Mood 3 picks the neutral 0.0.
                double[] passiveBias = {-1.1, -0.78, -0.42, 0.0, 0.42, 0.78, 1.1};
                double bias = passiveBias[Mth.m_14045_(mood, 0, passiveBias.length - 1)];
                int visualOrdinal = tendril.getVisualVariantOrdinal();
                boolean praetyrPassive = visualOrdinal >= 0 && visualOrdinal < VARIANTS_BY_ORDINAL.length && VARIANTS_BY_ORDINAL[visualOrdinal] == SymbioteVariant.PRAETYR;
                boolean vaelthornPassive = visualOrdinal >= 0 && visualOrdinal < VARIANTS_BY_ORDINAL.length && VARIANTS_BY_ORDINAL[visualOrdinal] == SymbioteVariant.VAELTHORN;
                boolean luxumbraPassive = visualOrdinal >= 0 && visualOrdinal < VARIANTS_BY_ORDINAL.length && VARIANTS_BY_ORDINAL[visualOrdinal] == SymbioteVariant.LUXUMBRA;
                // Variant checks run in a fixed order: Luxumbra, then Vaelthorn, then Praetyr,
                // then the scanning pose (mood bit 64 with no job), and otherwise the ready pose.
                if (luxumbraPassive) {
                    // A zero bias gives no sign, so mood parity breaks the tie: mood 3 is odd and
                    // gives +1.
                    double sideSign = Math.signum(bias == 0.0 ? (mood & 1) == 0 ? -1.0 : 1.0 : bias);
                    // Helper visuals scale every Luxumbra offset by 1.18.
                    double helperScale = tendril.isHelperVisual() ? 1.18 : 1.0;
                    c1 = localOrigin.m_82549_(rootBackAxis.m_82490_((0.66 + tendril.variation01(212) * 0.16) * helperScale))
                            .m_82549_(bodySide.m_82490_(sideSign * (0.46 + tendril.variation01(213) * 0.12) * helperScale))
                            .m_82520_(0.0, (0.34 + tendril.variation01(211) * 0.14) * helperScale, 0.0)
                            .m_82549_(followInertia.m_82490_(0.16));
                    c2 = localOrigin.m_82549_(bodySide.m_82490_(sideSign * (1.12 + Math.abs(bias) * 0.24) * helperScale))
                            .m_82549_(bodyBack.m_82490_(0.14))
                            .m_82520_(0.0, (0.62 + tendril.variation01(215) * 0.18) * helperScale, 0.0)
                            .m_82549_(followInertia.m_82490_(0.22));
                }
                else if (vaelthornPassive) {
                    double sideSign = (mood & 1) == 0 ? -1.0 : 1.0;
                    c1 = localOrigin.m_82549_(rootBackAxis.m_82490_(0.78 + tendril.variation01(212) * 0.18))
                            .m_82549_(bodySide.m_82490_(sideSign * (0.34 + tendril.variation01(213) * 0.12)))
                            .m_82520_(0.0, 0.3 + tendril.variation01(211) * 0.12, 0.0)
                            .m_82549_(followInertia.m_82490_(0.05));
                    c2 = localOrigin.m_82549_(delta.m_82490_(0.54))
                            .m_82549_(bodyBack.m_82490_(0.58 + tendril.variation01(214) * 0.18))
                            .m_82549_(bodySide.m_82490_(-sideSign * 0.26))
                            .m_82520_(0.0, 0.22 + tendril.variation01(215) * 0.12, 0.0)
                            .m_82549_(followInertia.m_82490_(0.04));
                }
                else if (praetyrPassive) {
                    Vec3 bodyFront = bodyBack.m_82490_(-1.0);
                    // With a zero bias, moods below 3 lean to the -1 side. Mood 3 itself has a
                    // zero bias and leans to +1.
                    double sideSign = Math.signum(bias == 0.0 ? mood < 3 ? -1.0 : 1.0 : bias);
                    double spread = 0.34 + Math.abs(bias) * 0.26;
                    // The second control point is raised 0.72 above the value from
                    // owner.m_20206_(), or to a fixed 2.35 when there is no owner.
                    double headRise = owner == null ? 2.35 : owner.m_20206_() + 0.72;
                    c1 = localOrigin.m_82549_(rootBackAxis.m_82490_(0.62 + tendril.variation01(212) * 0.16))
                            .m_82549_(bodySide.m_82490_(sideSign * spread * 0.72))
                            .m_82520_(0.0, 0.9 + tendril.variation01(211) * 0.16, 0.0)
                            .m_82549_(followInertia.m_82490_(0.05));
                    // Unlike the other branches, c2 here is built from owner.m_20182_() instead of
                    // localOrigin whenever an owner exists.
                    c2 = (owner == null ? localOrigin : owner.m_20182_())
                            .m_82549_(bodyFront.m_82490_(0.18 + tendril.variation01(214) * 0.12))
                            .m_82549_(bodySide.m_82490_(bias * 0.54))
                            .m_82520_(0.0, headRise, 0.0)
                            .m_82549_(followInertia.m_82490_(0.04));
                }
                else if ((tendril.getMantleMood() & 64) != 0 && !tendril.hasMantleJob()) {
                    double standUpLift = 0.46 + tendril.variation01(211) * 0.18;
                    double standUpBend = 0.3 + tendril.variation01(213) * 0.1;
                    c1 = localOrigin.m_82549_(rootBackAxis.m_82490_(0.48 + tendril.variation01(212) * 0.16))
                            .m_82549_(bodySide.m_82490_(bias * standUpBend))
                            .m_82520_(0.0, standUpLift, 0.0)
                            .m_82549_(followInertia.m_82490_(0.06));
                    c2 = localOrigin.m_82549_(delta.m_82490_(0.61))
                            .m_82549_(bodyBack.m_82490_(0.18 + tendril.variation01(214) * 0.08))
                            .m_82549_(bodySide.m_82490_(bias * 0.13))
                            .m_82520_(0.0, 0.31 + tendril.variation01(215) * 0.14, 0.0)
                            .m_82549_(followInertia.m_82490_(0.04));
                }
                else {
                    double readyLift = 0.54 + tendril.variation01(211) * 0.2;
                    double readyBend = 0.24 + tendril.variation01(213) * 0.12;
                    c1 = localOrigin.m_82549_(rootBackAxis.m_82490_(0.34 + tendril.variation01(212) * 0.18))
                            .m_82549_(bodySide.m_82490_(bias * readyBend))
                            .m_82520_(0.0, readyLift, 0.0)
                            .m_82549_(followInertia.m_82490_(0.08));
                    c2 = localOrigin.m_82549_(delta.m_82490_(0.66))
                            .m_82549_(bodyBack.m_82490_(0.12))
                            .m_82549_(bodySide.m_82490_(bias * 0.16))
                            .m_82520_(0.0, 0.34 + tendril.variation01(214) * 0.16, 0.0)
                            .m_82549_(followInertia.m_82490_(0.05));
                }
            }
            else if (isLuxumbraVisual(tendril)) {
                // Luxumbra slots start at 4 and pair up. For example, slot 9 gives luxSlot 5,
                // which gives arcSlot 2 and side +1.
                int luxSlot = Mth.m_14045_(slot - 4, 0, 7);
                int arcSlot = Mth.m_14045_(luxSlot / 2, 0, 3);
                double sideSign = luxSlot % 2 == 0 ? -1.0 : 1.0;
                double phaseJitter = (tendril.variation01(221) - 0.5) * 0.22;
                boolean fullBlackoutCrown = (tendril.getMantleMood() & 128) != 0;
                boolean directedLuxumbraVolley = (tendril.getMantleMood() & 256) != 0;
                // A full blackout crown (bit 128) takes precedence over a directed volley (bit
                // 256), tightening the drift to 0.72 instead of 0.84.
                double volleyCompression = fullBlackoutCrown ? 0.72 : directedLuxumbraVolley ? 0.84 : 1.0;
                double liveDrift = (0.92 + tendril.variation01(222) * 0.18) * volleyCompression;
                // Each table is indexed by arcSlot 0..3, so higher arc slots root and end higher.
                double[] luxRootAft = {0.62, 0.78, 0.66, 0.5};
                double[] luxSpread = {1.3, 1.7, 1.52, 1.16};
                double[] luxRootLift = {0.16, 0.34, 0.52, 0.72};
                double[] luxTipLift = {0.34, 0.6, 0.88, 1.18};
                double[] luxDelayedFwd = {0.18, 0.4, 0.62, 0.5};
                Vec3 rootSettle = localOrigin.m_82549_(rootBackAxis.m_82490_(luxRootAft[arcSlot] * 0.72 * liveDrift)).m_82549_(bodySide.m_82490_(sideSign * (0.28 + arcSlot * 0.035 + phaseJitter))).m_82520_(0.0, luxRootLift[arcSlot], 0.0).m_82549_(followInertia.m_82490_(0.18));
                Vec3 lateralBridge = localOrigin.m_82549_(bodyBack.m_82490_(luxRootAft[arcSlot] * liveDrift)).m_82549_(bodySide.m_82490_(sideSign * luxSpread[arcSlot] * 0.66 * liveDrift)).m_82520_(0.0, luxTipLift[arcSlot], 0.0).m_82549_(followInertia.m_82490_(0.28));
                Vec3 slashSweep = localOrigin.m_82549_(bodySide.m_82490_(sideSign * luxSpread[arcSlot] * liveDrift)).m_82549_(bodyBack.m_82490_(0.1 + luxRootAft[arcSlot] * 0.18)).m_82520_(0.0, luxTipLift[arcSlot] + 0.18 + arcSlot * 0.06, 0.0).m_82549_(followInertia.m_82490_(0.34));
                Vec3 luxLunaTip;
                // A volley without a job throws the tip forward, any job pulls it 63 percent of
                // the way toward the target, and otherwise the tip waits in its delayed forward
                // spot.
                if (directedLuxumbraVolley && !tendril.hasMantleJob()) {
                    luxLunaTip = localOrigin.m_82549_(bodyBack.m_82490_(-1.0).m_82490_(0.92 + arcSlot * 0.05))
                            .m_82549_(bodySide.m_82490_(sideSign * luxSpread[arcSlot] * 0.34 * liveDrift))
                            .m_82520_(0.0, 0.34 + arcSlot * 0.1, 0.0)
                            .m_82549_(followInertia.m_82490_(0.06));
                }
                else if (tendril.hasMantleJob()) {
                    luxLunaTip = localOrigin.m_82549_(delta.m_82490_(0.63))
                            .m_82549_(bodySide.m_82490_(sideSign * luxSpread[arcSlot] * 0.3))
                            .m_82549_(bodyBack.m_82490_(0.06))
                            .m_82520_(0.0, 0.18 + arcSlot * 0.07, 0.0)
                            .m_82549_(followInertia.m_82490_(0.18));
                }
                else {
                    luxLunaTip = localOrigin.m_82549_(bodyBack.m_82490_(-1.0).m_82490_(luxDelayedFwd[arcSlot]))
                            .m_82549_(bodySide.m_82490_(sideSign * luxSpread[arcSlot] * 0.78 * liveDrift))
                            .m_82520_(0.0, luxTipLift[arcSlot] * 0.88 + 0.1, 0.0)
                            .m_82549_(followInertia.m_82490_(0.22));
                }
                // The six points replace the cubic during sampling. c1 and c2 are still assigned
                // because the cubic branch of the sampling loop reads them.
                groupAOverride = new Vec3[] {localOrigin, rootSettle, lateralBridge, slashSweep, luxLunaTip, localTarget};
                c1 = rootSettle;
                c2 = luxLunaTip;
            }
            else if (tendril.isRoyalMantleVisual()) {
                // Royal slots also start at 4. For example, slot 7 gives royalSlot 3, which gives
                // pairIndex 1, side +1 and a flare of 1.02, and higher pairs flare less but rise
                // higher.
                int royalSlot = Mth.m_14045_(slot - 4, 0, 5);
                int pairIndex = Mth.m_14045_(royalSlot / 2, 0, 2);
                double sideSign = royalSlot % 2 == 0 ? -1.0 : 1.0;
                double[] rootLift = {0.48, 0.62, 0.82};
                double[] flare = {1.28, 1.02, 0.62};
                double[] midLift = {0.82, 1.12, 1.52};
                double[] midFwd = {0.18, 0.44, 0.62};
                double[] tipLift = {1.02, 1.38, 1.88};
                Vec3 rootSpread2 = localOrigin.m_82549_(rootBackAxis.m_82490_(0.2)).m_82549_(bodySide.m_82490_(sideSign * 0.1)).m_82520_(0.0, rootLift[pairIndex], 0.0).m_82549_(followInertia.m_82490_(0.04));
                Vec3 midSpread = localOrigin.m_82549_(bodyBack.m_82490_(0.2)).m_82549_(bodySide.m_82490_(sideSign * flare[pairIndex] * 0.42)).m_82520_(0.0, midLift[pairIndex], 0.0).m_82549_(followInertia.m_82490_(0.06));
                Vec3 reveal = localOrigin.m_82549_(bodySide.m_82490_(sideSign * flare[pairIndex])).m_82549_(bodyBack.m_82490_(-1.0).m_82490_(0.04)).m_82520_(0.0, tipLift[pairIndex], 0.0).m_82549_(followInertia.m_82490_(0.06));
                Vec3 tip;
                // A job makes the tip lead toward the target. Without one, the tip is held forward
                // and out to the side at 88 percent of its lift.
                if (tendril.hasMantleJob()) {
                    tip = localOrigin.m_82549_(delta.m_82490_(0.62))
                            .m_82549_(bodySide.m_82490_(sideSign * (0.18 + flare[pairIndex] * 0.15)))
                            .m_82520_(0.0, 0.16 + pairIndex * 0.08, 0.0)
                            .m_82549_(followInertia.m_82490_(0.04));
                }
                else {
                    tip = localOrigin.m_82549_(bodyBack.m_82490_(-1.0)
                                    .m_82490_(midFwd[pairIndex]))
                            .m_82549_(bodySide.m_82490_(sideSign * flare[pairIndex] * 0.72))
                            .m_82520_(0.0, tipLift[pairIndex] * 0.88, 0.0)
                            .m_82549_(followInertia.m_82490_(0.04));
                }
                groupAOverride = new Vec3[] {localOrigin, rootSpread2, midSpread, reveal, tip, localTarget};
                c1 = rootSpread2;
                c2 = tip;
            }
            else if (tendril.isMantleGroupA()) {
                // Even slots take the -1 side and odd slots the +1 side.
                double sideSign = (slot & 1) == 0 ? -1.0 : 1.0;
                boolean overhead = tendril.isMantleOverheadA();
                // Slots 0 and 1 count as flank guards, and overhead tendrils count as well.
                // Overhead values take precedence in every ternary below.
                boolean flankGuard = slot < 2 || overhead;
                Vec3 bodyFront = bodyBack.m_82490_(-1.0);
                // Per-tendril variation scales length, spread and height separately, so tendrils
                // in the same slot differ.
                double lengthScale = 0.84 + tendril.variation01(69) * 0.42;
                double spreadScale = 0.88 + tendril.variation01(70) * 0.28;
                double heightScale = 0.9 + tendril.variation01(68) * 0.24;
                double rootReach = ((overhead ? 0.96 : 0.82) + tendril.variation01(71) * 0.18) * lengthScale;
                double rootSpread = ((overhead ? 0.18 : 0.3) + tendril.variation01(72) * (overhead ? 0.08 : 0.14)) * spreadScale;
                double rootLift = ((overhead ? 0.42 : (flankGuard ? 0.2 : 0.1)) + tendril.variation01(73) * 0.08) * heightScale;
                double shoulderReach = ((overhead ? 1.52 : 1.68) + tendril.variation01(74) * 0.34) * lengthScale;
                double shoulderSpread = ((overhead ? 0.72 : (flankGuard ? 1.12 : 1.24)) + tendril.variation01(75) * (overhead ? 0.18 : 0.26)) * spreadScale;
                double shoulderLift = ((overhead ? 1.28 : (flankGuard ? 0.86 : 0.66)) + tendril.variation01(76) * 0.18) * heightScale;
                double elbowReach = ((overhead ? 0.62 : 0.88) + tendril.variation01(77) * 0.24) * lengthScale;
                double elbowSpread = ((overhead ? 0.9 : (flankGuard ? 1.5 : 1.58)) + tendril.variation01(78) * (overhead ? 0.18 : 0.28)) * spreadScale;
                double elbowLift = ((overhead ? 1.92 : (flankGuard ? 1.5 : 1.16)) + tendril.variation01(79) * 0.2) * heightScale;
                double wristForward = ((overhead ? 0.34 : (flankGuard ? 0.48 : 0.38)) + tendril.variation01(80) * 0.18) * lengthScale;
                double wristSpread = ((overhead ? 0.66 : (flankGuard ? 1.2 : 1.3)) + tendril.variation01(90) * (overhead ? 0.16 : 0.24)) * spreadScale;
                double wristLift = ((overhead ? 1.7 : (flankGuard ? 1.32 : 1.0)) + tendril.variation01(91) * 0.16) * heightScale;
                // The anchors run from the root, back to the shoulder, up to the elbow and forward
                // to the release, which gives the curve its hooked shape. Their inertia weights
                // rise from 0.06 toward the elbow.
                Vec3 rootAnchor = localOrigin.m_82549_(rootBackAxis.m_82490_(rootReach + arc * 0.08)).m_82549_(bodySide.m_82490_(sideSign * rootSpread)).m_82520_(0.0, rootLift + moodLift * 0.08, 0.0).m_82549_(followInertia.m_82490_(0.06));
                Vec3 shoulderAnchor = localOrigin.m_82549_(bodyBack.m_82490_(shoulderReach + arc * 0.1)).m_82549_(bodySide.m_82490_(sideSign * shoulderSpread)).m_82520_(0.0, shoulderLift + arc * 0.12 + moodLift * 0.18, 0.0).m_82549_(followInertia.m_82490_(0.1));
                Vec3 elbowAnchor = localOrigin.m_82549_(bodyBack.m_82490_(elbowReach)).m_82549_(bodySide.m_82490_(sideSign * elbowSpread)).m_82520_(0.0, elbowLift + arc * 0.16 + moodLift * 0.32, 0.0).m_82549_(followInertia.m_82490_(0.12));
                Vec3 releaseAnchor = localOrigin.m_82549_(bodyFront.m_82490_(wristForward)).m_82549_(bodySide.m_82490_(sideSign * wristSpread)).m_82520_(0.0, wristLift + moodLift * 0.24, 0.0).m_82549_(followInertia.m_82490_(0.08));
                groupAOverride = new Vec3[] {localOrigin, rootAnchor, shoulderAnchor, elbowAnchor, releaseAnchor, localTarget};
                c1 = rootAnchor;
                c2 = releaseAnchor;
            }
            else if (tendril.isNanoSuitTentacle()) {
                // Nano suit tentacles use fixed offsets with no variation, so every tentacle in
                // the same slot parity gets the same shape.
                double sideSign = (slot & 1) == 0 ? -1.0 : 1.0;
                Vec3 rootAnchor = localOrigin.m_82549_(rootBackAxis.m_82490_(0.58)).m_82549_(bodySide.m_82490_(sideSign * 0.28)).m_82520_(0.0, 0.32, 0.0);
                Vec3 shoulderAnchor = localOrigin.m_82549_(bodyBack.m_82490_(0.72)).m_82549_(bodySide.m_82490_(sideSign * 0.72)).m_82520_(0.0, 0.94, 0.0);
                Vec3 elbowAnchor = localOrigin.m_82549_(bodyBack.m_82490_(-1.0).m_82490_(0.06)).m_82549_(bodySide.m_82490_(sideSign * 0.88)).m_82520_(0.0, 1.18, 0.0);
                Vec3 releaseAnchor = localOrigin.m_82549_(bodyBack.m_82490_(-1.0).m_82490_(0.48)).m_82549_(bodySide.m_82490_(sideSign * 0.68)).m_82520_(0.0, 0.88, 0.0);
                groupAOverride = new Vec3[] {localOrigin, rootAnchor, shoulderAnchor, elbowAnchor, releaseAnchor, localTarget};
                c1 = rootAnchor;
                c2 = releaseAnchor;
            }
            else {
                double sideSign = (slot & 1) == 0 ? -1.0 : 1.0;
                // Variation channel numbers only select independent pseudo-random values from the
                // tendril, so changing one changes the shape of every existing tendril.
                double curlBack = 0.96 + tendril.variation01(81) * 0.3;
                double curlSpread = 0.08 + tendril.variation01(82) * 0.1;
                double curlLift = -0.03 + tendril.variation01(83) * 0.1;
                double sweepBack = 0.54 + tendril.variation01(84) * 0.1;
                double sweepSeedPush = (0.42 + tendril.variation01(191) * 0.38) * sideSign;
                double sweepSpread = (0.24 + tendril.variation01(85) * 0.2) * sideSign + sweepSeedPush;
                double sweepLift = -0.04 + tendril.variation01(86) * 0.18 + (tendril.variation01(192) - 0.5) * 0.2;
                double motionBias = 0.22 + tendril.variation01(87) * 0.12;
                double bendBack = 0.38 + tendril.variation01(88) * 0.24;
                double bendInertia = 0.38 + tendril.variation01(89) * 0.16;
                // Motion drag without any forward component, so the tendril never swings in front of the body.
                Vec3 safeInertia = bodySide.m_82490_(followInertia.m_82526_(bodySide))
                        .m_82549_(bodyBack.m_82490_(Math.max(0.0, followInertia.m_82526_(bodyBack))))
                        .m_82520_(0.0, followInertia.f_82480_, 0.0);
                // c1 curls back from the root by at least 0.96, and the seed push adds 14 percent
                // of its sideways bias here.
                c1 = localOrigin.m_82549_(rootBackAxis.m_82490_(curlBack + arc * 0.10)).m_82549_(bodySide.m_82490_(sideSign * curlSpread + sweepSeedPush * 0.14)).m_82520_(0.0, curlLift, 0.0).m_82549_(safeInertia.m_82490_(motionBias));
                // c2 sits at between 54 and 64 percent of the way to the target, shifted out to
                // the side and pulled back.
                c2 = localOrigin.m_82549_(delta.m_82490_(sweepBack)).m_82549_(bodySide.m_82490_(sweepSpread)).m_82549_(bodyBack.m_82490_(bendBack)).m_82520_(0.0, sweepLift, 0.0).m_82549_(safeInertia.m_82490_(bendInertia));
            }
        }
        else if (isLuxumbraVisual(tendril) && isClimbingTransitionTendril(tendril)) {
            // Climbing lift grows with distance but is capped at 1.35. The two control points fold
            // toward opposite sides so the curve forms an S.
            double climbLift = Math.min(1.35, 0.52 + dist * 0.16);
            double climbSide = 0.30 + tendril.variation01(213) * 0.26;
            double foldSign = tendril.variation01(214) < 0.5 ? -1.0 : 1.0;
            c1 = localOrigin.m_82549_(delta.m_82490_(0.18)).m_82549_(up.m_82490_(climbLift)).m_82549_(side.m_82490_(foldSign * climbSide));
            c2 = localTarget.m_82546_(dir.m_82490_(Math.min(0.82, dist * 0.22))).m_82549_(up.m_82490_(climbLift * 0.58)).m_82549_(side.m_82490_(-foldSign * climbSide * 0.42));
        }
        else if (massBridge) {
            // Example: with dist 4 and arc 0.05, massLift is min(1.55, 0.96) + 0.0725 = 1.0325 and
            // massSide is 0.22 + min(0.55, 0.2) = 0.42.
            double massLift = Math.min(1.55, dist * 0.24) + arc * 1.45;
            double massSide = 0.22 + Math.min(0.55, dist * 0.05);
            c1 = localOrigin.m_82549_(delta.m_82490_(0.24)).m_82549_(upArc.m_82490_(massLift)).m_82549_(side.m_82490_(massSide));
            c2 = localOrigin.m_82549_(delta.m_82490_(0.68)).m_82549_(upArc.m_82490_(massLift * 0.86)).m_82549_(side.m_82490_(-massSide * 0.72)).m_82549_(up.m_82490_(0.18 + arc * 0.34));
        }
        else {
            // Example: with dist 2, lift is min(0.75, 0.36) + arc. The second control point uses
            // 72 percent of that lift, so the curve is higher near the origin.
            double lift = Math.min(0.75, dist * 0.18) + arc;
            c1 = localOrigin.m_82549_(delta.m_82490_(0.30)).m_82549_(upArc.m_82490_(lift));
            c2 = localOrigin.m_82549_(delta.m_82490_(0.70)).m_82549_(upArc.m_82490_(lift * 0.72));
        }

        // t = i / 31, so index 0 samples the origin and index 31 the target exactly.
        Vec3[] out = new Vec3[32];
        boolean livingWaitWave = false;
        // Time is the value of tendril.f_19797_ plus partialTick, so the waves move smoothly
        // between ticks.
        double time = livingWaitWave ? 0.0 : tendril.f_19797_ + partialTick;
        MotionProfile motion = motionProfile(tendril);
        double phase = tendril.variation01(108) * Math.PI * 2.0;
        // The default wave amplitude ranges from 0.075 to 0.145 before the motion profile scales
        // it.
        double waveAmp = (0.075 + tendril.variation01(101) * 0.07) * motion.waveAmplitude;
        double mantleA1 = tendril.variation01(201) * 6.2831854820251465;
        double mantleA2 = tendril.variation01(202) * 6.2831854820251465;
        double mantleF1 = 0.98 + tendril.variation01(203) * 0.62;
        double mantleF2 = 0.52 + tendril.variation01(204) * 0.46;
        // Scanning passive tendrils sway at 62 percent speed but with 16 percent more amplitude.
        boolean livingScanning = passiveDefenseTendril && (tendril.getMantleMood() & 64) != 0 && !tendril.hasMantleJob();
        double livingMotionScale = livingScanning ? 0.62 : 1.0;
        double mantleStyleMotionScale = isLuxumbraVisual(tendril) ? 0.56 : tendril.isRoyalMantleVisual() ? 0.72 : 1.0;
        double mantleS1 = (0.024 + tendril.variation01(205) * 0.018) * motion.waveSpeed * livingMotionScale * mantleStyleMotionScale;
        double mantleS2 = (0.012 + tendril.variation01(206) * 0.012) * motion.waveSpeed * livingMotionScale * mantleStyleMotionScale;
        // The amplitude is chosen in this order: passive defense, Luxumbra, royal (with a smaller
        // range for Vaelthorn), then group B at 0.205 or any other tendril at 0.225, plus
        // variation.
        double mantleAmp = (passiveDefenseTendril
                ? ((isLuxumbraVisual(tendril) ? 0.12 : 0.145) + tendril.variation01(207) * 0.06) * motion.waveAmplitude * (livingScanning ? 1.16 : 1.0)
                : isLuxumbraVisual(tendril)
                ? (0.145 + tendril.variation01(207) * 0.05) * motion.waveAmplitude
                : tendril.isRoyalMantleVisual()
                ? (tendril.isVaelthornVisual() ? (0.07 + tendril.variation01(207) * 0.03) : (0.105 + tendril.variation01(207) * 0.045)) * motion.waveAmplitude
                : ((tendril.isMantleGroupB() ? 0.205 : 0.225) + tendril.variation01(207) * 0.085) * motion.waveAmplitude);
        // A tendril with a job keeps only 18 percent of its mantle sway, so it holds steady while
        // working.
        double mantleJobWaveScale = tendril.hasMantleJob() ? 0.18 : 1.0;
        for (int i = 0; i < 32; i++) {
            float t = i / 31.0F;
            // The six-point path is used whenever an override exists, and otherwise the curve
            // through localOrigin, c1, c2 and localTarget.
            Vec3 p = groupAOverride != null
                ? bezierQuintic(groupAOverride[0], groupAOverride[1], groupAOverride[2], groupAOverride[3], groupAOverride[4], groupAOverride[5], t)
                : bezierCubic(localOrigin, c1, c2, localTarget, t);
            // The first and last samples never get a wave offset, so the tendril always stays
            // attached at its root and lands on its target.
            if (i > 0 && i < 31) {
                if (crawlerArm) {
                    double env = Math.sin(Math.PI * t);
                    // The tendril's m_19879_() value offsets the phase, so neighbouring legs do
                    // not sway in step. The 0.03 amplitude fades to zero at both ends.
                    double crawl = Math.sin(time * 0.03 + tendril.m_19879_() * 0.61 + t * Math.PI * 1.35) * 0.03 * env;
                    p = p.m_82549_(side.m_82490_(crawl));
                } else if (tendril.getMode() == 3) {
                    // The grip ramps in between t 0.08 and 0.20 and fades out between 0.90 and
                    // 0.995, so the root and tip stay still while the middle sways.
                    double grip = smoothstep(0.08f, 0.20f, t);
                    double midBend = 1.0 - smoothstep(0.90f, 0.995f, t);
                    double bend = grip * midBend * Math.sin(Math.PI * t);
                    // Two sine waves (weighted 0.78 and 0.24) with per-tendril frequencies, speeds
                    // and phases travel along the tendril. A weaker vertical wave uses 72 percent
                    // of the first frequency.
                    double sideWave = Math.sin(t * 6.2831855F * mantleF1 - time * mantleS1 + mantleA1) * 0.78
                            + Math.sin(t * 6.2831855F * mantleF2 - time * mantleS2 + mantleA2) * 0.24;
                    double waveDx = sideWave * mantleAmp * bend * mantleJobWaveScale;
                    double secondaryDy = Math.sin(t * 6.2831855F * (mantleF1 * 0.72) - time * (mantleS1 * 0.78) + mantleA2 * 1.31) * mantleAmp * 0.4 * bend * mantleJobWaveScale;
                    p = p.m_82549_(side.m_82490_(waveDx)).m_82549_(up.m_82490_(secondaryDy));
                } else if (massBridge) {
                    // The same grip envelope as the mantle starts a little earlier. Two sideways
                    // waves are combined with weights 0.86 and 0.48, plus one vertical wave.
                    double grip = smoothstep(0.06f, 0.18f, t);
                    double midBend = 1.0 - smoothstep(0.90f, 0.995f, t);
                    double bend = grip * midBend * Math.sin(Math.PI * t);
                    double e1 = Math.sin(t * 6.2831855F * (1.05 + tendril.variation01(231) * 0.55)
                            - time * (0.030 + tendril.variation01(232) * 0.018) + tendril.variation01(233) * 6.2831854820251465);
                    double e2 = Math.sin(t * 6.2831855F * (0.58 + tendril.variation01(234) * 0.40)
                            - time * (0.016 + tendril.variation01(235) * 0.012) + tendril.variation01(236) * 6.2831854820251465);
                    double sideAmp = 0.20 + tendril.variation01(237) * 0.10;
                    double sideWave = (e1 * 0.86 + e2 * 0.48) * sideAmp * bend;
                    double verticalAmp = 0.12 + tendril.variation01(241) * 0.06;
                    double verticalWave = Math.sin(t * 6.2831855F * (0.82 + tendril.variation01(238) * 0.42)
                            - time * (0.021 + tendril.variation01(239) * 0.016) + tendril.variation01(240) * 6.2831854820251465) * verticalAmp * bend;
                    p = p.m_82549_(side.m_82490_(sideWave)).m_82549_(up.m_82490_(verticalWave));
                } else {
                    double env = Math.sin(Math.PI * t);
                    // Half a sine period spans the whole tendril, and the vertical motion is 42
                    // percent of the sideways motion.
                    double wave = Math.sin(Math.PI * t - time * 0.018 + phase) * waveAmp * env;
                    p = p.m_82549_(side.m_82490_(wave)).m_82549_(up.m_82490_(wave * 0.42));
                }
            }
            out[i] = p;
        }
        // The pitch applies only to living-armor mantle tendrils and is done before the morphology
        // pass, which therefore acts on the pitched points.
        if (guardianLivingArmor && tendril.getMode() == 3) {
            // Pitch the inner span of the tendril around the body's side axis,
            // with the rotation fading out toward the tip.
            double pitch = Math.toRadians(-14.0);
            Vec3 axis = guardianSide.m_82541_();
            for (int i = 1; i < out.length - 1; i++) {
                double t = (double) i / (out.length - 1);
                // The weight is 1 until t reaches 0.42 and then fades to 0 by 0.92. For example, i
                // = 10 gives t of about 0.32 and the full -14 degrees, while tip samples are
                // skipped.
                double weight = 1.0 - smoothstep(0.42f, 0.92f, (float) t);
                if (weight <= 0.001) continue;
                Vec3 rel = out[i].m_82546_(localOrigin);
                double rotationAngle = pitch * weight;
                double cos = Math.cos(rotationAngle);
                double sin = Math.sin(rotationAngle);
                // The three terms follow Rodrigues' rotation formula about the normalized body
                // side axis, applied relative to localOrigin so the root does not move.
                Vec3 rotated = rel.m_82490_(cos)
                        .m_82549_(axis.m_82537_(rel).m_82490_(sin))
                        .m_82549_(axis.m_82490_(axis.m_82526_(rel) * (1.0 - cos)));
                out[i] = localOrigin.m_82549_(rotated);
            }
        }
        // The morphology pass runs after the base curve and the pitch but before the smoothing and
        // wrapping passes, so those passes can still change its result.
        out = applyMorphologyMotion(tendril, out, side, up, time);
        if (tendril.isVaelthornVisual() && tendril.getMode() == 3) {
            // Vaelthorn mantles are smoothed twice and Luxumbra mantles once. An owned Vaelthorn
            // without a job is then kept on its own side.
            out = smoothVaelthornMantle(out);
            out = smoothVaelthornMantle(out);
            if (!tendril.hasMantleJob() && owner != null) {
                out = keepVaelthornPrimaryOnItsSide(tendril, out, localOrigin, owner, partialTick);
            }
        }
        if (isLuxumbraVisual(tendril) && tendril.getMode() == 3) {
            out = smoothVaelthornMantle(out);
        }
        // A wrap target id of 0 means no wrap. The id is looked up in the tendril's level each
        // frame, and an entity that cannot be found leaves the path unchanged.
        if (tendril.getWrapTarget() > 0) {
            Entity wrapped = tendril.m_9236_().m_6815_(tendril.getWrapTarget());
            // Entities handled by ExtraVisualsGrabAttachment skip both the stab and the coil.
            if (wrapped != null && !ExtraVisualsGrabAttachment.supports(tendril, owner, wrapped)) {
                if (tendril.isNegativeMantleVisual()) {
                    out = applyNegativeGrabStab(tendril, out, wrapped);
                } else {
                    Vec3 centerTarget = wrapped.m_20191_().m_82399_();
                    // Example: an entity width of 0.6 gives a radius of 0.6 * 0.62 + 0.08 = 0.452,
                    // and 0.24 is the smallest radius used.
                    double wrapRadius = Math.max(0.24, wrapped.m_20205_() * 0.62 + 0.08);
                    Vec3 wrapAxisA = new Vec3(1.0, 0.0, 0.0);
                    Vec3 wrapAxisB = new Vec3(0.0, 0.0, 1.0);
                    // Only the last nine samples (indices 23..31) coil. tt runs from 0 to 1 over 8
                    // steps, and the angle covers 2.15 pi, a little more than one full turn.
                    int wrapStart = 23;
                    double wrapPhase = tendril.variation01(171) * Math.PI * 2.0;
                    for (int i = wrapStart; i < 32; i++) {
                        double tt = (double) (i - wrapStart) / (31 - wrapStart);
                        double ang = wrapPhase + tt * Math.PI * 2.15;
                        Vec3 wrappedPoint = centerTarget
                                .m_82549_(wrapAxisA.m_82490_(Math.cos(ang) * wrapRadius))
                                .m_82549_(wrapAxisB.m_82490_(Math.sin(ang) * wrapRadius))
                                .m_82520_(0.0, (tt - 0.5) * Math.min(0.24, wrapped.m_20206_() * 0.12), 0.0);
                        // The smoothstep blend is 0 at index 23 and 0.5 at tt 0.5, and it reaches
                        // 1 at index 31, so the tip sits exactly on the ring.
                        double blend = tt * tt * (3.0 - 2.0 * tt);
                        out[i] = lerp(out[i], wrappedPoint, blend);
                    }
                }
            }
        }
        // Guard rings apply only to mode 1, arm kind 1 tendrils with no target entity that are
        // owned by a Player. They circle the block containing the target position.
        if (tendril.getMode() == 1
                && tendril.getArmKind() == 1
                && tendril.getTargetId() == 0
                && owner instanceof Player) {
            BlockPos guardPos = BlockPos.m_274446_(tendril.getTargetPos());
            Vec3 targetCenter = Vec3.m_82512_(guardPos);
            // The hover angle and arc angle seed the ring's start angle, so different guard
            // tendrils start their rings at different points around the block.
            double seed = tendril.getHoverBaseAngle() * 1.25 + tendril.getArcAngle();
            int wrapStart = 21;
            // Indices 21..30 take tt from 0 to 0.9 and never reach 1. The tip sample 31 is never
            // changed here, so it stays at the target.
            for (int i = wrapStart; i < 31; i++) {
                double tt = (double) (i - wrapStart) / (31 - wrapStart);
                double ang = seed + tt * Math.PI * 1.65;
                Vec3 ring = targetCenter.m_82520_(
                        Math.cos(ang) * 0.53,
                        (tt - 0.50) * 0.34,
                        Math.sin(ang) * 0.53
                );
                // The blend follows a sine: it is 0 at index 21 and peaks at 0.88 at index 26,
                // where tt is 0.5. The ring has a radius of 0.53 and rises by 0.34 across its
                // sweep.
                double blend = Math.sin(Math.PI * tt) * 0.88;
                out[i] = lerp(out[i], ring, blend);
            }
        }
        // Always exactly 32 points. Callers can rely on index 0 being the origin and index 31
        // being the target, unless a wrap or a pass that reshapes the path has moved them.
        return out;
    }

    /*
     * Reshapes the point list along which a tendril effect is drawn. Each static helper takes an array
     * of positions and returns either the same array or a new one, so the helpers can be applied one
     * after another. Two static maps keyed by the tendril's UUID carry state from frame to frame: one
     * holds how far a reach has grown, the other a 14-node damped spring chain. Neither map removes
     * entries one at a time except on a mode change; both are cleared entirely once they pass their
     * size cap. The helpers that route around the owner rebuild its horizontal frame from the
     * interpolated position and yaw at the given partial tick.
     */

    /**
     * Bends up to the last eight nodes so the tip drives into the centre of the wrapped entity's
     * box. With fewer than 6 points, or no wrapped entity, the input array comes back unchanged.
     */
    private static Vec3[] applyNegativeGrabStab(TendrilFxEntity tendril, Vec3[] points, Entity wrapped) {
        if (points == null || points.length < 6 || wrapped == null) return points;
        Vec3[] out = copy(points);
        Vec3 center = wrapped.m_20191_().m_82399_();
        // Approach direction is taken from the node six back from the tip. If that node sits on
        // the centre, the root is used instead, and if that is also degenerate, +Z is used.
        Vec3 incoming = center.m_82546_(points[Math.max(0, points.length - 6)]);
        if (incoming.m_82556_() < 1.0e-6) {
            incoming = center.m_82546_(points[0]);
        }
        Vec3 forward = incoming.m_82556_() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : incoming.m_82541_();
        // For example, m_20205_() of 0.6 gives 0.108, while 2.0 gives 0.36, which is capped to
        // 0.24.
        double penetration = Math.min(0.24, Math.max(0.10, wrapped.m_20205_() * 0.18));
        // With 6 or 7 points, start is below 1, and Math.max(1, start) keeps the root node fixed.
        int start = points.length - 8;
        for (int i = Math.max(1, start); i < points.length; i++) {
            // q runs from 0 at the first bent node to 1 at the tip. With 20 points, start is 12
            // and the denominator is 7.
            double q = (double) (i - Math.max(1, start)) / (double) (points.length - 1 - Math.max(1, start));
            // The stab point slides from penetration short of the centre at q=0 to the centre
            // itself at q=1.
            Vec3 stabPoint = center.m_82546_(forward.m_82490_(penetration * (1.0 - q)));
            // The lift runs from +0.5 to -0.5 times min(0.12, height*0.06), so the bent section
            // tilts through the centre height.
            double lift = (0.5 - q) * Math.min(0.12, wrapped.m_20206_() * 0.06);
            stabPoint = stabPoint.m_82520_(0.0, lift, 0.0);
            // A smoothstep of q mapped onto [0.25, 1]: q=0 gives 0.25, q=0.5 gives 0.625 and q=1
            // gives 1.
            double blend = 0.25 + 0.75 * q * q * (3.0 - 2.0 * q);
            out[i] = lerp(out[i], stabPoint, blend);
        }
        // The tip is overwritten to sit penetration beyond the centre, past where the loop left
        // it.
        out[out.length - 1] = center.m_82549_(forward.m_82490_(penetration));
        return out;
    }

    /**
     * Acts only for mantle slots 4–7 and only on interior nodes, leaving two fixed at each end.
     * Any node closer than a minimum lateral distance from the root on the slot's side is moved
     * out to that distance.
     */
    private static Vec3[] keepVaelthornPrimaryOnItsSide(TendrilFxEntity tendril, Vec3[] points,
            Vec3 root, Entity owner, float partial) {
        if (points == null || points.length < 5) return points;
        int slot = tendril.getMantleSlot();
        if (slot < 4 || slot > 7) return points;

        // Slots 4 and 6 keep to the -right side, and slots 5 and 7 to the +right side.
        double sign = ((slot - 4) & 1) == 0 ? -1.0 : 1.0;
        float yaw = owner instanceof LivingEntity living
                ? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
                : Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_());
        double radians = Math.toRadians(yaw);
        Vec3 right = new Vec3(Math.cos(radians), 0.0, Math.sin(radians));
        Vec3[] safe = copy(points);
        for (int i = 2; i < safe.length - 2; i++) {
            double t = (double) i / (double) (safe.length - 1);
            // The minimum is 0.10 at the ends and rises to 0.33 at the middle (t=0.5).
            double minimum = 0.10 + 0.23 * Math.sin(Math.PI * t);
            double lateral = safe[i].m_82546_(root).m_82526_(right) * sign;
            // Only nodes short of the minimum move, and only along right by the shortfall. Nodes
            // already further out stay put.
            if (lateral < minimum) {
                safe[i] = safe[i].m_82549_(right.m_82490_(sign * (minimum - lateral)));
            }
        }
        return safe;
    }

    /**
     * One averaging pass keeping 58% of each node and taking 42% of its neighbours' mean. It reads
     * from the untouched input, so changes do not cascade along the chain.
     */
    private static Vec3[] smoothVaelthornMantle(Vec3[] points) {
        if (points == null || points.length < 5) return points;
        Vec3[] out = copy(points);
        for (int i = 2; i < points.length - 2; i++) {
            Vec3 neighborAverage = points[i - 1].m_82549_(points[i + 1]).m_82490_(0.5);
            out[i] = points[i].m_82490_(0.58).m_82549_(neighborAverage.m_82490_(0.42));
        }
        return out;
    }

    /**
     * Mode 3 only. A growth factor reaches 1 over 16 ticks from spawn, or falls over 20 ticks
     * after the retract start tick. Output node i is sampled at parameter t*factor, so the point
     * count stays the same while the span shrinks.
     */
    private static Vec3[] applyMantleLengthLifecycle(TendrilFxEntity tendril, Vec3[] points, Vec3 origin, float partial) {
        if (tendril.getMode() != 3) return points;
        float factor;
        // A retract start tick of 0 counts as not retracting.
        if (tendril.getRetractStartTick() > 0) {
            float elapsed = (tendril.f_19797_ + partial - tendril.getRetractStartTick()) / 20.0f;
            factor = 1.0f - smootherstep(elapsed);
        } else {
            factor = smootherstep((tendril.f_19797_ + partial) / 16.0f);
        }
        factor = Mth.m_14036_(factor, 0.0f, 1.0f);
        // Close enough to full length that the input is returned as is.
        if (factor >= 0.999f) return points;
        Vec3[] out = new Vec3[points.length];
        for (int i = 0; i < points.length; i++) {
            double t = (double) i / (double) (points.length - 1);
            out[i] = samplePolyline(points, t * factor);
        }
        return out;
    }

    /**
     * Applies to modes 0–2, or mode 3 with a mantle job, but not to nano suit or free crawler
     * tendrils. A visible length is grown toward the spline's full length, and the spline is
     * clipped to it.
     */
    private static Vec3[] applyLongReachGrowth(TendrilFxEntity tendril, Vec3[] spline, Entity owner, float partial) {
        if (spline == null || spline.length < 2 || owner == null || tendril.isNanoSuitTentacle() || isFreeSymbioteCrawlerTendril(tendril, owner)) return spline;

        int mode = tendril.getMode();
        boolean mantleJob = mode == 3 && tendril.hasMantleJob();
        boolean temporaryReach = mode == 1
                || mode == 2
                || mode == 0;
        // Dropping the state here makes the next reach start from scratch.
        if (!mantleJob && !temporaryReach) {
            REACH_GROWTH_CACHE.remove(tendril.m_20148_());
            return spline;
        }
        if (REACH_GROWTH_CACHE.size() > 1024) REACH_GROWTH_CACHE.clear();

        double targetLength = 0.0;
        for (int i = 1; i < spline.length; i++) targetLength += spline[i].m_82554_(spline[i - 1]);
        // Splines under 0.08 long are always shown whole; 0.08 is also a non-mantle reach's
        // starting length.
        if (targetLength < 0.08) return spline;

        UUID id = tendril.m_20148_();
        double now = tendril.f_19797_ + partial;
        int jobStart = mantleJob ? tendril.getMantleJobStart() : 0;
        ReachGrowthState state = REACH_GROWTH_CACHE.get(id);
        // Growth restarts when there is no state, the mode or job start changed, or time ran
        // backwards.
        if (state == null || state.mode != mode || state.jobStart != jobStart || now < state.time) {
            double base = 0.08;
            if (mantleJob) {
                Vec3 restTip = tendril.getMantleRestTarget(owner, partial);
                // A mantle job starts at least 0.35 long, or at 1.15 times the root-to-rest-tip
                // distance, so the reach begins about where the mantle rests.
                base = Math.max(0.35, spline[0].m_82554_(restTip) * 1.15);
            }
            // Catch-up adds 0.70 per tick of age. For example, a non-mantle reach first seen at
            // now=10 starts at 7.08, capped to targetLength. Mantle age is counted from jobStart
            // against tendril.m_9236_().m_46467_().
            double age = mantleJob ? Math.max(0.0, tendril.m_9236_().m_46467_() - jobStart + partial) : Math.max(0.0, now);
            state = new ReachGrowthState(Math.min(targetLength, base + age * 0.70), now, jobStart, mode);
            REACH_GROWTH_CACHE.put(id, state);
        } else {
            // The step is limited to 40 ticks so a long gap cannot leap ahead, and it is never
            // negative.
            double elapsed = Math.max(0.0, Math.min(40.0, now - state.time));
            state.visibleLength = TentacleReachGrowth.advance(state.visibleLength, targetLength, elapsed);
            state.time = now;
        }
        // Within 0.002 of full length, the unclipped spline is used.
        if (state.visibleLength >= targetLength - 0.002) return spline;
        return clipSplineAtReach(spline, state.visibleLength, targetLength);
    }

    /**
     * Resamples the same number of points, evenly spaced in arc length over the first visible
     * units. For example, nodes at arc 0, 1, 2 with limit 1 give the root, the midpoint of the
     * first segment, and node 1.
     */
    private static Vec3[] clipSplineAtReach(Vec3[] points, double visible, double length) {
        int count = points.length;
        double[] arc = new double[count];
        for (int i = 1; i < count; i++) arc[i] = arc[i - 1] + points[i].m_82554_(points[i - 1]);
        double limit = Mth.m_14008_(visible, 0.0, Math.max(0.001, length));
        Vec3[] out = new Vec3[count];
        out[0] = points[0];
        int segment = 1;
        for (int i = 1; i < count; i++) {
            double distance = limit * i / (double) (count - 1);
            while (segment < count - 1 && arc[segment] < distance) segment++;
            double segmentLength = arc[segment] - arc[segment - 1];
            // Zero-length segments from duplicate points use blend 0 rather than dividing by zero.
            double blend = segmentLength > 1.0e-7
                    ? Mth.m_14008_((distance - arc[segment - 1]) / segmentLength, 0.0, 1.0)
                    : 0.0;
            out[i] = lerp(points[segment - 1], points[segment], blend);
        }
        return out;
    }

    /**
     * Runs for mode 3 or free crawlers, but not while retracting or in the first 16 mantle ticks.
     * Damped springs pull 14 nodes toward the target, then three passes hold segment lengths, and
     * the result is resampled to 20 or 32 points.
     */
    private static Vec3[] applyChainMotion(TendrilFxEntity tendril, Vec3[] desired, Entity owner, float partial) {
        boolean freeCrawler = isFreeSymbioteCrawlerTendril(tendril, owner);
        boolean mantle = tendril.getMode() == 3;
        if (!mantle && !freeCrawler) return desired;
        if (tendril.isRetracting()) return desired;
        if (mantle && tendril.f_19797_ < 16) return desired;
        if (CHAIN_CACHE.size() > 512) CHAIN_CACHE.clear();

        final int chainNodes = 14;
        final MotionProfile profile = motionProfile(tendril);
        Vec3[] target = resample(desired, chainNodes);
        // The target is resampled before the lookup, so a new state begins at the current shape.
        ChainState state = CHAIN_CACHE.computeIfAbsent(tendril.m_20148_(), id -> new ChainState(copy(target)));
        double now = tendril.f_19797_ + partial;
        // dt is in ticks, clamped to [0.02, 1.0], and is 1.0 on the first frame.
        double frameDt = state.lastTime < 0.0 ? 1.0 : Mth.m_14008_(now - state.lastTime, 0.02, 1.0);
        state.lastTime = now;
        // During a mantle job, the chain is snapped to the target and the unchanged desired points
        // are returned.
        if (mantle && tendril.hasMantleJob()) {
            state.points = copy(target);
            state.zeroVelocities();
            state.wasMantleJob = true;
            state.lastTransitionStart = tendril.getTransitionStartTick();
            return desired;
        }
        // On the first frame after a job ends, the chain snaps again so no stale velocity carries
        // over.
        if (mantle && state.wasMantleJob) {
            state.points = copy(target);
            state.zeroVelocities();
            state.wasMantleJob = false;
            state.lastTransitionStart = tendril.getTransitionStartTick();
            return desired;
        }
        int transitionStart = tendril.getTransitionStartTick();
        if (mantle && transitionStart > 0 && transitionStart != state.lastTransitionStart) {
            state.lastTransitionStart = transitionStart;
            // Joint velocities are kept across a transition.
        }

        // chainStateInvalid decides whether the stored nodes can be kept; if not, they restart at
        // the target at rest.
        if (chainStateInvalid(state, target)) {
            state.points = copy(target);
            state.zeroVelocities();
        }

        for (int i = 0; i < chainNodes; i++) {
            // Both ends are pinned to the target, and their velocity is reset.
            if (i == 0 || i == chainNodes - 1) {
                state.points[i] = target[i];
                state.velocities[i] = Vec3.f_82478_;
                continue;
            }
            float t = i / (float) (chainNodes - 1);
            // distal = t² weights the blend toward the root; the middle node gets about 0.25 of
            // the tip value.
            double distal = t * t;
            double spring = profile.chainRootSpring + (profile.chainTipSpring - profile.chainRootSpring) * distal;
            double drag = profile.chainRootDrag + (profile.chainTipDrag - profile.chainRootDrag) * distal;
            if (freeCrawler) {
                spring *= 0.88;
                drag *= 1.08;
            }
            // When owner.m_20069_() holds, drag rises by 18%.
            if (owner != null && owner.m_20069_()) drag *= 1.18;
            Vec3 error = target[i].m_82546_(state.points[i]);
            Vec3 accel = error.m_82490_(spring);
            // Velocity gains spring*error*dt and then decays by exp(-drag*dt), so two half steps
            // decay the same as one full step. Position then advances by velocity*dt.
            state.velocities[i] = state.velocities[i].m_82549_(accel.m_82490_(frameDt)).m_82490_(Math.exp(-drag * frameDt));
            // The speed cap runs from 48% of chainMaxSpeed at the root to 100% at the tip.
            double nodeMax = profile.chainMaxSpeed * (0.48 + distal * 0.52);
            double speed = state.velocities[i].m_82553_();
            if (speed > nodeMax && speed > 1.0e-7) state.velocities[i] = state.velocities[i].m_82490_(nodeMax / speed);
            state.points[i] = state.points[i].m_82549_(state.velocities[i].m_82490_(frameDt));
        }

        double total = 0.0;
        for (int i = 1; i < target.length; i++) total += target[i - 1].m_82554_(target[i]);
        // The rest segment length is the target's length over 13, never under 0.025.
        double segment = Math.max(0.025, total / (chainNodes - 1));
        // Updates happen in place, so node i uses the already-moved node i-1 within the same pass.
        for (int iter = 0; iter < 3; iter++) {
            state.points[0] = target[0];
            state.points[chainNodes - 1] = target[chainNodes - 1];
            for (int i = 1; i < chainNodes - 1; i++) {
                Vec3 prev = state.points[i - 1];
                Vec3 cur = state.points[i];
                Vec3 next = state.points[i + 1];
                Vec3 a = constrain(prev, cur, segment);
                Vec3 b = constrain(next, cur, segment);
                double t = i / (double) (chainNodes - 1);
                // follow scales from 82% at the root to 100% at the tip.
                double follow = profile.constraintFollow * (0.82 + t * 0.18);
                state.points[i] = lerp(a.m_82549_(b).m_82490_(0.5), target[i], follow);
            }
        }
        return resample(state.points, freeCrawler ? 20 : 32);
    }

    /**
     * Leaves the points unchanged unless the tip sits more than 0.10 in front of the owner
     * horizontally. Otherwise it bends the middle out to the root's side and back, measured from
     * 55% of the owner's height.
     */
    private static Vec3[] routeActiveJobAroundForwardView(TendrilFxEntity tendril, Vec3[] points, Entity owner, float partial) {
        if (points.length < 6) return points;
        double ox = Mth.m_14139_(partial, owner.f_19790_, owner.m_20185_());
        double oy = Mth.m_14139_(partial, owner.f_19791_, owner.m_20186_());
        double oz = Mth.m_14139_(partial, owner.f_19792_, owner.m_20189_());
        float bodyYaw = owner instanceof LivingEntity living
                ? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
                : Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_());
        double bodyRad = Math.toRadians(bodyYaw);
        Vec3 right = new Vec3(Math.cos(bodyRad), 0.0, Math.sin(bodyRad));
        Vec3 back = new Vec3(Math.sin(bodyRad), 0.0, -Math.cos(bodyRad));
        Vec3 front = back.m_82490_(-1.0);
        Vec3 center = new Vec3(ox, oy + owner.m_20206_() * 0.55, oz);

        // Only reroute when the tip reaches out in front of the owner.
        Vec3 tipHorizontal = new Vec3(points[points.length - 1].f_82479_ - ox, 0.0, points[points.length - 1].f_82481_ - oz);
        if (tipHorizontal.m_82526_(front) <= 0.10) return points;

        Vec3 rootHorizontal = new Vec3(points[0].f_82479_ - ox, 0.0, points[0].f_82481_ - oz);
        double rootSide = rootHorizontal.m_82526_(right);
        // A root within 0.02 of the centreline falls back on slot parity: even slots get -1, odd
        // slots +1.
        double stableSign = Math.abs(rootSide) > 0.02 ? Math.signum(rootSide) : (tendril.getMantleSlot() & 1) == 0 ? -1.0 : 1.0;

        Vec3[] out = copy(points);
        // Push the middle of the tendril out to the root's side and slightly backwards.
        for (int i = 1; i < out.length - 1; i++) {
            double along = (double) i / (out.length - 1);
            // fadeIn ramps over along 0.04–0.48 and fadeOut over 0.82–0.98, so neither the root
            // nor the tip moves.
            double fadeIn = smootherstep((float) Mth.m_14008_((along - 0.04) / 0.44, 0.0, 1.0));
            double fadeOut = 1.0 - smootherstep((float) Mth.m_14008_((along - 0.82) / 0.16, 0.0, 1.0));
            double envelope = fadeIn * fadeOut;
            if (envelope <= 0.0001) continue;
            Vec3 original = out[i];
            Vec3 rel = original.m_82546_(center);
            double localSide = rel.m_82526_(right);
            double midBulge = Math.sin(Math.PI * Mth.m_14008_((along - 0.18) / 0.68, 0.0, 1.0));
            // The side target is 1.5, peaking at 1.72 at along 0.52.
            double desiredMagnitude = 1.5 + 0.22 * midBulge;
            double desiredSide = stableSign * desiredMagnitude;
            double signedCurrent = localSide * stableSign;
            // Nodes already beyond the target on the chosen side are left alone; others move by
            // envelope of the gap.
            double sideCorrection = signedCurrent >= desiredMagnitude ? 0.0 : (desiredSide - localSide) * envelope;
            double rearEnvelope = Math.sin(Math.PI * Mth.m_14008_((along - 0.03) / 0.76, 0.0, 1.0))
                    * (1.0 - smootherstep((float) Mth.m_14008_((along - 0.7) / 0.22, 0.0, 1.0)));
            // The rear push is at most 0.40 and falls to 0 by along 0.92.
            double rearPush = (0.24 + 0.16 * midBulge) * rearEnvelope;
            out[i] = original.m_82549_(right.m_82490_(sideCorrection)).m_82549_(back.m_82490_(rearPush));
        }
        // Smooth the root half, but never let a node cross to the other side.
        for (int pass = 0; pass < 2; pass++) {
            // Writes go to a copy while reads come from out, so each pass sees only the previous
            // pass.
            Vec3[] smoothed = copy(out);
            // For example, with 32 points, end is floor(31*0.56) = 17.
            int end = Math.max(3, (int) Math.floor((out.length - 1) * 0.56));
            for (int i = 2; i < end; i++) {
                double along = (double) i / (out.length - 1);
                double gateIn = smootherstep((float) Mth.m_14008_((along - 0.04) / 0.2, 0.0, 1.0));
                double gateOut = 1.0 - smootherstep((float) Mth.m_14008_((along - 0.44) / 0.12, 0.0, 1.0));
                double weight = 0.58 * gateIn * gateOut;
                if (weight <= 0.0001) continue;
                // A [1, 2, 1]/4 weighted average around node i.
                Vec3 neighborAverage = out[i - 1].m_82549_(out[i].m_82490_(2.0)).m_82549_(out[i + 1]).m_82490_(0.25);
                Vec3 candidate = lerp(out[i], neighborAverage, weight);
                Vec3 rel = candidate.m_82546_(center);
                double candidateSide = rel.m_82526_(right);
                // A candidate on or across the centreline is rejected, and the node keeps its old
                // position.
                if (candidateSide * stableSign > 0.0) {
                    smoothed[i] = candidate;
                }
            }
            out = smoothed;
        }
        return out;
    }

    /**
     * Nodes from along 0.12 onward that lie inside a horizontal ellipse around the owner, within
     * the vertical band, are moved outside it. The move blends in with distance from the root.
     */
    private static Vec3[] keepOutsideOwnerBody(TendrilFxEntity tendril, Vec3[] points, Entity owner, float partial) {
        if (points.length < 2) return points;
        Vec3[] out = copy(points);
        double ox = Mth.m_14139_(partial, owner.f_19790_, owner.m_20185_());
        double oy = Mth.m_14139_(partial, owner.f_19791_, owner.m_20186_());
        double oz = Mth.m_14139_(partial, owner.f_19792_, owner.m_20189_());
        float bodyYaw = owner instanceof LivingEntity living
                ? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
                : Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_());
        double bodyRad = Math.toRadians(bodyYaw);
        Vec3 right = new Vec3(Math.cos(bodyRad), 0.0, Math.sin(bodyRad));
        Vec3 back = new Vec3(Math.sin(bodyRad), 0.0, -Math.cos(bodyRad));
        // Horizontal ellipse around the owner's body that nodes are pushed out of.
        double radiusSide = owner.m_20205_() * 0.5 + 0.19;
        double radiusDepth = owner.m_20205_() * 0.5 + 0.24;
        double minY = oy - 0.12;
        double maxY = oy + owner.m_20206_() + 0.24;
        Vec3 rootRel = out[0].m_82492_(ox, oy, oz);
        double rootLocalSide = rootRel.m_82526_(right);
        double preferredSign = Math.abs(rootLocalSide) > 0.02 ? Math.signum(rootLocalSide) : tendril.getMantleSlot() % 2 == 0 ? -1.0 : 1.0;

        for (int i = 1; i < out.length; i++) {
            float along = (float) i / (out.length - 1);
            if (along < 0.12F) continue;
            // routeBlend starts at 0 at along 0.12, and its input reaches 1 at along 0.52.
            double routeBlend = smootherstep((along - 0.12F) / 0.40F);
            Vec3 p = out[i];
            if (p.f_82480_ < minY || p.f_82480_ > maxY) continue;
            Vec3 rel = p.m_82492_(ox, oy, oz);
            double localSide = rel.m_82526_(right);
            double localBack = rel.m_82526_(back);
            double ellipse = (localSide * localSide) / (radiusSide * radiusSide) + (localBack * localBack) / (radiusDepth * radiusDepth);
            // A value below 1 means the node is inside the ellipse.
            if (ellipse >= 1.0) continue;
            if (Math.abs(localSide) < radiusSide * 0.78) {
                // Near the body's centre line: move the node out to the preferred side.
                double routeSign = preferredSign;
                // The offset is 1.28 plus 0.12 times tendril.variation01(151) for group A, and
                // 1.06 plus 0.08 times that otherwise.
                double outside = tendril.isMantleGroupA() ? 1.28 + 0.12 * tendril.variation01(151) : 1.06 + 0.08 * tendril.variation01(151);
                localSide = routeSign * radiusSide * outside;
                localBack = Mth.m_14008_(localBack, -radiusDepth * 1.08, radiusDepth * 1.08);
            } else {
                // Otherwise scale it radially just past the ellipse surface.
                double scale = 1.045 / Math.sqrt(Math.max(1.0e-8, ellipse));
                // For example, ellipse 0.25 gives a scale of 2.09, and every node lands at an
                // ellipse value of about 1.09.
                localSide *= scale;
                localBack *= scale;
            }
            // The node keeps its own height; only its horizontal position is routed.
            Vec3 vertical = new Vec3(0.0, p.f_82480_, 0.0);
            Vec3 routed = new Vec3(ox, 0.0, oz)
                    .m_82549_(right.m_82490_(localSide))
                    .m_82549_(back.m_82490_(localBack))
                    .m_82549_(vertical);
            out[i] = lerp(p, routed, routeBlend);
        }
        return out;
    }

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
    /** Renderer for tendril FX entities, including nano-suit tentacles. */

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

    /*
     * Renders a TendrilFxEntity as geometry built from quads: an eight-sided tube along a sampled path
     * of points, capped with a three-fingered claw and an optional spike, where each claw finger and
     * the spike are six-sided rods drawn by renderNanoRod. A static cache keyed by each tendril's
     * m_20148_ UUID holds a GrabGrowthState, so grabThickness can ease grab thickness up and down
     * across frames rather than jump; grabShaftWeight then spreads that growth along the shaft.
     */
    /**
     * All helpers are static and share the one static cache, so growth state is per tendril UUID
     * rather than per renderer instance.
     */

    /**
     * Returns 0 for hidden or negative visuals; otherwise it advances the cached strength by the frame
     * time and returns smoothstep of it.
     */
    private static float grabThickness(TendrilFxEntity tendril, float partialTick) {
        if (tendril.isNanoSuitTentacle() || isNegativeVisual(tendril) || tendril.isNegativeMantleVisual()) {
            return 0.0F;
        } else {
            // Mode 3 counts as a grab only while a mantle job exists and its end value is not above
            // zero.
            boolean capturedMandibleContact = tendril.getMode() == 3 && tendril.hasMantleJob() && tendril.getMantleJobEnd() <= 0;
            boolean activeGrabEnvelope = (tendril.getMode() == 1 || tendril.getMode() == 2 || tendril.getMode() == 0) && tendril.getOwner() != null && !isFreeSymbioteCrawlerTendril(tendril, tendril.getOwner());
            // Retracting always turns growth toward shrinking, whichever grab condition holds.
            boolean forward = (isOrganicGrab(tendril) || capturedMandibleContact || activeGrabEnvelope) && !tendril.isRetracting();
            UUID key = tendril.m_20148_();
            // Time is in ticks plus the partial tick, so growth advances smoothly between game ticks.
            float now = (float)tendril.f_19797_ + partialTick;
            GrabGrowthState state = GRAB_GROWTH_CACHE.get(key);
            // A missing state, or one whose last sample is ahead of the current time, starts fresh
            // instead of integrating a negative elapsed time.
            if (state == null || state.lastSample > now + 0.01F) {
                // A shrinking tendril with no state stays at 0 and never adds a cache entry.
                if (!forward) {
                    return 0.0F;
                }

                float sampledAge = now;
                // In mode 3 the starting age is measured from the mantle job start, so a state created
                // mid-job begins partway grown rather than from zero.
                if (tendril.getMode() == 3) {
                    sampledAge = tendril.m_9236_().m_46467_() - tendril.getMantleJobStart() + partialTick;
                }

                // Starts at a fifth of the sampled age: for example, age 2 ticks gives 0.4, and 5
                // ticks or more gives full strength.
                float initialStrength = Mth.m_14036_(sampledAge / 5.0F, 0.0F, 1.0F);
                state = new GrabGrowthState(initialStrength, now);
                // Past 512 entries the whole cache is dropped, which only restarts the easing for the
                // other tendrils.
                if (GRAB_GROWTH_CACHE.size() > 512) {
                    GRAB_GROWTH_CACHE.clear();
                }

                GRAB_GROWTH_CACHE.put(key, state);
            } else {
                // Elapsed time is bounded to 40 ticks, so a long pause cannot produce a huge step.
                float elapsed = Mth.m_14036_(now - state.lastSample, 0.0F, 40.0F);
                state.lastSample = now;
                // Grows to full over 5 ticks, relaxes over 8 ticks.
                float rate = forward ? 5.0F : -8.0F;
                // For example, 2.5 ticks while growing adds 2.5/5 = 0.5, and 4 ticks while relaxing
                // subtracts 4/8 = 0.5; the result is kept within 0..1.
                state.strength = Mth.m_14036_(state.strength + elapsed / rate, 0.0F, 1.0F);
            }

            // Fully relaxed entries are removed so finished tendrils do not stay in the cache.
            if (!forward && state.strength <= 0.001F) {
                GRAB_GROWTH_CACHE.remove(key);
                return 0.0F;
            } else {
                return smoothstep(state.strength);
            }
        }
    }

    /**
     * Weight for a point at shaft position t: zero when there is no growth, otherwise the body-region
     * ramp times how far growth has revealed that point.
     */
    private static float grabShaftWeight(float t, float growth) {
        if (growth <= 0.0F) {
            return 0.0F;
        }
        float bodyRegion = smoothstep(0.32F, 0.72F, t);
        // Maps growth 0..1 to 0.14..1.17; for example, growth 0.5 gives 0.655, compared against a
        // band from t-0.12 to t+0.12, so the revealed part moves outward along t as growth rises.
        float growNorm = 0.14F + 1.03F * growth;
        float revealed = smoothstep(t - 0.12F, t + 0.12F, growNorm);
        return bodyRegion * revealed;
    }

    /**
     * Needs at least two path points; with fewer nothing is drawn.
     */
    private static void renderNanoMechanicalTube(TendrilFxEntity tendril, Vec3[] path, VertexConsumer vc, PoseStack.Pose pose, int packedLight, int packedOverlay, float alpha, float age) {
        if (path.length >= 2) {
            int segments = 8;
            Vec3[] tangents = new Vec3[path.length];
            Vec3[] normals = new Vec3[path.length];
            Vec3[] binormals = new Vec3[path.length];

            // Each end point uses its single neighbour for the tangent, and inner points use both
            // neighbours; a near-zero tangent falls back to straight up.
            for (int i = 0; i < path.length; i++) {
                Vec3 tangent;
                if (i == 0) {
                    tangent = path[1].m_82546_(path[0]);
                } else if (i == path.length - 1) {
                    tangent = path[i].m_82546_(path[i - 1]);
                } else {
                    tangent = path[i + 1].m_82546_(path[i - 1]);
                }

                if (tangent.m_82556_() < 1.0E-8) {
                    tangent = new Vec3(0.0, 1.0, 0.0);
                }

                tangents[i] = tangent.m_82541_();
            }

            // The first ring's frame comes from the first tangent crossed with up, or with X when the
            // tangent is nearly vertical.
            Vec3 normal = tangents[0].m_82537_(new Vec3(0.0, 1.0, 0.0));
            if (normal.m_82556_() < 1.0E-6) {
                normal = tangents[0].m_82537_(new Vec3(1.0, 0.0, 0.0));
            }

            normals[0] = normal.m_82541_();
            binormals[0] = tangents[0].m_82537_(normals[0]).m_82541_();

            // Carry the previous normal along the path so the tube does not twist between rings.
            for (int i = 1; i < path.length; i++) {
                // Removes the part of the previous normal that lies along the new tangent; if almost
                // nothing is left, a fixed-axis cross product is used instead.
                Vec3 parallel = tangents[i].m_82490_(normals[i - 1].m_82526_(tangents[i]));
                Vec3 carried = normals[i - 1].m_82546_(parallel);
                if (carried.m_82556_() < 1.0E-6) {
                    carried = tangents[i].m_82537_(new Vec3(0.0, 1.0, 0.0));
                }

                if (carried.m_82556_() < 1.0E-6) {
                    carried = tangents[i].m_82537_(new Vec3(1.0, 0.0, 0.0));
                }

                normals[i] = carried.m_82541_();
                binormals[i] = tangents[i].m_82537_(normals[i]).m_82541_();
            }

            // One ring band per pair of neighbouring points, with v running from 0 at the base to 1
            // at the tip.
            for (int i = 0; i < path.length - 1; i++) {
                float v0 = (float)i / (path.length - 1);
                float v1 = (float)(i + 1) / (path.length - 1);
                // Every fourth band (i = 3, 7, ...) is a narrow dark collar.
                boolean collar = i % 4 == 3;
                float taper0 = Mth.m_14179_(v0, 1.0F, 0.68F);
                float taper1 = Mth.m_14179_(v1, 1.0F, 0.68F);
                // Radii taper from 1 at the base to 0.68 at the tip, and the start and end factors
                // swap between odd and even bands to give ridges; band 0 starts at 0.1 × 1 × 1.06 =
                // 0.106.
                double radius0 = 0.1 * taper0 * (collar ? 0.82 : ((i & 1) == 0 ? 1.06 : 0.97));
                double radius1 = 0.1 * taper1 * (collar ? 0.82 : ((i & 1) == 0 ? 0.97 : 1.06));
                // Collars use shade 50, and the other bands alternate 138 and 108 for a banded metal
                // look.
                int shade = collar ? 50 : ((i & 1) == 0 ? 138 : 108);
                int[] color = new int[]{shade, shade, shade};

                // Eight sides, with u running side/8, so the last side wraps back to side 0.
                for (int side = 0; side < 8; side++) {
                    int nextSide = (side + 1) % 8;
                    double angle0 = 6.2831855F * side / 8.0F;
                    double angle1 = 6.2831855F * nextSide / 8.0F;
                    Vec3 radial0Start = normals[i].m_82490_(Math.cos(angle0)).m_82549_(binormals[i].m_82490_(Math.sin(angle0))).m_82541_();
                    Vec3 radial1Start = normals[i].m_82490_(Math.cos(angle1)).m_82549_(binormals[i].m_82490_(Math.sin(angle1))).m_82541_();
                    Vec3 radial0End = normals[i + 1].m_82490_(Math.cos(angle0)).m_82549_(binormals[i + 1].m_82490_(Math.sin(angle0))).m_82541_();
                    Vec3 radial1End = normals[i + 1].m_82490_(Math.cos(angle1)).m_82549_(binormals[i + 1].m_82490_(Math.sin(angle1))).m_82541_();
                    Vec3 start0 = path[i].m_82549_(radial0Start.m_82490_(radius0));
                    Vec3 start1 = path[i].m_82549_(radial1Start.m_82490_(radius0));
                    Vec3 end1 = path[i + 1].m_82549_(radial1End.m_82490_(radius1));
                    Vec3 end0 = path[i + 1].m_82549_(radial0End.m_82490_(radius1));
                    quad(
                        vc, pose, start0, start1, end1, end0, side / 8.0F, nextSide / 8.0F, v0, v1, radial0Start, radial1Start, radial1End, radial0End, color, alpha, packedLight, packedOverlay
                    );
                }
            }

            // The claw frame is built from the last path segment only; if that segment has no length,
            // it points along -Z.
            Vec3 previous = path[path.length - 2];
            Vec3 tip = path[path.length - 1];
            Vec3 axis = tip.m_82546_(previous);
            if (axis.m_82556_() < 1.0E-7) {
                axis = new Vec3(0.0, 0.0, -1.0);
            }

            axis = axis.m_82541_();

            // side and up are perpendicular to the tip axis and to each other, so they give two
            // directions for spreading the fingers.
            Vec3 side;
             Vec3 referenceUp = new Vec3(0.0, 1.0, 0.0);
             side = axis.m_82537_(referenceUp);
             if (side.m_82556_() < 1.0E-7) {
             referenceUp = new Vec3(1.0, 0.0, 0.0);
             side = axis.m_82537_(referenceUp);
             }
             side = side.m_82541_();
             Vec3 up = side.m_82537_(axis).m_82541_();
             // Three-fingered claw at the tip; actions 1 and 3 draw it closed.
             boolean fingerForward = tendril.getNanoAction() == 1 || tendril.getNanoAction() == 3;
             double fingerLength = fingerForward ? 0.28 : 0.68;
             double fingerSpread = fingerForward ? 0.155 : 0.235;
             // One finger points opposite up, and the other two are 0.52 up and ±0.86 side, which
             // puts them about 120 degrees apart around the axis.
             Vec3[] fingerDirections = new Vec3[]{
                  up.m_82490_(-1.0),
                  up.m_82490_(0.52).m_82549_(side.m_82490_(0.86)).m_82541_(),
                  up.m_82490_(0.52).m_82549_(side.m_82490_(-0.86)).m_82541_()
             };

            // Each finger is three joined rods (knuckle to middle, middle to distal, distal to nail);
            // they get thinner toward the nail and lighter in shade from 112 to 154.
            for (Vec3 finger : fingerDirections) {
                Vec3 knuckle = tip.m_82549_(axis.m_82490_(0.018));
                Vec3 middle = tip.m_82549_(axis.m_82490_(0.082)).m_82549_(finger.m_82490_(fingerSpread * 0.48));
                Vec3 distal = tip.m_82549_(axis.m_82490_(0.155)).m_82549_(finger.m_82490_(fingerSpread));
                // When closed, the nail sits closer to the axis (0.28 of the spread) and nearer the
                // tip than when open (0.68).
                Vec3 nail = tip.m_82549_(axis.m_82490_(fingerForward ? 0.205 : 0.245)).m_82549_(finger.m_82490_(fingerSpread * fingerLength));
                renderNanoRod(vc, pose, packedLight, packedOverlay, alpha, knuckle, middle, 0.058, 0.052, 112);
                renderNanoRod(vc, pose, packedLight, packedOverlay, alpha, middle, distal, 0.052, 0.04, 132);
                renderNanoRod(vc, pose, packedLight, packedOverlay, alpha, distal, nail, 0.04, 0.012, 154);
            }

            if (tendril.getNanoAction() == 2) {
                // Spike extends, holds, then retracts over the job's timeline.
                double markerTime = Math.max(0.0, tendril.m_9236_().m_46467_() - tendril.getMantleJobStart() + age);
                // Length is 0 before 1.5 ticks, rises linearly to 0.36 at 3.5, holds until 6, then
                // falls to 0 at 9; for example, 2.5 ticks gives 0.36 × 0.5 = 0.18.
                double mark = markerTime < 1.5 ? 0.0 : (markerTime < 3.5 ? 0.36 * ((markerTime - 1.5) / 2.0) : (markerTime < 6.0 ? 0.36 : 0.36 * Math.max(0.0, 1.0 - (markerTime - 6.0) / 3.0)));
                // Near-zero spikes are skipped, so no flat rod is drawn.
                if (mark > 0.002) {
                    Vec3 markerBase = tip.m_82549_(axis.m_82490_(0.03));
                    Vec3 markerTip = markerBase.m_82549_(axis.m_82490_(mark));
                    renderNanoRod(vc, pose, packedLight, packedOverlay, alpha, markerBase, markerTip, 0.026, 0.002, 168);
                }
            }
        }
    }

    /**
     * Draws a six-sided truncated cone from start to end; zero-length rods draw nothing.
     */
    private static void renderNanoRod(
        VertexConsumer consumer,
        PoseStack.Pose pose,
        int light,
        int overlay,
        float alpha,
        Vec3 start,
        Vec3 end,
        double startRadius,
        double endRadius,
        int shade
    ) {
        Vec3 delta = end.m_82546_(start);
        double lengthSqr = delta.m_82556_();
        if (!(lengthSqr < 1.0E-8)) {
            Vec3 axis = delta.m_82541_();
            // The cross section uses up as its reference, switching to X when the rod is nearly
            // vertical.
            Vec3 reference = new Vec3(0.0, 1.0, 0.0);
            Vec3 normal = axis.m_82537_(reference);
            if (normal.m_82556_() < 1.0E-6) {
                reference = new Vec3(1.0, 0.0, 0.0);
                normal = axis.m_82537_(reference);
            }

            normal = normal.m_82541_();
            Vec3 binormal = axis.m_82537_(normal).m_82541_();
            int segments = 6;
            int[] color = new int[]{shade, shade, shade};

            for (int side = 0; side < segments; side++) {
                int nextSide = (side + 1) % segments;
                double angle0 = 6.2831855F * side / segments;
                double angle1 = 6.2831855F * nextSide / segments;
                // The same radial directions are used at both ends, so the rod never twists; v spans 0
                // to 1 over the full length.
                Vec3 radial0 = normal.m_82490_(Math.cos(angle0)).m_82549_(binormal.m_82490_(Math.sin(angle0))).m_82541_();
                Vec3 radial1 = normal.m_82490_(Math.cos(angle1)).m_82549_(binormal.m_82490_(Math.sin(angle1))).m_82541_();
                Vec3 start0 = start.m_82549_(radial0.m_82490_(startRadius));
                Vec3 start1 = start.m_82549_(radial1.m_82490_(startRadius));
                Vec3 end1 = end.m_82549_(radial1.m_82490_(endRadius));
                Vec3 end0 = end.m_82549_(radial0.m_82490_(endRadius));
                quad(
                    consumer,
                    pose,
                    start0,
                    start1,
                    end1,
                    end0,
                    side / (float)segments,
                    nextSide / (float)segments,
                    0.0F,
                    1.0F,
                    radial0,
                    radial1,
                    radial1,
                    radial0,
                    color,
                    alpha,
                    light,
                    overlay
                );
            }
        }
    }

    /*
     * Reshapes a tendril's tube according to its symbiote variant and a morphology family and style
     * pair. applyMorphologyMotion bends the sampled centreline points. morphologyRadius scales the
     * tube radius at a position t along the tendril, and morphologyRadial gives the normal/binormal
     * offset of one cross-section vertex at a given angle. All three pick their case from the family
     * and style number; a negative style selects the default shape. Offsets are mostly weighted by
     * functions of t that fade toward the ends, and the point loops here leave the first and last
     * points where they were.
     */

    /**
     * Returns the input array itself when nothing applies; otherwise the offsets go into the array
     * from copy(points). Callers must therefore use the returned array. Only the interior indices
     * 1 to length-2 are changed by the loops here.
     */
    private static Vec3[] applyMorphologyMotion(TendrilFxEntity tendril, Vec3[] points, Vec3 normal, Vec3 binormal, double animationTime) {
        int visualOrdinal = tendril.getVisualVariantOrdinal();
        // An ordinal outside the enum's range leaves the points untouched instead of throwing.
        if (visualOrdinal < 0 || visualOrdinal >= VARIANTS_BY_ORDINAL.length) return points;
        SymbioteVariant visual = VARIANTS_BY_ORDINAL[visualOrdinal];
        if (visual == SymbioteVariant.VHARAXIS) return points;
        // Vaelthorn arches along the binormal: rise is sin(pi*t)*0.28, so with 5 points i=2
        // (t=0.5) gets 0.28 and i=1 (t=0.25) gets about 0.198.
        if (visual == SymbioteVariant.VAELTHORN) {
            Vec3[] out = copy(points);
            for (int i = 1; i < out.length - 1; i++) {
                float t = i / (float)(out.length - 1);
                double rise = Math.sin(Math.PI * t) * 0.28D;
                out[i] = out[i].m_82549_(binormal.m_82490_(rise));
            }
            return out;
        }
        if (visual == SymbioteVariant.PRAETYR) {
            return applyPraetyrVineMotion(tendril, points, normal, binormal, animationTime);
        }
        // With a negative style only Virelle gets its leaf motion, and every other variant keeps
        // its straight points.
        if (tendril.getMorphologyStyle() < 0) {
            if (visual == SymbioteVariant.VIRELLE) return applyVirelleLeafMotion(tendril, points, normal, binormal, animationTime);
            return points;
        }

        // Luxumbra always uses the ROYAL rules, whatever its own mobPhenotype() returns.
        SymbioteVariant.MobPhenotype family = visual == SymbioteVariant.LUXUMBRA ? SymbioteVariant.MobPhenotype.ROYAL : visual.mobPhenotype();
        int style = tendril.getMorphologyStyle();
        boolean mobLine = family == SymbioteVariant.MobPhenotype.GUARDIAN
                || family == SymbioteVariant.MobPhenotype.PREDATOR
                || family == SymbioteVariant.MobPhenotype.ROYAL
                || family == SymbioteVariant.MobPhenotype.ANOMALIES
                || family == SymbioteVariant.MobPhenotype.NEGATIVE;
        // Families outside these five have no style motions and return the original array.
        if (!mobLine) return points;
        Vec3[] out = copy(points);
        for (int i = 1; i < out.length - 1; i++) {
            float t = i / (float)(out.length - 1);
            // bell is 0 at both ends and 1 at the midpoint, so most offsets below fade out toward
            // the anchored ends.
            double bell = Math.sin(Math.PI * t);
            if (family == SymbioteVariant.MobPhenotype.GUARDIAN) {
                if (style == 2) {
                    // The phase shift from variation01(410) has no animationTime term, so this
                    // wave is fixed per tendril and does not move.
                    double wave = Math.sin(t * Math.PI * 2.0D + tendril.variation01(410) * 4.0D) * 0.055D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(wave)).m_82549_(binormal.m_82490_(-0.06D * bell));
                } else if (style == 4) {
                    out[i] = out[i].m_82549_(binormal.m_82490_(0.05D * bell));
                } else if (style == 6 && tendril.getMode() == 3) {
                    // Mantle slot parity chooses the side: even slots go to -1 and odd slots to
                    // +1, so slot 3 at the midpoint gets +0.11. Paired slots therefore splay
                    // apart.
                    double side = ((tendril.getMantleSlot() & 1) == 0 ? -1.0D : 1.0D) * (0.11D * bell);
                    out[i] = out[i].m_82549_(binormal.m_82490_(0.30D * bell)).m_82549_(normal.m_82490_(side));
                } else if (style == 10 && tendril.getMode() == 3) {
                    double side = ((tendril.getMantleSlot() & 1) == 0 ? -1.0D : 1.0D) * (0.18D * bell);
                    out[i] = out[i].m_82549_(binormal.m_82490_(0.18D * bell)).m_82549_(normal.m_82490_(side));
                } else if (style == 11) {
                    // The small time factor 0.018 makes this a slow sway.
                    double whip = Math.sin(t * Math.PI * 1.5D + animationTime * 0.018D) * 0.055D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(whip));
                }
            } else if (family == SymbioteVariant.MobPhenotype.PREDATOR) {
                if (style == 3 || style == 15) {
                    // Style 15 is the faster and wider variant, using frequency 5.4 and amplitude
                    // 0.18 where style 3 uses 4.2 and 0.14.
                    double frequency = style == 15 ? 5.4D : 4.2D;
                    double amplitude = style == 15 ? 0.18D : 0.14D;
                    double wave = Math.sin(t * Math.PI * frequency + animationTime * 0.095D) * amplitude * bell;
                    // The counter wave has 0.45 of the amplitude, a frequency lower by 0.7 and a
                    // different speed, so the two axes drift out of phase and the tip traces a
                    // loop instead of a line.
                    double counterWave = Math.cos(t * Math.PI * (frequency - 0.7D) + animationTime * 0.075D) * amplitude * 0.45D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(wave)).m_82549_(binormal.m_82490_(counterWave));
                } else if (style == 6) {
                    // No bell factor here, so the flick grows toward the tip end rather than
                    // fading. It is squared to keep the rise sharp.
                    double flick = smoothstep(0.58F, 0.96F, t);
                    out[i] = out[i].m_82549_(normal.m_82490_(0.25D * flick * flick));
                } else if (style == 8) {
                    out[i] = out[i].m_82549_(normal.m_82490_(Math.sin(t * Math.PI * 2.0D + animationTime * 0.050D) * 0.06D * bell));
                } else if (style == 12) {
                    // floor(t*7) keeps the phase constant across each seventh of the length, so
                    // points shake in blocks rather than as a smooth wave.
                    double tremble = Math.sin(Math.floor(t * 7.0D) * 1.35D + animationTime * 0.075D);
                    out[i] = out[i].m_82549_(normal.m_82490_(tremble * 0.08D * bell));
                } else if (style == 13) {
                    out[i] = out[i].m_82549_(binormal.m_82490_(-0.08D * smoothstep(0.42F, 0.90F, t) * bell));
                }
            } else if (family == SymbioteVariant.MobPhenotype.ROYAL) {
                if (style == 0) {
                    out[i] = out[i].m_82549_(binormal.m_82490_(0.28D * bell));
                } else if (style == 5 && tendril.getMode() == 3) {
                    double side = ((tendril.getMantleSlot() & 1) == 0 ? -1.0D : 1.0D) * (0.24D * bell);
                    out[i] = out[i].m_82549_(normal.m_82490_(side)).m_82549_(binormal.m_82490_(0.12D * bell));
                }
            } else if (family == SymbioteVariant.MobPhenotype.ANOMALIES) {
                if (style == 0) {
                    double sweep = (0.07D + tendril.variation01(301) * 0.12D) * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(sweep));
                } else if (style == 3) {
                    // This gives a step of -1, 0 or 1 that changes every 7 units of animationTime.
                    // For t=0.5 and animationTime=14 it is floor((3.5+2)%3)-1 = 1.
                    double step = Math.floor((t * 7.0D + Math.floor(animationTime / 7.0D)) % 3.0D) - 1.0D;
                    out[i] = out[i].m_82549_(normal.m_82490_(step * 0.055D * bell)).m_82549_(binormal.m_82490_(-step * 0.035D * bell));
                } else if (style == 5) {
                    // The two triangularPulse calls enter with opposite signs and no bell factor,
                    // so this offset comes from those calls alone.
                    double kink = triangularPulse(t, 0.34F, 0.055F, 1.0F) - triangularPulse(t, 0.68F, 0.055F, 1.0F);
                    out[i] = out[i].m_82549_(normal.m_82490_(kink * 0.22D));
                } else if (style == 10) {
                    double whip = Math.sin(t * Math.PI * 6.0D + animationTime * 0.11D) * 0.24D * bell;
                    double rise = Math.cos(t * Math.PI * 5.0D + animationTime * 0.085D) * 0.13D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(whip)).m_82549_(binormal.m_82490_(rise));
                } else if (style == 11) {
                    // Each tendril gets its own sweep speed between 0.035 and 0.035 plus 0.12
                    // times the value from variation01(306).
                    double sawSpeed = 0.035D + tendril.variation01(306) * 0.12D;
                    double sweep = Math.sin(t * Math.PI * 4.0D + animationTime * sawSpeed) * 0.15D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(sweep));
                }
            } else if (family == SymbioteVariant.MobPhenotype.NEGATIVE) {
                if (style == 0) {
                    double glitch = Math.sin(t * Math.PI * 2.2D + animationTime * 0.020D) * 0.055D * bell;
                    double blocky = Math.sin(t * Math.PI * 6.0D + animationTime * 0.030D) * 0.028D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(glitch)).m_82549_(binormal.m_82490_(blocky));
                } else if (style == 2) {
                    out[i] = out[i].m_82549_(normal.m_82490_(-0.05D * smoothstep(0.58F, 0.92F, t) * bell));
                } else if (style == 3) {
                    out[i] = out[i].m_82549_(normal.m_82490_(Math.sin(t * Math.PI * 3.0D + animationTime * 0.024D) * 0.09D * bell));
                } else if (style == 5) {
                    double seal = Math.sin(t * Math.PI * 5.0D + animationTime * 0.045D) * 0.13D * bell;
                    double lock = Math.cos(t * Math.PI * 5.0D + animationTime * 0.045D) * 0.10D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(seal)).m_82549_(binormal.m_82490_(lock));
                } else if (style == 6) {
                    double echo = Math.sin(t * Math.PI * 4.0D + animationTime * 0.030D) * 0.05D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(echo)).m_82549_(binormal.m_82490_(0.05D * smoothstep(0.55F, 1.0F, t) * bell));
                } else if (style == 8 && tendril.getMode() == 3) {
                    out[i] = out[i].m_82549_(binormal.m_82490_(-0.30D * bell));
                } else if (style == 11) {
                    out[i] = out[i].m_82549_(normal.m_82490_(Math.sin(t * Math.PI * 2.0D + animationTime * 0.018D) * 0.07D * bell));
                }
            }
        }
        // Royal style 4: one [1, 2, 1] / 4 smoothing pass over the interior points.
        if (family == SymbioteVariant.MobPhenotype.ROYAL && style == 4) {
            // The average reads from out while writing into smooth, so every point is averaged
            // with unsmoothed neighbours. For example, neighbours at 0 and a middle point at 1
            // give 0.5.
            Vec3[] smooth = copy(out);
            for (int i = 1; i < out.length - 1; i++) {
                // The weights 1, 2, 1 sum to 4, so the 0.25 factor leaves straight, evenly spaced
                // runs unchanged.
                smooth[i] = out[i - 1].m_82549_(out[i].m_82490_(2.0D)).m_82549_(out[i + 1]).m_82490_(0.25D);
            }
            out = smooth;
        }
        // Virelle's leaf motion is layered on top of the family offsets already applied.
        if (visual == SymbioteVariant.VIRELLE) return applyVirelleLeafMotion(tendril, out, normal, binormal, animationTime);
        return out;
    }

    /**
     * Returns base times a profile that starts at 1. Some styles multiply it, scaling the whole
     * length; others add bumps to it. Styles not listed keep profile 1, and a null family or
     * negative style returns base unchanged, without the floor at the end.
     */
    private static float morphologyRadius(float base, SymbioteVariant.MobPhenotype family, int style, float t, int seed, float animationTime) {
        if (family == null || style < 0) return base;
        float profile = 1.0F;
        if (family == SymbioteVariant.MobPhenotype.GUARDIAN) {
            // Guardian style 4 shows the scale of these factors: base 0.05 becomes 0.071. Style 3
            // adds rectified sin(9*pi*t) bumps, so only the positive half-waves raise the radius,
            // by up to 0.25.
            if (style == 0) profile *= 1.0F + 0.55F * smoothstep(0.58F, 0.90F, t) - 0.20F * smoothstep(0.93F, 1.0F, t);
            else if (style == 1) profile *= 1.0F + 0.72F * triangularPulse(t, 0.91F, 0.09F, 1.0F);
            else if (style == 3) profile += 0.25F * Math.max(0.0F, (float)Math.sin(t * Math.PI * 9.0D));
            else if (style == 4) profile *= 1.42F;
            else if (style == 7) profile *= 1.18F;
            else if (style == 8) profile += 0.50F * (triangularPulse(t, 0.26F, 0.07F, 1.0F) + triangularPulse(t, 0.50F, 0.07F, 1.0F) + triangularPulse(t, 0.73F, 0.07F, 1.0F));
            else if (style == 10) profile *= 1.28F + 0.28F * smoothstep(0.46F, 0.88F, t);
            else if (style == 11) profile *= 1.62F;
        } else if (family == SymbioteVariant.MobPhenotype.PREDATOR) {
            // Predator styles mostly thin the tendril, for example 0.57 for style 3, and several
            // taper it toward the tip with a falling smoothstep term.
            if (style == 2) profile *= 1.05F + 0.20F * smoothstep(0.50F, 0.88F, t);
            else if (style == 3) profile *= 0.57F;
            else if (style == 5) profile *= 1.0F - 0.72F * smoothstep(0.66F, 1.0F, t);
            else if (style == 9) profile *= 0.90F;
            else if (style == 10) profile *= 0.78F - 0.25F * smoothstep(0.72F, 1.0F, t);
            else if (style == 11) profile *= 0.92F - 0.60F * smoothstep(0.62F, 1.0F, t);
            else if (style == 12) profile *= 0.78F + 0.34F * Math.max(0.0F, (float)Math.sin(t * Math.PI * 12.0D));
            else if (style == 13) profile *= 1.0F + 0.48F * triangularPulse(t, 0.72F, 0.18F, 1.0F);
            else if (style == 15) profile *= 0.46F + 0.55F * triangularPulse(t, 0.94F, 0.07F, 1.0F);
        } else if (family == SymbioteVariant.MobPhenotype.ROYAL) {
            // The negative half-waves of sin(8*pi*t) are dropped, so the radius swells to 1.22
            // times base at t=1/16 and stays at base between bumps.
            if (style == 3) profile += 0.22F * Math.max(0.0F, (float)Math.sin(t * Math.PI * 8.0D));
            else if (style == 7) profile *= 1.0F - 0.62F * smoothstep(0.72F, 1.0F, t);
        } else if (family == SymbioteVariant.MobPhenotype.ANOMALIES) {
            // floor(t*9) and floor(animationTime/8) make the radius jump in steps along the length
            // and over time, within 0.44 to 1.12 of base. Style 4 is the only case here that reads
            // seed.
            if (style == 3) profile *= 0.78F + 0.34F * (float)Math.sin((float)Math.floor(t * 9.0F) * 2.17F + (float)Math.floor(animationTime / 8.0F));
            else if (style == 4) profile *= 0.82F + 0.28F * Math.abs((float)Math.sin(t * 17.0F + seed * 0.01F));
            else if (style == 7) profile += 0.42F * (triangularPulse(t, 0.24F, 0.07F, 1.0F) + triangularPulse(t, 0.52F, 0.07F, 1.0F) + triangularPulse(t, 0.78F, 0.06F, 1.0F));
            else if (style == 9) profile *= 0.92F - 0.30F * smoothstep(0.72F, 1.0F, t);
        } else if (family == SymbioteVariant.MobPhenotype.NEGATIVE) {
            if (style == 0) {
                // The bumps are added first, so the tip swell multiplied in next also enlarges any
                // bump near the tip.
                profile += 0.22F * (triangularPulse(t, 0.22F, 0.05F, 1.0F) + triangularPulse(t, 0.48F, 0.05F, 1.0F) + triangularPulse(t, 0.74F, 0.05F, 1.0F));
                profile *= 1.0F + 0.34F * smoothstep(0.74F, 0.98F, t);
            }
            else if (style == 2) profile *= 1.10F - 0.18F * smoothstep(0.80F, 1.0F, t);
            else if (style == 3) profile *= 1.02F + 0.44F * smoothstep(0.68F, 0.97F, t);
            else if (style == 4) profile *= 1.0F - 0.32F * triangularPulse(t, 0.88F, 0.07F, 1.0F) + 0.38F * triangularPulse(t, 0.97F, 0.035F, 1.0F);
            else if (style == 6) profile *= 1.02F + 0.26F * smoothstep(0.58F, 0.92F, t);
            else if (style == 10) profile *= 1.0F + 0.36F * smoothstep(0.75F, 0.98F, t);
            else if (style == 11) profile *= 0.84F;
        }
        // The lower limit of 0.0035 keeps every ring a nonzero size, even where a taper such as
        // Predator style 5 drives the profile close to zero.
        return Math.max(0.0035F, base * profile);
    }

    /**
     * Scales cos(angle) and sin(angle) for the normal and binormal parts of one ring vertex, then
     * combines them with normal and binormal. Styles either stretch the two axes into an ellipse
     * or change the radius with cosine lobes around the ring. A null family or negative style uses
     * radial instead.
     */
    private static Vec3 morphologyRadial(Vec3 normal, Vec3 binormal, float angle, int seed, float t, float animationTime, SymbioteVariant.MobPhenotype family, int style) {
        if (family == null || style < 0) return radial(normal, binormal, angle, seed, t, animationTime);
        double sourceX = Math.cos(angle);
        double sourceY = Math.sin(angle);
        double radius = 1.0D;
        if (family == SymbioteVariant.MobPhenotype.GUARDIAN) {
            if (style == 0) {
                double streak = smoothstep(0.48F, 0.92F, t);
                sourceX *= 1.0D + 0.75D * streak;
                sourceY *= 1.0D - 0.42D * streak;
            } else if (style == 2) {
                // Raising the positive part of cos(4*angle) to the 4th power gives four narrow
                // ridges. The t*2 term twists them slowly along the length.
                radius = 1.0D + 0.18D * Math.pow(Math.max(0.0D, Math.cos(angle * 4.0D + t * 2.0D)), 4.0D);
            } else if (style == 3) {
                // The 8th power makes these four ridges narrower than those of style 2, and there
                // is no twist.
                radius = 1.0D + 0.17D * Math.pow(Math.max(0.0D, Math.cos(angle * 4.0D)), 8.0D);
            } else if (style == 7) {
                // With t*15 the three lobes rotate quickly along the tube, which gives a spiral
                // surface.
                radius = 1.0D + 0.22D * Math.cos(angle * 3.0D + t * 15.0D);
            } else if (style == 10) {
                // This stretches the cross-section to 1.55 along the normal and 0.62 along the
                // binormal, flattening it into a blade.
                sourceX *= 1.55D;
                sourceY *= 0.62D;
            } else if (style == 11) {
                radius = 1.0D + 0.08D * Math.cos(angle * 3.0D + t * 6.0D);
            }
        } else if (family == SymbioteVariant.MobPhenotype.PREDATOR) {
            if (style == 2) {
                double hook = smoothstep(0.46F, 0.92F, t);
                sourceX *= 1.0D + 0.82D * hook;
                sourceY *= 1.0D - 0.52D * hook;
            } else if (style == 4) {
                radius = 1.0D + 0.16D * Math.pow(Math.max(0.0D, Math.cos(angle * 2.0D)), 7.0D);
            } else if (style == 9) {
                // The absolute value of cos(5*angle) gives ten lobes, with the radius ranging from
                // 0.92 to 1.17.
                radius = 0.92D + 0.25D * Math.abs(Math.cos(angle * 5.0D + t * 8.0D));
            } else if (style == 11) {
                radius = 1.0D + 0.20D * Math.cos(angle * 3.0D);
            } else if (style == 12) {
                // floor(t*8) changes the lobe phase in steps along the length instead of twisting
                // it smoothly.
                radius = 0.95D + 0.14D * Math.cos(angle * 4.0D + Math.floor(t * 8.0D));
            } else if (style == 13) {
                double delayedBarb = smoothstep(0.45F, 0.88F, t);
                sourceX *= 1.0D + 1.05D * delayedBarb;
                sourceY *= 1.0D - 0.58D * delayedBarb;
            }
        } else if (family == SymbioteVariant.MobPhenotype.ROYAL) {
            if (style == 1) {
                radius = 1.0D + 0.20D * Math.pow(Math.max(0.0D, Math.cos(angle * 4.0D)), 6.0D);
            } else if (style == 6) {
                radius = 1.0D + 0.13D * Math.pow(Math.max(0.0D, Math.cos(angle * 2.0D + 0.25D)), 8.0D);
            }
        } else if (family == SymbioteVariant.MobPhenotype.ANOMALIES) {
            if (style == 0) {
                sourceX *= 1.32D;
                sourceY *= 0.72D;
            } else if (style == 4) {
                radius = 0.88D + 0.34D * Math.abs(Math.cos(angle * 5.0D + t * 11.0D));
            } else if (style == 8) {
                // This is the only Anomalies cross-section that depends on animationTime, so its
                // lobes keep turning over time.
                radius = 1.0D + 0.16D * Math.cos(angle * 3.0D + t * 13.0D + animationTime * 0.045D);
            }
        } else if (family == SymbioteVariant.MobPhenotype.NEGATIVE) {
            if (style == 0) {
                radius = 0.96D + 0.14D * Math.cos(angle * 3.0D + Math.floor(t * 9.0D));
            } else if (style == 2) {
                radius = 1.0D + 0.16D * Math.cos(angle * 3.0D);
            } else if (style == 3) {
                sourceX *= 1.42D;
                sourceY *= 0.58D;
            } else if (style == 7) {
                // The t term has the opposite sign to animationTime, so the ripple appears to
                // travel along the tube as time passes.
                radius = 1.0D + 0.11D * Math.cos(angle * 3.0D - t * 12.0D + animationTime * 0.060D);
            } else if (style == 9) {
                // The strongest flattening here, 1.78 against 0.38, makes a thin ribbon.
                sourceX *= 1.78D;
                sourceY *= 0.38D;
            } else if (style == 10 || style == 11) {
                // Styles 10 and 11 keep the default circular section.
                radius = 1.0D;
            }
        }
        // Royal tips blend toward a diamond-shaped cross-section before rounding off at the very end.
        if (family == SymbioteVariant.MobPhenotype.ROYAL) {
            double tipCut = smoothstep(0.64F, 0.84F, t);
            double roundedTip = 1.0D - smoothstep(0.86F, 1.0F, t);
            // sharp is the product of a ramp up starting near 0.64 and a ramp down ending at 1.0,
            // times 0.55, so it never exceeds 0.55 and the diamond blend is strongest between the
            // two ramps.
            double sharp = tipCut * roundedTip * 0.55D;
            // The expression 1/(|cos|+|sin|) is 1 on the axes and 0.7071 on the diagonals. After
            // subtracting 0.70710678 and dividing by 0.29289322 it maps to 1 and 0, so the target
            // factor is 1.08 at angle 0 and 0.88 at 45 degrees. Below sharp 0.001 the factor is
            // exactly 1.
            double cross = sharp <= 0.001D ? 1.0D : Mth.m_14179_((float)sharp, 1.0F, (float)(0.88D + 0.20D * Mth.m_14008_((1.0D / Math.max(0.0001D, Math.abs(Math.cos(angle)) + Math.abs(Math.sin(angle))) - 0.70710678D) / 0.29289322D, 0.0D, 1.0D)));
            sourceX *= cross;
            sourceY *= cross;
        }
        return normal.m_82490_(sourceX * radius).m_82549_(binormal.m_82490_(sourceY * radius));
    }

    /*
     * Computes the look of a tendril effect from a chain of sample points and returns the pieces a
     * renderer draws. morphologyColor adjusts a base RGB per surface angle (theta) and per position
     * along the limb (0 at the root, 1 at the tip). renderMorphologyDetails reads the point array and
     * the matching tangent, normal and binormal arrays at the same indices, and sends spike ribbons to
     * the given VertexConsumer under the given pose. The virelle helpers animate the points and give a
     * radius and a radial direction per ring. All helpers are static and pass data only through their
     * arguments.
     */
    /**
     * Renders TendrilFxEntity. No shown member keeps state between frames, so the helpers can be
     * called in any order.
     */

    // Only the NEGATIVE phenotype tints its tendril surface; every other case keeps the base color.
    private static int[] morphologyColor(int[] base, SymbioteVariant.MobPhenotype phenotype, int morphologyStyle, float theta, float limbT01, boolean isWrappingFx, float animationTime) {
        // In this case the caller's own base array is returned, not a copy, so anything that
        // writes to the result also changes base.
        if (phenotype != SymbioteVariant.MobPhenotype.NEGATIVE || morphologyStyle < 0) {
            return base;
        } else {
            // From here on the work is done on a clone, so base stays untouched. NEGATIVE styles
            // with no branch below (4, 5, 8, 9, 10, and 6 when not wrapping) return an unchanged
            // clone.
            int[] color = base.clone();
            if (morphologyStyle == 0) {
                float plates = triangularPulse(limbT01, 0.22F, 0.03F, 1.0F) + triangularPulse(limbT01, 0.48F, 0.03F, 1.0F) + triangularPulse(limbT01, 0.74F, 0.03F, 1.0F);
                // cos(3θ) makes three lobes around the ring. Clamping at zero and raising to the
                // 8th power leaves narrow peaks between 0 and 1. The limb position and
                // animationTime shift those peaks along and around the limb over time.
                float spidery = (float)Math.pow(Math.max(0.0, Math.cos(theta * 3.0 + limbT01 * 12.0 + animationTime * 0.05)), 8.0);
                float darken = 0.18F * plates + 0.16F * spidery;
                // Compound assignment of a float into an int element casts back to int, which
                // truncates. With darken 0.25, a channel of 101 becomes (int)75.75 = 75.
                color[0] *= 1.0F - darken;
                color[1] *= 1.0F - darken;
                color[2] *= 1.0F - darken;
            } else if (morphologyStyle == 1) {
                // Only angles where sin(theta) is below -0.1 are darkened, which is a band on one
                // side of the ring. Angles near 0 and π keep their color.
                if (Math.sin((double)theta) < -0.1) {
                    // Floors each darkened channel at 6. 200 becomes 36, but 20 gives (int)3.6 =
                    // 3, which is raised to 6.
                    color[0] = Math.max(6, (int)((float)color[0] * 0.18F));
                    color[1] = Math.max(6, (int)((float)color[1] * 0.18F));
                    color[2] = Math.max(6, (int)((float)color[2] * 0.18F));
                }
            } else if (morphologyStyle == 2) {
                // chestSeam is 1 where sin(theta) is 0. It falls to 0 once |sin| reaches 1/1.35,
                // about 0.74.
                float chestSeam = 1.0F - Math.min(1.0F, Math.abs((float)Math.sin((double)theta)) * 1.35F);
                float nearTip = smoothstep(0.78F, 1.0F, limbT01);
                // boneLift ranges from 0.1 up to 0.54 (0.1 + 0.24 + 0.2) at a seam near the tip.
                float boneLift = 0.1F + 0.24F * chestSeam + nearTip * 0.2F;
                // sideDark stays 0 until |sin| passes 0.58 and reaches 0.28 at |sin| = 1. For
                // |sin| = 0.79: (0.21 / 0.42) × 0.28 = 0.14.
                float sideDark = Math.max(0.0F, (Math.abs((float)Math.sin((double)theta)) - 0.58F) / 0.42F) * 0.28F;
                // The target channel is c + 34 capped at 252, and the blue target is c + 30 capped
                // at 255. A red of 230 therefore aims at 252, not 264.
                color[0] = (int)Mth.m_14179_(boneLift, (float)color[0], (float)Math.min(252, color[0] + 34));
                color[1] = (int)Mth.m_14179_(boneLift, (float)color[1], (float)Math.min(252, color[1] + 34));
                color[2] = (int)Mth.m_14179_(boneLift, (float)color[2], (float)Math.min(255, color[2] + 30));
                // Side darkening is applied after the lift, so it scales the lifted value.
                color[0] = (int)((float)color[0] * (1.0F - sideDark));
                color[1] = (int)((float)color[1] * (1.0F - sideDark));
                color[2] = (int)((float)color[2] * (1.0F - sideDark));
            } else if (morphologyStyle == 3) {
                // The 14th power of the clamped cos(3θ) leaves three very thin columns, at θ = 0,
                // 2π/3 and 4π/3.
                float lateralColumn = (float)Math.pow(Math.max(0.0, Math.cos(theta * 3.0)), 14.0);
                // The glow weight goes from 0.1 up to at most 0.42 on a column, rising along the
                // limb from position 0.28 onward.
                float glow = lateralColumn * (0.1F + 0.32F * smoothstep(0.28F, 1.0F, limbT01));
                color[0] = (int)Mth.m_14179_(glow, (float)color[0], 244.0F);
                color[1] = (int)Mth.m_14179_(glow, (float)color[1], 247.0F);
                color[2] = (int)Mth.m_14179_(glow, (float)color[2], 250.0F);
            } else if (morphologyStyle == 6 && isWrappingFx) {
                float tipGlow = smoothstep(0.52F, 1.0F, limbT01);
                color[0] = (int)Mth.m_14179_(tipGlow, (float)color[0], 245.0F);
                color[1] = (int)Mth.m_14179_(tipGlow, (float)color[1], 248.0F);
                color[2] = (int)Mth.m_14179_(tipGlow, (float)color[2], 250.0F);
            } else if (morphologyStyle == 7) {
                // marks moves between 0 and 1 along the limb and over time, so darken is at most
                // 0.18. A channel of 100 drops to 82 at the peak.
                float marks = 0.5F + 0.5F * (float)Math.sin((double)(limbT01 * 18.0F + animationTime * 0.16F));
                float darken = 0.18F * marks;
                color[0] *= 1.0F - darken;
                color[1] *= 1.0F - darken;
                color[2] *= 1.0F - darken;
            } else if (morphologyStyle == 11) {
                // glow stays within 0 to 0.16, and the target is at most 18 above the channel,
                // capped at 255. The result is a gentle moving band.
                float bandGlow = 0.5F + 0.5F * (float)Math.sin((double)(animationTime * 0.05F + limbT01 * 5.0F));
                float glow = 0.16F * bandGlow;
                color[0] = (int)Mth.m_14179_(glow, (float)color[0], (float)Math.min(255, color[0] + 18));
                color[1] = (int)Mth.m_14179_(glow, (float)color[1], (float)Math.min(255, color[1] + 18));
                color[2] = (int)Mth.m_14179_(glow, (float)color[2], (float)Math.min(255, color[2] + 18));
            }

            return color;
        }
    }

    // Adds phenotype-specific spikes, barbs and claws near the tendril tip.
    private static void renderMorphologyDetails(Vec3[] points, Vec3[] tangents, Vec3[] frameNormals, Vec3[] frameBinormals, VertexConsumer vertices, PoseStack.Pose pose, int[] color, float alpha, int packedLight, int overlay, SymbioteVariant.MobPhenotype phenotype, int morphologyStyle) {
        // Needs at least 7 points, plus tangent and frame arrays at least as long, because the
        // indices below reach back up to 7 from the end. A null phenotype or a negative style
        // draws nothing.
        if (phenotype != null && morphologyStyle >= 0 && points.length >= 7) {
            int end = points.length - 1;
            // anchor is five points behind the tip. With 10 points, end = 9 and anchor = 4. With
            // exactly 7 points, anchor is 1.
            int anchor = Math.max(1, points.length - 6);
            Vec3 tip = points[end];
            Vec3 tangent = tangents[end];
            Vec3 normal = frameNormals[end];
            Vec3 binormal = frameBinormals[end];
            Vec3 anchorPoint = points[anchor];
            if (phenotype == SymbioteVariant.MobPhenotype.GUARDIAN) {
                if (morphologyStyle == 1) {
                    // Both spikes start at the point two behind the tip. Their ends are mirrored
                    // by +0.13 and -0.13 along the binormal.
                    renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 3)], tip.m_82549_(binormal.m_82490_(0.13)), normal, 0.07F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 3)], tip.m_82549_(binormal.m_82490_(-0.13)), normal, 0.07F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 2) {
                    // Because of the 7-point guard, ribIndex is always 2 and the spike end uses
                    // point 4. These ribs sit near the root end, not at the tip.
                    int ribIndex = Math.min(points.length - 2, 2);

                    for(int i = 0; i < 4; ++i) {
                        // i × π/2 gives four directions, 90 degrees apart. Each direction weights
                        // the normal by cos and the binormal by sin.
                        double angle = (double)i * Math.PI * (double)0.5F;
                        Vec3 radial = frameNormals[ribIndex].m_82490_(Math.cos(angle) * 0.13).m_82549_(frameBinormals[ribIndex].m_82490_(Math.sin(angle) * 0.13));
                        renderSpikeRibbon(vertices, pose, points[ribIndex], points[Math.min(points.length - 1, ribIndex + 2)].m_82549_(radial), radial.m_82541_(), 0.04F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 5) {
                    for(int i = 0; i < 4; ++i) {
                        double angle = (double)i * Math.PI * (double)0.5F;
                        Vec3 radial = normal.m_82490_(Math.cos(angle) * 0.14).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.14));
                        renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(radial).m_82549_(tangent.m_82490_(0.025)), radial.m_82541_(), 0.045F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 9) {
                    for(int i = 0; i < 4; ++i) {
                        double angle = (double)i * Math.PI * (double)0.5F;
                        Vec3 radial = normal.m_82490_(Math.cos(angle) * 0.12).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.12));
                        renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(radial).m_82549_(tangent.m_82490_(0.055)), radial.m_82541_(), 0.052F, color, alpha, packedLight, overlay);
                    }
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.PREDATOR) {
                if (morphologyStyle == 0) {
                    for(int i = 0; i < 3; ++i) {
                        // Angles of -0.72, 0 and 0.72 radians give three spikes that fan out
                        // across the binormal. The middle one has no binormal weight and only the
                        // 0.08 normal weight.
                        double angle = (double)(i - 1) * 0.72;
                        Vec3 radial = binormal.m_82490_(Math.sin(angle) * 0.13).m_82549_(normal.m_82490_(Math.cos(angle) * 0.08));
                        // If m_82556_ of radial is below 1e-08, the frame normal is used in its
                        // place as the ribbon direction.
                        renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(radial).m_82549_(tangent.m_82490_(0.1)).m_82546_(normal.m_82490_(0.035)), radial.m_82556_() < 1e-08 ? normal : radial.m_82541_(), 0.028F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 1) {
                    Vec3 underside = points[Math.max(1, points.length - 4)];
                    renderSpikeRibbon(vertices, pose, underside, tip.m_82549_(tangent.m_82490_(0.2)), normal, 0.034F, color, alpha, packedLight, overlay);
                    Vec3 barb = points[Math.max(1, points.length - 3)];
                    renderSpikeRibbon(vertices, pose, barb, barb.m_82546_(tangent.m_82490_(0.12)).m_82549_(binormal.m_82490_(0.12)), normal, 0.03F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, barb, barb.m_82546_(tangent.m_82490_(0.12)).m_82549_(binormal.m_82490_(-0.12)), normal, 0.03F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 4) {
                    for(int i = 0; i < 5; ++i) {
                        // Walks back from the tip two points per spike. With 10 points the
                        // segments are 7, 5, 3, 1, 1. With 7 points they are 4, 2, 1, 1, 1, so
                        // short tendrils stack several spikes at index 1.
                        int segment = Math.max(1, points.length - 3 - i * 2);
                        // Even i takes the frame binormal and odd i takes its negation, so the
                        // spikes alternate sides.
                        Vec3 side = (i & 1) == 0 ? frameBinormals[segment] : frameBinormals[segment].m_82490_(-1.0);
                        renderSpikeRibbon(vertices, pose, points[segment], points[segment].m_82549_(side.m_82490_(0.1)).m_82546_(tangents[segment].m_82490_(0.055)), frameNormals[segment], 0.022F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 5) {
                    Vec3 shellBase = points[Math.max(1, points.length - 5)];
                    renderSpikeRibbon(vertices, pose, shellBase, tip.m_82549_(tangent.m_82490_(0.27)), normal, 0.026F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 6) {
                    Vec3 jawBase = points[Math.max(1, points.length - 4)];
                    renderSpikeRibbon(vertices, pose, jawBase, tip.m_82549_(binormal.m_82490_(0.18)).m_82546_(tangent.m_82490_(0.04)), normal, 0.036F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 7) {
                    Vec3 clawBase = points[Math.max(1, points.length - 6)];
                    renderSpikeRibbon(vertices, pose, clawBase, tip.m_82549_(binormal.m_82490_(0.24)).m_82546_(tangent.m_82490_(0.02)), normal, 0.065F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 8) {
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.08)).m_82549_(binormal.m_82490_(0.14)), normal, 0.035F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.08)).m_82549_(binormal.m_82490_(-0.14)), normal, 0.035F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 9) {
                    for(int i = 0; i < 5; ++i) {
                        int segment = Math.max(1, points.length - 3 - i * 2);
                        // Each spike's offset along the frame normal alternates between +0.11 and
                        // -0.11, and the ribbon direction is the binormal.
                        Vec3 nail = frameNormals[segment].m_82490_(((i & 1) == 0 ? (double)1.0F : (double)-1.0F) * 0.11);
                        renderSpikeRibbon(vertices, pose, points[segment], points[segment].m_82549_(nail).m_82546_(tangents[segment].m_82490_(0.025)), frameBinormals[segment], 0.024F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 10) {
                    for(int i = 0; i < 5; ++i) {
                        // 2π/5 steps place five small spikes 72 degrees apart around the tip.
                        double angle = (double)i * Math.PI * (double)2.0F / (double)5.0F;
                        Vec3 micro = normal.m_82490_(Math.cos(angle) * 0.085).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.085));
                        renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.2)).m_82549_(micro), micro.m_82541_(), 0.014F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 11) {
                    Vec3 toothBase = points[Math.max(1, points.length - 6)];
                    renderSpikeRibbon(vertices, pose, toothBase, tip.m_82549_(tangent.m_82490_(0.3)), normal, 0.032F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 13) {
                    // points.length - 7 is 0 for a 7-point tendril, and the clamp raises it to 1.
                    // No spike base is ever at index 0.
                    Vec3 hookBase = points[Math.max(1, points.length - 7)];
                    renderSpikeRibbon(vertices, pose, hookBase, tip.m_82549_(binormal.m_82490_(0.26)).m_82546_(tangent.m_82490_(0.03)), normal, 0.078F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 14) {
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(0.12)).m_82549_(tangent.m_82490_(0.08)), normal, 0.034F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(-0.12)).m_82549_(tangent.m_82490_(0.08)), normal, 0.034F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 15) {
                    Vec3 goreBase = points[Math.max(1, points.length - 3)];
                    renderSpikeRibbon(vertices, pose, goreBase, tip.m_82549_(tangent.m_82490_(0.2)), normal, 0.021F, color, alpha, packedLight, overlay);
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.ROYAL) {
                if (morphologyStyle == 2) {
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.1)).m_82549_(binormal.m_82490_(0.12)), normal, 0.035F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.1)).m_82549_(binormal.m_82490_(-0.12)), normal, 0.035F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 7) {
                    renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 4)], tip.m_82549_(tangent.m_82490_(0.24)), normal, 0.045F, color, alpha, packedLight, overlay);
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.ANOMALIES) {
                if (morphologyStyle == 1) {
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(0.14)).m_82549_(tangent.m_82490_(0.08)), normal, 0.03F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(-0.14)).m_82549_(tangent.m_82490_(0.08)), normal, 0.03F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 2) {
                    for(int i = 0; i < 4; ++i) {
                        double angle = (double)i * Math.PI * (double)0.5F;
                        Vec3 radial = normal.m_82490_(Math.cos(angle) * 0.1).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.1));
                        // % binds tighter than +, so the base index alternates between length - 5
                        // and length - 4 as i goes even and odd.
                        renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 5 + i % 2)], tip.m_82549_(tangent.m_82490_(0.08)).m_82549_(radial), normal, 0.018F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 6) {
                    for(int i = 0; i < 3; ++i) {
                        // 2π/3 steps give three spikes 120 degrees apart, all using the tip normal
                        // as their ribbon direction.
                        double angle = (double)i * Math.PI * (double)2.0F / (double)3.0F;
                        Vec3 radial = normal.m_82490_(Math.cos(angle) * 0.13).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.13));
                        renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.1)).m_82549_(radial), normal, 0.027F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 9) {
                    Vec3 core = points[Math.max(1, points.length - 4)];
                    renderSpikeRibbon(vertices, pose, core, tip.m_82549_(tangent.m_82490_(0.28)), binormal, 0.026F, color, alpha, packedLight, overlay);
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.NEGATIVE) {
                if (morphologyStyle == 2) {
                    Vec3 block = points[Math.max(1, points.length - 4)];
                    renderSpikeRibbon(vertices, pose, block, tip.m_82549_(tangent.m_82490_(0.08)), normal, 0.032F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, block, tip.m_82549_(tangent.m_82490_(0.05)).m_82549_(binormal.m_82490_(0.16)), normal, 0.027F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, block, tip.m_82549_(tangent.m_82490_(0.05)).m_82549_(binormal.m_82490_(-0.16)), normal, 0.027F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 3) {
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(0.17)), normal, 0.074F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(-0.17)), normal, 0.074F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 4) {
                    for(int i = 0; i < 4; ++i) {
                        double angle = (double)i * Math.PI * (double)0.5F;
                        Vec3 radial = normal.m_82490_(Math.cos(angle) * 0.08).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.08));
                        renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 3)], tip.m_82549_(radial).m_82549_(tangent.m_82490_(0.04)), radial.m_82541_(), 0.018F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 6) {
                    for(int i = 0; i < 3; ++i) {
                        // Angles of -0.55, 0 and 0.55 radians spread three spikes mostly along the
                        // binormal (weight 0.16), with a small normal weight (0.04).
                        double angle = (double)(i - 1) * 0.55;
                        Vec3 radial = binormal.m_82490_(Math.sin(angle) * 0.16).m_82549_(normal.m_82490_(Math.cos(angle) * 0.04));
                        renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 4)], tip.m_82549_(tangent.m_82490_(0.07)).m_82549_(radial), normal, 0.026F, color, alpha, packedLight, overlay);
                    }
                }
            }

        }
    }

    // Sways the inner points sideways and curls the outer half upward; the end points stay fixed.
    private static Vec3[] applyVirelleLeafMotion(TendrilFxEntity tendril, Vec3[] points, Vec3 referenceA, Vec3 referenceB, double ageTicks) {
        Vec3[] animated = copy(points);

        for(int i = 1; i < animated.length - 1; ++i) {
            // t is the fraction along the chain. With 5 points, the inner points get 0.25, 0.5 and
            // 0.75.
            float t = (float)i / (float)(animated.length - 1);
            // sin(πt) is 0 at both ends and 1 in the middle, so the side sway is largest at
            // mid-length.
            double leafEnvelope = Math.sin(Math.PI * (double)t);
            double splitStart = smoothstep(0.48F, 1.0F, t);
            // splitCurve combines splitStart with a sine of it, so it only matters past t = 0.48,
            // where splitStart starts from 0.48.
            double splitCurve = Math.sin(splitStart * Math.PI * 0.92) * splitStart;
            // The wave runs about 2.05 half-turns along the length with amplitude 0.055,
            // phase-shifted per entity by variation01(470) and over time by ageTicks × 0.014. The
            // second term is a fixed per-entity bias between -0.05 and 0.05, scaled by splitCurve.
            double offset = Math.sin((double)t * Math.PI * 2.05 + tendril.variation01(470) * 3.5 + ageTicks * 0.014) * 0.055 * leafEnvelope + (tendril.variation01(472) - 0.5) * 0.1 * splitCurve;
            // The lift weight is 0.028 × envelope plus 0.145 × splitStart². The squared term keeps
            // the outer curl small until well past the start of the split.
            Vec3 lift = referenceB.m_82490_(0.028 * leafEnvelope + 0.145 * splitStart * splitStart);
            animated[i] = animated[i].m_82549_(referenceA.m_82490_(offset)).m_82549_(lift);
        }

        return animated;
    }

    private static float virelleRadiusAt(float t01) {
        // The blend argument reaches 1 at t ≈ 0.847 (1 / 1.18), where stemTaper settles at 0.0918,
        // down from 0.1632 at the root.
        float stemTaper = Mth.m_14179_(Math.min(1.0F, t01 * 1.18F), 0.16319999F, 0.091800004F);
        // From t = 0.3 onward the radius moves from the taper toward 0.0144.
        float petioleFade = Mth.m_14179_(smoothstep(0.3F, 1.0F, t01), stemTaper, 0.014400001F);
        // Adds two extra bulges of mass at positions 0.86 and 0.95 near the split end.
        float splitMass = triangularPulse(t01, 0.86F, 0.11F, 0.034F) + triangularPulse(t01, 0.95F, 0.05F, 0.018F);
        // The 0.0042 floor keeps every ring at a nonzero radius.
        return Math.max(0.0042F, petioleFade + splitMass);
    }

    private static Vec3 virelleRadial(Vec3 referenceA, Vec3 referenceB, float theta, int variant, float t01, float ageTicks) {
        double split = smoothstep(0.6F, 1.0F, t01);
        // Past t = 0.6 the cross-section flattens. At split = 1, the cosine part is scaled by 0.48
        // and the sine part (next line) by 1.78, so the ring stretches along referenceB.
        double primary = Math.cos((double)theta) * ((double)1.0F - 0.52 * split);
        double lateral = Math.sin((double)theta) * ((double)1.0F + 0.78 * split);
        // cos(2θ) adds a fold of up to 0.1 on the referenceA side, which appears only as the split
        // grows.
        double crease = Math.cos(theta * 2.0) * 0.1 * split;
        Vec3 dir = referenceA.m_82490_(primary + crease).m_82549_(referenceB.m_82490_(lateral));
        // If m_82556_ of dir is below 1e-08, referenceA is returned in its place.
        return dir.m_82556_() < 1e-08 ? referenceA : dir.m_82541_();
    }

    /*
     * Builds procedural tendril geometry for the client renderer. Radius profiles give the tube's
     * thickness as a function of t, the position along the body from 0 at the root to 1 at the tip,
     * and radial helpers give directions around the cross-section. Detail renderers attach petals,
     * thorns and spikes to a sampled centre line. They all take parallel arrays of centres, tangents
     * and frame vectors in which index i describes one sample and its local frame. Every surface is
     * emitted through quad with a shared colour array, alpha, light and overlay, so the caller's
     * vertex consumer and pose are the only drawing state.
     */
    /**
     * Every helper shown is static and keeps no fields; all inputs arrive as arguments.
     */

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

    /*
     * Renders tendril effect entities as hand-built geometry on the client. The shape helpers turn a
     * polyline of points, plus per-point frames where they are needed, into cross-section directions,
     * slab blades, crossed spike ribbons and textured carapace plates. Every face ends up in quad,
     * which passes four corners in order to vertex. vertex writes the pose-transformed position,
     * colour, UV, overlay, light and normal. Animated shapes mix a time value (tick count plus partial
     * tick) with a per-tendril seed or index so that neighbouring tendrils and plates do not move in
     * step. The boolean predicates sort a tendril into a behaviour using its owner type, mode, arm
     * kind and timing fields.
     */

    /**
     * Returns the unit direction from the tube centre to a ring vertex at the given angle, for the
     * cross-section at position t along the tendril. Below t = 0.58 the section is round apart
     * from a three-lobed ripple that travels with phase. From 0.58 to 0.92, bladeMix lerps the
     * binormal scale from 1.0 toward about 1.34 and the normal scale toward about 0.62, which
     * flattens the tube into a blade.
     */
    private static Vec3 vharaxisRadial(Vec3 normal, Vec3 binormal, float angle, int seed, float t, float time) {
        double phase = seed * 0.013D + t * 7.0D + time * 0.018D;
        double segmentRidge = 1.0D + 0.12D * Math.cos(angle * 3.0D + phase);
        double bladeMix = smoothstep(0.58F, 0.92F, t);
        double sideScale = Mth.m_14179_((float) bladeMix, 1.0F, 1.34F + 0.1F * (float) Math.cos(angle * 2.0D + phase * 0.4D));
        double heightScale = Mth.m_14179_((float) bladeMix, 1.0F, 0.62F + 0.08F * (float) Math.cos(angle * 2.0D + phase * 0.7D));
        // Near the tip (t 0.74 to 0.96) the sideways part is pushed out by up to 22%, but only
        // where cos(2·angle) is positive, which means within 45 degrees of the normal axis on
        // either side.
        double barbBias = 1.0D + 0.22D * smoothstep(0.74F, 0.96F, t) * Math.max(0.0D, Math.cos(angle * 2.0D));
        Vec3 vec = normal.m_82490_(Math.cos(angle) * heightScale * segmentRidge)
                .m_82549_(binormal.m_82490_(Math.sin(angle) * sideScale * segmentRidge * barbBias));
        // The result is normalised, so only the ratio between the normal and binormal parts shapes
        // the direction, and the caller supplies the radius.
        return vec.m_82541_();
    }

    /**
     * Builds a closed slab along centers from four faces per segment. widths and depths hold
     * per-centre half-extents along side and thick, so both arrays need at least centers.length
     * entries and centers must not be empty. denom is at least 1, which keeps a two-point blade
     * from dividing by zero.
     */
    private static void renderVaelthornSolidBlade(VertexConsumer v, final PoseStack.Pose pose, Vec3[] centers,
                                                  Vec3 tangent, Vec3 side, Vec3 thick, double[] widths,
                                                  double[] depths, int[] c, float alpha, int light, int overlay) {
        float denom = Math.max(1.0F, centers.length - 2.0F);
        for (int i = 0; i < centers.length - 1; i++) {
            Vec3 c0 = centers[i];
            Vec3 c1 = centers[i + 1];
            Vec3 l0 = c0.m_82549_(side.m_82490_(widths[i]));
            Vec3 r0 = c0.m_82549_(side.m_82490_(-widths[i]));
            Vec3 l1 = c1.m_82549_(side.m_82490_(widths[i + 1]));
            Vec3 r1 = c1.m_82549_(side.m_82490_(-widths[i + 1]));
            Vec3 top0 = thick.m_82490_(depths[i]);
            Vec3 top1 = thick.m_82490_(depths[i + 1]);
            // The bottom offsets mirror the top offsets, which keeps the slab symmetric about the
            // centre line.
            Vec3 bot0 = top0.m_82490_(-1.0D);
            Vec3 bot1 = top1.m_82490_(-1.0D);
            float v0 = i / denom;
            float v1 = (i + 1.0F) / denom;
            quad(v, pose, l0.m_82549_(top0), r0.m_82549_(top0), r1.m_82549_(top1), l1.m_82549_(top1), 0.0F, 1.0F, v0, v1,
                    thick, thick, thick, thick, c, alpha, light, overlay);
            // The corner order runs opposite to the top face and the normal is negated, so this
            // face points the other way.
            quad(v, pose, r0.m_82549_(bot0), l0.m_82549_(bot0), l1.m_82549_(bot1), r1.m_82549_(bot1), 0.0F, 1.0F, v0, v1,
                    thick.m_82490_(-1.0D), thick.m_82490_(-1.0D), thick.m_82490_(-1.0D), thick.m_82490_(-1.0D), c, alpha, light, overlay);
            quad(v, pose, l0.m_82549_(bot0), l0.m_82549_(top0), l1.m_82549_(top1), l1.m_82549_(bot1), 0.0F, 1.0F, v0, v1,
                    side, side, side, side, c, alpha, light, overlay);
            quad(v, pose, r0.m_82549_(top0), r0.m_82549_(bot0), r1.m_82549_(bot1), r1.m_82549_(top1), 0.0F, 1.0F, v0, v1,
                    side.m_82490_(-1.0D), side.m_82490_(-1.0D), side.m_82490_(-1.0D), side.m_82490_(-1.0D), c, alpha, light, overlay);
        }
        // Only the tip is capped: one quad across the last centre, with the tangent as its normal
        // and the full 0..1 UV range.
        int last = centers.length - 1;
        Vec3 end = centers[last];
        Vec3 endSide = side.m_82490_(widths[last]);
        Vec3 endThick = thick.m_82490_(depths[last]);
        quad(v, pose,
                end.m_82549_(endSide).m_82549_(endThick),
                end.m_82549_(endSide).m_82549_(endThick.m_82490_(-1.0D)),
                end.m_82549_(endSide.m_82490_(-1.0D)).m_82549_(endThick.m_82490_(-1.0D)),
                end.m_82549_(endSide.m_82490_(-1.0D)).m_82549_(endThick),
                0.0F, 1.0F, 0.0F, 1.0F,
                tangent, tangent, tangent, tangent,
                c, alpha, light, overlay);
    }

    /**
     * Adds four spikes around the tip, all placed in the tip point's frame. With 10 points,
     * tipIndex is 9, distal 5 and base 3, and the lower spike runs from 6 to 7. The Math.max
     * floors keep short polylines in range, but points needs at least 3 entries because distal can
     * be 2. tangents, normals and binormals must be indexable at tipIndex.
     */
    private static void renderVharaxisHarpoonDetails(Vec3[] points, Vec3[] tangents, Vec3[] normals, Vec3[] binormals,
                                                     VertexConsumer v, final PoseStack.Pose pose, int[] c,
                                                     float alpha, int light, int overlay) {
        int tipIndex = points.length - 1;
        int distal = Math.max(2, points.length - 5);
        int base = Math.max(1, points.length - 7);
        Vec3 tip = points[tipIndex];
        Vec3 tipTan = tangents[tipIndex];
        Vec3 tipNorm = normals[tipIndex];
        Vec3 tipBin = binormals[tipIndex];
        // The central spike runs from the distal point to 0.18 past the tip, dipped slightly along
        // the negative normal.
        renderSpikeRibbon(v, pose, points[distal].m_82549_(tipBin.m_82490_(0.015D)),
                tip.m_82549_(tipTan.m_82490_(0.18D)).m_82549_(tipNorm.m_82490_(-0.02D)),
                tipNorm, 0.055F, c, alpha, light, overlay);
        // Two mirrored barbs sit ±0.028 off the base point along the binormal and flare out to
        // ±0.11 near the distal point. Their up hint is the normal plus or minus the binormal.
        Vec3 barbRootL = points[base].m_82549_(tipBin.m_82490_(0.028D));
        Vec3 barbEndL = points[distal].m_82549_(tipTan.m_82490_(0.04D)).m_82549_(tipBin.m_82490_(0.11D)).m_82549_(tipNorm.m_82490_(0.01D));
        renderSpikeRibbon(v, pose, barbRootL, barbEndL, tipNorm.m_82549_(tipBin).m_82541_(), 0.040F, c, alpha, light, overlay);
        Vec3 barbRootR = points[base].m_82549_(tipBin.m_82490_(-0.028D));
        Vec3 barbEndR = points[distal].m_82549_(tipTan.m_82490_(0.04D)).m_82549_(tipBin.m_82490_(-0.11D)).m_82549_(tipNorm.m_82490_(0.01D));
        renderSpikeRibbon(v, pose, barbRootR, barbEndR, tipNorm.m_82546_(tipBin).m_82541_(), 0.040F, c, alpha, light, overlay);
        // A short, narrower spike sits under the tip on the negative-normal side, with its ribbon
        // turned toward the binormal.
        Vec3 lowerRoot = points[Math.max(1, points.length - 4)].m_82549_(tipNorm.m_82490_(-0.02D));
        Vec3 lowerEnd = points[Math.max(1, points.length - 3)].m_82549_(tipTan.m_82490_(-0.03D)).m_82549_(tipNorm.m_82490_(-0.07D));
        renderSpikeRibbon(v, pose, lowerRoot, lowerEnd, tipBin, 0.032F, c, alpha, light, overlay);
    }

    /**
     * Draws two crossed quads that taper from full width at start to 10% at end. sideB is
     * perpendicular to both the axis and sideA and is 60% as wide. Nothing is drawn when start and
     * end are closer than about 0.001 (squared length below 1e-6).
     */
    private static void renderSpikeRibbon(VertexConsumer v, final PoseStack.Pose pose, Vec3 start, Vec3 end, Vec3 upHint,
                                          float width, int[] c, float alpha, int light, int overlay) {
        Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1.0E-6D) return;
        axis = axis.m_82541_();
        Vec3 sideA = axis.m_82537_(upHint);
        // If upHint is parallel to the axis the cross product vanishes, so world up and then world
        // X are tried in turn.
        if (sideA.m_82556_() < 1.0E-6D) sideA = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (sideA.m_82556_() < 1.0E-6D) sideA = axis.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        sideA = sideA.m_82541_().m_82490_(width);
        Vec3 sideB = axis.m_82537_(sideA).m_82541_().m_82490_(width * 0.6F);
        Vec3 endA = sideA.m_82490_(0.10D);
        Vec3 endB = sideB.m_82490_(0.10D);
        // Each ribbon's normals point outward on one edge and inward on the other, +side on the
        // start-plus and end-plus corners and −side on the minus corners.
        quad(v, pose, start.m_82549_(sideA), start.m_82546_(sideA), end.m_82546_(endA), end.m_82549_(endA),
                0.0F, 1.0F, 0.0F, 1.0F, sideA.m_82541_(), sideA.m_82541_().m_82490_(-1.0D), sideA.m_82541_().m_82490_(-1.0D), sideA.m_82541_(),
                c, alpha, light, overlay);
        quad(v, pose, start.m_82549_(sideB), start.m_82546_(sideB), end.m_82546_(endB), end.m_82549_(endB),
                0.0F, 1.0F, 0.0F, 1.0F, sideB.m_82541_(), sideB.m_82541_().m_82490_(-1.0D), sideB.m_82541_().m_82490_(-1.0D), sideB.m_82541_(),
                c, alpha, light, overlay);
    }

    /**
     * Returns the radius with two travelling sine wobbles added. a stays within ±0.095 and b
     * within ±0.050, so the result lies between 0.855 and 1.145 times radius. Example with seed 0:
     * seed01 is 0, giving speedA 0.034, speedB 0.038, spatialA 14 and spatialB 36.
     */
    private static float organicRadius(float radius, float t, int seed, float time) {
        // Hash the seed into [0, 1] so each tendril wobbles at its own speed and frequency.
        double seed01 = ((seed * 2654435769L) & 0x7fffffffL) / 2147483647.0D;
        // speedA and spatialA rise with seed01 while speedB and spatialB fall with it, so the two
        // waves differ between seeds in opposite directions.
        float speedA = (float) (0.034D + seed01 * 0.020D);
        float speedB = (float) (0.020D + (1.0D - seed01) * 0.018D);
        float spatialA = (float) (14.0D + seed01 * 8.0D);
        float spatialB = (float) (24.0D + (1.0D - seed01) * 12.0D);
        float a = 0.095F * (float) Math.sin(t * spatialA - time * speedA + seed * 0.017F);
        float b = 0.050F * (float) Math.sin(t * spatialB - time * speedB + seed * 0.029F);
        return radius * (1.0F + a + b);
    }

    /**
     * Emits the corners in the order p00, p01, p11, p10, going around the quad. Swapping p11 and
     * p10 would turn it into a bowtie. Each name gives the corner's (u, v) pair drawn from u0/u1
     * and v0/v1, and each corner takes its own normal.
     */
    private static void quad(VertexConsumer v, final PoseStack.Pose pose, Vec3 p00, Vec3 p01, Vec3 p11,
                             Vec3 p10, float u0, float u1, float v0, float v1,
                             Vec3 n00, Vec3 n01, Vec3 n11, Vec3 n10,
                             int[] c, float alpha, int light, int overlay) {
        vertex(v, pose, p00, u0, v0, n00, c, alpha, light, overlay);
        vertex(v, pose, p01, u1, v0, n01, c, alpha, light, overlay);
        vertex(v, pose, p11, u1, v1, n11, c, alpha, light, overlay);
        vertex(v, pose, p10, u0, v1, n10, c, alpha, light, overlay);
    }

    /**
     * The position goes through the pose matrix and the normal through the pose normal matrix.
     * Alpha is scaled to 0..255 and clamped, so 0.5 becomes 127 and 1.2 becomes 255. The call
     * chain follows the vertex format order: position, colour, UV, overlay, light, normal, then
     * end.
     */
    private static void vertex(VertexConsumer vc, final PoseStack.Pose pose, Vec3 p, float u, float vv, Vec3 normal,
                               int[] c, float alpha, int light, int overlay) {
        vc.m_252986_(pose.m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(c[0], c[1], c[2], Mth.m_14045_((int) (alpha * 255), 0, 255))
                .m_7421_(u, vv)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * Lays raised plates along the spine. Nothing is drawn for fewer than 8 points or for alpha of
     * 0.01 or less. Plates go on every fourth index from max(3, len/10) up to, but not including,
     * len − 3. With 40 points that is indices 4, 8, …, 36, which gives 9 plates.
     */
    private static void renderLuxumbraCarapace(TendrilFxEntity tendril, Vec3[] points, final PoseStack.Pose pose,
                                               MultiBufferSource buffers, int light, int overlay,
                                               float alpha, float partialTick) {
        if (tendril == null || points == null || points.length < 8 || alpha <= 0.01F) return;
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(TEX_LUXUMBRA_CARAPACE));
        int[] color = new int[]{255, 255, 255};
        float time = tendril.f_19797_ + partialTick;
        int start = Math.max(3, points.length / 10);
        int end = Math.max(start + 1, points.length - 3);
        for (int i = start; i < end; i += 4) {
            int prev = Math.max(0, i - 2);
            int next = Math.min(points.length - 1, i + 2);
            Vec3 before = points[i].m_82546_(points[prev]);
            Vec3 after = points[next].m_82546_(points[i]);
            // A plate whose neighbour span has zero length is skipped, since its tangents could
            // not be normalised.
            if (before.m_82556_() < 1.0E-8D || after.m_82556_() < 1.0E-8D) continue;
            Vec3 t0 = before.m_82541_();
            Vec3 t1 = after.m_82541_();
            Vec3 tangent = t0.m_82549_(t1);
            // When the two tangents cancel at a hairpin, the sum is near zero, so the outgoing
            // tangent is used.
            if (tangent.m_82556_() < 1.0E-8D) tangent = t1;
            tangent = tangent.m_82541_();
            Vec3 curvature = t1.m_82546_(t0);
            Vec3 outside;
            // On a noticeable bend the plate faces away from the curvature, toward the outside of
            // the curve. A squared change above 0.00012 is about a 0.011 change in tangent. On
            // straight stretches it faces horizontally sideways instead, and the parity of the
            // entity id plus i alternates which side.
            if (curvature.m_82556_() > 0.00012D) {
                outside = curvature.m_82490_(-1.0D).m_82541_();
            } else {
                outside = tangent.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
                if (outside.m_82556_() < 1.0E-6D) outside = tangent.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
                outside = outside.m_82541_();
                if (((tendril.m_19879_() + i) & 1) != 0) outside = outside.m_82490_(-1.0D);
            }
            // Removes any tangent component so the plate's outward axis is exactly perpendicular
            // to the spine.
            outside = outside.m_82546_(tangent.m_82490_(outside.m_82526_(tangent)));
            if (outside.m_82556_() < 1.0E-6D) continue;
            outside = outside.m_82541_();
            Vec3 side = tangent.m_82537_(outside);
            if (side.m_82556_() < 1.0E-6D) continue;
            side = side.m_82541_();
            // t is the plate's fraction along the polyline, so taper falls from 1 at the root to
            // 0.42 at the end. Example at t = 0.5: taper is 0.71 and the base width term is
            // 0.125·0.71 + 0.026 ≈ 0.115, before the variation01 factor.
            float t = (float) i / (points.length - 1);
            double taper = 1.0D - 0.58D * t;
            double plateWidth = (0.125D * taper + 0.026D) * (0.94D + tendril.variation01(520 + i) * 0.12D);
            double plateLength = (0.185D * taper + 0.055D) * (0.95D + tendril.variation01(560 + i) * 0.10D);
            double lift = 0.040D * taper + 0.012D;
            double ridge = 0.030D * taper + 0.010D;
            // Width pulses by ±2.5% over time, and the i·0.71 offset puts each plate at its own
            // phase.
            double breathe = 1.0D + Math.sin(time * 0.035D + i * 0.71D) * 0.025D;
            plateWidth *= breathe;
            // Each plate sits lift above the spine. The back edge is narrower (0.76 of the width)
            // and lower (0.72 of the ridge) than the front, so consecutive plates rise toward
            // their front edges.
            Vec3 center = points[i].m_82549_(outside.m_82490_(lift));
            Vec3 backCenter = center.m_82546_(tangent.m_82490_(plateLength * 0.56D));
            Vec3 frontCenter = center.m_82549_(tangent.m_82490_(plateLength * 0.56D));
            Vec3 backRidge = backCenter.m_82549_(outside.m_82490_(ridge * 0.72D));
            Vec3 frontRidge = frontCenter.m_82549_(outside.m_82490_(ridge));
            Vec3 backLeft = backCenter.m_82549_(side.m_82490_(plateWidth * 0.76D));
            Vec3 backRight = backCenter.m_82546_(side.m_82490_(plateWidth * 0.76D));
            Vec3 frontLeft = frontCenter.m_82549_(side.m_82490_(plateWidth));
            Vec3 frontRight = frontCenter.m_82546_(side.m_82490_(plateWidth));
            // Two top faces meet along the ridge line. u is 0.5 on the ridge, so each half maps
            // one half of the texture.
            quad(out, pose, backRidge, backLeft, frontLeft, frontRidge,
                    0.50F, 0.0F, 0.0F, 1.0F,
                    outside, outside, outside, outside,
                    color, alpha, light, overlay);
            quad(out, pose, backRight, backRidge, frontRidge, frontRight,
                    1.0F, 0.50F, 0.0F, 1.0F,
                    outside, outside, outside, outside,
                    color, alpha, light, overlay);
            // Side skirts drop 72% of lift back toward the spine. They sample the texture's outer
            // strips, 0 to 0.22 on the left and 0.78 to 1 on the right.
            Vec3 innerBackLeft = backLeft.m_82546_(outside.m_82490_(lift * 0.72D));
            Vec3 innerFrontLeft = frontLeft.m_82546_(outside.m_82490_(lift * 0.72D));
            Vec3 innerBackRight = backRight.m_82546_(outside.m_82490_(lift * 0.72D));
            Vec3 innerFrontRight = frontRight.m_82546_(outside.m_82490_(lift * 0.72D));
            quad(out, pose, backLeft, innerBackLeft, innerFrontLeft, frontLeft,
                    0.0F, 0.22F, 0.0F, 1.0F,
                    side, side, side, side,
                    color, alpha, light, overlay);
            Vec3 negSide = side.m_82490_(-1.0D);
            quad(out, pose, innerBackRight, backRight, frontRight, innerFrontRight,
                    0.78F, 1.0F, 0.0F, 1.0F,
                    negSide, negSide, negSide, negSide,
                    color, alpha, light, overlay);
        }
    }

    /**
     * These predicates match only player-owned tendrils and compare arm kind and mode codes
     * literally. Building and portal-resistance tendrils are both mode-1, arm-7 arms; only the
     * portal-resistance ones start at the back, so callers that test the building case first must
     * exclude them.
     */
    private static boolean isElytraAirBoostTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof Player
                && tendril.getArmKind() == 8;
    }

    private static boolean isBuildingPlaceTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof Player
                && tendril.getArmKind() == 7;
    }

    private static boolean isForwardLeapPullTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof Player
                && tendril.getArmKind() == 6;
    }

    private static boolean isPortalResistanceTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof Player
                && tendril.getMode() == 1
                && tendril.getArmKind() == 7
                && tendril.usesBackOrigin();
    }

    /**
     * Matches a short push-off: mode 1, arm kind 4, starting at the back, with no target, a reach
     * override of at most 2 ticks and a lifetime of at most 20.
     */
    private static boolean isDashPushOffTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof Player
                && tendril.getMode() == 1
                && tendril.getArmKind() == 4
                && tendril.usesBackOrigin()
                && tendril.getTargetId() == 0
                && tendril.getReachTicksOverride() <= 2
                && tendril.getLifetime() <= 20;
    }

    /**
     * Unlike the others, this predicate requires the owner to be a SymbioteMassEntity rather than
     * a player.
     */
    private static boolean isFreeSymbioteCrawlerTendril(TendrilFxEntity tendril, Entity owner) {
        return tendril != null
                && owner instanceof SymbioteMassEntity
                && tendril.getMode() == 1
                && tendril.getArmKind() == 4;
    }

    /**
     * Takes the owner from the tendril itself and is true if any one of three cases matches:
     * climbing support, mode 3 with arm kind 4, or a free crawler.
     */
    private static boolean isClimbingTransitionTendril(TendrilFxEntity tendril) {
        if (tendril == null) return false;
        Entity owner = tendril.getOwner();
        return isClimbingSupportTendril(tendril)
                || (tendril.getMode() == 3 && tendril.getArmKind() == 4)
                || isFreeSymbioteCrawlerTendril(tendril, owner);
    }

    /**
     * Girth is matched within 0.01 of 1.25 instead of with ==, so float rounding cannot break the
     * match. Lifetime must be at least 200 ticks.
     */
    private static boolean isClimbingSupportTendril(TendrilFxEntity tendril) {
        if (tendril == null) return false;
        return tendril.getMode() == 1
                && tendril.getTargetId() == 0
                && !tendril.usesBackOrigin()
                && tendril.getArmKind() == 0
                && tendril.getReachTicksOverride() <= 6
                && !tendril.isThick()
                && Math.abs(tendril.getGirth() - 1.25F) < 0.01F
                && tendril.getLifetime() >= 200;
    }

    /**
     * Maps t evenly over segment indices, not over arc length. Example with 5 points and t = 0.6:
     * scaled is 2.4, i is 2 and local is 0.4, so the result is 40% of the way from point 2 to
     * point 3. A null or empty array gives the zero vector, and t outside (0, 1) returns an
     * endpoint.
     */
    private static Vec3 samplePolyline(Vec3[] points, double t) {
        if (points == null || points.length == 0) return Vec3.f_82478_;
        if (points.length == 1 || t <= 0.0D) return points[0];
        if (t >= 1.0D) return points[points.length - 1];
        double scaled = t * (points.length - 1);
        // The clamp to length − 2 keeps points[i + 1] in range even if rounding pushes scaled to
        // the last index.
        int i = Mth.m_14045_((int) Math.floor(scaled), 0, points.length - 2);
        double local = scaled - i;
        return lerp(points[i], points[i + 1], local);
    }

    /**
     * Clamps x to 0..1 and evaluates 6x⁵ − 15x⁴ + 10x³. The first and second derivatives are zero
     * at both ends, and 0.5 maps to 0.5.
     */
    private static float smootherstep(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F);
    }

    /*
     * Renders tendril effect entities by choosing each tendril's texture and motion tuning, and
     * supplies curve, blending and resampling math over Vec3 points. Texture and profile selection
     * both try the variant ordinal stored on the tendril first, then the owner (a SymbioteMassEntity's
     * variant, or a player's id looked up in the client caches), and fall back to the tendril's
     * strain. MotionProfile holds fixed tuning constants per kind of movement. VisualRouteState is an
     * immutable route snapshot, while TargetState and ChainState hold mutable positions and velocities
     * together with their last time and transition values between updates.
     */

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

}
