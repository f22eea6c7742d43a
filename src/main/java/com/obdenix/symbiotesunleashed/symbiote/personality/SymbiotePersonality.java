/*
 * Runs a bonded symbiote's autonomous behavior for each player: toggles the player asks for, timed
 * world and farm tasks, and short remarks. Per-player state lives in the static RUNTIME map and is
 * keyed by UUID. Each call to tick first advances any pending task, then may start a farm task,
 * then a world-interaction task, then a remark, and each of these has its own next-tick field.
 * Starting a task asks TendrilMantle for tendril arms and records a PendingTask with their ids.
 * tickTask then keeps the arms aimed, applies the effect once at executeTick and releases the arms
 * at endTick. The note methods open short activity windows that steer which line bank a remark
 * comes from, and clear drops a player's state.
 */
package com.obdenix.symbiotesunleashed.symbiote.personality;

import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Context-aware symbiote behavior.
 */
public final class SymbiotePersonality {

    /**
     * Holds one RuntimeState per player UUID. tick, the toggle requests and the note methods
     * create entries lazily through computeIfAbsent. Entries are removed only by clear.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new HashMap<>();
    /**
     * Search radius for chests, doors, mobs and armor stands. The block finders use it both as the
     * half-width of the scanned box and as a spherical distance cutoff from the player.
     */
    private static final int INTERACTION_RANGE = 8;
    /**
     * Search radius for sheep, breeding pairs and crops, used in the same two ways as
     * INTERACTION_RANGE.
     */
    private static final int FARM_RANGE = 10;

    private SymbiotePersonality() {
    }

    /**
     * Only switching interaction off can be refused, based on bond; switching it on always
     * succeeds. A refusal returns before persisting or syncing, so the profile stays unchanged on
     * that path. Both successful branches save the profile through SymbioteTracker and sync it to
     * the player.
     */
    public static void requestInteractionToggle(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (player == null || profile == null) {
            return;
        }
        if (profile.interactionEnabled) {
            // Example: with bond 120 the threshold is 0.40, and the request is refused when the
            // value from m_188500_ falls below it.
            double reject = refusalChance(profile.bond);
            if (player.m_217043_().m_188500_() < reject) {
                say(player, pick(player, SymbiotePersonalityLines.REFUSALS));
                return;
            }
            profile.interactionEnabled = false;
            say(player, "Fine. I will stop interacting with the world for now.");
        } else {
            profile.interactionEnabled = true;
            say(player, "Good. I can inspect the world around us again.");
            long now = level.m_46467_();
            // A state created here has jitter 0, but its interaction schedule is overwritten on
            // the next line so an attempt can happen right away.
            RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState(now, 0));
            state.nextInteractionTick = now;
            // The immediate attempt is skipped while another task is still running or when
            // safeForAutonomy fails, and then the normal tick schedule picks it up from now.
            if (state.task == null && safeForAutonomy(player)) {
                tryWorldInteraction(player, level, profile, state, now);
                // If nothing could start, the next try is pushed 20 ticks out, so tick does not
                // rescan every tick while nothing is nearby.
                if (state.task == null) {
                    state.nextInteractionTick = now + 20L;
                }
            }
        }
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Maps bond to a refusal threshold in steps that shrink as bond rises. Example: bond 250 fails
     * the first two checks and passes bond < 400, so 0.18 is returned. Any bond below 100,
     * including negatives, gives 0.62, and 600 or more gives 0.015.
     */
    private static double refusalChance(int bond) {
        if (bond < 100) {
            return 0.62;
        }
        if (bond < 250) {
            return 0.40;
        }
        if (bond < 400) {
            return 0.18;
        }
        if (bond < 600) {
            return 0.06;
        }
        return 0.015;
    }

    /**
     * This and the next two entry points differ only in the HelperToggle they pass to
     * requestHelperToggle.
     */
    public static void requestFarmingToggle(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        requestHelperToggle(player, level, profile, HelperToggle.FARMING);
    }

    public static void requestBreedingToggle(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        requestHelperToggle(player, level, profile, HelperToggle.BREEDING);
    }

    public static void requestCropsToggle(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        requestHelperToggle(player, level, profile, HelperToggle.CROPS);
    }

    /**
     * Flips one of the three helper flags on the profile. Unlike the interaction toggle, here only
     * enabling can be refused and disabling always goes through. The flag is saved and synced
     * before the message is sent and before any immediate attempt, so the stored profile reflects
     * the change even if that attempt finds nothing.
     */
    private static void requestHelperToggle(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                            HelperToggle helper) {
        if (player == null || profile == null) {
            return;
        }
        boolean current = switch (helper) {
            case FARMING -> profile.farmingEnabled;
            case BREEDING -> profile.breedingEnabled;
            case CROPS -> profile.cropsEnabled;
        };
        boolean enabling = !current;

        // The && short-circuits, so no value is drawn from m_217043_() when the helper is being
        // switched off.
        if (enabling && player.m_217043_().m_188500_() < refusalChance(profile.bond)) {
            say(player, pick(player, SymbiotePersonalityLines.REFUSALS));
            return;
        }

        switch (helper) {
            case FARMING -> profile.farmingEnabled = enabling;
            case BREEDING -> profile.breedingEnabled = enabling;
            case CROPS -> profile.cropsEnabled = enabling;
        }
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);

        String message = switch (helper) {
            case FARMING -> enabling ? "Farm things. We do now." : "Farm work stop now.";
            case BREEDING -> enabling ? "Animals need pair. We help." : "No pair animals now.";
            case CROPS -> enabling ? "Plants need work. We do now." : "Plants do own work now.";
        };
        say(player, message);

        // Enabling resets nextFarmTick and makes one attempt limited to this helper through
        // tryRequestedHelperAction. If that starts no task, the next scheduled farm attempt is 20
        // ticks away.
        if (enabling) {
            long now = level.m_46467_();
            RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState(now, 0));
            state.nextFarmTick = now;
            if (state.task == null && safeForAutonomy(player)) {
                tryRequestedHelperAction(player, level, profile, state, now, helper);
                if (state.task == null) {
                    state.nextFarmTick = now + 20L;
                }
            }
        }
    }

    /**
     * Per-tick driver. It does nothing unless the profile's stage isBonded and isDormant is false
     * for now.
     */
    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (player == null || profile == null || !profile.stage.isBonded() || profile.isDormant(now)) {
            return;
        }
        // For a new entry, the jitter from m_188503_(200) offsets the first scheduled times so
        // that players do not all act on the same tick.
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id ->
                new RuntimeState(now, player.m_217043_().m_188503_(200)));

        // A running task is advanced first. If it finishes this tick, state.task becomes null and
        // a new task may start in the same tick.
        if (state.task != null) {
            tickTask(player, level, profile, state, now);
        }

        // Farm work is checked before world interaction. If it starts a task, the interaction
        // check below sees state.task set and is skipped this tick.
        if (state.task == null && (profile.farmingEnabled || profile.cropsEnabled || profile.breedingEnabled)
                && now >= state.nextFarmTick && safeForAutonomy(player)) {
            // The next attempt is scheduled before trying, so a failed search still waits.
            // Example: at tick 1000 with a draw of 30 from m_188503_(121), the next try is at
            // 1110.
            state.nextFarmTick = now + 80L + player.m_217043_().m_188503_(121);
            tryFarmAction(player, level, profile, state, now);
        }

        if (state.task == null && profile.interactionEnabled && now >= state.nextInteractionTick && safeForAutonomy(player)) {
            state.nextInteractionTick = now + 360L + player.m_217043_().m_188503_(721);
            tryWorldInteraction(player, level, profile, state, now);
        }

        // Remarks do not depend on tasks and can be sent while a task is running.
        if (now >= state.nextCommentTick) {
            state.nextCommentTick = now + 500L + player.m_217043_().m_188503_(1301);
            contextualComment(player, level, profile, state, now);
        }
    }

    /**
     * Checked before every autonomous start, both in tick and in the immediate attempts after a
     * toggle is enabled. A task that is already running is not stopped by this check.
     */
    private static boolean safeForAutonomy(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && player.f_20916_ <= 0;
    }

    /**
     * Tries at most one world interaction. When the m_188501_ draw is below 0.12, farm-style tasks
     * are tried first whatever the helper toggles say. If none of those starts, the four
     * interaction kinds are tried in shuffled order and the first to start a task ends the call.
     * Chest and mob tasks use 1 + m_188503_(2) arms, and door and armor stand tasks use one arm.
     */
    private static void tryWorldInteraction(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                            RuntimeState state, long now) {
        if (player.m_217043_().m_188501_() < 0.12F && tryRareFarmInteraction(player, level, profile, state, now)) {
            return;
        }
        // Copied into an ArrayList because Collections.shuffle needs a mutable list and List.of is
        // immutable.
        List<Integer> choices = new ArrayList<>(List.of(0, 1, 2, 3));
        // The shuffle uses a Random seeded from the player's m_188505_, so the order follows that
        // player's generator.
        Collections.shuffle(choices, new Random(player.m_217043_().m_188505_()));
        for (Integer action : choices) {
            switch (action) {
                case 0 -> {
                    BlockPos container = findContainer(level, player.m_20183_(), INTERACTION_RANGE, player);
                    if (container != null && startBlockTask(player, level, profile, state, TaskKind.CHEST,
                            container, now, 1 + player.m_217043_().m_188503_(2), 55)) {
                        return;
                    }
                }
                case 1 -> {
                    LivingEntity target = findInterestingMob(level, player, INTERACTION_RANGE);
                    if (target != null && startEntityTask(player, level, profile, state, TaskKind.MOB_INSPECT,
                            target, now, 1 + player.m_217043_().m_188503_(2), 65)) {
                        return;
                    }
                }
                case 2 -> {
                    BlockPos door = findDoor(level, player.m_20183_(), INTERACTION_RANGE, player);
                    if (door != null && startBlockTask(player, level, profile, state, TaskKind.DOOR, door, now, 1, 45)) {
                        return;
                    }
                }
                case 3 -> {
                    ArmorStand stand = nearestArmorStand(level, player, INTERACTION_RANGE);
                    if (stand != null && startEntityTask(player, level, profile, state, TaskKind.ARMOR_STAND,
                            stand, now, 1, 50)) {
                        return;
                    }
                }
                // The list holds only 0 to 3, so this branch is never reached.
                default -> {
                }
            }
        }
    }

    /**
     * Tries all four farm kinds in shuffled order, ignoring the profile's helper flags, and
     * returns whether a task started. Each kind that finds nothing or gets no arms falls through
     * to the next.
     */
    private static boolean tryRareFarmInteraction(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                                  RuntimeState state, long now) {
        List<TaskKind> choices = new ArrayList<>(List.of(TaskKind.HARVEST, TaskKind.BONEMEAL, TaskKind.BREED, TaskKind.SHEAR));
        Collections.shuffle(choices, new Random(player.m_217043_().m_188505_()));
        for (TaskKind choice : choices) {
            if (choice == TaskKind.SHEAR) {
                Sheep sheep = nearestShearableSheep(level, player, FARM_RANGE);
                if (sheep != null && startEntityTask(player, level, profile, state, choice, sheep, now, 1, 48)) {
                    return true;
                }
                continue;
            }
            if (choice == TaskKind.BREED) {
                Animal[] pair = findBreedPair(level, player, FARM_RANGE);
                if (pair != null && startBreedTask(player, level, profile, state, pair[0], pair[1], now)) {
                    return true;
                }
                continue;
            }
            // Only HARVEST and BONEMEAL reach this line. HARVEST searches for mature crops only,
            // and BONEMEAL searches for any BonemealableBlock.
            BlockPos crop = findCrop(level, player.m_20183_(), FARM_RANGE, player, choice == TaskKind.HARVEST);
            if (crop != null && startBlockTask(player, level, profile, state, choice, crop, now, 1, 48)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the candidates from the enabled helpers: farming adds SHEAR, crops adds HARVEST and
     * BONEMEAL, and breeding adds BREED. It then tries them in shuffled order until one starts a
     * task. tick calls this only when at least one helper is on, so the list is never empty there.
     */
    private static void tryFarmAction(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                      RuntimeState state, long now) {
        List<TaskKind> choices = new ArrayList<>();
        if (profile.farmingEnabled) {
            choices.add(TaskKind.SHEAR);
        }
        if (profile.cropsEnabled) {
            choices.add(TaskKind.HARVEST);
            choices.add(TaskKind.BONEMEAL);
        }
        if (profile.breedingEnabled) {
            choices.add(TaskKind.BREED);
        }
        Collections.shuffle(choices, new Random(player.m_217043_().m_188505_()));
        for (TaskKind choice : choices) {
            if (choice == TaskKind.SHEAR) {
                Sheep sheep = nearestShearableSheep(level, player, FARM_RANGE);
                if (sheep != null && startEntityTask(player, level, profile, state, choice, sheep, now, 1, 48)) {
                    return;
                }
                continue;
            }
            if (choice == TaskKind.BREED) {
                Animal[] pair = findBreedPair(level, player, FARM_RANGE);
                if (pair != null && startBreedTask(player, level, profile, state, pair[0], pair[1], now)) {
                    return;
                }
                continue;
            }
            BlockPos crop = findCrop(level, player.m_20183_(), FARM_RANGE, player, choice == TaskKind.HARVEST);
            if (crop != null && startBlockTask(player, level, profile, state, choice, crop, now, 1, 48)) {
                return;
            }
        }
    }

    /**
     * Makes a single attempt for the helper that was just enabled and ignores whether a task
     * actually starts. The caller checks state.task afterward to decide on the 20-tick retry.
     */
    private static void tryRequestedHelperAction(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                                 RuntimeState state, long now, HelperToggle helper) {
        switch (helper) {
            case FARMING -> {
                Sheep sheep = nearestShearableSheep(level, player, FARM_RANGE);
                if (sheep != null) {
                    startEntityTask(player, level, profile, state, TaskKind.SHEAR, sheep, now, 1, 48);
                }
            }
            case BREEDING -> {
                Animal[] pair = findBreedPair(level, player, FARM_RANGE);
                if (pair != null) {
                    startBreedTask(player, level, profile, state, pair[0], pair[1], now);
                }
            }
            case CROPS -> {
                BlockPos crop = findCrop(level, player.m_20183_(), FARM_RANGE, player, true);
                if (crop != null) {
                    startBlockTask(player, level, profile, state, TaskKind.HARVEST, crop, now, 1, 48);
                    // Once a mature crop is found, this returns even if startBlockTask got no
                    // arms, so bonemeal is not tried on that call.
                    return;
                }
                crop = findCrop(level, player.m_20183_(), FARM_RANGE, player, false);
                if (crop != null) {
                    startBlockTask(player, level, profile, state, TaskKind.BONEMEAL, crop, now, 1, 48);
                }
            }
        }
    }

    /**
     * Aims arms at the point that Vec3.m_82512_ gives for pos. The arms are requested for
     * totalTicks + 16 so that they outlive the task, which ends at totalTicks. If no arms are
     * returned, no task is recorded and false tells the caller to try the next option. Example: a
     * door task started at tick 1000 with totalTicks 45 executes at 1022, ends at 1045, and asks
     * for 61-tick arms.
     */
    private static boolean startBlockTask(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                          RuntimeState state, TaskKind kind, BlockPos pos, long now,
                                          int armCount, int totalTicks) {
        Vec3 target = Vec3.m_82512_(pos);
        java.util.List<TendrilFxEntity> arms = TendrilMantle.beginPersonalityPrimaryJobs(
                player, level, profile, target, armCount, totalTicks + 16);
        if (arms.isEmpty()) {
            return false;
        }
        state.task = new PendingTask(kind, now, now + 22L, now + totalTicks,
                pos.m_7949_(), -1, -1, target, ids(arms));
        // The chest is opened at start and closed again by tickTask at endTick, and that close is
        // the only one in this code.
        if (kind == TaskKind.CHEST) {
            setChestOpen(level, pos, player, true);
        }
        return true;
    }

    /**
     * Aims arms at the center of the target's m_20191_ box and binds each arm to the target id.
     * originalTarget records the target's m_20182_ position at start, and MOB_INSPECT later hovers
     * the mob above that point and puts it back there.
     */
    private static boolean startEntityTask(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                           RuntimeState state, TaskKind kind, LivingEntity target, long now,
                                           int armCount, int totalTicks) {
        Vec3 point = target.m_20191_().m_82399_();
        java.util.List<TendrilFxEntity> arms = TendrilMantle.beginPersonalityPrimaryJobs(
                player, level, profile, point, armCount, totalTicks + 16);
        if (arms.isEmpty()) {
            return false;
        }
        for (TendrilFxEntity arm : arms) {
            arm.setTargetId(target.m_19879_());
        }
        state.task = new PendingTask(kind, now, now + 22L, now + totalTicks,
                null, target.m_19879_(), -1, target.m_20182_(), ids(arms));
        return true;
    }

    /**
     * Aims two 70-tick arms at the midpoint of the two animals, raised by 0.7. Example: animals at
     * (0, 64, 0) and (2, 64, 4) give (1, 64.7, 2). The task executes 24 ticks after start and ends
     * after 60, which is before the arms' 70.
     */
    private static boolean startBreedTask(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                          RuntimeState state, Animal first, Animal second, long now) {
        Vec3 midpoint = first.m_20182_().m_82549_(second.m_20182_()).m_82490_(0.5).m_82520_(0.0, 0.7, 0.0);
        java.util.List<TendrilFxEntity> arms = TendrilMantle.beginPersonalityPrimaryJobs(
                player, level, profile, midpoint, 2, 70);
        if (arms.isEmpty()) {
            return false;
        }
        state.task = new PendingTask(TaskKind.BREED, now, now + 24L, now + 60L,
                null, first.m_19879_(), second.m_19879_(), midpoint, ids(arms));
        return true;
    }

    /**
     * Stores entity ids rather than references. Each tick they are resolved again through m_6815_,
     * and any that no longer resolve to a TendrilFxEntity are skipped.
     */
    private static List<Integer> ids(List<TendrilFxEntity> arms) {
        List<Integer> ids = new ArrayList<>(arms.size());
        for (TendrilFxEntity arm : arms) {
            ids.add(arm.m_19879_());
        }
        return ids;
    }

    /**
     * Advances the pending task by one tick in this order: abort check for MOB_INSPECT, re-aim the
     * arms, run the effect once, hold a lifted mob, then clean up at endTick.
     */
    private static void tickTask(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                 RuntimeState state, long now) {
        PendingTask task = state.task;
        if (task == null) {
            return;
        }
        // Block tasks store entityId -1, so primary is null for them. It is also null when the id
        // no longer resolves in this level.
        Entity primary = task.entityId >= 0 ? level.m_6815_(task.entityId) : null;
        if (task.kind == TaskKind.MOB_INSPECT) {
            // A MOB_INSPECT target that is gone, fails m_6084_ or can no longer be reached by
            // TendrilPathing cancels the task early. If the mob had already been lifted, it is set
            // back at originalTarget with its motion zeroed and f_19789_ reset before the arms are
            // released.
            if (!(primary instanceof LivingEntity living) || !living.m_6084_()
                    || !TendrilPathing.canReach(player, living)) {
                if (task.executed && primary instanceof LivingEntity living && living.m_6084_()) {
                    Vec3 down = task.originalTarget;
                    living.m_6021_(down.f_82479_, down.f_82480_, down.f_82481_);
                    living.m_20256_(Vec3.f_82478_);
                    living.f_19789_ = 0.0F;
                }
                for (int id : task.armIds) {
                    Entity e = level.m_6815_(id);
                    if (e instanceof TendrilFxEntity arm) {
                        TendrilMantle.endJob(level, arm);
                    }
                }
                state.task = null;
                return;
            }
        }
        // The arms follow the block center for block tasks and the primary entity's box center for
        // entity tasks. For BREED the primary is the first animal, so the arms move from the
        // midpoint onto that animal. The stored point is used only when the entity can no longer
        // be found.
        Vec3 liveTarget = task.blockPos != null ? Vec3.m_82512_(task.blockPos)
                : primary != null ? primary.m_20191_().m_82399_() : task.originalTarget;
        for (int id : task.armIds) {
            Entity e = level.m_6815_(id);
            // Arms that report m_213877_ are left alone here, but they are still passed to endJob
            // at the end.
            if (e instanceof TendrilFxEntity arm && !arm.m_213877_()) {
                arm.setTargetPos(liveTarget);
                if (primary != null) {
                    arm.setTargetId(primary.m_19879_());
                }
            }
        }

        // The executed flag guarantees that the effect runs once, on the first tick at or after
        // executeTick.
        if (!task.executed && now >= task.executeTick) {
            executeTask(player, level, profile, task);
            task.executed = true;
        }

        // Hold the inspected mob in the air until shortly before the task ends.
        if (task.kind == TaskKind.MOB_INSPECT && task.executed
                && primary instanceof LivingEntity living && living.m_6084_() && now < task.endTick - 8L) {
            // Each tick the mob's motion is zeroed and it is set 1.15 above its starting point.
            // Example: with a 65-tick inspect started at 1000, the mob hovers from tick 1022
            // through 1056, because the condition is now < 1057, and is put down at 1065.
            Vec3 hover = task.originalTarget.m_82520_(0.0, 1.15, 0.0);
            living.m_20256_(Vec3.f_82478_);
            living.m_6021_(hover.f_82479_, hover.f_82480_, hover.f_82481_);
            living.f_19789_ = 0.0F;
        }

        // Cleanup at endTick closes a chest, puts a held mob back at its start point, ends every
        // arm job that still resolves and frees the slot for the next task.
        if (now >= task.endTick) {
            if (task.kind == TaskKind.CHEST && task.blockPos != null) {
                setChestOpen(level, task.blockPos, player, false);
            }
            if (task.kind == TaskKind.MOB_INSPECT && primary instanceof LivingEntity living && living.m_6084_()) {
                Vec3 down = task.originalTarget;
                living.m_6021_(down.f_82479_, down.f_82480_, down.f_82481_);
                living.m_20256_(Vec3.f_82478_);
                living.f_19789_ = 0.0F;
            }
            for (int id : task.armIds) {
                Entity e = level.m_6815_(id);
                if (e instanceof TendrilFxEntity arm) {
                    TendrilMantle.endJob(level, arm);
                }
            }
            state.task = null;
        }
    }

    /**
     * Applies a task's one-time effect. For MOB_INSPECT this is only a remark, because the lifting
     * is done in tickTask. Each handler checks the world again, since it may have changed since
     * the task started.
     */
    private static void executeTask(ServerPlayer player, ServerLevel level, SymbioteProfile profile, PendingTask task) {
        switch (task.kind) {
            case CHEST -> inspectChest(player, level, task.blockPos);
            case DOOR -> toggleDoor(player, level, task.blockPos);
            case ARMOR_STAND -> poseArmorStand(player, level, task.entityId);
            case MOB_INSPECT -> say(player, player.m_217043_().m_188499_()
                    ? "Interesting. This one strange."
                    : "This one fascinating. We look closer.");
            case HARVEST -> harvestCrop(player, level, task.blockPos);
            case BONEMEAL -> bonemealCrop(player, level, task.blockPos);
            case BREED -> breedAnimals(player, level, task.entityId, task.secondEntityId);
            case SHEAR -> shearSheep(player, level, task.entityId);
        }
    }

    /**
     * Calls m_5856_ or m_5785_ with the player on the container at pos. If the block entity there
     * is not a Container, nothing happens.
     */
    private static void setChestOpen(ServerLevel level, BlockPos pos, ServerPlayer player, boolean open) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof Container container) {
            if (open) {
                container.m_5856_(player);
            } else {
                container.m_5785_(player);
            }
        }
    }

    /**
     * Takes at most one item, and only when the m_188501_ draw is below 0.25. Otherwise it may
     * just remark about the chest. A non-empty slot is picked at random, and a one-item stack made
     * from it is offered to ApexInventory.insert. The chest's stack is reduced only when nothing
     * is left over, so a full store leaves the chest unchanged.
     */
    private static void inspectChest(ServerPlayer player, ServerLevel level, @Nullable BlockPos pos) {
        if (pos == null) {
            return;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof Container container)) {
            return;
        }
        if (player.m_217043_().m_188501_() >= 0.25F) {
            if (player.m_217043_().m_188499_()) {
                say(player, "The chest has useful items, but I will leave them alone this time.");
            }
            return;
        }
        List<Integer> slots = new ArrayList<>();
        // Collects only the slots whose stack fails m_41619_, so the random pick below always
        // lands on an occupied slot.
        for (int i = 0; i < container.m_6643_(); i++) {
            if (!container.m_8020_(i).m_41619_()) {
                slots.add(i);
            }
        }
        if (slots.isEmpty()) {
            say(player, "The chest is empty. That is disappointing.");
            return;
        }
        int slot = slots.get(player.m_217043_().m_188503_(slots.size()));
        ItemStack source = container.m_8020_(slot);
        ItemStack one = source.m_41777_();
        one.m_41764_(1);
        ItemStack remainder = ApexInventory.insert(player, one);
        if (remainder.m_41619_()) {
            source.m_41774_(1);
            // When taking one item leaves the source passing m_41619_, the slot is set to
            // ItemStack.f_41583_.
            if (source.m_41619_()) {
                container.m_6836_(slot, ItemStack.f_41583_);
            }
            // m_6596_ is called on the container, and the player's inventory is synced, only when
            // an item actually moved.
            container.m_6596_();
            ApexNetwork.syncInventory(player);
            say(player, "This " + one.m_41786_().getString() + " belongs to us now.");
        } else {
            say(player, "My storage is full. I cannot carry anything else.");
        }
    }

    /**
     * Flips the door's f_61446_ property through m_153165_. It does nothing when the block is no
     * longer a DoorBlock or lacks that property. The remark is based on the state before the flip.
     */
    private static void toggleDoor(ServerPlayer player, ServerLevel level, @Nullable BlockPos pos) {
        if (pos == null) {
            return;
        }
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof DoorBlock door) || !state.m_61138_(BlockStateProperties.f_61446_)) {
            return;
        }
        boolean open = state.m_61143_(BlockStateProperties.f_61446_);
        door.m_153165_(player, level, state, pos, !open);
        say(player, open ? "Door closed. Better? Maybe." : "Door open. We wanted know behind it.");
    }

    /**
     * Gives the stand six new Rotations. Each component is a negative base plus a draw from
     * m_188501_ times twice that base's size. Example: -20 + d * 40 is 0 when d is 0.5. The two
     * pairs with matching ranges use separate draws, so they still differ.
     */
    private static void poseArmorStand(ServerPlayer player, ServerLevel level, int id) {
        Entity e = level.m_6815_(id);
        if (!(e instanceof ArmorStand stand)) {
            return;
        }
        float x = -20.0F + player.m_217043_().m_188501_() * 40.0F;
        float y = -45.0F + player.m_217043_().m_188501_() * 90.0F;
        float z = -15.0F + player.m_217043_().m_188501_() * 30.0F;
        stand.m_31597_(new Rotations(x, y, z));
        stand.m_31616_(new Rotations(-8.0F + player.m_217043_().m_188501_() * 16.0F,
                -15.0F + player.m_217043_().m_188501_() * 30.0F,
                -8.0F + player.m_217043_().m_188501_() * 16.0F));
        stand.m_31623_(new Rotations(-65.0F + player.m_217043_().m_188501_() * 130.0F,
                -25.0F + player.m_217043_().m_188501_() * 50.0F,
                -35.0F + player.m_217043_().m_188501_() * 70.0F));
        stand.m_31628_(new Rotations(-65.0F + player.m_217043_().m_188501_() * 130.0F,
                -25.0F + player.m_217043_().m_188501_() * 50.0F,
                -35.0F + player.m_217043_().m_188501_() * 70.0F));
        stand.m_31639_(new Rotations(-25.0F + player.m_217043_().m_188501_() * 50.0F,
                -12.0F + player.m_217043_().m_188501_() * 24.0F,
                -12.0F + player.m_217043_().m_188501_() * 24.0F));
        stand.m_31651_(new Rotations(-25.0F + player.m_217043_().m_188501_() * 50.0F,
                -12.0F + player.m_217043_().m_188501_() * 24.0F,
                -12.0F + player.m_217043_().m_188501_() * 24.0F));
        say(player, "That armor stand needs a better pose. I will fix it.");
    }

    /**
     * Runs only on a CropBlock that still passes m_52307_. The block is removed with m_46953_(pos,
     * true, player), then crop.m_49966_() is placed at the same position with flag 3.
     */
    private static void harvestCrop(ServerPlayer player, ServerLevel level, @Nullable BlockPos pos) {
        if (pos == null) {
            return;
        }
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof CropBlock crop) || !crop.m_52307_(state)) {
            return;
        }
        level.m_46953_(pos, true, player);
        level.m_7731_(pos, crop.m_49966_(), 3);
        say(player, "That crop is ready. I will harvest it for us.");
    }

    /**
     * Needs both m_7370_ and m_214167_ to pass before m_214148_ is applied, using the level's
     * f_46441_. When m_214167_ fails, nothing is said.
     */
    private static void bonemealCrop(ServerPlayer player, ServerLevel level, @Nullable BlockPos pos) {
        if (pos == null) {
            return;
        }
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof BonemealableBlock growable)) {
            return;
        }
        if (!growable.m_7370_(level, pos, state, false)) {
            return;
        }
        if (growable.m_214167_(level, level.f_46441_, pos, state)) {
            growable.m_214148_(level, level.f_46441_, pos, state);
            say(player, "The plant is growing faster now. I am getting good at this.");
        }
    }

    /**
     * Both ids must still resolve to Animals that pass m_6084_. If either fails, neither animal is
     * changed.
     */
    private static void breedAnimals(ServerPlayer player, ServerLevel level, int firstId, int secondId) {
        Entity a = level.m_6815_(firstId);
        Entity b = level.m_6815_(secondId);
        if (!(a instanceof Animal first) || !(b instanceof Animal second) || !first.m_6084_() || !second.m_6084_()) {
            return;
        }
        first.m_27595_(player);
        second.m_27595_(player);
        say(player, "Those animals need partners. I can bring them together.");
    }

    /**
     * The sheep must still pass m_6220_ at execute time. Otherwise the task ends without any
     * effect.
     */
    private static void shearSheep(ServerPlayer player, ServerLevel level, int entityId) {
        Entity e = level.m_6815_(entityId);
        if (!(e instanceof Sheep sheep) || !sheep.m_6220_()) {
            return;
        }
        sheep.m_5851_(SoundSource.PLAYERS);
        say(player, "That sheep has enough wool. I will shear it.");
    }

    /**
     * Scans a box that reaches range blocks in x and z and 3 in y around center, which for range 8
     * is 17 by 7 by 17 positions. Positions farther than range from the player are skipped. Any
     * Container block entity with m_6643_() above zero qualifies, and one is returned at random,
     * or null if none does.
     */
    @Nullable
    private static BlockPos findContainer(ServerLevel level, BlockPos center, int range, ServerPlayer player) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-range, -3, -range), center.m_7918_(range, 3, range))) {
            // Squared distances are compared, so with range 8 a block center more than 8 blocks
            // away (squared distance above 64) is skipped.
            if (player.m_20182_().m_82557_(Vec3.m_82512_(p)) > range * range) {
                continue;
            }
            BlockEntity be = level.m_7702_(p);
            if (be instanceof Container c && c.m_6643_() > 0) {
                found.add(p.m_7949_());
            }
        }
        return found.isEmpty() ? null : found.get(player.m_217043_().m_188503_(found.size()));
    }

    @Nullable
    private static BlockPos findDoor(ServerLevel level, BlockPos center, int range, ServerPlayer player) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-range, -2, -range), center.m_7918_(range, 2, range))) {
            if (player.m_20182_().m_82557_(Vec3.m_82512_(p)) > range * range) {
                continue;
            }
            if (level.m_8055_(p).m_60734_() instanceof DoorBlock) {
                found.add(p.m_7949_());
            }
        }
        return found.isEmpty() ? null : found.get(player.m_217043_().m_188503_(found.size()));
    }

    @Nullable
    private static BlockPos findCrop(ServerLevel level, BlockPos center, int range,
                                     ServerPlayer player, boolean matureOnly) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-range, -2, -range), center.m_7918_(range, 2, range))) {
            if (player.m_20182_().m_82557_(Vec3.m_82512_(p)) > range * range) {
                continue;
            }
            BlockState state = level.m_8055_(p);
            if (matureOnly) {
                if (state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state)) {
                    found.add(p.m_7949_());
                }
            } else if (state.m_60734_() instanceof BonemealableBlock) {
                found.add(p.m_7949_());
            }
        }
        return found.isEmpty() ? null : found.get(player.m_217043_().m_188503_(found.size()));
    }

    @Nullable
    private static LivingEntity findInterestingMob(ServerLevel level, ServerPlayer player, double range) {
        range = Math.min(10.0, range);
        List<LivingEntity> mobs = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(range),
                e -> e != player && e.m_6084_()
                        && !(e instanceof ServerPlayer)
                        && !(e instanceof Enemy)
                        && !(e instanceof ArmorStand)
                        && TendrilPathing.canReach(player, e));
        if (mobs.isEmpty()) {
            return null;
        }
        Collections.shuffle(mobs, new Random(player.m_217043_().m_188505_()));
        return mobs.get(0);
    }

    @Nullable
    private static ArmorStand nearestArmorStand(ServerLevel level, ServerPlayer player, double range) {
        List<ArmorStand> stands = level.m_6443_(ArmorStand.class,
                player.m_20191_().m_82400_(range), Entity::m_6084_);
        return stands.isEmpty() ? null : stands.get(player.m_217043_().m_188503_(stands.size()));
    }

    @Nullable
    private static Sheep nearestShearableSheep(ServerLevel level, ServerPlayer player, double range) {
        List<Sheep> sheep = level.m_6443_(Sheep.class,
                player.m_20191_().m_82400_(range), s -> s.m_6084_() && s.m_6220_());
        return sheep.isEmpty() ? null : sheep.get(player.m_217043_().m_188503_(sheep.size()));
    }

    @Nullable
    private static Animal[] findBreedPair(ServerLevel level, ServerPlayer player, double range) {
        List<Animal> animals = level.m_6443_(Animal.class,
                player.m_20191_().m_82400_(range),
                a -> a.m_6084_() && a.m_146764_() == 0 && !a.m_27593_());
        Collections.shuffle(animals, new Random(player.m_217043_().m_188505_()));
        for (int i = 0; i < animals.size(); i++) {
            for (int j = i + 1; j < animals.size(); j++) {
                if (animals.get(i).getClass() == animals.get(j).getClass()) {
                    return new Animal[]{animals.get(i), animals.get(j)};
                }
            }
        }
        return null;
    }

    /**
     * Sends one random line from the bank that chooseContextBank picks for the current situation.
     */
    private static void contextualComment(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                          RuntimeState state, long now) {
        String[] bank = chooseContextBank(player, level, profile, state, now);
        say(player, pick(player, bank));
    }

    /**
     * Returns the first bank whose condition holds, in a fixed priority order. The recent activity
     * windows come first, in this order: achievement, crafting, combat, mining, loot. Next is a
     * 0.18 chance of farm talk when any helper is on, then the level checks against Level.f_46429_
     * and Level.f_46430_, then health, hunger, water, rain, height, sprinting and m_46462_.
     * Villagers within 14 blocks give VILLAGE, and GENERIC is the fallback.
     */
    private static String[] chooseContextBank(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                              RuntimeState state, long now) {
        if (state.achievementUntil > now) {
            return SymbiotePersonalityLines.ACHIEVEMENT;
        }
        if (state.craftingUntil > now) {
            return SymbiotePersonalityLines.CRAFTING;
        }
        if (state.combatUntil > now) {
            return SymbiotePersonalityLines.COMBAT;
        }
        if (state.miningUntil > now) {
            return SymbiotePersonalityLines.MINING;
        }
        if (state.lootUntil > now) {
            return SymbiotePersonalityLines.LOOT;
        }
        if ((profile.farmingEnabled || profile.cropsEnabled || profile.breedingEnabled)
                && player.m_217043_().m_188501_() < 0.18F) {
            return SymbiotePersonalityLines.FARM;
        }
        if (level.m_46472_() == Level.f_46429_) {
            return SymbiotePersonalityLines.NETHER;
        }
        if (level.m_46472_() == Level.f_46430_) {
            return SymbiotePersonalityLines.END;
        }
        // Example: with m_21233_() at 20, the health bank is chosen once m_21223_() reaches 7 or
        // less.
        if (player.m_21223_() <= player.m_21233_() * 0.35F) {
            return SymbiotePersonalityLines.LOW_HEALTH;
        }
        // Triggers on either the profile's own hunger at 25 or below, or the player's
        // m_36324_().m_38702_() at 6 or below.
        if (profile.hunger <= 25 || player.m_36324_().m_38702_() <= 6) {
            return SymbiotePersonalityLines.LOW_HUNGER;
        }
        if (player.m_20069_()) {
            return SymbiotePersonalityLines.WATER;
        }
        if (level.m_46758_(player.m_20183_())) {
            return SymbiotePersonalityLines.RAIN;
        }
        // Height bands use m_20186_(), below 32 or above 150. Positions in between fall through to
        // the remaining checks.
        if (player.m_20186_() < 32.0) {
            return SymbiotePersonalityLines.UNDERGROUND;
        }
        if (player.m_20186_() > 150.0) {
            return SymbiotePersonalityLines.HIGH;
        }
        if (player.m_20142_()) {
            return SymbiotePersonalityLines.SPRINT;
        }
        if (level.m_46462_()) {
            return SymbiotePersonalityLines.NIGHT;
        }
        List<Villager> villagers = level.m_6443_(Villager.class,
                player.m_20191_().m_82400_(14.0), Entity::m_6084_);
        return villagers.isEmpty() ? SymbiotePersonalityLines.GENERIC : SymbiotePersonalityLines.VILLAGE;
    }

    /**
     * Opens a 240-tick mining window that steers remarks. Example: a call at tick 1000 sets
     * miningUntil to 1240. An immediate line needs both the shared nextActivitySpeech cooldown to
     * have passed and m_188503_(14) to return 0.
     */
    public static void noteMining(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState(now, 0));
        state.miningUntil = now + 240L;
        // nextActivitySpeech is shared by mining, combat, loot and crafting, so a line for any one
        // of them delays lines for the rest.
        if (now >= state.nextActivitySpeech && player.m_217043_().m_188503_(14) == 0) {
            say(player, pick(player, SymbiotePersonalityLines.MINING));
            state.nextActivitySpeech = now + 240L + player.m_217043_().m_188503_(241);
        }
    }

    /**
     * Same pattern as noteMining, but the chance check is m_188503_(7), and the cooldown after
     * speaking is 200 ticks plus a m_188503_(201) draw.
     */
    public static void noteCombat(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState(now, 0));
        state.combatUntil = now + 240L;
        if (now >= state.nextActivitySpeech && player.m_217043_().m_188503_(7) == 0) {
            say(player, pick(player, SymbiotePersonalityLines.COMBAT));
            state.nextActivitySpeech = now + 200L + player.m_217043_().m_188503_(201);
        }
    }

    /**
     * Same pattern as noteMining, with a m_188503_(10) check.
     */
    public static void noteLoot(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState(now, 0));
        state.lootUntil = now + 240L;
        if (now >= state.nextActivitySpeech && player.m_217043_().m_188503_(10) == 0) {
            say(player, pick(player, SymbiotePersonalityLines.LOOT));
            state.nextActivitySpeech = now + 240L + player.m_217043_().m_188503_(241);
        }
    }

    /**
     * Opens a longer 400-tick window, ignores nextActivitySpeech and does not update it. It speaks
     * when the m_188501_ draw is below 0.70.
     */
    public static void noteAchievement(ServerPlayer player) {
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(),
                id -> new RuntimeState(player.m_284548_().m_46467_(), 0));
        state.achievementUntil = player.m_284548_().m_46467_() + 400L;
        if (player.m_217043_().m_188501_() < 0.70F) {
            say(player, pick(player, SymbiotePersonalityLines.ACHIEVEMENT));
        }
    }

    /**
     * Same pattern as noteMining, with a m_188503_(6) check.
     */
    public static void noteCrafting(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState(now, 0));
        state.craftingUntil = now + 240L;
        if (now >= state.nextActivitySpeech && player.m_217043_().m_188503_(6) == 0) {
            say(player, pick(player, SymbiotePersonalityLines.CRAFTING));
            state.nextActivitySpeech = now + 240L + player.m_217043_().m_188503_(241);
        }
    }

    /**
     * Discards the player's schedules, windows and pending task. Any arms of a pending task are
     * not ended here.
     */
    public static void clear(UUID playerId) {
        RUNTIME.remove(playerId);
    }

    /**
     * Picks a line by an index drawn with m_188503_(lines.length).
     */
    private static String pick(ServerPlayer player, String[] lines) {
        return lines[player.m_217043_().m_188503_(lines.length)];
    }

    /**
     * Every remark in this class goes through ModNetwork.sendGuiMessage.
     */
    private static void say(ServerPlayer player, String line) {
        ModNetwork.sendGuiMessage(player, line);
    }

    /**
     * The first four kinds come from world interaction and the last four from farm work.
     * executeTask's switch handles all eight.
     */
    private enum TaskKind {
        CHEST,
        DOOR,
        ARMOR_STAND,
        MOB_INSPECT,
        HARVEST,
        BONEMEAL,
        BREED,
        SHEAR
    }

    /**
     * Each value maps to one of the profile's farmingEnabled, breedingEnabled and cropsEnabled
     * flags.
     */
    private enum HelperToggle {
        FARMING,
        BREEDING,
        CROPS
    }

    /**
     * Per-player schedule. Fields named next hold the tick of the next allowed attempt, and fields
     * named Until hold the end tick of an activity window. At most one task is pending at a time.
     */
    private static final class RuntimeState {
        long nextInteractionTick;
        long nextFarmTick;
        long nextCommentTick;
        long miningUntil;
        long combatUntil;
        long lootUntil;
        long craftingUntil;
        long achievementUntil;
        long nextActivitySpeech;
        @Nullable
        PendingTask task;

        /**
         * Example: now 1000 with jitter 150 schedules interaction at 1390, farming at 1075 + 100 =
         * 1175 and the first remark at 1510. The activity fields start at 0, so no window is open
         * and an activity line may be spoken at once.
         */
        RuntimeState(long now, int jitter) {
            this.nextInteractionTick = now + 240L + jitter;
            this.nextFarmTick = now + 100L + jitter / 2L;
            this.nextCommentTick = now + 360L + jitter;
        }
    }

    /**
     * Only executed changes after construction.
     */
    private static final class PendingTask {
        final TaskKind kind;
        final long startTick;
        final long executeTick;
        final long endTick;
        @Nullable
        final BlockPos blockPos;
        /**
         * -1 means no entity. Block tasks set both ids to -1, and only BREED sets secondEntityId.
         */
        final int entityId;
        final int secondEntityId;
        /**
         * The start point of the task: the block center, the entity's m_20182_ position, or the
         * breeding midpoint. MOB_INSPECT hovers the mob above it and returns the mob to it, and
         * arms fall back to it when the entity is gone.
         */
        final Vec3 originalTarget;
        final java.util.List<Integer> armIds;
        /**
         * Set by tickTask once executeTask has run, and used to decide whether a cancelled inspect
         * must put its mob back.
         */
        boolean executed;

        PendingTask(TaskKind kind, long startTick, long executeTick, long endTick,
                    @Nullable BlockPos blockPos, int entityId, int secondEntityId,
                    Vec3 originalTarget, java.util.List<Integer> armIds) {
            this.kind = kind;
            this.startTick = startTick;
            this.executeTick = executeTick;
            this.endTick = endTick;
            this.blockPos = blockPos;
            this.entityId = entityId;
            this.secondEntityId = secondEntityId;
            this.originalTarget = originalTarget;
            this.armIds = armIds;
        }
    }
}
