/*
 * Runs one tendril grab per player: activatePreferred picks or checks a target, reserves arms from
 * TendrilMantle and stores a GrabState in the static ACTIVE map under the player's UUID. tick then
 * drives the hold every server tick: it re-aims the arms, pulls the target and runs the variant
 * effects (Vael consumption and host tearing, negative bleaching, choking). Any failed check ends
 * the grab. toggleChoke, throwHeld, releaseHeld and clear act on the same map, and every exit path
 * removes the entry before calling GrabState.release, so arms and mass locks are returned once.
 * MassGrasp shares the same input: when the player has no GrabState, the tap, attack and throw
 * calls pass through to it.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.AllBlackEvents;
import com.obdenix.symbiotesunleashed.PraetyrEvents;
import com.obdenix.symbiotesunleashed.ToxinInstability;
import com.obdenix.symbiotesunleashed.VaelthornVenomAbilities;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tendril grab: restrains, chokes and throws a target held by the player's symbiote.
 */
public final class TendrilYank {

    /**
     * Upper bound on search reach. findTarget clamps any requested range into 0.5 to this value,
     * and activatePreferred always passes exactly this.
     */
    public static final double RANGE = 10.0;
    /** Hold limit for symbiotes other than Vharaxis, Vael and negative variants. */
    private static final int MAX_HOLD_TICKS = 20 * 60;

    /**
     * Holds at most one grab per player UUID. It is an unsynchronized HashMap used only through
     * these static methods. An entry being present is what turns a repeated grab tap into a
     * release.
     */
    private static final Map<UUID, GrabState> ACTIVE = new HashMap<>();

    private TendrilYank() {}

    /**
     * Grab with no preferred target, so findTarget chooses one along the player's view.
     */
    public static void activate(ServerPlayer player) {
        activatePreferred(player, null);
    }

    /**
     * Toggles the grab: with any grab active it releases; otherwise it checks the profile and
     * target, reserves arms and stores a new GrabState. A non-null preferred target that fails
     * m_6084_, sits in another level, fails m_142582_ or cannot be reached by TendrilPathing
     * returns before the release check, so such a tap never releases an existing grab.
     */
    public static void activatePreferred(ServerPlayer player, LivingEntity preferred) {
        if (player == null) return;
        if (preferred != null
                && (!preferred.m_6084_()
                || preferred.m_9236_() != player.m_9236_()
                || !player.m_142582_(preferred)
                || !TendrilPathing.canReach(player, preferred))) return;
        ServerLevel level = player.m_284548_();

        // Yank and Carnage Grasp are one shared grabbing system.  If either one
        // is active, a repeated grab tap means release — never a second/hidden held entity.
        if (MassGrasp.isActive(player)) {
            MassGrasp.release(player, false);
            return;
        }
        // Removing the entry before release keeps a later tick or clear from releasing the same
        // state a second time.
        GrabState existing = ACTIVE.remove(player.m_20148_());
        if (existing != null) {
            existing.release(player, level);
            return;
        }

        // A missing or unbonded profile ends the call here with no message.
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        double maxRange = RANGE;
        LivingEntity target = preferred != null ? preferred : findTarget(player, level, maxRange);
        // Applies only to a preferred target. It is refused when it is m_7307_ with the player. A
        // player target is also refused when it is m_7500_ or m_5833_, when the server's m_129799_
        // is false, or when player.m_7099_ fails for it. findTarget applies similar player rules,
        // but without m_7099_.
        if (preferred != null
                && (preferred.m_7307_(player)
                || preferred instanceof ServerPlayer other
                && (other.m_7500_() || other.m_5833_()
                || !level.m_7654_().m_129799_() || !player.m_7099_(other)))) return;
        boolean bonded = isVharaxis(profile);
        boolean vael = isVael(profile);
        boolean negative = isNegative(profile);
        if (target instanceof ServerPlayer protectedHost && AllBlackEvents.isAllBlack(protectedHost)) {
            ModNetwork.sendGuiMessage(player, "We cannot control our king");
            return;
        }
        // Vharaxis, Vael and negative variants grab anything; others only haulable targets.
        if (target == null || (!bonded && !vael && !negative && !haulable(target))) return;

        // Grabbing is aggression and breaks camouflage.
        PraetyrEvents.breakCamouflageForAggression(player);

        // Vael, and negative variants seizing a free mass, use two arms; others scale with target size.
        int count = vael || negative && target instanceof SymbioteMassEntity mass
                && !mass.isHosting() ? 2 : grabTentacleCount(target);
        // Arms are requested at the target's bounding-box center. temporaryArmIds marks the arms
        // that must go back through releaseGrabTemporary rather than endJob.
        TendrilMantle.GrabReservation reservation = TendrilMantle.beginGrabPrimaryJobs(player, level, profile,
                target.m_20191_().m_82399_(), count);
        List<TendrilFxEntity> arms = reservation.arms();
        // With no arms returned, the grab is dropped before any effect, poison or stored state.
        if (arms.isEmpty()) return;

        if (vael && target instanceof SymbioteMassEntity mass && !mass.isHosting()) mass.beginVaelDecay();
        // Negative variants start bleaching a free mass as soon as they hold it.
        if (negative && target instanceof SymbioteMassEntity mass && !mass.isHosting()) {
            mass.prepareForExternalConsumption();
            // Forcing bleach above zero means release sees a positive value and resets bleach and
            // the bond lock even if the mass is dropped on the first tick. Vael decay is zeroed so
            // that bleaching runs first.
            mass.setBleachProgress(Math.max(0.001F, mass.getBleachProgress()));
            mass.setVaelDecay(0.0F);
        }
        PraetyrEvents.applyTendrilPoison(player, target);
        if (vael) VaelthornVenomAbilities.paralyticGrip(player, target);

        // Every arm is bound to the target id with reach override 4, arm kind 2 and the back
        // origin. tick and restoreVaelGrabArms apply the same settings, so the three places must
        // stay in step.
        List<Integer> armIds = new ArrayList<>(arms.size());
        for (TendrilFxEntity arm : arms) {
            arm.setTargetId(target.m_19879_());
            arm.setWrapTarget(target.m_19879_());
            arm.setReachTicksOverride(4);
            arm.setArmKind(2);
            arm.setUseBackOrigin(true);
            armIds.add(arm.m_19879_());
        }
        // startTick is the game time from m_46467_, and every hold duration below is measured from
        // it. The temporary ids are copied into a list the state owns, because restoreVaelGrabArms
        // clears and refills it.
        ACTIVE.put(player.m_20148_(), new GrabState(level.m_46467_(), level.m_46472_(), target.m_19879_(), armIds,
                new ArrayList<>(reservation.temporaryArmIds())));
        // The message depends only on how many arms were reserved: one arm, or more than one.
        ModNetwork.sendGuiMessage(player, arms.size() == 1
                ? "I have this one restrained."
                : "I need more tendrils to restrain something this large.");
    }

    /**
     * Releases only this class's grab. Unlike activatePreferred and clear, it leaves a MassGrasp
     * hold untouched.
     */
    public static void releaseHeld(ServerPlayer player) {
        if (player == null) return;
        GrabState state = ACTIVE.remove(player.m_20148_());
        if (state != null) state.release(player, player.m_284548_());
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && (ACTIVE.containsKey(player.m_20148_()) || MassGrasp.isActive(player));
    }

    /** Whether any active grab is holding the given entity. */
    public static boolean isHoldingEntity(Entity target) {
        // Each state's target id is resolved in the given entity's own level and compared by
        // reference, so the cost grows with the number of active grabs.
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) return false;
        for (GrabState state : ACTIVE.values())
            if (level.m_6815_(state.targetId) == target) return true;
        return false;
    }

    /** Toggles choking of the held target, or passes the attack key to MassGrasp. */
    public static boolean toggleChoke(ServerPlayer player) {
        if (player == null) return false;
        GrabState state = ACTIVE.get(player.m_20148_());
        if (state == null) return MassGrasp.consumeAttackKey(player);
        // Setting nextChokeTick to the current time lets tick's >= test deal the first hit on its
        // next run, with no wait. Turning the choke off leaves the value as it was; turning it on
        // again resets it.
        state.choking = !state.choking;
        state.nextChokeTick = player.m_284548_().m_46467_();
        ModNetwork.sendGuiMessage(player, state.choking ? "I am tightening the hold." : "Fine. I am releasing the choke.");
        // Returning true tells the caller the key was consumed by this grab.
        return true;
    }

    /** Throws the held target along the player's view. */
    public static boolean throwHeld(ServerPlayer player) {
        if (player == null) return false;
        ServerLevel level = player.m_284548_();
        GrabState state = ACTIVE.remove(player.m_20148_());
        // With no grab held here, the result comes from MassGrasp.release with its flag set to
        // true.
        if (state == null) return MassGrasp.release(player, true);
        Entity raw = level.m_6815_(state.targetId);
        if (raw instanceof LivingEntity target && target.m_6084_()) {
            Vec3 look = player.m_20154_().m_82541_();
            // The normalized view is scaled by 2.35 and given 0.42 upward. Looking level gives
            // 2.35 along the view plus 0.42 up; looking straight down gives a vertical speed of
            // -2.35 + 0.42 = -1.93.
            Vec3 velocity = look.m_82490_(2.35).m_82520_(0.0, 0.42, 0.0);
            PraetyrEvents.applyTendrilPoison(player, target);
            target.m_20256_(velocity);
            target.f_19864_ = true;
            target.f_19789_ = 0.0f;
            ModNetwork.sendGuiMessage(player, "Get away from us.");
        }
        // Release runs even when the target is missing or fails m_6084_, so arms are always handed
        // back and the call reports true.
        state.release(player, level);
        return true;
    }

    /**
     * MassGrasp.tick runs first whether or not this class holds anything. The checks below run in
     * a fixed order, and each failure removes the entry and releases before returning.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        MassGrasp.tick(player, level);
        GrabState state = ACTIVE.get(player.m_20148_());
        if (state == null) return;
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        // Each helper returns false for a null profile, so computing the flags before the null
        // test below cannot throw.
        boolean bonded = isVharaxis(profile);
        boolean vael = isVael(profile);
        boolean negative = isNegative(profile);
        // Ends the hold when the profile is gone or unbonded, or when the player fails m_6084_.
        // For variants other than Vharaxis, Vael and negative, it also ends once more than
        // MAX_HOLD_TICKS (1200) ticks have passed since startTick.
        if (profile == null || !profile.stage.isBonded()
                || !bonded && !vael && !negative && level.m_46467_() - state.startTick > MAX_HOLD_TICKS
                || !player.m_6084_()) {
            ACTIVE.remove(player.m_20148_());
            state.release(player, level);
            return;
        }

        Entity e = level.m_6815_(state.targetId);
        // Vharaxis skips only the haulable test, while Vael and negative skip the reach test as
        // well, so their hold survives losing a reachable path.
        if (!(e instanceof LivingEntity target) || !target.m_6084_()
                || !bonded && !vael && !negative && !haulable(target)
                || !vael && !negative && !TendrilPathing.canReach(player, target)) {
            ACTIVE.remove(player.m_20148_());
            state.release(player, level);
            return;
        }

        // Counts the arm ids that still resolve to a TendrilFxEntity and re-aims each one at the
        // target's current center. Arms from the temporary pool get a retraction set to f_19797_
        // plus 400 ticks (20 * 20), straight after the cancel.
        int livingArms = 0;
                for (int armId : state.armIds) {
                    Entity visual = level.m_6815_(armId);
                    if (visual instanceof TendrilFxEntity arm) {
                        livingArms++;
                        arm.cancelRetract();
                        if (state.temporaryArmIds.contains(armId)) arm.scheduleRetract(arm.f_19797_ + 20 * 20);
                        arm.setTargetId(target.m_19879_());
                        arm.setTargetPos(target.m_20191_().m_82399_());
                        arm.setWrapTarget(target.m_19879_());
                        arm.setReachTicksOverride(4);
                        arm.setArmKind(2);
                        arm.setUseBackOrigin(true);
                    }
        }
        // A Vael hold with fewer than two arms asks for replacements, then recounts, leaving out
        // arms that report m_213877_.
        if (vael && livingArms < 2) {
            restoreVaelGrabArms(player, level, profile, target, state);
            livingArms = 0;
            for (int armId : state.armIds) {
                Entity visual = level.m_6815_(armId);
                if (visual instanceof TendrilFxEntity arm && !arm.m_213877_()) livingArms++;
            }
        }
        // Only non-Vael grabs end for lack of arms, so a Vael hold persists even when no arm
        // survives.
        if (!vael && livingArms == 0) {
            ACTIVE.remove(player.m_20148_());
            state.release(player, level);
            return;
        }

        // Pull the target toward a point six blocks along the player's view.
        Vec3 aim = player.m_146892_().m_82549_(player.m_20154_().m_82541_().m_82490_(6.0));
        Vec3 toward = aim.m_82546_(target.m_20191_().m_82399_());
        // A pull happens only when the target is more than 0.2 blocks from the aim point (squared
        // length above 0.04).
        if (toward.m_82556_() > 0.04) {
            if (vael) {
                // Vael replaces the velocity outright with 0.45 plus 0.12 per block of distance,
                // capped at 1.15. At 4 blocks the speed is 0.93, and the cap takes over from about
                // 5.83 blocks.
                double speed = Math.min(1.15, 0.45 + toward.m_82553_() * 0.12);
                target.m_20256_(toward.m_82541_().m_82490_(speed));
            } else {
                // Other variants keep 42% of the current velocity and add 0.26 plus 0.075 per
                // block, capped at 0.72. At 4 blocks this adds 0.56, and the cap takes over from
                // about 6.13 blocks.
                double speed = Math.min(0.72, 0.26 + toward.m_82553_() * 0.075);
                target.m_20256_(target.m_20184_().m_82490_(0.42)
                        .m_82549_(toward.m_82541_().m_82490_(speed)));
            }
            target.f_19864_ = true;
        }
        target.f_19789_ = 0.0f;

        // Vael players destabilize only after the grasp has held them for a while.
        if (vael && target instanceof ServerPlayer victim && !state.playerDestabilized
                && level.m_46467_() - state.startTick >= 200L
                && ToxinInstability.grabEnabled(player)) {
            // The playerDestabilized flag limits this to once per grab. It fires from 200 held
            // ticks on, and only when grabEnabled holds for the grabber.
            ToxinInstability.grab(player, victim);
            state.playerDestabilized = true;
        }

        // Negative variants bleach a free mass over 40 ticks, then decay it over 60 before consuming it.
        if (negative && target instanceof SymbioteMassEntity mass && !mass.isHosting()) {
            mass.setBondContestLocked(true);
            long heldTicks = level.m_46467_() - state.startTick;
            // At 20 held ticks bleach is 0.5 and at 40 it reaches 1. Decay then runs (held - 40) /
            // 60, so it is 0.5 at 70 ticks, and the mass is consumed at 100.
            float bleach = Mth.m_14036_(heldTicks / 40.0F, 0.0F, 1.0F);
            mass.setBleachProgress(bleach);
            if (bleach >= 1.0F) {
                float decay = Mth.m_14036_((heldTicks - 40L) / 60.0F, 0.0F, 1.0F);
                mass.setVaelDecay(decay);
                if (decay >= 1.0F) {
                    mass.finishExternalConsumption(level);
                    ACTIVE.remove(player.m_20148_());
                    state.release(player, level);
                    ModNetwork.sendGuiMessage(player, "The wild symbiote is purified.");
                    return;
                }
            } else {
                // Decay stays at zero while bleaching, so the two stages never overlap.
                mass.setVaelDecay(0.0F);
            }
        }

        // Vael tears a hosting mass off a held mob, then dissolves the mob over three seconds.
        if (vael && !(target instanceof ServerPlayer) && !(target instanceof SymbioteMassEntity)) {
            tickVaelHostedMob(level, player, target, state);
            // tickVaelHostedMob may have killed the target, and a target that now fails m_6084_
            // ends the hold.
            if (!target.m_6084_()) {
                ACTIVE.remove(player.m_20148_());
                state.release(player, level);
                return;
            }
        }

        // Vael consumes a free mass after holding it for 200 ticks.
        if (vael && target instanceof SymbioteMassEntity mass && !mass.isHosting()) {
            // The +1 brings progress to 1.0 at 199 held ticks; at 99 held ticks it is (99 + 1) /
            // 200 = 0.5.
            float progress = Math.min(1.0f, (level.m_46467_() - state.startTick + 1L) / 200.0f);
            mass.setBondContestLocked(true);
            mass.setVaelDecay(progress);
            mass.m_21573_().m_26573_();
            mass.m_6710_(null);
            if (progress >= 1.0f) {
                mass.finishExternalConsumption(level);
                ACTIVE.remove(player.m_20148_());
                state.release(player, level);
                return;
            }
        }

        // A choking Vael hold on a mass deals no choke damage. The next hit is scheduled from the
        // current time, so missed ticks never produce catch-up hits.
        if (state.choking && (!vael || !(target instanceof SymbioteMassEntity))
                && level.m_46467_() >= state.nextChokeTick) {
            // Vael chokes every 20 ticks for 2 damage; others every 8 ticks for 1.5.
            SymbioteProfile chokeProfile = SymbioteTracker.get(level).peek(player.m_20148_());
            boolean vaelChoke = chokeProfile != null
                    && "vaelthorn".equals(chokeProfile.variantId);
            // At 2 damage per 20 ticks against 1.5 per 8, the non-Vael choke deals 3.75 damage
            // over the same 20 ticks.
            state.nextChokeTick = level.m_46467_() + (vaelChoke ? 20L : 8L);
            target.m_6469_(level.m_269111_().m_269075_(player), vaelChoke ? 2.0F : 1.5F);
        }
    }

    /** After 140 held ticks, tears the hosting mass off the mob, then decays the mob
     *  over 60 ticks and kills it. */
    private static void tickVaelHostedMob(ServerLevel level, ServerPlayer player, LivingEntity target,
                                          GrabState state) {
        long heldTicks = level.m_46467_() - state.startTick;
        // Searches an 8-block inflated box for masses hosting exactly this target and tears only
        // the first one found. If none is found, the search repeats every tick and no decay
        // starts, so an unhosted mob is never killed by this path.
        if (!state.hostTorn && heldTicks >= 140L) {
            for (SymbioteMassEntity mass : level.m_6443_(SymbioteMassEntity.class,
                    target.m_20191_().m_82400_(8.0), m -> m.isHosting() && m.getHostedEntity() == target)) {
                mass.releaseHost(level, false);
                mass.setBondContestLocked(true);
                state.tornMassId = mass.m_19879_();
                state.hostTorn = true;
                break;
            }
        }
        if (!state.hostTorn) return;

        // tornMassId starts at -1, so this lookup is skipped until a mass has been torn.
        if (state.tornMassId > 0 && level.m_6815_(state.tornMassId) instanceof SymbioteMassEntity mass) {
            mass.setBondContestLocked(true);
        }
        // At 170 held ticks, decayTicks is 30, progress is 0.5 and 2 + 6 = 8 fragments spawn. At
        // 200 held ticks, progress is 1, 14 fragments spawn and the kill below runs.
        int decayTicks = (int) Math.max(0L, heldTicks - 140L);
        float progress = Math.min(1.0f, decayTicks / 60.0f);
        // This key is also removed by release, so it does not outlive the hold.
        target.getPersistentData().m_128350_("su_vael_host_decay", progress);
        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;
        int fragments = 2 + Math.round(progress * 12.0f);
        for (int i = 0; i < fragments; i++) {
            // Each fragment spawns at a random point spread across the target's width and up its
            // height.
            double x = target.m_20185_() + (level.f_46441_.m_188500_() - 0.5) * target.m_20205_();
            double y = target.m_20186_() + level.f_46441_.m_188500_() * target.m_20206_();
            double z = target.m_20189_() + (level.f_46441_.m_188500_() - 0.5) * target.m_20205_();
            level.m_8767_(ParticleTypes.f_123783_, x, y, z, 1, 0.0, 0.0, 0.0, 0.012);
        }
        if (decayTicks >= 60) {
            target.getPersistentData().m_128473_("su_vael_host_decay");
            // Overkill damage through the normal damage path, with a direct kill as fallback.
            target.m_6469_(level.m_269111_().m_269075_(player),
                    Math.max(10000.0f, target.m_21233_() * 8.0f));
            if (target.m_6084_()) target.m_6074_();
        }
    }

    /** Re-reserves two grab arms for Vael and releases the old arms no longer in use. */
    private static void restoreVaelGrabArms(ServerPlayer player, ServerLevel level,
                                            SymbioteProfile profile, LivingEntity target,
                                            GrabState state) {
        // Null inputs leave the state unchanged.
        if (player == null || profile == null || target == null || state == null) return;
        TendrilMantle.GrabReservation reservation = TendrilMantle.beginGrabPrimaryJobs(player, level, profile,
                target.m_20191_().m_82399_(), 2);
        List<TendrilFxEntity> arms = reservation.arms();
        // An empty reservation keeps the old arms, so the next tick with fewer than two arms tries
        // again.
        if (arms.isEmpty()) return;
        Set<Integer> newIds = new HashSet<>();
        for (TendrilFxEntity arm : arms) newIds.add(arm.m_19879_());
        List<Integer> oldTemporaryToRelease = new ArrayList<>();
        // Old arms that were not handed back are returned by kind: pool arms in one batch through
        // releaseGrabTemporary, owned arms one by one through endJob.
        for (int oldId : state.armIds) {
            if (newIds.contains(oldId)) continue;
            if (state.temporaryArmIds.contains(oldId)) oldTemporaryToRelease.add(oldId);
            else if (level.m_6815_(oldId) instanceof TendrilFxEntity arm) TendrilMantle.endJob(level, arm);
        }
        TendrilMantle.releaseGrabTemporary(player.m_20148_(), level, oldTemporaryToRelease);
        Set<Integer> temporary = new HashSet<>(reservation.temporaryArmIds());
        // An old pool id that the reservation returned again stays marked temporary, so it still
        // goes back to the pool on release.
        for (int oldTemp : state.temporaryArmIds) if (newIds.contains(oldTemp)) temporary.add(oldTemp);
        // The HashSet does not keep order; temporaryArmIds is only used for membership tests and
        // bulk release.
        state.armIds.clear();
        state.temporaryArmIds.clear();
        state.temporaryArmIds.addAll(temporary);
        for (TendrilFxEntity arm : arms) {
            arm.cancelRetract();
            arm.setTargetId(target.m_19879_());
            arm.setTargetPos(target.m_20191_().m_82399_());
            arm.setWrapTarget(target.m_19879_());
            arm.setReachTicksOverride(4);
            arm.setArmKind(2);
            arm.setUseBackOrigin(true);
            state.armIds.add(arm.m_19879_());
        }
    }

    /**
     * Drops both grab systems for a player id. This also covers a player who is no longer online.
     */
    public static void clear(UUID playerId, ServerLevel level) {
        MassGrasp.clear(playerId, level);
        GrabState state = ACTIVE.remove(playerId);
        if (state != null) {
            // If this lookup gives null, release retracts the pool arms itself instead of going
            // through TendrilMantle.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            state.release(player, level);
        }
    }

    public static LivingEntity findTarget(ServerPlayer player, ServerLevel level, double range) {
        // Clamps the range into 0.5 to RANGE: 25 becomes 10, and 0 becomes 0.5.
        double reach = Math.min(RANGE, Math.max(0.5, range));
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        boolean bonded = isVharaxis(profile);
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        AABB search = player.m_20191_().m_82400_(reach);
        // Keeps live entities other than the player whose center lies within reach of the eye,
        // which is a sphere tighter than the search box. The center must also not coincide with
        // the eye, must fall inside a cone where the dot product exceeds 0.93 (about a 21.6 degree
        // half-angle) and must be reachable by TendrilPathing. Unless Vharaxis, it also skips
        // m_7307_ allies and m_21824_ tame animals for which m_21830_ holds for the player.
        // Players are kept only when they are not m_7500_ or m_5833_ and the server's m_129799_
        // holds.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, search,
                entity -> entity != player && entity.m_6084_()
                        && (bonded || !entity.m_7307_(player))
                        && (bonded || !(entity instanceof TamableAnimal tame)
                        || !tame.m_21824_() || !tame.m_21830_(player))
                        && (!(entity instanceof ServerPlayer other) || (!other.m_7500_()
                        && !other.m_5833_() && level.m_7654_().m_129799_()))
                        && entity.m_20191_().m_82399_().m_82546_(eye).m_82556_() <= reach * reach
                        && entity.m_20191_().m_82399_().m_82546_(eye).m_82556_() > 1.0e-6
                        && look.m_82526_(entity.m_20191_().m_82399_().m_82546_(eye).m_82541_()) > 0.93
                        && TendrilPathing.canReach(player, entity));
        // The candidate whose center is nearest the eye wins.
        candidates.sort(Comparator.comparingDouble(entity ->
                entity.m_20191_().m_82399_().m_82557_(eye)));
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /** One to five arms by target volume. */
    public static int grabTentacleCount(LivingEntity target) {
        // Volume is width squared times height, each floored at 0.1. A body 0.6 wide and 1.8 tall
        // gives 0.648 and one arm; 1.4 by 1.4 gives 2.744 and two arms; 4 by 6 gives 96 and five
        // arms.
        double width = Math.max(0.1, target.m_20205_());
        double height = Math.max(0.1, target.m_20206_());
        double volume = width * width * height;
        if (volume <= 1.25) return 1;   // Regular enemies need only one tendril.
        if (volume <= 3.25) return 2;
        if (volume <= 6.5) return 3;
        if (volume <= 10.5) return 4;
        return 5;
    }

    /** Excludes bosses and bodies wider than 4 or taller than 6 blocks. */
    public static boolean haulable(LivingEntity target) {
        // The limits are inclusive, so a body exactly 4 wide and 6 tall is still haulable.
        return !(target instanceof EnderDragon) && !(target instanceof WitherBoss)
                && !(target instanceof Warden) && target.m_20205_() <= 4.0f
                && target.m_20206_() <= 6.0f;
    }

    private static boolean isVharaxis(SymbioteProfile profile) {
        return profile != null && "vharaxis".equals(profile.variantId);
    }

    private static boolean isVael(SymbioteProfile profile) {
        return profile != null && "vaelthorn".equals(profile.variantId);
    }

    private static boolean isNegative(SymbioteProfile profile) {
        if (profile == null) return false;
        // An unknown variant id gives null from byId and counts as not negative.
        SymbioteVariant variant = SymbioteVariant.byId(profile.variantId);
        return variant != null && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE;
    }

    /**
     * Mutable record of one hold. It stores entity ids, not references, and every use resolves
     * them in the level, treating a failed lookup as a missing entity.
     */
    private static final class GrabState {
        final long startTick;
        /** Ids only mean something in this level, so release resolves them there. */
        final ResourceKey<Level> dimension;
        final int targetId;
        final List<Integer> armIds;
        /** Only these arms came from the shared temporary pool. */
        final List<Integer> temporaryArmIds;
        boolean choking;
        boolean playerDestabilized;
        boolean hostTorn;
        /**
         * -1 means no mass has been torn yet.
         */
        int tornMassId = -1;
        /**
         * Only meaningful while choking is on; toggleChoke sets it each time the choke is turned
         * on.
         */
        long nextChokeTick;

        GrabState(long startTick, ResourceKey<Level> dimension, int targetId, List<Integer> armIds, List<Integer> temporaryArmIds) {
            this.startTick = startTick;
            this.dimension = dimension;
            this.targetId = targetId;
            this.armIds = armIds;
            this.temporaryArmIds = temporaryArmIds;
        }

        /**
         * Undoes what the hold changed. It ends Vael decay on a living held mass, and resets
         * bleaching and unlocks the bond contest when bleach is above zero. It also clears the
         * host-decay key, unlocks the torn mass and ends owned arms through endJob. Pool arms go
         * back through releaseGrabTemporary, or without a player are retracted over 20 ticks
         * unless already retracting.
         */
        void release(ServerPlayer player, ServerLevel level) {
            level = level.m_7654_().m_129880_(dimension);
            if (level == null) return;
            Entity held = level.m_6815_(targetId);
            if (held instanceof SymbioteMassEntity mass && mass.m_6084_()) {
                if (mass.getVaelDecay() > 0.0F) mass.endVaelDecay();
                if (mass.getBleachProgress() > 0.0F) {
                    mass.setBleachProgress(0.0F);
                    mass.setBondContestLocked(false);
                }
            }
            if (held instanceof LivingEntity victim) {
                victim.getPersistentData().m_128473_("su_vael_host_decay");
            }
            if (tornMassId > 0 && level.m_6815_(tornMassId) instanceof SymbioteMassEntity mass) {
                mass.setBondContestLocked(false);
            }
            for (int armId : armIds) {
                Entity entity = level.m_6815_(armId);
                if (entity instanceof TendrilFxEntity arm && !temporaryArmIds.contains(armId))
                    TendrilMantle.endJob(level, arm);
            }
            UUID owner = player != null ? player.m_20148_() : null;
            if (owner != null) {
                TendrilMantle.releaseGrabTemporary(owner, level, temporaryArmIds);
            } else {
                for (int id : temporaryArmIds) {
                    Entity e = level.m_6815_(id);
                    if (e instanceof TendrilFxEntity arm && !arm.isRetracting())
                        arm.beginRetract(20);
                }
            }
        }
    }
}
