/*
 * Drives a pair of tentacle arms tied to a chestplate controller stack: public entry points for
 * toggling, grabbing, attacking, throwing and a two-stage launch, all gated by canUse. Mode,
 * target id, action start and choke state live in the stack's tag and are written back through
 * SymbioteHunterContent.setControllerStack after each change. tick runs once per player per server
 * tick to fire queued launch impulses, repair or respawn the two arms, and advance the current
 * mode. Arm lookups go through a per-player cache that stays valid for ten ticks, and queued
 * launches sit in a static map keyed by player UUID.
 */
package com.obdenix.symbiotesunleashed.compat;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleLaunch;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilYank;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NanoSuitTentacleSystem {
    /**
     * Mode numbers are stored under "NanoTentacleMode" in the chest tag, and the same numbers are
     * passed to setNanoAction as the arm's action.
     */
    public static final int MODE_IDLE = 0;
    public static final int MODE_GRAB = 1;
    public static final int MODE_ATTACK = 2;

    /**
     * Exactly two arms are kept, in mantle slots 4 and 5, so slot minus NANO_SLOT_MIN gives index
     * 0 or 1.
     */
    private static final int ARM_COUNT = 2;
    private static final int NANO_SLOT_MIN = 4;
    private static final int NANO_SLOT_MAX = 5;
    private static final int NANO_LEFT_UPPER_SLOT = 4;
    private static final int NANO_RIGHT_UPPER_SLOT = 5;

    /**
     * Passed to strikePersistentArm as both its timing values, and reused by tickAttack, where 3 +
     * 3 + 8 gives a 14-tick attack window.
     */
    private static final int ATTACK_HOLD_TICKS = 3;

    /**
     * NanoTentacleChoking is a boolean flipped by attack during a grab. NanoTentacleNextChoke
     * holds the earliest tick at which tickGrab may deal choke damage again.
     */
    private static final String TAG_CHOKING = "NanoTentacleChoking";
    private static final String TAG_NEXT_CHOKE = "NanoTentacleNextChoke";

    // Nano Tentacle Launch is a one-button leap:
    // a short push-off pulse, then forward impulse shortly after.
    private static final String TAG_LAUNCH_COOLDOWN = "NanoTentacleLaunchCooldown";
    /**
     * Holds at most one queued launch per player UUID. An entry is removed when its impulse fires,
     * when it expires, when canUse fails at push time, or by forceRetract.
     */
    private static final Map<UUID, PendingNanoLaunch> PENDING_LAUNCH = new HashMap<>();
    /**
     * Set only as an arm action while its upper arms brace against the ground for a launch. It is
     * never written to the chest's mode key.
     */
    public static final int MODE_BRACE = 3;
    /**
     * Ticks between bracing the arms and applying the leap velocity.
     */
    private static final int NANO_PUSH_CONTACT_DELAY_TICKS = 2;

    private NanoSuitTentacleSystem() {}

    /**
     * Returns false on the first failing check, in this order: null player, then chestplate,
     * deployed state, tentacle module, whether the suit is deploying or retracting, and finally
     * whether the controller stack is regrowing.
     */
    public static boolean canUse(ServerPlayer player) {
        if (player == null) return false;
        if (!SymbioteHunterContent.hasHunterChestplate(player)) return false;
        if (!SymbioteHunterContent.isDeployed(player)) return false;
        // Only require that the Guardian core has been deployed and the installed
        // Tentacle Module is usable.
        if (!SymbioteHunterContent.hasTentacleModule(player)) return false;
        if (SymbioteHunterContent.isDeploying(player) || SymbioteHunterContent.isRetracting(player)) return false;
        ItemStack chest = SymbioteHunterContent.getControllerStack(player);
        return !SymbioteHunterContent.isRegrowing(chest);
    }

    /**
     * Turns the arms on or off. Turning them off goes through forceRetract, which also clears all
     * tag state. Turning them on resets the mode and choke keys to a clean idle state.
     */
    public static void toggleArms(ServerPlayer player) {
        if (!canUse(player)) return;
        ItemStack chest = SymbioteHunterContent.getControllerStack(player);
        boolean enabled = SymbioteHunterContent.tentaclesEnabled(player);
        if (enabled) {
            forceRetract(player);
            ModNetwork.sendGuiMessageRaw(player, "Nano Suit tentacles retracted.");
            return;
        }
        CompoundTag tag = chest.m_41784_();
        tag.m_128379_("NanoTentaclesEnabled", true);
        tag.m_128405_("NanoTentacleMode", MODE_IDLE);
        tag.m_128473_("NanoTentacleTarget");
        tag.m_128473_(TAG_CHOKING);
        tag.m_128473_(TAG_NEXT_CHOKE);
        // The stack is written back before ensureGuardianArms runs. That method begins by checking
        // tentaclesEnabled(player).
        SymbioteHunterContent.setControllerStack(player, chest);
        ensureGuardianArms(player);
        ModNetwork.sendGuiMessageRaw(player, "Nano Suit tentacles deployed.");
    }

    public static void toggleGrab(ServerPlayer player) {
        if (!canUse(player)) return;
        ItemStack chest = SymbioteHunterContent.getControllerStack(player);
        if (!SymbioteHunterContent.tentaclesEnabled(player)) {
            ModNetwork.sendGuiMessageRaw(player, "Deploy the Tentacle Module first.");
            return;
        }
        ensureGuardianArms(player);
        CompoundTag tag = chest.m_41784_();
        // A second press while grabbing releases the grip instead of picking a new target.
        if (tag.m_128451_("NanoTentacleMode") == MODE_GRAB) {
            releaseJobs(player);
            setIdle(chest);
            SymbioteHunterContent.setControllerStack(player, chest);
            ModNetwork.sendGuiMessageRaw(player, "Mechanical grip released.");
            return;
        }
        LivingEntity target = TendrilYank.findTarget(player, player.m_284548_(), 10.0D);
        if (target == null || !TendrilYank.haulable(target)) return;
        List<TendrilFxEntity> arms = availableArms(player);
        if (arms.isEmpty()) return;
        // Clamps to 1 or 2: a grabTentacleCount of 0 still uses one arm, and 5 is capped at
        // ARM_COUNT.
        int wanted = Math.min(ARM_COUNT, Math.max(1, TendrilYank.grabTentacleCount(target)));
        // Reorders arms so the one on the target's side comes first, so that arm is used when only
        // one is wanted.
        prioritizeForTargetSide(player, target, arms);
        long now = player.m_284548_().m_46467_();
        target.m_20191_().m_82399_();
        // The first wanted arms latch onto the target with action 1. Any remaining arm is sent
        // back to rest, so tickGrab later sustains only the arms marked 1.
        for (int i = 0; i < arms.size(); i++) {
            TendrilFxEntity arm = arms.get(i);
            if (i < wanted) {
                TendrilMantle.sustainPersistentGrabArm(arm, target, now, false);
                arm.setNanoAction(1);
            } else {
                TendrilMantle.returnPersistentArmToRest(arm);
                arm.setNanoAction(0);
            }
        }
        // The target is stored by id, and tickGrab resolves it again each tick. NextChoke is
        // cleared so choking starts only after an explicit attack press.
        tag.m_128405_("NanoTentacleMode", MODE_GRAB);
        tag.m_128405_("NanoTentacleTarget", target.m_19879_());
        tag.m_128356_("NanoTentacleActionStart", now);
        tag.m_128379_(TAG_CHOKING, false);
        tag.m_128473_(TAG_NEXT_CHOKE);
        SymbioteHunterContent.setControllerStack(player, chest);
    }

    /**
     * In grab mode this press toggles choking. Otherwise it strikes the nearest valid target in
     * the look cone with one to three arms, capped by how many arms are available.
     */
    public static void attack(ServerPlayer player) {
        if (!canUse(player)) return;
        if (!SymbioteHunterContent.tentaclesEnabled(player)) {
            ModNetwork.sendGuiMessageRaw(player, "Deploy the Tentacle Module first.");
            return;
        }
        ItemStack chest = SymbioteHunterContent.getControllerStack(player);
        CompoundTag tag = chest.m_41784_();
        if (tag.m_128451_("NanoTentacleMode") == MODE_GRAB) {
            boolean choking = !tag.m_128471_(TAG_CHOKING);
            tag.m_128379_(TAG_CHOKING, choking);
            // Setting NextChoke to the current tick lets the very next tickGrab deal choke damage
            // when choking has just been switched on.
            tag.m_128356_(TAG_NEXT_CHOKE, player.m_284548_().m_46467_());
            SymbioteHunterContent.setControllerStack(player, chest);
            ModNetwork.sendGuiMessageRaw(player, choking ? "Mechanical grip tightened." : "Mechanical grip loosened.");
            return;
        }
        LivingEntity target = findGuardianAttackTarget(player);
        if (target == null) return;
        ensureGuardianArms(player);
        List<TendrilFxEntity> arms = availableArms(player);
        if (arms.isEmpty()) return;
        prioritizeForTargetSide(player, target, arms);
        // One plus the random draw below 3, capped by the arm count. With two arms, a draw of 2
        // gives min(2, 3) = 2.
        int wanted = Math.min(arms.size(), 1 + player.m_217043_().m_188503_(3));
        long now = player.m_284548_().m_46467_();
        // A negative configured lash damage becomes 0.
        float damage = (float) Math.max(0.0D, ApexConfig.d("tentacleCombat.lashDamage"));
        for (int i = 0; i < arms.size(); i++) {
            TendrilFxEntity arm = arms.get(i);
            if (i < wanted) {
                TendrilMantle.strikePersistentArm(arm, target, now, ATTACK_HOLD_TICKS, ATTACK_HOLD_TICKS);
                arm.setNanoAction(2);
                // Damage is dealt once per striking arm, so two arms make two damage calls in the
                // same tick.
                target.m_6469_(player.m_284548_().m_269111_().m_269075_(player), damage);
            } else {
                TendrilMantle.returnPersistentArmToRest(arm);
                arm.setNanoAction(0);
            }
        }
        tag.m_128405_("NanoTentacleMode", MODE_ATTACK);
        tag.m_128405_("NanoTentacleTarget", target.m_19879_());
        tag.m_128356_("NanoTentacleActionStart", now);
        SymbioteHunterContent.setControllerStack(player, chest);
    }

    /**
     * Validates the launch, braces the arms, and queues the impulse. The player's velocity is not
     * changed here.
     */
    public static void launch(ServerPlayer player) {
        if (!canUse(player) || !SymbioteHunterContent.tentaclesEnabled(player)) {
            ModNetwork.sendGuiMessageRaw(player, "Deploy the Tentacle Module first.");
            return;
        }
        ItemStack chest = SymbioteHunterContent.getControllerStack(player);
        // Falls back to MODE_IDLE when m_41782_ is false, so a stack with no tag does not block
        // the launch.
        int currentMode = chest.m_41782_() ? chest.m_41783_().m_128451_("NanoTentacleMode") : MODE_IDLE;
        if (currentMode == MODE_GRAB || currentMode == MODE_ATTACK) return;

        long now = player.m_284548_().m_46467_();
        // The cooldown is kept in the player's persistent data, not on the chest stack.
        long cooldown = player.getPersistentData().m_128454_(TAG_LAUNCH_COOLDOWN);
        if (now < cooldown) return;

        if (!SymbioteTentacleLaunch.hasSupportWithinBelow(player, 6.0D)) {
            ModNetwork.sendGuiMessageRaw(player, "Nano Tentacle Jump requires a solid surface within 6 blocks below you.");
            return;
        }

        ensureGuardianArms(player);

        Vec3 look = player.m_20154_();
        // The vertical part of the look is clamped to [-0.15, 0.30] before normalising. A level
        // look (1, 0, 0) stays (1, 0, 0) and queues a motion of (1.05, 0.06, 0).
        Vec3 forward = new Vec3(look.f_82479_, Math.max(-0.15D, Math.min(0.30D, look.f_82480_)), look.f_82481_);
        // Guards the normalise below against a zero-length vector.
        if (forward.m_82556_() < 1.0E-5D) return;
        forward = forward.m_82541_();

        // Brace the upper arms against the ground first; the leap impulse is applied
        // a couple of ticks later by tickPendingLaunch.
        spawnNanoLaunchPushOff(player, forward, now);

        // For a launch at tick 100, the push fires at 102 and the entry expires after 112. The
        // 36-tick cooldown set below allows the next launch at 136.
        PENDING_LAUNCH.put(player.m_20148_(), new PendingNanoLaunch(
                now + NANO_PUSH_CONTACT_DELAY_TICKS,
                now + NANO_PUSH_CONTACT_DELAY_TICKS + 10L,
                forward.m_82490_(1.05D).m_82520_(0.0D, 0.06D, 0.0D)));
        player.getPersistentData().m_128356_(TAG_LAUNCH_COOLDOWN, now + 36L);
    }

        /**
         * Called at the start of tick. The expiry check comes before the push-time check, so a
         * stale entry is dropped even if it never fired. Suit state is checked again only when the
         * push is due, so a suit that retracted during the delay cancels the leap.
         */
        private static void tickPendingLaunch(ServerPlayer player) {
        PendingNanoLaunch pending = PENDING_LAUNCH.get(player.m_20148_());
        if (pending == null) {
            return;
        }

        long now = player.m_284548_().m_46467_();
        if (now > pending.expireTick()) {
            PENDING_LAUNCH.remove(player.m_20148_());
            return;
        }

        if (now < pending.pushTick()) {
            return;
        }

        if (!canUse(player) || !SymbioteHunterContent.tentaclesEnabled(player)) {
            PENDING_LAUNCH.remove(player.m_20148_());
            return;
        }

        PENDING_LAUNCH.remove(player.m_20148_());
        // The velocity is overwritten, not added. The two field writes and the motion packet sent
        // to the player's own connection follow, so the client gets the new motion as well.
        player.m_20256_(pending.motion());
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
    }

/**
 * Flings the grabbed target along the look direction with an extra 0.42 upward, then releases.
 * Only the velocity fields are written, with no packet like the one launch sends.
 */
public static void throwHeld(ServerPlayer player) {
        if (!canUse(player)) return;
        ItemStack chest = SymbioteHunterContent.getControllerStack(player);
        if (!chest.m_41782_() || chest.m_41783_().m_128451_("NanoTentacleMode") != MODE_GRAB) return;
        int id = chest.m_41783_().m_128451_("NanoTentacleTarget");
        Entity raw = player.m_284548_().m_6815_(id);
        if (raw instanceof LivingEntity target && target.m_6084_()) {
            Vec3 look = player.m_20154_().m_82541_();
            target.m_20256_(look.m_82490_(2.35D).m_82520_(0.0D, 0.42D, 0.0D));
            target.f_19864_ = true;
            target.f_19789_ = 0.0F;
        }
        // The release runs even when the stored id no longer resolves to a living entity, so a
        // lost target still returns the suit to idle.
        releaseJobs(player);
        setIdle(chest);
        SymbioteHunterContent.setControllerStack(player, chest);
    }

    /**
     * The order here matters. The queued launch is handled before the readiness checks, so an
     * early return does not skip it. The arms are repaired before the mode handlers get the list.
     */
    public static void tick(ServerPlayer player) {
        if (player == null) return;
        tickPendingLaunch(player);
        ItemStack chest = SymbioteHunterContent.getControllerStack(player);
        boolean controllerReady = chest.m_150930_(SymbioteHunterContent.CHESTPLATE.get())
                && SymbioteHunterContent.isStackActive(chest)
                && !SymbioteHunterContent.isStackDeploying(chest)
                && !SymbioteHunterContent.isStackRetracting(chest)
                && !SymbioteHunterContent.isRegrowing(chest)
                && SymbioteHunterContent.hasTentacleModule(chest);
        // When the controller is not ready or the tentacles are off, any leftover arms are
        // retracted each tick. The tag mode is left as it is.
        if (!controllerReady || !SymbioteHunterContent.tentaclesEnabled(player)) {
            if (!nanoArms(player).isEmpty()) retractArms(player);
            return;
        }
        List<TendrilFxEntity> liveArms = nanoArms(player);
        // A repair is needed when the count is not two or any arm is dead, retracting, or outside
        // slots 4–5.
        boolean needsRepair = liveArms.size() != ARM_COUNT || liveArms.stream().anyMatch(arm ->
                !arm.m_6084_()
                        || arm.isRetracting()
                        || arm.getMantleSlot() < NANO_SLOT_MIN
                        || arm.getMantleSlot() > NANO_SLOT_MAX);
        // Even without damage, the arms are reconciled once every 10 ticks, staggered by player
        // id. For example, id 37 refreshes on ticks where (now + 37) mod 10 = 0, such as 103.
        // floorMod keeps the result non-negative.
        if (needsRepair || Math.floorMod(player.m_284548_().m_46467_() + player.m_19879_(), 10L) == 0L) {
            liveArms = ensureGuardianArms(player);
        }
        if (liveArms.isEmpty()) return;

        if (!chest.m_41782_()) return;
        int mode = chest.m_41783_().m_128451_("NanoTentacleMode");
        if (mode == MODE_GRAB) {
            tickGrab(player, chest, liveArms);
        } else if (mode == MODE_ATTACK) {
            tickAttack(player, chest);
        } else {
            // In idle mode, and in any unknown mode number, every non-retracting arm is forced to
            // action 0.
            setAllAction(liveArms, 0);
        }
    }

    /**
     * Holds the target in front of the player and applies choke damage on an 8-tick interval. The
     * grab drops when the target can't be resolved, isn't alive, or the m_20280_ reading against
     * the player exceeds 196.
     */
    private static void tickGrab(ServerPlayer player, ItemStack chest, List<TendrilFxEntity> arms) {
        int id = chest.m_41783_().m_128451_("NanoTentacleTarget");
        Entity raw = player.m_284548_().m_6815_(id);
        if (!(raw instanceof LivingEntity target) || !target.m_6084_() || target.m_20280_(player) > 196.0D) {
            releaseJobs(player);
            setIdle(chest);
            SymbioteHunterContent.setControllerStack(player, chest);
            return;
        }
        Vec3 center = target.m_20191_().m_82399_();
        long now = player.m_284548_().m_46467_();
        // Only arms that toggleGrab marked with action 1 keep holding. Resting arms are not
        // recruited.
        for (TendrilFxEntity arm : arms) {
            if (arm.getNanoAction() != 1) continue;
            TendrilMantle.sustainPersistentGrabArm(arm, target, now, false);
            arm.setNanoAction(1);
        }
        // The hold point is 6 units along the look direction from the eye position. The target is
        // steered toward it rather than snapped onto it.
        Vec3 aim = player.m_146892_().m_82549_(player.m_20154_().m_82541_().m_82490_(6.0D));
        Vec3 toward = aim.m_82546_(center);
        // Steering stops within a distance of 0.2 (a squared length of 0.04), which keeps the
        // target from jittering at the hold point.
        if (toward.m_82556_() > 0.04D) {
            // The speed grows with the gap and is capped at 0.72. A gap of 4 gives 0.26 + 0.3 =
            // 0.56, and any gap above about 6.13 is capped. The old velocity is damped to 42%
            // before the pull is added.
            double speed = Math.min(0.72D, 0.26D + toward.m_82553_() * 0.075D);
            target.m_20256_(target.m_20184_().m_82490_(0.42D).m_82549_(toward.m_82541_().m_82490_(speed)));
            target.f_19864_ = true;
        }
        target.f_19789_ = 0.0F;
        CompoundTag tag = chest.m_41783_();
        if (tag.m_128471_(TAG_CHOKING)) {
            long next = tag.m_128454_(TAG_NEXT_CHOKE);
            // When damage fires at tick 200, the next choke is allowed at 208. f_19802_ is zeroed
            // just before the damage call.
            if (now >= next) {
                tag.m_128356_(TAG_NEXT_CHOKE, now + 8L);
                target.f_19802_ = 0;
                target.m_6469_(player.m_284548_().m_269111_().m_269075_(player), 1.5F);
                SymbioteHunterContent.setControllerStack(player, chest);
            }
        }
    }

    /**
     * Ends the attack and frees the arms 14 ticks after it started. Earlier ticks return without
     * changing anything.
     */
    private static void tickAttack(ServerPlayer player, ItemStack chest) {
        long now = player.m_284548_().m_46467_();
        long start = chest.m_41783_().m_128454_("NanoTentacleActionStart");
        if (now - start < ATTACK_HOLD_TICKS + ATTACK_HOLD_TICKS + 8L) return;
        releaseJobs(player);
        setIdle(chest);
        SymbioteHunterContent.setControllerStack(player, chest);
    }

    /**
     * Plants the upper-left arm behind and to one side of the player, and the upper-right arm on
     * the other side. If neither can be planted, one arm is tried at a single point nearer the
     * centre. Returns true when at least one arm was braced.
     */
    private static boolean spawnNanoLaunchPushOff(ServerPlayer player, Vec3 launchDirection, long now) {
        List<TendrilFxEntity> arms = availableArms(player);
        TendrilFxEntity leftUpper = armForSlot(arms, NANO_LEFT_UPPER_SLOT);
        TendrilFxEntity rightUpper = armForSlot(arms, NANO_RIGHT_UPPER_SLOT);
        Vec3 flat = new Vec3(launchDirection.f_82479_, 0.0D, launchDirection.f_82481_);
        // A purely vertical launch direction has no flat part, so it defaults to +Z.
        if (flat.m_82556_() < 1.0E-5D) flat = new Vec3(0.0D, 0.0D, 1.0D); else flat = flat.m_82541_();
        Vec3 back = flat.m_82490_(-1.0D);
        // Perpendicular to flat in the horizontal plane. The two anchors sit 0.62 to either side
        // of it and 0.85 behind the player.
        Vec3 side = new Vec3(-flat.f_82481_, 0.0D, flat.f_82479_);
        Vec3 left = findLaunchGroundAnchor(player, player.m_20182_().m_82549_(back.m_82490_(0.85D)).m_82549_(side.m_82490_(0.62D)));
        Vec3 right = findLaunchGroundAnchor(player, player.m_20182_().m_82549_(back.m_82490_(0.85D)).m_82549_(side.m_82490_(-0.62D)));
        int planted = 0;
        if (left != null && leftUpper != null) { assignLaunchPush(leftUpper, left, now); planted++; }
        if (right != null && rightUpper != null) { assignLaunchPush(rightUpper, right, now); planted++; }
        if (planted == 0) {
            // The fallback first tries 0.35 behind the player, then directly at the player's
            // position.
            Vec3 center = findLaunchGroundAnchor(player, player.m_20182_().m_82549_(back.m_82490_(0.35D)));
            if (center == null) center = findLaunchGroundAnchor(player, player.m_20182_());
            TendrilFxEntity fallback = leftUpper != null ? leftUpper : rightUpper;
            if (center != null && fallback != null) { assignLaunchPush(fallback, center, now); planted++; }
        }
        return planted > 0;
    }

    /**
     * Scans the column under the guessed x,z, starting at floor(player y + 0.35) and going down 7
     * blocks. For y = 64.2 that is blocks 64 down to 58. Returns the first block that passes the
     * state checks, or null.
     */
    private static Vec3 findLaunchGroundAnchor(ServerPlayer player, Vec3 guess) {
        ServerLevel level = player.m_284548_();
        int x = net.minecraft.util.Mth.m_14107_(guess.f_82479_);
        int z = net.minecraft.util.Mth.m_14107_(guess.f_82481_);
        int startY = net.minecraft.util.Mth.m_14107_(player.m_20186_() + 0.35D);
        for (int dy = 0; dy <= 6; dy++) {
            BlockPos pos = new BlockPos(x, startY - dy, z);
            BlockState state = level.m_8055_(pos);
            // A block is skipped when m_60795_ holds, when its fluid state fails m_76178_, or when
            // its m_60812_ shape is empty.
            if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_60812_(level, pos).m_83281_()) continue;
            // Keeps the exact guessed x,z and sits 1.03 above the block's base y.
            return new Vec3(guess.f_82479_, pos.m_123342_() + 1.03D, guess.f_82481_);
        }
        return null;
    }

    private static void assignLaunchPush(TendrilFxEntity arm, Vec3 point, long now) {
        if (arm == null || point == null) return;
        TendrilMantle.bracePersistentLaunchArm(arm, point, now);
        arm.setNanoAction(MODE_BRACE);
    }

    /**
     * Reconciles the live arms with the two required slots. Arms in foreign slots and second
     * copies of a slot are discarded. Survivors have their retraction cancelled and owner, back
     * origin, strain and nano flag refreshed. Any empty slot gets a new arm. The cache is dropped
     * only if something changed, and the result comes from a fresh nanoArms call.
     */
    private static List<TendrilFxEntity> ensureGuardianArms(ServerPlayer player) {
        if (player == null || !SymbioteHunterContent.tentaclesEnabled(player)) return List.of();
        List<TendrilFxEntity> existing = nanoArms(player);
        boolean[] found = new boolean[ARM_COUNT];
        boolean mutated = false;
        for (TendrilFxEntity arm : existing) {
            int slot = arm.getMantleSlot();
            int index = slot - NANO_SLOT_MIN;
            // A slot outside 4–5 maps to an index outside 0–1, so that arm is not one of the pair.
            if (index < 0 || index >= ARM_COUNT) {
                arm.m_146870_();
                mutated = true;
                continue;
            }
            if (arm.isRetracting()) {
                arm.cancelRetract();
                mutated = true;
            }
            // The first arm seen in a slot is kept, and any later arm with the same slot is
            // discarded.
            if (found[index]) {
                arm.m_146870_();
                mutated = true;
                continue;
            }
            found[index] = true;
            arm.refreshOwner(player);
            arm.cancelRetract();
            arm.setUseBackOrigin(true);
            arm.setStrainOrdinal(SymbioteStrain.GUARDIAN.ordinal());
            arm.setNanoSuitTentacle(true);
        }
        for (int index = 0; index < ARM_COUNT; index++) {
            if (!found[index]) {
                int slot = NANO_SLOT_MIN + index;
                TendrilFxEntity.spawnNanoGuardianMantleArm(player.m_284548_(), player, slot);
                mutated = true;
            }
        }
        if (mutated) invalidateArmCache(player);
        return nanoArms(player);
    }

    /**
     * The cache is per player with a 10-tick lifetime. The WeakHashMap drops an entry once its
     * player key is no longer strongly referenced.
     */
    private static final long ARM_CACHE_TICKS = 10L;
    private static final Map<ServerPlayer, ArmCache> ARM_CACHE = new WeakHashMap<>();

    private static List<TendrilFxEntity> nanoArms(ServerPlayer player) {
        if (player == null) return List.of();
        long now = player.m_284548_().m_46467_();
        ArmCache cached = ARM_CACHE.get(player);
        // A cache hit needs an entry less than 10 ticks old, with a tick not in the future, and
        // every cached arm still alive, in the same level, nano-flagged and owned by this player.
        // Otherwise the world is scanned again.
        if (cached != null && now >= cached.tick && now - cached.tick < ARM_CACHE_TICKS) {
            var cachedArms = cached.arms;
            if (cachedArms.stream().allMatch(arm -> arm != null && arm.m_6084_()
                    && arm.m_9236_() == player.m_284548_()
                    && arm.isNanoSuitTentacle()
                    && arm.getOwner() != null
                    && arm.getOwner().m_20148_().equals(player.m_20148_()))) {
                // Callers get a new mutable list. availableArms removes from it and sorts it in
                // place, which must not touch the List.copyOf stored in the cache.
                return new ArrayList<>(cachedArms);
            }
        }
        // The scan looks at the player's bounding box grown by 48 and keeps nano-flagged arms
        // whose owner has this player's UUID.
        List<TendrilFxEntity> found = new ArrayList<>(player.m_284548_().m_6443_(TendrilFxEntity.class,
                player.m_20191_().m_82400_(48.0D),
                arm -> {
                    if (!arm.isNanoSuitTentacle()) return false;
                    Entity owner = arm.getOwner();
                    return owner != null && owner.m_20148_().equals(player.m_20148_());
                }));
        ARM_CACHE.put(player, new ArmCache(now, List.copyOf(found)));
        return found;
    }

    private static void invalidateArmCache(ServerPlayer player) {
        if (player != null) ARM_CACHE.remove(player);
    }

    /**
     * Stores the tick of the scan and an unmodifiable copy of the arms found.
     */
    private record ArmCache(long tick, List<TendrilFxEntity> arms) {}

    /**
     * pushTick is when the impulse may first fire, expireTick is the last tick it may fire, and
     * motion is the velocity it sets.
     */
    private record PendingNanoLaunch(long pushTick, long expireTick, Vec3 motion) {}

    /**
     * Drops arms that are retracting or whose f_19797_ is below 16, then sorts by slot so slot 4
     * comes before 5.
     */
    private static List<TendrilFxEntity> availableArms(ServerPlayer player) {
        List<TendrilFxEntity> arms = nanoArms(player);
        arms.removeIf(arm -> arm.isRetracting() || arm.f_19797_ < 16);
        arms.sort(Comparator.comparingInt(TendrilFxEntity::getMantleSlot));
        return arms;
    }

    /**
     * Returns the first non-retracting arm in the given slot, or null. launch uses this to pick
     * each upper arm.
     */
    private static TendrilFxEntity armForSlot(List<TendrilFxEntity> arms, int slot) {
        for (TendrilFxEntity arm : arms) {
            if (!arm.isRetracting() && arm.getMantleSlot() == slot) return arm;
        }
        return null;
    }

    /**
     * The range comes from config, clamped to [1, 10]. A value of 25 becomes 10 and 0 becomes 1.
     */
    private static LivingEntity findGuardianAttackTarget(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        double range = Math.min(10.0D, Math.max(1.0D, ApexConfig.d("tentacleCombat.lashRange")));
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        AABB search = player.m_20191_().m_82400_(range);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, search, entity -> {
            if (entity == player || !entity.m_6084_() || entity.m_7307_(player)) return false;
            if (entity instanceof TamableAnimal tame && tame.m_21824_() && tame.m_21830_(player)) return false;
            // Other players are excluded when m_7500_ or m_5833_ holds, or when the server's
            // m_129799_ check is false.
            if (entity instanceof ServerPlayer other && (other.m_7500_() || other.m_5833_() || !level.m_7654_().m_129799_())) return false;
            Vec3 to = entity.m_20191_().m_82399_().m_82546_(eye);
            if (to.m_82556_() < 1.0E-6D || to.m_82556_() > range * range) return false;
            // The target must sit within a narrow cone: a dot product above 0.92, about 23 degrees
            // off the look direction. Path reachability is checked last.
            if (look.m_82526_(to.m_82541_()) <= 0.92D) return false;
            return TendrilPathing.canReach(player, entity);
        });
        // The closest candidate to the eye position by m_82557_ is returned, or null if there are
        // none.
        candidates.sort(Comparator.comparingDouble(e -> e.m_20191_().m_82399_().m_82557_(eye)));
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * right is built from the player's yaw, and a negative dot product with the offset to the
     * target means the target is on the left. With the target on the left, even slot 4 sorts
     * first. Otherwise slot 5 does, and ties fall back to slot order.
     */
    private static void prioritizeForTargetSide(ServerPlayer player, LivingEntity target, List<TendrilFxEntity> arms) {
        float yaw = (float) Math.toRadians(player.m_146908_());
        Vec3 right = new Vec3(Mth.m_14089_(yaw), 0.0D, Mth.m_14031_(yaw));
        Vec3 delta = target.m_20191_().m_82399_().m_82546_(player.m_20182_());
        boolean targetLeft = delta.m_82526_(right) < 0.0D;
        arms.sort(Comparator.comparingInt((TendrilFxEntity arm) -> ((arm.getMantleSlot() & 1) == 0) == targetLeft ? 0 : 1)
                .thenComparingInt(TendrilFxEntity::getMantleSlot));
    }

    /**
     * Every arm in the current lookup is sent to rest with action 0.
     */
    private static void releaseJobs(ServerPlayer player) {
        for (TendrilFxEntity arm : nanoArms(player)) {
            resetArmJob(arm);
        }
    }

    /**
     * m_213877_ is checked first, so arms that report true there are left alone.
     */
    private static void resetArmJob(TendrilFxEntity arm) {
        if (arm == null || arm.m_213877_()) return;
        TendrilMantle.returnPersistentArmToRest(arm);
        arm.setNanoAction(0);
    }

    private static void setAllAction(ServerPlayer player, int action) {
        setAllAction(nanoArms(player), action);
    }

    private static void setAllAction(List<TendrilFxEntity> arms, int action) {
        for (TendrilFxEntity arm : arms) {
            // Arms that are retracting or already on the requested action are left alone.
            if (!arm.isRetracting() && arm.getNanoAction() != action) arm.setNanoAction(action);
        }
    }

    /**
     * Cancels any queued launch first, so a retracted suit is not flung two ticks later. It then
     * starts retracting the arms and wipes every tentacle key, including the enabled flag.
     */
    public static void forceRetract(ServerPlayer player) {
        if (player == null) return;
        PENDING_LAUNCH.remove(player.m_20148_());
        retractArms(player);
        ItemStack chest = SymbioteHunterContent.getControllerStack(player);
        clearState(chest);
        SymbioteHunterContent.setControllerStack(player, chest);
    }

    public static void retractArms(ServerPlayer player) {
        if (player == null) return;
        for (TendrilFxEntity arm : nanoArms(player)) {
            // Arms retract over 20 ticks. The cache is dropped so the next lookup scans the world
            // again.
            if (!arm.isRetracting()) arm.beginRetract(20);
        }
        invalidateArmCache(player);
    }

    /**
     * Returns to idle but keeps NanoTentaclesEnabled, so the arms stay deployed. Does nothing when
     * the stack has no tag.
     */
    private static void setIdle(ItemStack chest) {
        if (chest == null || !chest.m_41782_()) return;
        CompoundTag tag = chest.m_41783_();
        tag.m_128405_("NanoTentacleMode", MODE_IDLE);
        tag.m_128473_("NanoTentacleTarget");
        tag.m_128473_("NanoTentacleActionStart");
        tag.m_128473_("NanoTentacleAttackHit");
        tag.m_128473_(TAG_CHOKING);
        tag.m_128473_(TAG_NEXT_CHOKE);
    }

    /**
     * Unlike setIdle, also removes the enabled flag and the mode key, so tentaclesEnabled-style
     * checks see the suit as off.
     */
    public static void clearState(ItemStack chest) {
        if (chest == null || !chest.m_41782_()) return;
        CompoundTag tag = chest.m_41783_();
        tag.m_128473_("NanoTentaclesEnabled");
        tag.m_128473_("NanoTentacleMode");
        tag.m_128473_("NanoTentacleTarget");
        tag.m_128473_("NanoTentacleActionStart");
        tag.m_128473_("NanoTentacleAttackHit");
        tag.m_128473_(TAG_CHOKING);
        tag.m_128473_(TAG_NEXT_CHOKE);
    }
}
