/*
 * Runs a charge-then-hold restraint ability, keyed by owner UUID in two static maps. beginCharge
 * records a Charge, and tick turns it into a Hold through deploy once CHARGE_TICKS have passed.
 * deploy claims up to MAX_TARGETS reachable creatures, nearest first, and shares up to MAX_ARMS
 * tendril arms among them. While a hold lasts, each tick re-aims the arms and steers every target
 * toward a slot in two columns beside the owner. It drops targets that die, stray or lose all
 * arms. release (optionally flinging targets outward) and clear give every arm back to
 * TendrilMantle.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.PraetyrEvents;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Coordinates simultaneous multi-target/multi-arm holds without changing the owner's grapple velocity. */
public final class MassGrasp {
    /**
     * Compared with >= against elapsed game time in tick, so at 20 ticks per second deployment
     * happens 2 seconds after the charge starts.
     */
    public static final int CHARGE_TICKS = 40;
    /**
     * Both thresholds are read only by eligible; the text sent by beginCharge spells out the same
     * numbers separately, so it will not follow a change here.
     */
    public static final int MIN_COMPATIBILITY = 75;
    public static final int MIN_BOND_PERCENT = 90;
    /**
     * Caps the captured list, while MAX_ARMS caps arms across all targets; because arms are handed
     * out nearest first, close targets can use every arm before later ones are tried.
     */
    public static final int MAX_TARGETS = 5;
    private static final int MAX_ARMS = 5;
    /**
     * tick releases when elapsed time is strictly greater than this, so the last held tick is 1200
     * ticks after deployment.
     */
    private static final int MAX_HOLD_TICKS = 1200;
    /**
     * Used for both the search box and a squared-distance filter in deploy, so the search area is
     * a sphere of this radius.
     */
    private static final double RANGE = 10.0;
    /**
     * Fraction of the gap to the hold slot closed per tick; a target 5 blocks from its slot gets
     * 1.5, which HOLD_MAX_CORRECTION then clamps to 0.95.
     */
    private static final double HOLD_CORRECTION_PER_TICK = 0.30;
    private static final double HOLD_MAX_CORRECTION = 0.95;
    private static final double HOLD_MAX_VELOCITY = 1.90;
    /**
     * Compared squared (36) against one tick's owner displacement, so a 7-block jump releases
     * every target.
     */
    private static final double TELEPORT_RELEASE_DISTANCE = 6.0;
    /**
     * Static and shared across all levels, so each record stores its dimension, and entity ids are
     * only resolved in a matching level.
     */
    private static final Map<UUID, Charge> CHARGING = new HashMap<>();
    private static final Map<UUID, Hold> ACTIVE = new HashMap<>();

    private MassGrasp() {}

    /**
     * The dimension lets tick drop a charge when the owner is in a different dimension.
     */
    private record Charge(long startTick, ResourceKey<Level> dimension) {}

    /**
     * One restrained target and the arms wrapped around it; lane orders targets held on the same side.
     */
    private static final class Held {
        final int entityId;
        /**
         * Always -1 or +1 in deploy, because a zero grab side is replaced using the first arm's
         * mantle slot.
         */
        final int side;
        /**
         * Zero-based counter per side in capture order, so the nearest target on a side gets lane
         * 0 and the slot closest to the owner.
         */
        final int lane;
        final List<Integer> arms = new ArrayList<>();
        /**
         * Ids from arms that the reservation marked temporary; they get their retract pushed back
         * each tick and go to releaseGrabTemporary instead of endJob.
         */
        final List<Integer> temporary = new ArrayList<>();

        Held(int entityId, int side, int lane) {
            this.entityId = entityId;
            this.side = side;
            this.lane = lane;
        }
    }

    private static final class Hold {
        final long started;
        final ResourceKey<Level> dimension;
        /**
         * Shrunk in place by tick as targets drop out; an empty list removes the whole hold.
         */
        final List<Held> targets;
        /**
         * Together with previousMotionTick, gives the owner's movement since the last processed
         * tick.
         */
        Vec3 previousPlayerPosition;
        long previousMotionTick;

        Hold(long started, ResourceKey<Level> dimension, List<Held> targets, Vec3 playerPosition) {
            this.started = started;
            this.dimension = dimension;
            this.targets = targets;
            this.previousPlayerPosition = playerPosition;
            this.previousMotionTick = started;
        }
    }

    /**
     * Checked at charge start, on every charge tick, inside deploy and on every hold tick, so
     * losing bond, compatibility or stage, or fully hiding, ends any phase.
     */
    private static boolean eligible(SymbioteProfile profile) {
        return profile != null && profile.stage.isBonded() && !profile.fullHiding
                && profile.compatibility >= MIN_COMPATIBILITY
                && BondScale.toPercent(profile.bond) >= MIN_BOND_PERCENT;
    }

    /** Begin or retain a charge. Re-starting while already charging intentionally does nothing. */
    public static void beginCharge(ServerPlayer player) {
        if (player == null || !player.m_6084_()) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile p = SymbioteTracker.get(level).peek(player.m_20148_());
        if (!eligible(p)) {
            ModNetwork.sendGuiMessageRaw(player, "Mass Grasp requires 75% compatibility and 90% bond.");
            return;
        }
        // Eligibility is checked first, so an ineligible player with an active hold still gets the
        // message; an eligible one is silently ignored.
        if (ACTIVE.containsKey(player.m_20148_())) return;
        // putIfAbsent keeps the first start tick, so pressing again does not reset charge
        // progress.
        CHARGING.putIfAbsent(player.m_20148_(), new Charge(level.m_46467_(), level.m_46472_()));
    }

    /** Cancel a charge without entering active deployment. */
    public static void cancelCharge(ServerPlayer player) {
        // Affects only the charge; an active hold is left running.
        if (player != null) CHARGING.remove(player.m_20148_());
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && ACTIVE.containsKey(player.m_20148_());
    }

    /** Whether the entity is currently held by any active Mass Grasp. */
    public static boolean isHoldingEntity(Entity target) {
        // Scans every hold and compares resolved entities by identity, skipping holds in other
        // dimensions because entity ids only mean something within one level.
        if (!(target != null && target.m_9236_() instanceof ServerLevel level)) return false;
        for (Hold hold : ACTIVE.values()) {
            if (!hold.dimension.equals(level.m_46472_())) continue;
            for (Held held : hold.targets) if (level.m_6815_(held.entityId) == target) return true;
        }
        return false;
    }

    /** Swallows attack input while a hold is active and tells the player to use throw instead. */
    public static boolean consumeAttackKey(ServerPlayer player) {
        // A true result tells the caller the attack input was consumed.
        if (!isActive(player)) return false;
        ModNetwork.sendGuiMessageRaw(player, "Mass Grasp is holding the targets. Use throw to release them.");
        return true;
    }

    public static void tick(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) return;
        UUID id = player.m_20148_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(id);
        Charge charge = CHARGING.get(id);
        // The charge phase runs first, so a hold created by deploy on this tick is processed in
        // the same call.
        if (charge != null) {
            if (!eligible(profile) || !player.m_6084_() || !charge.dimension().equals(level.m_46472_())) {
                CHARGING.remove(id);
            } else if (level.m_46467_() - charge.startTick() >= CHARGE_TICKS) {
                CHARGING.remove(id);
                deploy(player, level, profile);
            }
        }
        Hold hold = ACTIVE.get(id);
        if (hold == null) return;
        // Release everything once the owner no longer qualifies or the hold has expired.
        if (!eligible(profile) || !player.m_6084_() || player.m_5833_()
                || !hold.dimension.equals(level.m_46472_())
                || level.m_46467_() - hold.started > MAX_HOLD_TICKS) {
            release(player, false);
            return;
        }
        // Carry the targets along with the owner's movement since the previous tick;
        // a jump larger than the teleport distance releases them instead.
        Vec3 displacement = player.m_20182_().m_82546_(hold.previousPlayerPosition);
        // False on the deploy tick and whenever a tick was skipped; the displacement then spans
        // more than one tick and is not applied as a carry step.
        boolean contiguousTick = level.m_46467_() == hold.previousMotionTick + 1L;
        // The position is recorded before the teleport check, but release removes the hold anyway,
        // so nothing reads it after a jump.
        hold.previousPlayerPosition = player.m_20182_();
        hold.previousMotionTick = level.m_46467_();
        if (displacement.m_82556_() > TELEPORT_RELEASE_DISTANCE * TELEPORT_RELEASE_DISTANCE) {
            release(player, false);
            return;
        }
        Vec3 ownerStep = contiguousTick ? displacement : Vec3.f_82478_;
        // Walks backwards so remove(i) does not shift unvisited entries.
        for (int i = hold.targets.size() - 1; i >= 0; i--) {
            Held h = hold.targets.get(i);
            Entity entity = level.m_6815_(h.entityId);
            // 196 is 14 squared, a leash wider than the 10-block capture range; a target that
            // becomes invalid, for example allied, is dropped here too.
            if (!(entity instanceof LivingEntity target) || !validTarget(player, target) || target.m_20280_(player) > 196.0) {
                releaseArms(player.m_20148_(), level, h);
                hold.targets.remove(i);
                continue;
            }
            int activeArms = 0;
            Vec3 center = target.m_20191_().m_82399_();
            for (int armId : h.arms) {
                Entity e = level.m_6815_(armId);
                // Removed or retracting arms do not count; if none remain, the target is released
                // below.
                if (!(e instanceof TendrilFxEntity arm) || arm.m_213877_() || arm.isRetracting()) continue;
                activeArms++;
                // cancelRetract plus a retract rescheduled 400 ticks ahead on every tick keeps
                // temporary arms alive for as long as the hold lasts.
                arm.cancelRetract();
                if (h.temporary.contains(armId)) arm.scheduleRetract(arm.f_19797_ + 400);
                arm.setTargetId(target.m_19879_());
                arm.setTargetPos(center);
                arm.setWrapTarget(target.m_19879_());
            }
            if (activeArms == 0) {
                releaseArms(player.m_20148_(), level, h);
                hold.targets.remove(i);
                continue;
            }
            // The slot is recomputed every tick from the owner's look, so targets swing around as
            // the owner turns.
            Vec3 destination = holdPosition(player, h.side, h.lane);
            Vec3 delta = destination.m_82546_(center);
            Vec3 correction = delta.m_82490_(HOLD_CORRECTION_PER_TICK);
            if (correction.m_82556_() > HOLD_MAX_CORRECTION * HOLD_MAX_CORRECTION) {
                correction = correction.m_82541_().m_82490_(HOLD_MAX_CORRECTION);
            }
            // Blends 60% of the owner's step, the clamped correction and 10% of the target's own
            // velocity; owner step (0.5,0,0), correction (0.3,0,0) and velocity (1,0,0) give
            // (0.7,0,0).
            Vec3 motion = ownerStep.m_82490_(0.6).m_82549_(correction).m_82549_(target.m_20184_().m_82490_(0.1));
            if (motion.m_82556_() > HOLD_MAX_VELOCITY * HOLD_MAX_VELOCITY) motion = motion.m_82541_().m_82490_(HOLD_MAX_VELOCITY);
            target.m_20256_(motion);
            // hasImpulse makes the new velocity reach clients; resetting fallDistance keeps a
            // carried target from taking fall damage when it lands.
            target.f_19812_ = true;
            target.f_19789_ = 0.0f;
        }
        // The arms of every dropped target were already released in the loop, so only the map
        // entry is left to remove.
        if (hold.targets.isEmpty()) ACTIVE.remove(id);
    }

    private static void deploy(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (!eligible(profile) || !player.m_6084_()) return;
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(RANGE), e -> validTarget(player, e) && player.m_20280_(e) <= RANGE * RANGE);
        // Sorting nearest first decides who gets arms when MAX_ARMS or MAX_TARGETS runs out.
        candidates.sort(Comparator.comparingDouble(player::m_20280_));
        if (candidates.isEmpty()) {
            ModNetwork.sendGuiMessageRaw(player, "No nearby creatures to restrain.");
            return;
        }
        // Happens before reachability is checked, so the independent grapple ends even if every
        // candidate is then skipped.
        TendrilYank.releaseHeld(player); // a mass restraint supersedes an independent grapple.
        List<Held> captured = new ArrayList<>();
        int remainingArms = MAX_ARMS;
        int leftLane = 0;
        int rightLane = 0;
        for (LivingEntity target : candidates) {
            if (remainingArms <= 0 || captured.size() >= MAX_TARGETS) break;
            // Skip targets the tendrils cannot physically reach.
            if (!TendrilPathing.canReach(player, target)) continue;
            Vec3 targetCenter = target.m_20191_().m_82399_();
            int targetSide = TendrilMantle.grabSide(player, targetCenter);
            // Asks for no more than the arms still unclaimed; the reservation may grant fewer.
            int requested = Math.min(remainingArms, TendrilYank.grabTentacleCount(target));
            TendrilMantle.GrabReservation reservation = TendrilMantle.beginGrabPrimaryJobs(
                    player, level, profile, targetCenter, requested, targetSide);
            // A target that gets no arms is skipped without using a lane.
            if (reservation.arms().isEmpty()) continue;
            // A zero grab side falls back to the first arm's mantle slot parity: even gives -1,
            // odd gives +1.
            int heldSide = targetSide != 0 ? targetSide
                    : (((TendrilFxEntity) reservation.arms().get(0)).getMantleSlot() & 1) == 0 ? -1 : 1;
            // Post-increment means lanes on each side count 0, 1, 2 in capture order.
            int lane = heldSide < 0 ? leftLane++ : rightLane++;
            Held h = new Held(target.m_19879_(), heldSide, lane);
            h.temporary.addAll(reservation.temporaryArmIds());
            for (TendrilFxEntity arm : reservation.arms()) {
                arm.setTargetId(target.m_19879_());
                arm.setTargetPos(target.m_20191_().m_82399_());
                arm.setWrapTarget(target.m_19879_());
                arm.setReachTicksOverride(4);
                arm.setArmKind(2);
                arm.setUseBackOrigin(true);
                h.arms.add(arm.m_19879_());
            }
            // Subtracts the arms actually granted, not the number requested.
            remainingArms -= h.arms.size();
            captured.add(h);
            // Applied once per target at capture, not on hold ticks.
            PraetyrEvents.applyTendrilPoison(player, target);
        }
        // Camouflage is broken and a hold created only when at least one target was captured.
        if (captured.isEmpty()) {
            ModNetwork.sendGuiMessageRaw(player, "No reachable creatures to restrain.");
            return;
        }
        PraetyrEvents.breakCamouflageForAggression(player);
        // Starts with the current position and tick, so the first hold tick applies no carry step.
        ACTIVE.put(player.m_20148_(), new Hold(level.m_46467_(), level.m_46472_(), captured, player.m_20182_()));
        ModNetwork.sendGuiMessageRaw(player, "Mass Grasp: restraining " + captured.size() + " creatures.");
    }

    private static boolean validTarget(ServerPlayer player, LivingEntity target) {
        // Used at deploy and on every hold tick. It rejects the owner, dead or non-haulable
        // entities, any player, allies of the owner and the owner's own tamed pets.
        if (target == null || target == player || !target.m_6084_() || !TendrilYank.haulable(target)) return false;
        if (target instanceof ServerPlayer || target.m_7307_(player)) return false;
        if (target instanceof TamableAnimal pet && pet.m_21824_() && pet.m_21830_(player)) return false;
        return true;
    }

    /** Two columns either side of the owner. No center body target exists by construction. */
    private static Vec3 holdPosition(ServerPlayer player, int side, int lane) {
        Vec3 look = player.m_20154_().m_82541_();
        double yaw = Math.toRadians(player.m_146908_());
        Vec3 forward = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking straight up or down leaves no horizontal look, so forward falls back to the yaw
        // direction (-sin, 0, cos).
        if (forward.m_82556_() < 1.0e-6) forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        else forward = forward.m_82541_();
        // (cos, 0, sin) has a zero dot product with (-sin, 0, cos), so it is horizontal and
        // perpendicular to the yaw forward direction.
        Vec3 lateral = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        // Vertical look doubled and clamped to ±1.7, so looking up or down raises or lowers the
        // columns.
        double pitchLift = Math.max(-1.7, Math.min(1.7, look.f_82480_ * 2.0));
        // For side +1, lane 0 sits 3.35 forward, 1.25 sideways and pitchLift - 0.24 above the eye;
        // lane 1 sits 3.67 forward, 2.17 sideways and another 0.30 higher.
        Vec3 destination = player.m_146892_()
                .m_82549_(forward.m_82490_(3.35 + lane * 0.32))
                .m_82549_(lateral.m_82490_(side * (1.25 + lane * 0.92)))
                .m_82520_(0.0, pitchLift - 0.24 + (lane % 2) * 0.30, 0.0);
        // Clamp the hold height to a band above the player's feet.
        double y = Math.max(player.m_20186_() + 0.8, Math.min(player.m_20186_() + 5.0, destination.f_82480_));
        return new Vec3(destination.f_82479_, y, destination.f_82481_);
    }

    /**
     * Returns false when the player has no hold. Arms are released for every recorded target, dead
     * or alive, but only live targets are thrown.
     */
    public static boolean release(ServerPlayer player, boolean throwOutward) {
        if (player == null) return false;
        Hold state = ACTIVE.remove(player.m_20148_());
        if (state == null) return false;
        ServerLevel level = player.m_20194_().m_129880_(state.dimension);
        if (level == null) return true;
        for (Held held : state.targets) {
            if (throwOutward && level.m_6815_(held.entityId) instanceof LivingEntity target && target.m_6084_()) {
                // Horizontal direction from owner to target; if it is nearly zero it falls back to
                // the horizontal look, then to +Z, so normalize never gets a zero vector.
                Vec3 radial = target.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (radial.m_82556_() < 1.0e-3) radial = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
                if (radial.m_82556_() < 1.0e-3) radial = new Vec3(0.0, 0.0, 1.0);
                // Launches at 1.65 horizontally with a 0.38 upward kick.
                target.m_20256_(radial.m_82541_().m_82490_(1.65).m_82520_(0.0, 0.38, 0.0));
                target.f_19812_ = true;
                target.f_19789_ = 0.0f;
            }
            releaseArms(player.m_20148_(), level, held);
        }
        return true;
    }

    private static void releaseArms(UUID owner, ServerLevel level, Held held) {
        // Arms that are not temporary end their mantle jobs one by one, skipping any that no
        // longer resolve to a tendril; temporary ids are handed over as one group.
        for (int id : held.arms) {
            if (held.temporary.contains(id)) continue;
            if (level.m_6815_(id) instanceof TendrilFxEntity arm) TendrilMantle.endJob(level, arm);
        }
        TendrilMantle.releaseGrabTemporary(owner, level, held.temporary);
    }

    /**
     * Drops the charge and hold without throwing anything; with a null level the state is still
     * removed but arm cleanup is skipped.
     */
    public static void clear(UUID owner, ServerLevel level) {
        CHARGING.remove(owner);
        Hold state = ACTIVE.remove(owner);
        if (state == null || level == null) return;
        ServerLevel holdLevel = level.m_7654_().m_129880_(state.dimension);
        if (holdLevel == null) return;
        for (Held held : state.targets) releaseArms(owner, holdLevel, held);
    }
}
