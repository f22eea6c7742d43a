/*
 * Draws small animated tube-shaped tendrils around a player's torso after that player is rendered,
 * but only while the player owns a nearby TendrilFxEntity whose variant is Luxumbra or has the
 * PREDATOR phenotype. renderPlayerPost filters by distance and ownership, with the ownership
 * result cached per UUID for up to 10 ticks. It then picks a texture, rotates into body space and
 * passes an animation age and a distance-based stride to renderMicroTendrils. That method builds a
 * centreline for each tendril from random01 values seeded by the player's UUID, so the layout
 * repeats every frame and only the age-driven terms move. renderTube sweeps a four-sided
 * cross-section along the centreline and adds Praetyr thorns or Luxumbra plates.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event-driven micro-tendril layer for Predator-family players.
 *
 * <p>Small animated tendrils are rooted on the torso and drawn only while a Predator
 * (or Luxumbra) tendril entity owned by the player is deployed nearby. The detail
 * level drops with camera distance.</p>
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class PredatorBodyTendrilRenderer {
    /**
     * Tendril slots for non-Luxumbra players, where Luxumbra uses 16; with the detail stride, 20
     * slots draw 20, 10 or 5 tendrils at strides 1, 2 and 4.
     */
    private static final int MICRO_COUNT = 20;
    /**
     * Centreline samples per tendril, giving 13 tube segments; renderTube reads points[1], so
     * fewer than two would fail.
     */
    private static final int POINTS = 14;
    /**
     * Cross-section corners: 4 gives a square tube, or a rhombus for Luxumbra once its unequal
     * axis scales are applied.
     */
    private static final int SIDES = 4;
    /**
     * Last ownership-search result per player UUID, with the tick it was taken; it is bounded only
     * by clearing the whole map once it holds more than 128 entries.
     */
    private static final Map<UUID, DeployCache> DEPLOY_CACHE = new HashMap<>();

    private PredatorBodyTendrilRenderer() { }

    @SubscribeEvent
    public static void renderPlayerPost(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        if (player == null || player.m_20145_() || player.m_5833_()) return;
        Minecraft renderClient = Minecraft.m_91087_();
        // f_114358_ supplies the reference position for distanceSqr, so nothing can be drawn while
        // it is null.
        if (renderClient.m_91290_().f_114358_ == null) return;
        double distanceSqr = renderClient.m_91290_().f_114358_.m_90583_().m_82557_(player.m_20182_());
        // Beyond 64 blocks (4096 squared) nothing is drawn; the cheap distance test runs before
        // the entity search.
        if (distanceSqr > 64.0D * 64.0D) return;
        if (!hasDeployedPredatorTentacle(player)) return;

        boolean praetyr = isPraetyr(player);
        boolean luxumbra = isLuxumbra(player);
        // Luxumbra is checked before Praetyr; every other player gets a per-variant texture from
        // predatorTexture.
        ResourceLocation texture = luxumbra
                ? new ResourceLocation("symbiotesunleashed", "textures/entity/tendril_fx_luxumbra.png")
                : praetyr ? PraetyrAdaptiveTextures.tendril(player.m_20148_()) : predatorTexture(player.m_20148_());
        VertexConsumer consumer = event.getMultiBufferSource().m_6299_(RenderType.m_110473_(texture));
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        float partial = event.getPartialTick();
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        // Rotating by the negated body yaw puts the tendril geometry in body space, so the
        // UUID-seeded root angles stay fixed on the torso as the body turns.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw));
        PoseStack.Pose pose = poseStack.m_85850_();
        // Once the Luxumbra armor transformation has settled, the tendrils stop animating.
        boolean luxArmor = luxumbra && player instanceof AbstractClientPlayer clientPlayer
                && LuxumbraLivingArmorRenderLayer.isLuxumbraTransformation(clientPlayer)
                && LuxumbraTransformationClientCache.progress(player.m_20148_()) >= 0.995F;
        // An age of 0 freezes every age-driven term, the wave phase and the thickness pulse alike,
        // so the settled armour shows a still pose.
        float age = luxArmor ? 0.0F : player.f_19797_ + partial;
        // Floors on height and width keep the root ranges usable for players with very small
        // bounding boxes.
        double bodyHeight = Math.max(0.54D, player.m_20206_());
        double bodyWidth = Math.max(0.30D, player.m_20205_());
        // Example: at 30 blocks distanceSqr is 900, which is above 400 but not above 1296, so the
        // stride is 2 and only even-numbered tendrils are drawn.
        int detailStride = distanceSqr > 36.0D * 36.0D ? 4 : distanceSqr > 20.0D * 20.0D ? 2 : 1;
        renderMicroTendrils(consumer, pose, event.getPackedLight(), player.m_20148_(), age,
                bodyHeight, bodyWidth, praetyr, luxumbra, detailStride);
        poseStack.m_85849_();
    }

    /**
     * Reports whether this player owns a nearby TendrilFxEntity of the Luxumbra variant or of any
     * PREDATOR-phenotype variant, reusing a recent answer from DEPLOY_CACHE when it can.
     */
    private static boolean hasDeployedPredatorTentacle(Player player) {
        UUID id = player.m_20148_();
        // Apex and Biohazard players are rejected before the cache is read, so they never get an
        // entry.
        if (ApexClientCache.isApex(id) || BiohazardClientCache.isBiohazard(id)) return false;
        if (DEPLOY_CACHE.size() > 128) DEPLOY_CACHE.clear();
        DeployCache cached = DEPLOY_CACHE.get(id);
        // An entry is reused for ticks 0 to 9 after it was taken, and only if the tick has not
        // gone backwards. Example: an entry from tick 100 is reused at 105, but ticks 110 and 50
        // both trigger a new search.
        if (cached != null && player.f_19797_ - cached.tick < 10 && player.f_19797_ >= cached.tick) return cached.deployed;
        AABB search = player.m_20191_().m_82400_(6.0D);
        boolean deployed = !player.m_9236_().m_6443_(TendrilFxEntity.class, search,
                arm -> {
                    // Ownership is matched on the player's integer id from m_19879_, not on the
                    // UUID.
                    if (arm == null || arm.m_213877_() || arm.getOwnerId() != player.m_19879_()) return false;
                    int ordinal = arm.getVisualVariantOrdinal();
                    // Out-of-range ordinals are rejected before they can index values() and throw.
                    if (ordinal < 0 || ordinal >= SymbioteVariant.values().length) return false;
                    SymbioteVariant variant = SymbioteVariant.values()[ordinal];
                    return variant == SymbioteVariant.LUXUMBRA
                            || variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR;
                }).isEmpty();
        // Both outcomes are cached, so a player with no tendrils is also searched at most about
        // once every 10 ticks.
        DEPLOY_CACHE.put(id, new DeployCache(player.f_19797_, deployed));
        return deployed;
    }

    private static boolean isPraetyr(Player player) {
        if (player == null) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        // For the client's own f_91074_ player the variant comes from SymbioteClientState; other
        // players are looked up in SymbioteRenderClientCache.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            return "praetyr".equals(SymbioteClientState.getVariantId());
        }
        return "praetyr".equals(SymbioteRenderClientCache.getVariantId(player.m_20148_()));
    }

    private static boolean isLuxumbra(Player player) {
        if (player == null) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            return "luxumbra".equals(SymbioteClientState.getVariantId());
        }
        return "luxumbra".equals(SymbioteRenderClientCache.getVariantId(player.m_20148_()));
    }

    /**
     * Builds the tendril texture path from the player's variant id, falling back to a chain of
     * per-variant client caches and finally to "predator".
     */
    private static ResourceLocation predatorTexture(UUID id) {
        Minecraft minecraft = Minecraft.m_91087_();
        String variantId = SymbioteRenderClientCache.getVariantId(id);
        // The local state is read only when the cache has no usable id for this UUID and the UUID
        // is the client's own f_91074_ player.
        if ((variantId == null || variantId.isBlank())
                && minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(id)) {
            variantId = SymbioteClientState.getVariantId();
        }
        String name = "predator";
        SymbioteVariant variant = SymbioteVariant.byId(variantId);
        if (variant != null && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            // A PREDATOR-phenotype variant with id "blight" reuses the rook texture, giving
            // tendril_fx_rook.png; any other such variant uses its own id.
            name = "blight".equals(variant.id()) ? "rook" : variant.id();
        } else if (VharaxisClientCache.isVharaxis(id)) name = "vharaxis";
        else if (NyctusClientCache.isNyctus(id)) name = "nyctus";
        else if (JuggernautClientCache.isJuggernaut(id)) name = "juggernaut";
        else if (RookClientCache.isRook(id)) name = "rook";
        else if (ReaperClientCache.isReaper(id)) name = "reaper";
        else if (TenacityClientCache.isTenacity(id)) name = "tenacity";
        else if (VexrenClientCache.isVexren(id)) name = "vexren";
        return new ResourceLocation("symbiotesunleashed", "textures/entity/tendril_fx_" + name + ".png");
    }

    private static void renderMicroTendrils(VertexConsumer consumer, PoseStack.Pose pose, int light,
                                            UUID playerId, float age, double height, double width,
                                            boolean praetyr, boolean luxumbra, int detailStride) {
        int microCount = luxumbra ? 16 : MICRO_COUNT;
        // Skipping by detailStride keeps the arm index, so the tendrils that remain at lower
        // detail keep exactly the shape they have at full detail.
        for (int arm = 0; arm < microCount; arm += detailStride) {
            // Each arm draws from salts arm*17+1 to arm*17+12, and 17 exceeds 12, so no two arms
            // share these salts. The first value is scaled by a full turn in radians to pick the
            // root angle around the torso.
            double rootAngle = random01(playerId, arm * 17 + 1) * 6.2831854820251465D;
            double rootHeight = 0.16D + random01(playerId, arm * 17 + 2) * Math.max(0.35D, height * 0.76D);
            double bodyRadius = width * (0.22D + random01(playerId, arm * 17 + 3) * 0.18D);
            // Arms 0, 5, 10 and 15 keep the wider first range. Example: at height 1.8 the others
            // are re-rooted between 0.612 and 1.512 and pulled 8% closer to the body.
            if (arm % 5 != 0) {
                rootHeight = height * (0.34D + random01(playerId, arm * 17 + 4) * 0.50D);
                bodyRadius *= 0.92D;
            }
            Vec3 outward = new Vec3(Math.cos(rootAngle), 0.0D, Math.sin(rootAngle));
            Vec3 base = new Vec3(outward.f_82479_ * bodyRadius, rootHeight, outward.f_82481_ * bodyRadius);

            // Each tendril leaves the body radially with a random yaw offset and can
            // sweep downward or upward.
            double yawOffset = (random01(playerId, arm * 17 + 5) - 0.5D) * (luxumbra ? 0.72D : 1.45D);
            // Luxumbra vertical components run from -0.14 to 0.58; the others run from -0.30 to
            // 1.04, so they can point well upward.
            double vertical = luxumbra
                    ? -0.14D + random01(playerId, arm * 17 + 6) * 0.72D
                    : -0.30D + random01(playerId, arm * 17 + 6) * 1.34D;
            // The horizontal part never falls below the square root of 0.08, about 0.283, so no
            // tendril points straight up. Example: vertical 1.04 gives 0.595 inside, 0.405 after
            // subtraction, and horizontal about 0.636 before normalising.
            double horizontal = Math.sqrt(Math.max(0.08D, 1.0D - Math.min(0.92D, vertical * vertical * 0.55D)));
            double yaw = rootAngle + yawOffset;
            Vec3 direction;
            if (luxumbra) {
                // Luxumbra strands run mostly tangential to the body, with neighbouring
                // strands curving in opposite directions.
                double orbitSign = (arm & 1) == 0 ? -1.0D : 1.0D;
                Vec3 around = new Vec3(-Math.sin(rootAngle) * orbitSign, 0.0D,
                        Math.cos(rootAngle) * orbitSign);
                // Weights of 0.24 outward against 0.91 sideways make the strand wrap around the
                // torso before the vertical part is added and the result is normalised.
                direction = outward.m_82490_(0.24D).m_82549_(around.m_82490_(0.91D))
                        .m_82520_(0.0D, vertical, 0.0D).m_82541_();
            } else {
                direction = new Vec3(Math.cos(yaw) * horizontal, vertical, Math.sin(yaw) * horizontal).m_82541_();
            }
            // lateral and bend form a frame at right angles to the tendril's direction for the
            // wave offsets. When the direction is almost vertical the first product vanishes, so
            // the x axis is used instead.
            Vec3 lateral = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (lateral.m_82556_() < 1.0E-6D) lateral = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            lateral = lateral.m_82541_();
            Vec3 bend = direction.m_82537_(lateral).m_82541_();

            // Length ranges are 0.31 to 0.85 for Luxumbra, 0.34 to 0.90 for Praetyr, and 0.24 to
            // 0.66 otherwise.
            double length = luxumbra
                    ? 0.31D + random01(playerId, arm * 17 + 7) * 0.54D
                    : (praetyr ? 0.34D : 0.24D) + random01(playerId, arm * 17 + 7) * (praetyr ? 0.56D : 0.42D);
            double amplitude = luxumbra
                    ? 0.055D + random01(playerId, arm * 17 + 8) * 0.070D
                    : (praetyr ? 0.052D : 0.045D) + random01(playerId, arm * 17 + 8) * (praetyr ? 0.070D : 0.055D);
            // Luxumbra strands get under about 1.5 wave cycles along their length, while the
            // others get 2.7 to 4.8, which makes them much curlier.
            double cyclesA = luxumbra
                    ? 0.78D + random01(playerId, arm * 17 + 9) * 0.66D
                    : 2.7D + random01(playerId, arm * 17 + 9) * 2.1D;
            double cyclesB = luxumbra
                    ? 0.54D + random01(playerId, arm * 17 + 10) * 0.62D
                    : 1.8D + random01(playerId, arm * 17 + 10) * 1.6D;
            // Phase advance per tick: 0.16 to 0.26 radians normally, and only 0.055 to 0.10 for
            // Luxumbra, so those strands drift slowly.
            double speed = luxumbra
                    ? 0.055D + random01(playerId, arm * 17 + 11) * 0.045D
                    : 0.16D + random01(playerId, arm * 17 + 11) * 0.10D;
            double phase = random01(playerId, arm * 17 + 12) * 6.2831854820251465D + age * speed;
            Vec3[] points = new Vec3[POINTS];
            for (int i = 0; i < POINTS; i++) {
                // t runs from 0 at the root sample to exactly 1 at the last of the 14 samples.
                double t = i / (double) (POINTS - 1);
                // Example: t is 0 at the root, so the gate is 0; at i = 1, t ≈ 0.0769 and the gate
                // is about 0.636; from i = 2 (t ≈ 0.154) it is 1.
                double rootGate = smoothstep(0.0D, 0.13D, t);
                // A damped sine whose envelope is near zero at the roots and larger
                // toward the tip is what makes every tendril visibly curl instead of
                // reading as a straight radial spike from the body.
                double waveEnvelope = rootGate * (0.46D + t * 0.86D);
                // waveA and cork push along lateral while waveB pushes along bend, and waveB runs
                // against the phase at 0.79 of its rate, so each sample traces a loop in the cross
                // plane rather than a flat wiggle.
                double waveA = Math.sin(t * 6.2831854820251465D * cyclesA + phase) * amplitude * waveEnvelope;
                double waveB = Math.cos(t * 6.2831854820251465D * cyclesB - phase * 0.79D) * amplitude * 0.88D * waveEnvelope;
                double cork = Math.sin(t * 6.2831854820251465D * (cyclesA * 0.57D) + phase * 1.23D)
                        * amplitude * 0.44D * waveEnvelope;
                Vec3 point = base.m_82549_(direction.m_82490_(length * t))
                        .m_82549_(lateral.m_82490_(waveA + cork))
                        .m_82549_(bend.m_82490_(waveB));
                if (praetyr) {
                    // A small extra kink gives Praetyr tendrils a vine-like shape.
                    double vineKink = Math.sin(t * 6.2831854820251465D * 3.4D + phase * 0.63D) * 0.024D * rootGate;
                    point = point.m_82549_(lateral.m_82490_(vineKink));
                } else if (luxumbra) {
                    // A sideways crescent bow, mirrored on alternate strands.
                    double orbitSign = (arm & 1) == 0 ? -1.0D : 1.0D;
                    // The sine of πt is zero at both ends and peaks at mid-strand, giving a
                    // sideways bow of 0.085 to 0.14. It uses a separate arm*31+19 salt.
                    double crescent = Math.sin(Math.PI * t)
                            * (0.085D + random01(playerId, arm * 31 + 19) * 0.055D)
                            * orbitSign;
                    point = point.m_82549_(lateral.m_82490_(crescent));
                }
                points[i] = point;
            }
            // The arm index becomes renderTube's seed for thickness, pulse and the thorn and plate
            // salts.
            renderTube(consumer, pose, light, points, playerId, arm, age, praetyr, luxumbra);
        }
    }

    private static void renderTube(VertexConsumer consumer, PoseStack.Pose pose, int light,
                                   Vec3[] points, UUID playerId, int seed, float age, boolean praetyr,
                                   boolean luxumbra) {
        Vec3[] tangents = new Vec3[points.length];
        Vec3[] normals = new Vec3[points.length];
        Vec3[] binormals = new Vec3[points.length];
        for (int i = 0; i < points.length; i++) {
            // End samples use one-sided differences and inner samples use central differences,
            // giving smoother tangents; a zero-length difference falls back to straight up.
            Vec3 tangent = i == 0 ? points[1].m_82546_(points[0])
                    : i == points.length - 1 ? points[i].m_82546_(points[i - 1])
                    : points[i + 1].m_82546_(points[i - 1]);
            if (tangent.m_82556_() < 1.0E-8D) tangent = new Vec3(0.0D, 1.0D, 0.0D);
            tangents[i] = tangent.m_82541_();
        }
        // The first normal is set at right angles to the first tangent and the world up axis, with
        // the x axis as the fallback when the tangent is nearly vertical.
        Vec3 n0 = tangents[0].m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (n0.m_82556_() < 1.0E-6D) n0 = tangents[0].m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        normals[0] = n0.m_82541_();
        binormals[0] = tangents[0].m_82537_(normals[0]).m_82541_();
        for (int i = 1; i < points.length; i++) {
            // Each normal is the previous one with its component along the new tangent removed.
            // This keeps the square cross-section from spinning along the strand; the two
            // cross-product fallbacks cover a vanishing projection.
            Vec3 projected = normals[i - 1].m_82546_(tangents[i].m_82490_(normals[i - 1].m_82526_(tangents[i])));
            if (projected.m_82556_() < 1.0E-6D) projected = tangents[i].m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (projected.m_82556_() < 1.0E-6D) projected = tangents[i].m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            normals[i] = projected.m_82541_();
            binormals[i] = tangents[i].m_82537_(normals[i]).m_82541_();
        }
        // A per-tendril thickness factor between 0.72 and 1.14, fixed by seed.
        double thicknessVariation = 0.72D + random01(playerId, seed * 19 + 13) * 0.42D;
        for (int i = 0; i < points.length - 1; i++) {
            double t0 = i / (double) (points.length - 1);
            double t1 = (i + 1) / (double) (points.length - 1);
            // The pulse varies the radius by up to 8% and shifts along the strand with t, so a
            // bulge travels along the tube as age grows.
            double pulse0 = 1.0D + Math.sin(age * 0.13D + seed * 0.77D + t0 * 10.0D) * 0.08D;
            double pulse1 = 1.0D + Math.sin(age * 0.13D + seed * 0.77D + t1 * 10.0D) * 0.08D;
            double morphologyScale = praetyr ? 0.64D : luxumbra ? 0.82D : 1.0D;
            double min0 = praetyr ? 0.0038D : luxumbra ? 0.0042D : 0.0050D;
            double min1 = praetyr ? 0.0027D : luxumbra ? 0.0030D : 0.0035D;
            // The tapered value from Mth.m_14139_ on t squared is scaled by the pulse, thickness
            // and morphology factors. It is then floored at min0 or min1, so thin Praetyr tips
            // never collapse to zero.
            double r0 = Math.max(min0, Mth.m_14139_(t0 * t0, 0.026D, 0.0045D) * pulse0
                    * thicknessVariation * morphologyScale);
            double r1 = Math.max(min1, Mth.m_14139_(t1 * t1, 0.026D, 0.0045D) * pulse1
                    * thicknessVariation * morphologyScale);
            for (int side = 0; side < SIDES; side++) {
                int next = (side + 1) % SIDES;
                // The four corners sit at quarter turns, 0, 90, 180 and 270 degrees, in each
                // sample's normal and binormal frame.
                double a0 = 6.2831855F * side / SIDES;
                double a1 = 6.2831855F * next / SIDES;
                // Luxumbra tubes have an elliptical cross-section.
                double normalScale = luxumbra ? 1.18D : 1.0D;
                double binormalScale = luxumbra ? 0.68D : 1.0D;
                Vec3 radial00 = normals[i].m_82490_(Math.cos(a0) * normalScale)
                        .m_82549_(binormals[i].m_82490_(Math.sin(a0) * binormalScale));
                Vec3 radial01 = normals[i].m_82490_(Math.cos(a1) * normalScale)
                        .m_82549_(binormals[i].m_82490_(Math.sin(a1) * binormalScale));
                Vec3 radial10 = normals[i + 1].m_82490_(Math.cos(a0) * normalScale)
                        .m_82549_(binormals[i + 1].m_82490_(Math.sin(a0) * binormalScale));
                Vec3 radial11 = normals[i + 1].m_82490_(Math.cos(a1) * normalScale)
                        .m_82549_(binormals[i + 1].m_82490_(Math.sin(a1) * binormalScale));
                Vec3 p00 = points[i].m_82549_(radial00.m_82490_(r0));
                Vec3 p01 = points[i].m_82549_(radial01.m_82490_(r0));
                Vec3 p10 = points[i + 1].m_82549_(radial10.m_82490_(r1));
                Vec3 p11 = points[i + 1].m_82549_(radial11.m_82490_(r1));
                // Shading normals are the unscaled corner directions, so faces are lit as if they
                // pointed straight out from the centreline.
                Vec3 normal00 = radial00.m_82541_();
                Vec3 normal01 = radial01.m_82541_();
                Vec3 normal10 = radial10.m_82541_();
                Vec3 normal11 = radial11.m_82541_();
                // u wraps once around the tube and v runs from 0 at the root to 1 at the tip, so
                // the texture stretches along the whole tendril.
                float u0 = side / (float) SIDES;
                float u1 = (side + 1) / (float) SIDES;
                // The four corners are emitted in ring order, p00, p01, p11 and p10, forming one
                // quad; each tendril yields 13 × 4 = 52 quads.
                vertex(consumer, pose, p00, u0, (float) t0, light, normal00);
                vertex(consumer, pose, p01, u1, (float) t0, light, normal01);
                vertex(consumer, pose, p11, u1, (float) t1, light, normal11);
                vertex(consumer, pose, p10, u0, (float) t1, light, normal10);
            }
        }
        // Decorations are added after the tube, using the same centreline points and seed.
        if (praetyr) renderPraetyrMicroThorns(consumer, pose, light, points, playerId, seed);
        if (luxumbra) renderLuxumbraMicroPlates(consumer, pose, light, points, playerId, seed);
    }

    private static void renderLuxumbraMicroPlates(VertexConsumer out, PoseStack.Pose pose, int light,
                                                  Vec3[] points, UUID playerId, int seed) {
        // With 14 points this visits i = 3, 7 and 11, and each visit reads its neighbours i-1 and
        // i+1.
        for (int i = 3; i < points.length - 2; i += 4) {
            Vec3 tangent = points[i + 1].m_82546_(points[i - 1]).m_82541_();
            Vec3 side = tangent.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (side.m_82556_() < 1.0E-6D) side = tangent.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            side = side.m_82541_();
            Vec3 up = tangent.m_82537_(side).m_82541_();
            // The plate's up vector is flipped to point skyward, so plates sit on top of the
            // strand wherever it runs.
            if (up.f_82480_ < 0.0D) up = up.m_82490_(-1.0D);
            // Half-width ranges from 0.018 to 0.026 and length from 0.034 to 0.046; the front edge
            // is narrowed to 82% below.
            double width = 0.018D + random01(playerId, seed * 53 + i) * 0.008D;
            double length = 0.034D + random01(playerId, seed * 61 + i) * 0.012D;
            Vec3 center = points[i].m_82549_(up.m_82490_(0.010D));
            Vec3 back = center.m_82546_(tangent.m_82490_(length * 0.52D));
            Vec3 front = center.m_82549_(tangent.m_82490_(length * 0.52D));
            Vec3 ridgeBack = back.m_82549_(up.m_82490_(0.008D));
            Vec3 ridgeFront = front.m_82549_(up.m_82490_(0.010D));
            Vec3 leftBack = back.m_82549_(side.m_82490_(width));
            Vec3 rightBack = back.m_82546_(side.m_82490_(width));
            Vec3 leftFront = front.m_82549_(side.m_82490_(width * 0.82D));
            Vec3 rightFront = front.m_82546_(side.m_82490_(width * 0.82D));
            Vec3 n = up.m_82541_();
            // Two quads share the ridge edge, left half first and then right half, forming a
            // shallow peaked scale. Every vertex uses the plate's up vector as its normal.
            vertex(out, pose, ridgeBack, 0.5F, 0.0F, light, n);
            vertex(out, pose, leftBack, 0.0F, 0.35F, light, n);
            vertex(out, pose, leftFront, 0.0F, 1.0F, light, n);
            vertex(out, pose, ridgeFront, 0.5F, 1.0F, light, n);
            vertex(out, pose, rightBack, 1.0F, 0.35F, light, n);
            vertex(out, pose, ridgeBack, 0.5F, 0.0F, light, n);
            vertex(out, pose, ridgeFront, 0.5F, 1.0F, light, n);
            vertex(out, pose, rightFront, 1.0F, 1.0F, light, n);
        }
    }

    private static void renderPraetyrMicroThorns(VertexConsumer out, PoseStack.Pose pose, int light,
                                                 Vec3[] points, UUID playerId, int seed) {
        // With 14 points this places thorns at i = 3, 6 and 9.
        for (int i = 3; i < points.length - 2; i += 3) {
            Vec3 tangent = points[i + 1].m_82546_(points[i - 1]).m_82541_();
            // Thorns are oriented in the filament's local frame, alternating sides.
            Vec3 side = tangent.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (side.m_82556_() < 1.0E-6D) side = tangent.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            side = side.m_82541_();
            // The side is flipped when i plus seed is even, so consecutive thorns, and the same
            // thorn on neighbouring tendrils, alternate sides.
            if (((i + seed) & 1) == 0) side = side.m_82490_(-1.0D);
            Vec3 up = tangent.m_82537_(side).m_82541_();
            // The thorn tilts up to ±0.35 radians out of the side direction, and the up component
            // is damped to 0.55 below.
            double turn = (random01(playerId, seed * 73 + i) - 0.5D) * 0.70D;
            Vec3 thornDir = side.m_82490_(Math.cos(turn)).m_82549_(up.m_82490_(Math.sin(turn) * 0.55D)).m_82541_();
            Vec3 base = points[i];
            // Thorn length runs from 0.052 to 0.087.
            Vec3 tip = base.m_82549_(thornDir.m_82490_(0.052D + random01(playerId, seed * 91 + i) * 0.035D));
            // wing is a 0.010 offset across the thorn, giving the base its width; b1 and b3 extend
            // 0.014 forward and 0.010 back along the strand.
            Vec3 wing = tangent.m_82537_(thornDir).m_82541_().m_82490_(0.010D);
            Vec3 b0 = base.m_82549_(wing);
            Vec3 b1 = base.m_82549_(tangent.m_82490_(0.014D));
            Vec3 b2 = base.m_82546_(wing);
            Vec3 b3 = base.m_82546_(tangent.m_82490_(0.010D));
            // Two quads meet at the tip, covering both faces of the flat spike; they share a
            // single normal along the thorn direction.
            thornVertex(out, pose, b0, light, thornDir);
            thornVertex(out, pose, b1, light, thornDir);
            thornVertex(out, pose, tip, light, thornDir);
            thornVertex(out, pose, b2, light, thornDir);

            thornVertex(out, pose, b2, light, thornDir);
            thornVertex(out, pose, tip, light, thornDir);
            thornVertex(out, pose, b1, light, thornDir);
            thornVertex(out, pose, b3, light, thornDir);
        }
    }

    /**
     * Matches vertex except that the texture coordinate is fixed at the centre, 0.5 by 0.5, so the
     * whole thorn takes one texel's colour.
     */
    private static void thornVertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p,
                                    int light, Vec3 normal) {
        out.m_252986_(pose.m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(255, 255, 255, 255).m_7421_(0.5F, 0.5F).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * Emits one opaque white vertex, so all colour comes from the texture and the packed light.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, float u, float v,
                               int light, Vec3 normal) {
        out.m_252986_(pose.m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * Deterministic value in [0, 1) for a player and a salt. Both UUID halves and a salt-scaled
     * constant are combined, then mixed by the xor-shift and multiply steps. The same UUID and
     * salt always give the same number on every frame.
     */
    private static double random01(UUID id, int salt) {
        long x = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 21)
                ^ (0x9E3779B97F4A7C15L * (salt + 1));
        x ^= x >>> 30; x *= 0xbf58476d1ce4e5b9L;
        x ^= x >>> 27; x *= 0x94d049bb133111ebL;
        x ^= x >>> 31;
        // The top 53 bits, scaled by 2 to the power -53, fill a double's mantissa exactly, so the
        // result is never 1.0.
        return (x >>> 11) * (1.0D / (1L << 53));
    }

    /**
     * Eased 0-to-1 ramp: the ratio is clamped to 0..1 and shaped by 3t² − 2t³. The 1e-8 floor
     * avoids division by zero when both edges are equal.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        double t = Mth.m_14008_((value - edge0) / Math.max(1.0E-8D, edge1 - edge0), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Search snapshot: the tick it was taken and whether a matching tendril was found.
     */
    private record DeployCache(int tick, boolean deployed) { }
}
