/*
 * A thrown hard-light shard with two modes, chosen by whether configureVoidSwarm has been called.
 * In plain mode it flies as an ordinary throwable item, damages the first living non-owner it
 * strikes and is removed on impact or once it passes a configured distance from its launch origin.
 * In swarm mode the server steers it every tick through tickVoidSwarm on behalf of a ServerPlayer
 * owner and a slot number, and it survives impacts. Each swarm tick builds a desired velocity from
 * a recovery bank, a chased target or an orbit around the owner, plus flocking and wall-avoidance
 * terms, and steerCurved turns it into the real velocity. Hits and bounces set timers that the
 * following ticks read, and after 600 ticks the lance flies back to the owner and reattaches.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.LuxumbraContent;
import com.obdenix.symbiotesunleashed.LuxumbraEvents;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LuxumbraLanceProjectile extends ThrowableItemProjectile {
    /**
     * Launch origin for the range check. A NaN originX means no origin yet, and the first tick
     * fills it in.
     */
    private double originX;
    private double originY;
    private double originZ;
    private boolean voidSwarm;
    /**
     * Once set, this is never cleared in this class. A returning lance ignores entity hits and is
     * left out of other lances' flocking.
     */
    private boolean returning;
    /**
     * Stays -1 until configureVoidSwarm, which clamps it to zero or more. It picks each lance's
     * offsets, orbit size and turn sides, so lances of one owner spread out.
     */
    private int biologicalSlot = -1;
    private UUID swarmTarget;
    /**
     * Game time before which a lost target is not replaced. While it runs, the lance orbits the
     * owner.
     */
    private long swarmTargetLockUntil;
    /**
     * Game time until which the lance banks away instead of seeking. Entity hits set it to 9 ticks
     * ahead and block bounces to 10.
     */
    private long swarmRecoveryUntil;
    /**
     * The last velocity written by steerCurved, a hit or a bounce. When its length is not tiny it
     * is read instead of the entity velocity, including by neighbouring lances for alignment.
     */
    private Vec3 smoothedSwarmVelocity = Vec3.f_82478_;
    /**
     * A zero vector marks "no aim yet", so the next aim point is taken directly instead of
     * blended.
     */
    private Vec3 smoothedAimPoint = Vec3.f_82478_;
    private double swarmCruiseSpeed = 0.82D;
    /**
     * Per-lance map from target UUID to the game time of this lance's last hit on it. It gates
     * repeat damage and retargeting.
     */
    private final Map<UUID, Long> recentHits = new HashMap<>();

    public LuxumbraLanceProjectile(final EntityType<? extends LuxumbraLanceProjectile> type, final Level level) {
        super(type, level);
        // Built without a launch, e.g. reloaded from a chunk: the origin is taken on the first tick.
        this.originX = Double.NaN;
    }

    /**
     * Records the spawn position as the origin, so the range is measured from where the throw
     * began.
     */
    public LuxumbraLanceProjectile(final Level level, final LivingEntity owner) {
        super(ModEntities.LUXUMBRA_LANCE_SHOT.get(), owner, level);
        this.setLaunchOrigin(this.m_20182_());
    }

    /**
     * A null origin leaves the old one in place. If that was NaN, the tick fills it in later.
     */
    public void setLaunchOrigin(final Vec3 origin) {
        if (origin == null) return;
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
    }

    /**
     * Resets all swarm state and seeds the smoothed velocity with the throw velocity, so the first
     * steer carries on the throw. Cruise speed uses the raw slot: slot 5 gives 0.82 + 1 × 0.035 =
     * 0.855, and slot -1 gives floorMod 3, so 0.925, while biologicalSlot becomes 0.
     */
    public void configureVoidSwarm(final int slot) {
        this.voidSwarm = true;
        this.returning = false;
        this.biologicalSlot = Math.max(0, slot);
        this.swarmTarget = null;
        this.swarmTargetLockUntil = 0L;
        this.swarmRecoveryUntil = 0L;
        this.smoothedSwarmVelocity = this.m_20184_();
        this.smoothedAimPoint = Vec3.f_82478_;
        this.swarmCruiseSpeed = 0.82D + Math.floorMod(slot, 4) * 0.035D;
    }

    @Override
    protected Item m_7881_() {
        return LuxumbraContent.HARD_LIGHT_SHARD.get();
    }

    @Override
    protected float m_7139_() {
        return 0.0F;
    }

    @Override
    public void m_8119_() {
        if (Double.isNaN(this.originX)) this.setLaunchOrigin(this.m_20182_());
        // Steering runs only on the server, and a swarm lance whose owner is not a ServerPlayer is
        // removed at once.
        if (this.voidSwarm && !this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel level) {
            if (!(this.m_19749_() instanceof ServerPlayer owner)) {
                this.m_146870_();
                return;
            }
            this.tickVoidSwarm(level, owner);
        }
        // Steering comes before the inherited update, so the velocity set this tick is the one the
        // inherited movement uses.
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel)) return;
        // Swarm lances have no range limit. They end by reattaching or when an owner check fails.
        if (this.voidSwarm) return;
        // The configured range is floored at 1 and compared as squared distance. A range of 24
        // removes the lance once dx² + dy² + dz² reaches 576.
        final double max = Math.max(1.0D, ApexConfig.d("luxumbra.lanceProjectileRange"));
        final double dx = this.m_20185_() - this.originX;
        final double dy = this.m_20186_() - this.originY;
        final double dz = this.m_20189_() - this.originZ;
        if (dx * dx + dy * dy + dz * dz >= max * max) {
            this.m_146870_();
        }
    }

    /**
     * The order is fixed: check the owner, hold the slot, then return, recovery, targeting,
     * flocking, avoidance and steering. Each of the first two branches returns early.
     */
    private void tickVoidSwarm(final ServerLevel level, final ServerPlayer owner) {
        if (!LuxumbraEvents.isLuxumbra(owner) || owner.m_213877_() || owner.m_9236_() != level) {
            this.m_146870_();
            return;
        }

        // This runs on every tick that passes the owner check, before any branch can return.
        LuxumbraEvents.holdVoidSwarmSlot(owner, this.biologicalSlot);

        final long now = level.m_46467_();
        // The 600-tick limit switches the lance to returning for good.
        if (this.tickCount() >= 600) this.returning = true;

        if (this.returning) {
            final var socket = LuxumbraEvents.voidSwarmReturnPoint(owner, this.biologicalSlot);
            final var toSocket = socket.m_82546_(this.m_20182_());
            final var distance = toSocket.m_82553_();
            // Within 0.42 blocks of the socket the lance reattaches, puffs five particles and is
            // removed.
            if (distance <= 0.42D) {
                LuxumbraEvents.reattachVoidSwarmLance(owner, this.biologicalSlot);
                level.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 5, 0.06D, 0.06D, 0.06D, 0.01D);
                this.m_146870_();
                return;
            }
            // Return speed grows with distance: 4 blocks gives 0.58 + 0.52 = 1.10, and from about
            // 6.9 blocks on it is capped at 1.48.
            final var desired = distance < 1.0E-6D ? Vec3.f_82478_ : toSocket.m_82541_().m_82490_(Math.min(1.48D, 0.58D + distance * 0.13D));
            this.steerCurved(desired, 0.13D, 0.11D, 1.48D);
            this.trail(level, 1);
            return;
        }

        // Shortly after a hit or a wall bounce the lance banks away before seeking again.
        if (now < this.swarmRecoveryUntil) {
            // Keeps heading forward at 1.24, sidesteps 0.28 to the right or left by slot parity
            // (even slots take the negative side), and is pulled weakly, at 0.08, toward a point
            // 1.2 above the owner.
            final var center = owner.m_20182_().m_82520_(0, 1.2D, 0);
            var vel = this.smoothedSwarmVelocity.m_82556_() > 1.0E-5D ? this.smoothedSwarmVelocity : this.m_20184_();
            if (vel.m_82556_() < 1.0E-5D) vel = owner.m_20154_();
            final var forward = vel.m_82541_();
            // This is the horizontal perpendicular of forward. It is zero when forward points
            // straight up or down, and then no sidestep is added.
            final var side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
            final var spin = side.m_82556_() > 1.0E-5D ? side.m_82541_().m_82490_(((this.biologicalSlot % 2 == 0) ? -1.0D : 1.0D) * 0.28D) : side;
            final var toward = center.m_82546_(this.m_20182_());
            final var pull = toward.m_82556_() > 1.0E-5D ? toward.m_82541_().m_82490_(0.08D) : toward;
            final var desired = forward.m_82490_(1.24D).m_82549_(spin).m_82549_(pull);
            final var avoid = this.blockAvoidance(level, forward, 1.8D);
            this.steerCurved(desired.m_82549_(avoid), 0.075D, 0.075D, 1.36D);
            this.trail(level, 1);
            return;
        }

        LivingEntity target = this.currentSwarmTarget(level);
        // A valid current target is kept whatever the lock says. A new choice is made only after
        // the lock runs out: 40 ticks after finding a target, 16 after finding none.
        if (target == null && now >= this.swarmTargetLockUntil) {
            target = this.chooseSwarmTarget(level, owner);
            this.swarmTarget = target == null ? null : target.m_20148_();
            this.swarmTargetLockUntil = now + (target == null ? 16L : 40L);
            this.smoothedAimPoint = Vec3.f_82478_;
        }

        Vec3 desired;

        if (target != null) {
            // Aims ahead of the target by 2.2 times its current velocity, to lead a moving target.
            final var targetCenter = target.m_146892_().m_82549_(target.m_20184_().m_82490_(2.2D));
            final var direct = targetCenter.m_82546_(this.m_20182_());
            Vec3 offset = Vec3.f_82478_;
            if (direct.m_82556_() > 1.0E-5D) {
                final var forward = direct.m_82541_();
                final var side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
                // Each slot strikes a slightly different point. across takes -0.24, -0.08, 0.08 or
                // 0.24 by slot % 4, and vertical takes -0.11, 0 or 0.11 by (slot / 2) % 3; slot 5
                // gives -0.08 and 0.11.
                final double across = (this.biologicalSlot % 4 - 1.5D) * 0.16D;
                final double vertical = ((this.biologicalSlot / 2) % 3 - 1.0D) * 0.11D;
                offset = side.m_82490_(across).m_82520_(0, vertical, 0);
            }
            final var aim = targetCenter.m_82549_(offset);
            // The aim point moves 16% of the way to the new aim each tick, which damps jitter when
            // the target turns.
            this.smoothedAimPoint = this.smoothedAimPoint.m_82556_() < 1.0E-6D ? aim : this.smoothedAimPoint.m_165921_(aim, 0.16D);
            final var seek = this.smoothedAimPoint.m_82546_(this.m_20182_());
            desired = seek.m_82556_() < 1.0E-5D ? this.m_20184_() : seek.m_82541_().m_82490_(1.3D);
        } else {
            // No target: orbit the owner at a slot-dependent radius and height.
            final var ownerVelocity = owner.m_20184_().m_82490_(0.75D);
            // Orbit height and radius come from the slot. Slot 4 gives height 1.24 and radius 2.3
            // + 0.31 = 2.61, and it circles in the positive direction because its slot is even.
            final var center = owner.m_20182_().m_82520_(0, 1.24D + (this.biologicalSlot % 4) * 0.14D, 0);
            final var radialFromOwner = this.m_20182_().m_82546_(center);
            var radial = new Vec3(radialFromOwner.f_82479_, 0.0D, radialFromOwner.f_82481_);
            // When the lance sits right above or below the centre, a fixed angle of slot × 0.63π
            // gives it a direction to start from.
            if (radial.m_82556_() < 1.0E-5D) {
                final double angle = this.biologicalSlot * Math.PI * 0.63D;
                radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            }
            final double desiredRadius = 2.3D + (this.biologicalSlot % 3) * 0.31D;
            final var outward = radial.m_82541_();
            final double parity = (this.biologicalSlot & 1) == 0 ? 1.0D : -1.0D;
            final var tangent = new Vec3(-outward.f_82481_, 0.0D, outward.f_82479_).m_82490_(parity * this.swarmCruiseSpeed);
            // Proportional correction: a lance 1 block inside its radius is pushed outward by
            // 0.115.
            final double radialError = desiredRadius - radial.m_82553_();
            final var radialCorrection = outward.m_82490_(radialError * 0.115D);
            // A slow bob of ±0.16 blocks, out of phase per slot, added to the height target before
            // 10% of the height error is applied.
            final double wave = Math.sin(this.tickCount() * 0.024D + this.biologicalSlot * 0.91D) * 0.16D;
            final var verticalCorrection = new Vec3(0.0D, (center.f_82480_ + wave - this.m_20186_()) * 0.10D, 0.0D);
            desired = tangent.m_82549_(radialCorrection).m_82549_(verticalCorrection).m_82549_(ownerVelocity);
        }

        // Flocking with nearby lances of the same owner: separation, alignment and cohesion.
        Vec3 separation = Vec3.f_82478_;
        Vec3 alignment = Vec3.f_82478_;
        Vec3 cohesion = Vec3.f_82478_;
        int neighbors = 0;
        for (final var nearby : level.m_6443_(LuxumbraLanceProjectile.class, this.m_20191_().m_82400_(2.7D),
                entity -> entity != this && entity.voidSwarm && entity.m_19749_() == owner && !entity.returning)) {
            final var away = this.m_20182_().m_82546_(nearby.m_20182_());
            // The floor of 0.08 keeps lances that overlap from blowing up the push. A neighbour 1
            // block away pushes 0.055, and one 0.2 away pushes 0.055 / 0.08 ≈ 0.69.
            final double distanceSqr = Math.max(0.08D, away.m_82556_());
            // Separation acts only within 1.65 blocks, since 1.65² = 2.7225.
            if (distanceSqr < 2.7224999999999997D) {
                separation = separation.m_82549_(away.m_82541_().m_82490_(0.055D / distanceSqr));
            }
            final var otherVelocity = nearby.smoothedSwarmVelocity.m_82556_() > 1.0E-5D ? nearby.smoothedSwarmVelocity : nearby.m_20184_();
            alignment = alignment.m_82549_(otherVelocity);
            cohesion = cohesion.m_82549_(nearby.m_20182_());
            neighbors++;
        }
        if (neighbors > 0) {
            // Alignment and cohesion are averaged and then fixed in size at 0.045 and 0.025, so
            // the number of neighbours changes only their direction. Separation is summed, so
            // crowding strengthens it.
            alignment = alignment.m_82490_(1.0D / neighbors);
            if (alignment.m_82556_() > 1.0E-5D) alignment = alignment.m_82541_().m_82490_(0.045D);
            final var cohesionMove = cohesion.m_82490_(1.0D / neighbors).m_82546_(this.m_20182_());
            Vec3 cohesionAccel = cohesionMove;
            if (cohesionMove.m_82556_() > 1.0E-5D) cohesionAccel = cohesionMove.m_82541_().m_82490_(0.025D);
            desired = desired.m_82549_(separation).m_82549_(alignment).m_82549_(cohesionAccel);
        }

        final var currentVelocity = this.smoothedSwarmVelocity.m_82556_() > 1.0E-5D ? this.smoothedSwarmVelocity : this.m_20184_();
        final var forward = currentVelocity.m_82556_() > 1.0E-5D ? currentVelocity.m_82541_() : owner.m_20154_();
        // A chasing lance looks further ahead for walls (2.15 against 1.45) and turns and speeds
        // up faster than an orbiting one.
        desired = desired.m_82549_(this.blockAvoidance(level, forward, target == null ? 1.45D : 2.15D));
        this.steerCurved(desired, target == null ? 0.055D : 0.082D, target == null ? 0.065D : 0.095D, target == null ? 1.06D : 1.38D);
        this.trail(level, target == null ? 1 : 2);
    }

    private int tickCount() {
        return this.f_19797_;
    }

    // Turns the velocity toward the desired one by at most maxTurnRadians per tick.
    private void steerCurved(Vec3 desiredVelocity, final double speedBlend, final double maxTurnRadians, final double maxSpeed) {
        // Falls back from the smoothed velocity to the entity velocity, then to the desired
        // velocity, then to a fixed push of 0.6 along z, so normalising never sees a zero vector.
        var currentVelocity = this.smoothedSwarmVelocity.m_82556_() > 1.0E-6D ? this.smoothedSwarmVelocity : this.m_20184_();
        if (currentVelocity.m_82556_() < 1.0E-6D) {
            currentVelocity = desiredVelocity.m_82556_() > 1.0E-6D ? desiredVelocity : new Vec3(0.0D, 0.0D, 0.6D);
        }
        if (desiredVelocity.m_82556_() < 1.0E-6D) desiredVelocity = currentVelocity;
        // Speed eases toward the target. With current 0.5, desired 1.3 and blend 0.082, the new
        // speed is 0.5 + 0.8 × 0.082 ≈ 0.566, capped at maxSpeed.
        final double currentSpeed = Math.max(0.18D, currentVelocity.m_82553_());
        final double desiredSpeed = Math.min(maxSpeed, Math.max(0.22D, desiredVelocity.m_82553_()));
        final var from = currentVelocity.m_82541_();
        final var to = desiredVelocity.m_82541_();
        final double dot = Math.max(-1.0D, Math.min(1.0D, from.m_82526_(to)));
        final double angle = Math.acos(dot);
        final Vec3 direction;
        if (angle <= maxTurnRadians || angle < 1.0E-5D) {
            direction = to;
        } else {
            // When the angle is too large, the two unit directions are mixed by t = maxTurn /
            // angle. A 1.0 rad gap with a 0.1 limit gives t = 0.1.
            final double t = maxTurnRadians / angle;
            final var mixed = from.m_82490_(1.0D - t).m_82549_(to.m_82490_(t));
            direction = mixed.m_82556_() < 1.0E-7D ? from : mixed.m_82541_();
        }
        final double newSpeed = currentSpeed + (desiredSpeed - currentSpeed) * speedBlend;
        final var newVelocity = direction.m_82490_(Math.min(maxSpeed, newSpeed));
        // Both the smoothed copy and the real velocity are written, so later reads in this tick
        // and the next agree.
        this.smoothedSwarmVelocity = newVelocity;
        this.m_20256_(newVelocity);
    }

    /**
     * Casts a ray along forward for lookAhead blocks against block colliders, ignoring fluids.
     * With no block hit it adds nothing; otherwise it pushes 0.55 off the face that was hit, 0.32
     * sideways by slot parity, and 0.08 up.
     */
    private Vec3 blockAvoidance(final ServerLevel level, final Vec3 forward, final double lookAhead) {
        if (forward.m_82556_() < 1.0E-6D) return Vec3.f_82478_;
        final var start = this.m_20182_();
        final var end = start.m_82549_(forward.m_82541_().m_82490_(lookAhead));
        final var hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return Vec3.f_82478_;
        final var normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
        var side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        if (side.m_82556_() > 1.0E-6D) side = side.m_82541_().m_82490_(((this.biologicalSlot & 1) == 0 ? 0.32D : -0.32D));
        return normal.m_82490_(0.55D).m_82549_(side).m_82520_(0, 0.08D, 0);
    }

    private void trail(final ServerLevel level, final int count) {
        // Particles are emitted only on even ticks, 0.22 blocks behind the lance along its
        // velocity.
        if ((this.tickCount() & 1) != 0) return;
        final var velocity = this.m_20184_();
        final var back = velocity.m_82556_() < 1.0E-5D ? Vec3.f_82478_ : velocity.m_82541_().m_82490_(-0.22D);
        level.m_8767_(ParticleTypes.f_123789_, this.m_20185_() + back.f_82479_, this.m_20186_() + back.f_82480_, this.m_20189_() + back.f_82481_, count, 0.015D, 0.015D, 0.015D, 0.0D);
    }

    private LivingEntity currentSwarmTarget(final ServerLevel level) {
        if (this.swarmTarget == null) return null;
        // A stored target is dropped when it is gone, dead, the owner, or more than 36 blocks
        // away, which is 1296 as squared distance.
        if (level.m_8791_(this.swarmTarget) instanceof LivingEntity living && living.m_6084_() && living != this.m_19749_()) {
            if (this.m_20280_(living) > 36.0D * 36.0D) return null;
            return living;
        }
        return null;
    }

    /**
     * Searches 30 blocks around the owner. It skips anything dead, the owner, entities for which
     * owner.m_7307_ holds, entities this lance hit in the last 10 ticks, and the owner's pets. It
     * accepts Enemy instances, mobs whose m_5448_ is the owner, and entities linked to the owner
     * by m_21188_ or m_21214_, and returns the one nearest to the lance.
     */
    private LivingEntity chooseSwarmTarget(final ServerLevel level, final ServerPlayer owner) {
        final long now = level.m_46467_();
        final var box = owner.m_20191_().m_82400_(30.0D);
        return level.m_6443_(LivingEntity.class, box, entity -> {
            if (!entity.m_6084_() || entity == owner || owner.m_7307_(entity)) return false;
            final Long recentHit = this.recentHits.get(entity.m_20148_());
            if (recentHit != null && now - recentHit < 10L) return false;
            if (entity instanceof TamableAnimal pet && pet.m_21830_(owner)) return false;
            if (entity instanceof Enemy) return true;
            if (entity instanceof Mob mob && mob.m_5448_() == owner) return true;
            return entity.m_21188_() == owner || owner.m_21214_() == entity;
        }).stream().min(Comparator.comparingDouble(entity -> this.m_20280_(entity))).orElse(null);
    }

    @Override
    protected void m_5790_(final EntityHitResult hit) {
        if (!this.m_9236_().f_46443_ && hit.m_82443_() instanceof LivingEntity target && target != this.m_19749_()) {
            // A swarm hit never reaches the inherited handler, so the lance is not removed and
            // passes on.
            if (this.voidSwarm) {
                if (this.returning) return;
                if (!(this.m_19749_() instanceof ServerPlayer player)) return;
                if (player.m_7307_(target)) return;
                if (target instanceof TamableAnimal pet && pet.m_21830_(player)) return;
                final long now = this.m_9236_().m_46467_();
                // The very negative default makes the first hit on any target pass the 9-tick
                // gate.
                final long last = this.recentHits.getOrDefault(target.m_20148_(), -2305843009213693952L);
                if (now - last < 9L) return;
                this.recentHits.put(target.m_20148_(), now);
                // The damage floor is 1 here and 0 in plain mode, so a swarm hit always deals
                // damage.
                final float damage = (float) Math.max(1.0D, ApexConfig.d("luxumbra.lanceProjectileDamage"));
                target.m_6469_(this.m_9236_().m_269111_().m_269390_(this, this.m_19749_()), damage);
                LuxumbraEvents.recordLanceTarget(player, target);
                // After a hit the target is dropped and retargeting waits 8 ticks, while a 9-tick
                // bank carries the lance away. Its speed is raised to 1.38 along its course.
                this.swarmTarget = null;
                this.swarmTargetLockUntil = this.m_9236_().m_46467_() + 8L;
                this.swarmRecoveryUntil = this.m_9236_().m_46467_() + 9L;
                final var vel = this.m_20184_();
                if (vel.m_82556_() > 1.0E-5D) {
                    this.smoothedSwarmVelocity = vel.m_82541_().m_82490_(1.38D);
                    this.m_20256_(this.smoothedSwarmVelocity);
                }
                return;
            }
            final float damage = (float) Math.max(0.0D, ApexConfig.d("luxumbra.lanceProjectileDamage"));
            target.m_6469_(this.m_9236_().m_269111_().m_269390_(this, this.m_19749_()), damage);
            if (this.m_19749_() instanceof ServerPlayer player) LuxumbraEvents.recordLanceTarget(player, target);
        }
        super.m_5790_(hit);
    }

    @Override
    protected void m_6532_(final HitResult hit) {
        // In swarm mode the inherited impact handling is skipped, so the lance is never removed
        // here. Entity hits go to the entity handler; client-side and other hit types do nothing.
        if (this.voidSwarm) {
            if (!this.m_9236_().f_46443_ && hit.m_6662_() == HitResult.Type.ENTITY && hit instanceof EntityHitResult entityHit) {
                this.m_5790_(entityHit);
                return;
            }
            if (!this.m_9236_().f_46443_ && hit.m_6662_() == HitResult.Type.BLOCK) {
                var vel = this.m_20184_();
                if (vel.m_82556_() < 1.0E-5D) vel = this.smoothedSwarmVelocity;
                if (vel.m_82556_() < 1.0E-5D) vel = new Vec3(0.0D, 0.08D, 0.55D);
                final var forward = vel.m_82541_();
                final var side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
                final var bank = side.m_82556_() > 1.0E-5D ? side.m_82541_().m_82490_(((this.biologicalSlot & 1) == 0 ? 0.38D : -0.38D)) : side;
                // Bounces on along its course at 0.72 of its speed, at least 0.55, banking 0.38 by
                // slot parity and lifting 0.10. A speed of 1.2 gives 0.864.
                final var escape = forward.m_82490_(Math.max(0.55D, vel.m_82553_() * 0.72D)).m_82549_(bank).m_82520_(0, 0.10D, 0);
                this.smoothedSwarmVelocity = escape;
                this.m_20256_(escape);
                this.swarmRecoveryUntil = this.m_9236_().m_46467_() + 10L;
            }
            return;
        }
        super.m_6532_(hit);
        // A plain lance ends on any impact, but only the server removes it.
        if (!this.m_9236_().f_46443_) this.m_146870_();
    }
}
