/*
 * Draws a tendril effect entity as a textured tube running from an owner-side origin to a target
 * point. The overridden entry point first picks the origin: an addon socket, or the default origin
 * with per-variant living-armor and Vaelthorn offsets. It then builds a spline to the target and
 * passes the points through a fixed chain of pathing, motion, containment and surface steps.
 * Finally it converts the points to entity-local space and draws them with a chosen texture, tint
 * and overlay. For the local player, living-armor state comes from SymbioteClientState; for every
 * other player it comes from SymbioteRenderClientCache, keyed by UUID.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.api.AddonTendrilVisualRegistry;
import com.obdenix.symbiotesunleashed.api.ExtraVisualsGrabContactApi;
import com.obdenix.symbiotesunleashed.client.NatureAdaptationVisuals;
import com.obdenix.symbiotesunleashed.client.SymbioteRenderClientCache;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import dev.obdelor.blockytendrils.BrightTextures;
import dev.obdelor.blockytendrils.RenderOptions;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no instance state of its own, so every per-frame value is derived from the tendril, its
 * owner and the client caches on each call.
 */
public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {

    /**
     * Cached once so the visual variant ordinal read from the tendril can be looked up without
     * allocating; the ordinal is bounds-checked before use because it may be out of range.
     */
    private static final SymbioteVariant[] VARIANTS_BY_ORDINAL = SymbioteVariant.values();

    /**
     * Used in place of BrightTextures.select for nano-suit tentacles, which also get a fixed grey
     * tint instead of tint(tendril).
     */
    private static final ResourceLocation TEX_NANO_METAL = new ResourceLocation(
            "symbiotesunleashed", "textures/entity/nano_tentacle_metal.png");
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
}
