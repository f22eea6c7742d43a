/*
 * Runs timed tentacle finishers (choke, slam, throw, eat) in which a bonded player's tendril arms
 * seize one haulable, non-player target. The public entry points check their preconditions and
 * pick an action, then start() claims primary arms from TendrilMantle, aims them at the target and
 * records an ActionState keyed by the player's UUID in the static ACTIVE map. tick() has to run
 * every server tick for each player: it aborts when the target or player is gone, out of reach or
 * timed out, re-aims the arms and dispatches to the per-action tick. Each action ends through
 * finish() or clear(), which drop the map entry and hand the arms back through
 * TendrilMantle.endJob.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.sound.SymbioteSounds;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.LivingSymbioteMind;
import com.obdenix.symbiotesunleashed.symbiote.personality.SymbioteAmbientBehavior;
import com.obdenix.symbiotesunleashed.symbiote.personality.SymbioteHostMind;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SymbioteTentacleFinishers {
    /**
     * Holds at most one in-flight action per player; entries leave only through finish or clear.
     * It is a plain static HashMap with no synchronization, shared by every level.
     */
    private static final Map<UUID, ActionState> ACTIVE = new HashMap<>();

    private enum Action { CHOKE, SLAM, THROW, EAT }
    /**
     * startTick is level game time at start, so each tick's age is now minus startTick; armIds are
     * entity ids looked up again every tick; normalHitDamage feeds the slam kill amount; voluntary
     * selects capped eat damage and the kill sound.
     */
    private record ActionState(
            long startTick,
            int targetId,
            List<Integer> armIds,
            Action action,
            float normalHitDamage,
            boolean voluntary) {}

    private SymbioteTentacleFinishers() {}

    /**
     * Returns true only when start claims at least one arm; every earlier guard returns false
     * without side effects.
     */
    public static boolean tryRandomAttack(ServerPlayer player,
                                          SymbioteProfile profile,
                                          LivingEntity target,
                                          float normalHitDamage) {
        if (player == null || profile == null) return false;
        if (!profile.stage.isBonded() || target == null || !TendrilPathing.canReach(player, target)) return false;
        if (target instanceof ServerPlayer || !TendrilYank.haulable(target)) return false;
        if (ACTIVE.containsKey(player.m_20148_())) return false;
        if (SymbioteVariant.byId(profile.variantId) == SymbioteVariant.VAELTHORN) return false;
        // Random roll gate: the attack only proceeds when the float is at most 0.42.
        if (player.m_217043_().m_188501_() > 0.42f) return false;

        // Example: with health 4 and hit damage 6, the choices are CHOKE, SLAM, THROW and EAT;
        // with health 8, only THROW and EAT remain. THROW is always added, so the list is never
        // empty for the random pick below.
        List<Action> choices = new ArrayList<>();
        if (target.m_21223_() <= 5.0f) choices.add(Action.CHOKE);
        if (target.m_21223_() <= normalHitDamage + 0.01f) choices.add(Action.SLAM);
        choices.add(Action.THROW);
        if (!predatorCannotConsumeNegative(player, target)) choices.add(Action.EAT);
        LivingSymbioteMind.Mood livingMood = LivingSymbioteMind.currentMood(player);
        SymbioteAmbientBehavior.Mood mood = SymbioteAmbientBehavior.currentMood(player);
        Action chosen;
        // The first matching mood wins; hunger from either mood source outranks the rest, while
        // BLOODTHIRSTY and HUNTING are read only from the living mind. ANGRY prefers SLAM and
        // falls back to CHOKE.
        if ((livingMood == LivingSymbioteMind.Mood.HUNGRY || mood == SymbioteAmbientBehavior.Mood.HUNGRY)
                && choices.contains(Action.EAT)) {
            chosen = Action.EAT;
        } else if (livingMood == LivingSymbioteMind.Mood.BLOODTHIRSTY && choices.contains(Action.CHOKE)) {
            chosen = Action.CHOKE;
        } else if (livingMood == LivingSymbioteMind.Mood.HUNTING && choices.contains(Action.SLAM)) {
            chosen = Action.SLAM;
        } else if ((livingMood == LivingSymbioteMind.Mood.PROTECTIVE || livingMood == LivingSymbioteMind.Mood.AFRAID
                || mood == SymbioteAmbientBehavior.Mood.PROTECTIVE || mood == SymbioteAmbientBehavior.Mood.AFRAID)
                && choices.contains(Action.THROW)) {
            chosen = Action.THROW;
        } else if ((livingMood == LivingSymbioteMind.Mood.ANGRY || mood == SymbioteAmbientBehavior.Mood.ANGRY)
                && choices.contains(Action.SLAM)) {
            chosen = Action.SLAM;
        } else if ((livingMood == LivingSymbioteMind.Mood.ANGRY || mood == SymbioteAmbientBehavior.Mood.ANGRY)
                && choices.contains(Action.CHOKE)) {
            chosen = Action.CHOKE;
        } else {
            // No mood matched an available action, so the pick is uniform over the choices.
            chosen = choices.get(player.m_217043_().m_188503_(choices.size()));
        }
        // Neither manual nor voluntary, so an EAT chosen here deals the fixed 1000 damage.
        return start(player, target, chosen, normalHitDamage, false, false);
    }

    public static boolean tryPassiveAttack(ServerPlayer player,
                                           SymbioteProfile profile,
                                           LivingEntity target,
                                           float normalHitDamage) {
        if (player == null || profile == null) return false;
        // Blocked only while the mantle is furled and in single-primary mode; otherwise this
        // behaves exactly like tryRandomAttack.
        if (profile.mantleFurled && TendrilMantle.isSinglePrimaryMode(player, player.m_284548_())) return false;
        return tryRandomAttack(player, profile, target, normalHitDamage);
    }

    /**
     * Player-triggered eat: finds its own target, tells the player why a Negative is refused, and
     * starts a voluntary EAT whose damage is capped.
     */
    public static void activateEat(ServerPlayer player) {
        if (player == null) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        if (ACTIVE.containsKey(player.m_20148_())) return;

        // PRAETYR hosts reach out to lashMaxDistance, every other variant to finisherRange; both
        // are floored at 1 block.
        double range = SymbioteVariant.forPlayer(player) == SymbioteVariant.PRAETYR
                ? Math.max(1.0D, ApexConfig.d("tentacleCombat.lashMaxDistance"))
                : Math.max(1.0D, ApexConfig.d("tentacleCombat.finisherRange"));
        LivingEntity target = TendrilYank.findTarget(player, level, range);
        if (target == null || target instanceof ServerPlayer || !TendrilYank.haulable(target)) return;
        if (predatorCannotConsumeNegative(player, target)) {
            ModNetwork.sendGuiMessage(player, "I will not consume a Negative.");
            return;
        }
        start(player, target, Action.EAT, 0.0f, true, true);
    }

    /**
     * Eat on a caller-chosen target; it checks the same refusals as activateEat but fails silently
     * and deals the non-voluntary 1000 damage.
     */
    public static boolean activateEatTarget(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null || !target.m_6084_()) return false;
        if (target instanceof ServerPlayer || !TendrilYank.haulable(target)) return false;
        if (predatorCannotConsumeNegative(player, target)) return false;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return false;
        if (ACTIVE.containsKey(player.m_20148_())) return false;
        return start(player, target, Action.EAT, 0.0f, false, false);
    }

    /**
     * True only when the target is a SymbioteMassEntity of NEGATIVE phenotype and the player's
     * variant is PREDATOR; a null player gives false.
     */
    private static boolean predatorCannotConsumeNegative(ServerPlayer player, LivingEntity target) {
        return player != null
                && target instanceof SymbioteMassEntity mass
                && SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR
                && mass.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE;
    }

    public static boolean isActive(UUID playerId) {
        return playerId != null && ACTIVE.containsKey(playerId);
    }

    private static boolean start(ServerPlayer player,
                                 LivingEntity target,
                                 Action action,
                                 float normalHitDamage,
                                 boolean manual,
                                 boolean voluntary) {
        ServerLevel level = player.m_284548_();
        // Checked again here because not every caller has checked it before reaching start.
        if (action == Action.EAT && predatorCannotConsumeNegative(player, target)) return false;
        // The target decides how many arms it wants; TendrilMantle may return fewer, and an empty
        // list means no state is recorded and the call fails.
        int requested = TendrilYank.grabTentacleCount(target);
        List<TendrilFxEntity> arms = TendrilMantle.beginRandomPrimaryJobs(
                player, level, target.m_20191_().m_82399_(), requested);
        if (arms.isEmpty()) return false;

        List<Integer> ids = new ArrayList<>(arms.size());
        // Each arm is locked onto the target and its current centre with a reach override of 3
        // ticks, arm kind 2 and the back-origin flag, and its id is kept for later lookup.
        for (TendrilFxEntity arm : arms) {
            arm.setTargetId(target.m_19879_());
            arm.setTargetPos(target.m_20191_().m_82399_());
            arm.setWrapTarget(target.m_19879_());
            arm.setReachTicksOverride(3);
            arm.setArmKind(2);
            arm.setUseBackOrigin(true);
            ids.add(arm.m_19879_());
        }
        // Recorded only after the arms are configured, so a failed start leaves ACTIVE untouched.
        ACTIVE.put(player.m_20148_(), new ActionState(
                level.m_46467_(), target.m_19879_(), ids, action, normalHitDamage, voluntary));
        if (action == Action.EAT) ModNetwork.sendGuardianBite(player);
        if (manual) ModNetwork.sendGuiMessage(player, "I am consuming this one.");
        return true;
    }

    /**
     * Hard timeout: chokeTicks (at least 1) plus 52 ticks, so with chokeTicks 60 any action still
     * running past age 112 is aborted.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        ActionState state = ACTIVE.get(player.m_20148_());
        if (state == null) return;
        long age = level.m_46467_() - state.startTick;
        Entity raw = level.m_6815_(state.targetId);
        if (!(raw instanceof LivingEntity target) || !target.m_6084_() || !player.m_6084_()
                || !TendrilPathing.canReach(player, target)
                || age > Math.max(1, ApexConfig.i("tentacleCombat.chokeTicks")) + 52) {
            finish(player.m_20148_(), level, state);
            return;
        }
        // Re-checked each tick because the eater's variant can change while an EAT is running.
        if (state.action == Action.EAT && predatorCannotConsumeNegative(player, target)) {
            finish(player.m_20148_(), level, state);
            return;
        }

        // If every claimed arm has vanished or is retracting, the action cannot continue.
        int liveArms = updateArms(level, state, target);
        if (liveArms == 0) {
            finish(player.m_20148_(), level, state);
            return;
        }

        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // Flattened look for lift and throw directions; looking almost straight up or down
        // (squared length under 1e-6) falls back to +Z. EAT instead uses the full normalized look.
        Vec3 horizontalLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        horizontalLook = horizontalLook.m_82556_() < 1.0E-6D
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : horizontalLook.m_82541_();
        switch (state.action) {
            case CHOKE -> tickChoke(player, level, state, target, age, eye, horizontalLook);
            case SLAM -> tickSlam(player, level, state, target, age, eye, horizontalLook);
            case THROW -> tickThrow(player, level, state, target, age, eye, horizontalLook);
            case EAT -> tickEat(player, level, state, target, age, eye, look.m_82541_());
        }
    }

    /**
     * Counts arms that still exist, are not removed and are not retracting, and re-aims them at
     * the target's current centre since the target keeps moving.
     */
    private static int updateArms(ServerLevel level, ActionState state, LivingEntity target) {
        int living = 0;
        Vec3 center = target.m_20191_().m_82399_();
        for (int id : state.armIds) {
            Entity visual = level.m_6815_(id);
            if (!(visual instanceof TendrilFxEntity arm) || arm.m_213877_() || arm.isRetracting()) continue;
            living++;
            arm.setTargetId(target.m_19879_());
            arm.setTargetPos(center);
            arm.setWrapTarget(target.m_19879_());
        }
        return living;
    }

    private static void tickChoke(ServerPlayer player,
                                  ServerLevel level,
                                  ActionState state,
                                  LivingEntity target,
                                  long age,
                                  Vec3 eye,
                                  Vec3 horizontalLook) {
        // Holds the target 1.85 blocks ahead of the eye and 0.65 above it, resetting its fall
        // distance each tick so the drop does no fall damage.
        Vec3 hold = eye.m_82549_(horizontalLook.m_82490_(1.85D)).m_82520_(0.0D, 0.65D, 0.0D);
        pullToward(target, hold, 0.82D);
        target.f_19789_ = 0.0F;
        // Damage lands every 4 ticks from age 10; with chokeTicks 30 that is ages 10, 14, 18, 22,
        // 26 and 30.
        if (age >= 10 && age % 4 == 0) {
            target.m_6469_(level.m_269111_().m_269075_(player),
                    (float) ApexConfig.d("tentacleCombat.chokeDamage"));
        }
        // Ends when the target dies or chokeTicks is reached; a survivor at that point takes 1000
        // damage.
        if (!target.m_6084_() || age >= Math.max(1, ApexConfig.i("tentacleCombat.chokeTicks"))) {
            if (target.m_6084_()) target.m_6469_(level.m_269111_().m_269075_(player), 1000.0F);
            finish(player.m_20148_(), level, state);
        }
    }

    private static void tickSlam(ServerPlayer player,
                                 ServerLevel level,
                                 ActionState state,
                                 LivingEntity target,
                                 long age,
                                 Vec3 eye,
                                 Vec3 horizontalLook) {
        // Lift phase for ages 0 to 13: raises the target 2.65 above the eye and 1.55 ahead.
        if (age < 14) {
            Vec3 lift = eye.m_82549_(horizontalLook.m_82490_(1.55D)).m_82520_(0.0D, 2.65D, 0.0D);
            pullToward(target, lift, 0.92D);
            target.f_19789_ = 0.0F;
            return;
        }
        // A single downward launch at age 14; the hurt flag is set so the new velocity reaches
        // clients.
        if (age == 14) {
            target.m_20256_(horizontalLook.m_82490_(0.08D).m_82520_(0.0D, -2.85D, 0.0D));
            target.f_19864_ = true;
        }
        // Impact is landing after age 16, with age 42 as the fallback if the target never lands.
        if ((age > 16 && target.m_20096_()) || age >= 42) {
            // At least 1000 and always above current health; for example health 1200 gives 1210.
            float kill = Math.max(1000.0F, Math.max(state.normalHitDamage, target.m_21223_() + 10.0F));
            target.m_6469_(level.m_269111_().m_269075_(player), kill);
            finish(player.m_20148_(), level, state);
        }
    }

    private static void tickThrow(ServerPlayer player,
                                  ServerLevel level,
                                  ActionState state,
                                  LivingEntity target,
                                  long age,
                                  Vec3 eye,
                                  Vec3 horizontalLook) {
        // Lifts for 10 ticks, then launches once with the configured velocity and finishes; the
        // throw itself deals no damage.
        if (age < 10) {
            Vec3 lift = eye.m_82549_(horizontalLook.m_82490_(1.7D)).m_82520_(0.0D, 2.15D, 0.0D);
            pullToward(target, lift, 0.88D);
            target.f_19789_ = 0.0F;
            return;
        }
        target.m_20256_(horizontalLook.m_82490_(ApexConfig.d("tentacleCombat.throwHorizontal"))
                .m_82520_(0.0D, ApexConfig.d("tentacleCombat.throwVertical"), 0.0D));
        target.f_19789_ = 0.0F;
        target.f_19864_ = true;
        finish(player.m_20148_(), level, state);
    }

    private static void tickEat(ServerPlayer player,
                                ServerLevel level,
                                ActionState state,
                                LivingEntity target,
                                long age,
                                Vec3 eye,
                                Vec3 look) {
        // Pulls the target to a point 0.62 in front of the eye and 0.1 below it at up to 0.96 per
        // tick.
        Vec3 face = eye.m_82549_(look.m_82490_(0.62D)).m_82520_(0.0D, -0.10D, 0.0D);
        pullToward(target, face, 0.96D);
        target.f_19789_ = 0.0F;
        double dist = target.m_20191_().m_82399_().m_82554_(face);
        // Bites when within 0.78 blocks or at age 30. The consumed tags are written before damage
        // and removed again if the target survives, so they stay only on a target this bite
        // killed.
        if (dist < 0.78D || age >= 30) {
            target.getPersistentData().m_128379_("SU_SymbioteConsumed", true);
            target.getPersistentData().m_128362_("SU_SymbioteConsumer", player.m_20148_());
            // Voluntary damage is clamped to 0..10, so a config value of 25 gives 10 and -3 gives
            // 0; any other eat deals 1000.
            float eatDamage = state.voluntary
                    ? (float) Math.min(10.0D, Math.max(0.0D, ApexConfig.d("tentacleCombat.manualEatDamageCap")))
                    : 1000.0F;
            target.m_6469_(level.m_269111_().m_269075_(player), eatDamage);
            if (!target.m_6084_()) {
                // The host mind is notified on any consumption kill; the kill sound plays only for
                // voluntary eats.
                SymbioteHostMind.onConsumed(player, target, state.voluntary);
                if (state.voluntary) {
                    level.m_5594_(null, player.m_20183_(), SymbioteSounds.SYMBIOTE_EAT_KILL.get(),
                            SoundSource.NEUTRAL, 1.0F, 1.0F);
                }
            } else {
                target.getPersistentData().m_128473_("SU_SymbioteConsumed");
                target.getPersistentData().m_128473_("SU_SymbioteConsumer");
            }
            finish(player.m_20148_(), level, state);
        }
    }

    /**
     * Within 0.05 blocks (squared 0.0025) the velocity is damped to a quarter; otherwise 30% of
     * the old velocity is kept and speed 0.20 plus 0.12 per block of distance is added, capped at
     * maxSpeed. At 3 blocks that gives 0.56; at 10 blocks it gives 1.4, capped to 0.82 for a
     * choke.
     */
    private static void pullToward(LivingEntity target, Vec3 goal, double maxSpeed) {
        Vec3 delta = goal.m_82546_(target.m_20191_().m_82399_());
        if (delta.m_82556_() < 0.0025D) {
            target.m_20256_(target.m_20184_().m_82490_(0.25D));
        } else {
            double speed = Math.min(maxSpeed, 0.20D + delta.m_82553_() * 0.12D);
            target.m_20256_(target.m_20184_().m_82490_(0.30D).m_82549_(delta.m_82541_().m_82490_(speed)));
        }
        target.f_19864_ = true;
    }

    /**
     * External cancel; does nothing when the player has no action running.
     */
    public static void clear(UUID playerId, ServerLevel level) {
        ActionState state = ACTIVE.remove(playerId);
        if (state != null) releaseArms(level, state);
    }

    /**
     * Takes the state as an argument so the arm ids are still available after the entry is
     * removed.
     */
    private static void finish(UUID playerId, ServerLevel level, ActionState state) {
        ACTIVE.remove(playerId);
        releaseArms(level, state);
    }

    /**
     * Ids whose entity no longer exists, or is not a TendrilFxEntity, are skipped.
     */
    private static void releaseArms(ServerLevel level, ActionState state) {
        for (int id : state.armIds) {
            Entity entity = level.m_6815_(id);
            if (entity instanceof TendrilFxEntity arm) TendrilMantle.endJob(level, arm);
        }
    }
}
