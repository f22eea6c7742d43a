/*
 * Catches projectiles that hostile mobs fire at a bonded host and throws them back. Each tick,
 * tick either advances the one catch a player holds in ACTIVE or, on even ticks only, asks
 * findIncoming for the nearest threatening shot from a living Mob. A new catch freezes that shot,
 * spawns a tendril arm at it and records a CatchState. After HOLD_TICKS, tickHeld sends the shot
 * toward the shooter with the player as owner. When a catch ends without a throw, clear and
 * tickHeld restore the saved physics and gravity flags and remove the CLAIM tag. reflectNow is a
 * separate one-shot redirect that never touches ACTIVE.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SymbioteProjectileDefense {
    /**
     * Persistent-data key that marks a projectile as already held, so findIncoming skips it and no
     * two players can hold the same shot. A thrown-back shot keeps the tag, so it is never caught
     * again.
     */
    private static final String CLAIM = "symbiotesunleashed_projectile_claimed";
    /**
     * At most one catch per player, keyed by the player's UUID. An entry lasts from the catch
     * until it is released, abandoned or cleared.
     */
    private static final Map<UUID, CatchState> ACTIVE = new HashMap<>();
    /**
     * Amount in blocks by which the player's bounding box is grown for the projectile search.
     */
    private static final double CATCH_RADIUS = 8.0D;
    /**
     * Number of ticks a caught shot stays frozen. It also caps how far ahead findIncoming projects
     * a shot's path.
     */
    private static final int HOLD_TICKS = 4;

    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (player == null || profile == null || !profile.stage.isBonded() || profile.isDormant(now)) {
            // clear puts back the held shot's flags before it drops the entry, so a host who
            // unbonds does not leave a shot frozen in mid-air.
            clear(player == null ? null : player.m_20148_(), level);
            return;
        }
        CatchState active = ACTIVE.get(player.m_20148_());
        if (active != null) {
            // True means the shot is still held. False means the catch is over, so the entry is
            // removed and the same tick may go on to start a new catch.
            if (tickHeld(player, level, active, now)) return;
            ACTIVE.remove(player.m_20148_());
        }
        // Scans only on even game ticks, which halves how often the entity search runs.
        if ((now & 1L) != 0L) return;
        Projectile shot = findIncoming(player, level, profile);
        if (shot == null) return;
        Entity owner = shot.m_19749_();
        if (!(owner instanceof Mob shooter) || !shooter.m_6084_()) return;
        double incomingSpeed = shot.m_20184_().m_82553_();
        // These are saved before the shot is frozen so that every exit path can restore them.
        boolean oldNoPhysics = shot.f_19794_;
        boolean oldNoGravity = shot.m_20068_();
        // Sets the claim tag first, then freezes the shot with physics and gravity off and zero
        // motion, and sets the flag that this class raises after every motion change.
        shot.getPersistentData().m_128379_(CLAIM, true);
        shot.f_19794_ = true;
        shot.m_20242_(true);
        shot.m_20256_(Vec3.f_82478_);
        shot.f_19864_ = true;
        TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, player, shot.m_20182_(),
                12, profile.strain, 0, 2, 0.72F);
        arm.setTargetId(shot.m_19879_());
        arm.setUseBackOrigin(true);
        // Adds a random phase angle to the arc, so repeated catches do not all bend the same way.
        arm.setArc(0.22F, player.m_217043_().m_188501_() * ((float) Math.PI * 2.0F));
        // releaseTick is now + 4. With now = 100 the shot is held through tick 103 and thrown back
        // on tick 104.
        ACTIVE.put(player.m_20148_(), new CatchState(level, shot.m_20148_(), shooter.m_20148_(),
                incomingSpeed, now + HOLD_TICKS, oldNoPhysics, oldNoGravity));
    }

    /**
     * Ends a catch without a throw. If the projectile still exists and passes the check, it gets
     * its flags back and loses the claim. Its motion stays zero, so it starts again from rest. The
     * level stored at catch time wins over the argument. A null id or a missing entry does
     * nothing.
     */
    public static void clear(UUID playerId, ServerLevel level) {
        if (playerId == null) return;
        CatchState state = ACTIVE.remove(playerId);
        if (state == null) return;
        ServerLevel sourceLevel = state.level != null ? state.level : level;
        if (sourceLevel == null) return;
        Entity entity = sourceLevel.m_8791_(state.projectileId);
        if (entity instanceof Projectile projectile && projectile.m_6084_()) {
            projectile.f_19794_ = state.oldNoPhysics;
            projectile.m_20242_(state.oldNoGravity);
            projectile.getPersistentData().m_128473_(CLAIM);
        }
    }

    private static boolean tickHeld(ServerPlayer player, ServerLevel level, CatchState state, long now) {
        // The player has changed level, so the shot is released where it was caught instead of
        // being looked up in the new level.
        if (state.level != level) {
            Entity old = state.level.m_8791_(state.projectileId);
            if (old instanceof Projectile projectile && projectile.m_6084_()) {
                projectile.f_19794_ = state.oldNoPhysics;
                projectile.m_20242_(state.oldNoGravity);
                projectile.getPersistentData().m_128473_(CLAIM);
            }
            return false;
        }
        Entity pe = level.m_8791_(state.projectileId);
        Entity se = level.m_8791_(state.shooterId);
        // The shot or the shooter is gone. If the shot still exists it is released in place with
        // its flags restored, and the catch is dropped.
        if (!(pe instanceof Projectile projectile) || !projectile.m_6084_() || !(se instanceof Mob shooter) || !shooter.m_6084_()) {
            if (pe instanceof Projectile projectile && projectile.m_6084_()) {
                projectile.f_19794_ = state.oldNoPhysics;
                projectile.m_20242_(state.oldNoGravity);
                projectile.getPersistentData().m_128473_(CLAIM);
            }
            return false;
        }
        // The freeze is applied again on every held tick instead of relying on the settings from
        // the catch tick.
        if (now < state.releaseTick) {
            projectile.f_19794_ = true;
            projectile.m_20242_(true);
            projectile.m_20256_(Vec3.f_82478_);
            projectile.f_19864_ = true;
            return true;
        }
        //Se devuelve hacia los ojos del tirador al doble de la velocidad
        // con la que llegó.
        Vec3 aim = shooter.m_146892_().m_82546_(projectile.m_20182_());
        // Fallbacks for a shot sitting at the shooter's eyes: first the direction from player to
        // shooter, then a vector from the player itself. This avoids normalizing a near-zero
        // vector.
        if (aim.m_82556_() < 1.0E-5D) aim = shooter.m_20182_().m_82546_(player.m_20182_());
        if (aim.m_82556_() < 1.0E-5D) aim = player.m_20154_();
        aim = aim.m_82541_();
        // Example: a shot that arrived at 1.5 blocks per tick leaves at 3.0.
        double returnSpeed = state.incomingSpeed * 2.0D;
        projectile.f_19794_ = state.oldNoPhysics;
        projectile.m_20242_(state.oldNoGravity);
        projectile.m_5602_(player);
        projectile.m_20256_(aim.m_82490_(returnSpeed));
        // These projectiles also carry a per-axis vector. It is set to one tenth of the unit aim
        // so that it points the same way as the new motion.
        if (projectile instanceof AbstractHurtingProjectile hurting) {
            hurting.f_36813_ = aim.f_82479_ * 0.1D;
            hurting.f_36814_ = aim.f_82480_ * 0.1D;
            hurting.f_36815_ = aim.f_82481_ * 0.1D;
        }
        projectile.f_19864_ = true;
        // Returning false makes tick remove the entry. The CLAIM tag stays on this shot.
        return false;
    }

    /**
     * Aims at the shooter's box and makes newOwner the owner. Physics is forced on and gravity is
     * left alone, and neither ACTIVE nor CLAIM is used. It returns false and changes nothing if
     * either entity is null or fails the check, if the shot is already at the box centre, or if
     * its speed is below 1e-4.
     */
    public static boolean reflectNow(Projectile projectile, Entity newOwner, Entity shooter, double speedMultiplier) {
        if (projectile == null || !projectile.m_6084_() || shooter == null || !shooter.m_6084_()) return false;
        // Apunta al centro de la caja del tirador, con la velocidad de
        // entrada multiplicada por el factor dado.
        Vec3 aim = shooter.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
        if (aim.m_82556_() < 1.0E-5D) return false;
        aim = aim.m_82541_();
        double incomingSpeed = projectile.m_20184_().m_82553_();
        if (incomingSpeed < 1.0E-4D) return false;
        double speed = incomingSpeed * speedMultiplier;
        projectile.f_19794_ = false;
        projectile.m_5602_(newOwner);
        projectile.m_20256_(aim.m_82490_(speed));
        if (projectile instanceof AbstractHurtingProjectile hurting) {
            hurting.f_36813_ = aim.f_82479_ * 0.1D;
            hurting.f_36814_ = aim.f_82480_ * 0.1D;
            hurting.f_36815_ = aim.f_82481_ * 0.1D;
        }
        projectile.f_19864_ = true;
        return true;
    }

    /**
     * Allows every catch for hosts that are not recognized playerdata hosts and for the virelle
     * variant. For the other hosts, about three in four projectile/player pairs pass.
     */
    public static boolean shouldBlockForHost(ServerPlayer player, SymbioteProfile profile, Projectile projectile) {
        if (player == null || profile == null || projectile == null) return false;
        if (!SymbioteCompatibility.isRecognizedPlayerDataHost(player, profile) || "virelle".equals(profile.variantId)) {
            return true;
        }
        // En anfitriones de playerdata la captura falla ocasionalmente, pero
        // siempre de forma determinista para la misma persona y proyectil.
        int hash = projectile.m_20148_().hashCode() ^ Integer.rotateLeft(player.m_20148_().hashCode(), 11);
        // floorMod keeps the bucket in 0..99 even for a negative hash. For example, floorMod(-7,
        // 100) is 93, which is rejected, while -7 % 100 would be -7 and pass.
        return Math.floorMod(hash, 100) < 75;
    }

    /**
     * Returns the passing projectile nearest the player, or null if none passes.
     */
    private static Projectile findIncoming(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        AABB box = player.m_20191_().m_82400_(CATCH_RADIUS);
        List<Projectile> shots = level.m_6443_(Projectile.class, box, projectile -> {
            if (!projectile.m_6084_() || projectile.getPersistentData().m_128471_(CLAIM)) return false;
            if (!shouldBlockForHost(player, profile, projectile)) return false;
            Entity owner = projectile.m_19749_();
            if (!(owner instanceof Mob shooter) || !shooter.m_6084_()) return false;
            Vec3 velocity = projectile.m_20184_();
            double speed2 = velocity.m_82556_();
            if (speed2 < 1.0E-4D) return false;
            Vec3 toHost = player.m_146892_().m_82546_(projectile.m_20182_());
            // A non-positive dot product means the shot is flying away from or past the eyes, so
            // it is ignored.
            if (velocity.m_82526_(toHost) <= 0.0D) return false;
            // t is the tick, clamped to 0..HOLD_TICKS, at which the straight path comes closest to
            // the eyes. Example: toHost (4,0,0) and velocity (2,0,0) give t = 8/4 = 2, so the
            // closest point is at the eyes.
            double t = Math.max(0.0D, Math.min(HOLD_TICKS, toHost.m_82526_(velocity) / speed2));
            Vec3 closest = projectile.m_20182_().m_82549_(velocity.m_82490_(t));
            // 4.84 is 2.2 squared, so the projected path must pass within 2.2 blocks of the eyes.
            if (closest.m_82557_(player.m_146892_()) > 4.84D) return false;
            // A block collider between the shot and the eyes rules the shot out. Fluids are
            // ignored.
            return level.m_45547_(new ClipContext(projectile.m_20182_(), player.m_146892_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile)).m_6662_()
                    == HitResult.Type.MISS;
        });
        return shots.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    /**
     * Snapshot of one catch: where it happened, the ids to look up each tick, the arrival speed
     * used for the throw, the release tick and the flags to restore.
     */
    private record CatchState(ServerLevel level, UUID projectileId, UUID shooterId,
                              double incomingSpeed, long releaseTick, boolean oldNoPhysics, boolean oldNoGravity) {}

    private SymbioteProjectileDefense() {}
}
