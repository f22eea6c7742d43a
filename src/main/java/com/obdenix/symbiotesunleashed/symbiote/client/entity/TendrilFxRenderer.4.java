/*
 * Works out where a tendril effect's tip should be drawn on a given frame, how fast it may fade,
 * and which bent route it follows from its root. resolveTarget picks a raw tip point by mode
 * (air-boost trailing, mode 3 mantle jobs, or a reach that grows toward a target) and then layers
 * retraction or an 8-tick transition blend on top. smoothTarget runs that point through a
 * per-tendril spring-damper, and cachedVisualRoute reuses pathing results across nearby ticks.
 * Both keep per-entity state in static UUID-keyed maps between frames, so results depend on calls
 * arriving with advancing entity age.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {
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

    /**
     * Snapshot of every input that produced a route; a cached route is reused only while all of
     * these still match.
     */
    private static final class VisualRouteState {
        private final net.minecraft.world.level.Level level;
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

        private VisualRouteState(net.minecraft.world.level.Level level, int ownerId, Vec3 origin, Vec3 target,
                List<Vec3> route, int tick, int mode, int jobStart, int transitionStart, int retractStart,
                boolean active) {
            this.level = level;
            this.ownerId = ownerId;
            this.origin = origin;
            this.target = target;
            // List.copyOf stores an unmodifiable copy, so later changes to the caller's list
            // cannot alter the cached route; it throws if the route holds a null element.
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
     * Mutable filter state for one tip: position and velocity are the smoothed output,
     * measuredTargetVelocity is a filtered estimate of how fast the raw target moves, and
     * lastRaw/lastTime are the previous sample.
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
            // Seeding lastRaw with the first position makes the first measured target velocity
            // start from that point.
            this.lastRaw = position;
            this.lastTime = lastTime;
            this.lastTransitionStart = transition;
            this.lastRetractStart = retract;
        }
    }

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
                double renderTick = ent.m_9236_().m_46467_() + partialTick;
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

}
