/*
 * Runs a bonded symbiote's passive helper behaviours on the server: arm counts, fall catching,
 * swim assist, door handling, pushing back threats from behind, feeding, torch placement,
 * emergency regeneration, chest deposits and fetching build material. The toggle methods flip
 * profile.helperEnabled, prepare the player's RuntimeState in RUNTIME and set up helper arms
 * through TendrilMantle, then persist and sync the profile. tick is then called per player and
 * fans out to the private tick* behaviours at config-driven intervals. The hooks onPlayerAttack
 * and onBlockPlaced write to the same RuntimeState, so cooldowns, build streaks, placed-block
 * history and the pending chest close are shared by every path.
 */
package com.obdenix.symbiotesunleashed.symbiote.helper;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.ClimbingState;
import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleAutonomy;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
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

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side passive helper behaviours for bonded symbiotes, driven by the
 * per-player helperEnabled toggle.
 */
public final class SymbioteHelper {
    private SymbioteHelper() {}

    /**
     * Picks how many helper arms to keep: fixed counts for three named variants, 5 for any
     * PREDATOR phenotype, otherwise 1 or 2 depending on m_188499_(). The named variants are tested
     * before the phenotype, so they keep their fixed count whatever phenotype they report. A null
     * player falls through every test and gets 1.
     */
    private static int desiredHelperArms(ServerPlayer player) {
        if (player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.LUXUMBRA) return 4;
        if (player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) return 2;
        if (player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.AGENT) return 1;
        if (player != null && SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) return 5;
        return player != null && player.m_217043_().m_188499_() ? 2 : 1;
    }

    /**
     * Transient per-player state keyed by player UUID. Every entry point creates an entry lazily
     * through computeIfAbsent, and only clear removes one. None of it is persisted, unlike the
     * profile fields.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new HashMap<>();

    /** Sets the helper toggle without recording it as a manual choice. */
    public static void setAutonomousEnabled(ServerPlayer player, ServerLevel level,
                                            SymbioteProfile profile, boolean enabled) {
        // Unlike the other setters, this returns early when the toggle already matches. Repeated
        // autonomous calls therefore do no arm work, persisting or syncing, and no manual choice
        // is recorded.
        if (player == null || profile == null || !profile.stage.isBonded()) return;
        if (profile.helperEnabled == enabled) return;
        profile.helperEnabled = enabled;
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        if (enabled) {
            state.desiredArms = desiredHelperArms(player);
            // Autonomous enabling waits a fixed 120 ticks before the first arm-count re-roll. The
            // manual paths use 80 ticks plus a random spread instead.
            state.nextArmCountRoll = level.m_46467_() + 120L;
            // Math.max(1, ...) keeps the first rotation at least one tick ahead even when the
            // config value is zero or negative.
            state.nextPrimaryRotation = level.m_46467_() + Math.max(1L, (long) ApexConfig.l("helper.primaryRotationTicks"));
            // Helper mode and passive attack are exclusive. Enabling the helper clears
            // passiveAttackEnabled and reshapes the existing attack arms with morphToHelper
            // instead of spawning fresh helper primaries.
            if (profile.passiveAttackEnabled) {
                profile.passiveAttackEnabled = false;
                TendrilMantle.morphToHelper(player, level, profile, state.desiredArms);
            } else {
                TendrilMantle.ensureHelperPrimaries(player, level, profile, state.desiredArms);
            }
        } else {
            TendrilMantle.clearHelperPrimaries(player, level);
        }
        // Persisting and then syncing after each change keeps the stored profile and the client on
        // the same toggle value.
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /** Sets the helper toggle as an explicit manual choice. */
    public static void setManualEnabled(ServerPlayer player, ServerLevel level,
                                        SymbioteProfile profile, boolean enabled) {
        if (player == null || profile == null || !profile.stage.isBonded()) return;
        // Manual control is taken back from the autonomy logic before the toggle is written, and
        // the choice is recorded afterwards. Unlike setAutonomousEnabled, this runs even when the
        // value does not change.
        SymbioteTentacleAutonomy.yieldToManualTentacleControl(player, level, profile);
        profile.helperEnabled = enabled;
        SymbioteTentacleAutonomy.noteManualHelperChoice(player, enabled);
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        if (enabled) {
            state.desiredArms = desiredHelperArms(player);
            // The first re-roll lands 80 ticks out plus m_188503_(81).
            state.nextArmCountRoll = level.m_46467_() + 80L + player.m_217043_().m_188503_(81);
            state.nextPrimaryRotation = level.m_46467_() + Math.max(1L, (long) ApexConfig.l("helper.primaryRotationTicks"));
            if (profile.passiveAttackEnabled) {
                profile.passiveAttackEnabled = false;
                // Switching passive attack off is also recorded as a manual G choice, so the
                // autonomy code treats both toggles as user-made.
                SymbioteTentacleAutonomy.noteManualGChoice(player, false);
                TendrilMantle.morphToHelper(player, level, profile, state.desiredArms);
            } else {
                TendrilMantle.ensureHelperPrimaries(player, level, profile, state.desiredArms);
            }
        } else {
            TendrilMantle.clearHelperPrimaries(player, level);
        }
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /** Toggles helper mode on request. Enabling may be declined depending on bond. */
    public static void requestToggle(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (player == null || profile == null || !profile.stage.isBonded()) return;
        SymbioteTentacleAutonomy.yieldToManualTentacleControl(player, level, profile);
        boolean enabling = !profile.helperEnabled;
        // Only enabling can be refused; disabling always goes through. m_188500_() is compared
        // against refusalChance(bond), which is 0.40 for a bond of 150. A refusal returns before
        // any field, arm or persistence change, so the helper stays off.
        if (enabling && player.m_217043_().m_188500_() < refusalChance(profile.bond)) {
            say(player, pick(player, SymbioteHelperLines.REFUSE));
            return;
        }
        profile.helperEnabled = enabling;
        SymbioteTentacleAutonomy.noteManualHelperChoice(player, profile.helperEnabled);
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        if (enabling) {
            state.desiredArms = desiredHelperArms(player);
            state.nextArmCountRoll = level.m_46467_() + 80L + player.m_217043_().m_188503_(81);
            state.nextPrimaryRotation = level.m_46467_() + Math.max(1L, (long) ApexConfig.l("helper.primaryRotationTicks"));
            if (profile.passiveAttackEnabled) {
                profile.passiveAttackEnabled = false;
                SymbioteTentacleAutonomy.noteManualGChoice(player, false);
                TendrilMantle.morphToHelper(player, level, profile, state.desiredArms);
            } else {
                TendrilMantle.ensureHelperPrimaries(player, level, profile, state.desiredArms);
            }
            say(player, pick(player, SymbioteHelperLines.ENABLE));
        } else {
            TendrilMantle.clearHelperPrimaries(player, level);
            say(player, pick(player, SymbioteHelperLines.DISABLE));
        }
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /** Toggles helper mode in human form without refusal or passive-attack morphing. */
    public static void requestHumanFormToggle(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (player == null || profile == null || !profile.stage.isBonded()) return;
        SymbioteTentacleAutonomy.yieldToManualTentacleControl(player, level, profile);
        // A plain flip with no refusal roll. passiveAttackEnabled is left alone, and
        // ensureHelperPrimaries is always used, never morphToHelper.
        profile.helperEnabled = !profile.helperEnabled;
        SymbioteTentacleAutonomy.noteManualHelperChoice(player, profile.helperEnabled);
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        if (profile.helperEnabled) {
            state.desiredArms = desiredHelperArms(player);
            state.nextArmCountRoll = level.m_46467_() + 80L + player.m_217043_().m_188503_(81);
            state.nextPrimaryRotation = level.m_46467_() + Math.max(1L, (long) ApexConfig.l("helper.primaryRotationTicks"));
            TendrilMantle.ensureHelperPrimaries(player, level, profile, state.desiredArms);
            say(player, "I shall help you");
        } else {
            TendrilMantle.clearHelperPrimaries(player, level);
            say(player, "I shall retreat");
        }
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /** Runs one player's helper behaviours. */
    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Nothing runs unless the helper is on, the stage is bonded and the profile is not dormant
        // at now.
        if (player == null || profile == null || !profile.helperEnabled
                || !profile.stage.isBonded() || profile.isDormant(now)) return;
        // While living armor is active, helper arms are removed on every tick and no behaviour
        // runs, except for the AGENT and VAELTHORN variants.
        if (profile.livingArmorActive && !SymbioteVariant.forPlayer(player).equals(SymbioteVariant.AGENT) && !SymbioteVariant.forPlayer(player).equals(SymbioteVariant.VAELTHORN)) {
            TendrilMantle.clearHelperPrimaries(player, level);
            return;
        }
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        // A fresh RuntimeState, for example one recreated after clear, starts with desiredArms 0
        // and nextPrimaryRotation 0. These two guards give it a usable arm count and a rotation
        // schedule without needing a toggle call.
        if (state.desiredArms < 1) {
            state.desiredArms = 1;
        }
        if (state.nextPrimaryRotation <= 0L) {
            state.nextPrimaryRotation = now + Math.max(1L, (long) ApexConfig.l("helper.primaryRotationTicks"));
        }
        // The arm count is re-rolled here, and the next roll is set 80 ticks plus m_188503_(121)
        // ahead.
        if (now >= state.nextArmCountRoll) {
            state.desiredArms = desiredHelperArms(player);
            state.nextArmCountRoll = now + 80L + player.m_217043_().m_188503_(121);
        }

        // While climbing is requested with a furled mantle in single-primary mode, the helper arm
        // is withdrawn and the rest of the tick is skipped. No assist behaviour runs during the
        // climb.
        if (profile.mantleFurled && TendrilMantle.isSinglePrimaryMode(player, level) && ClimbingState.isRequested(player)) {
            TendrilMantle.clearHelperPrimaries(player, level);
            return;
        }

        // Arms are kept up and rotated only while the mantle is furled. The rotation timer is
        // moved forward only when rotateHelperPrimary reports success, so a failed rotation is
        // retried on the next tick. ensureHelperPrimaries runs again after a swap to restore the
        // arm count.
        if (profile.mantleFurled) {
            TendrilMantle.ensureHelperPrimaries(player, level, profile, state.desiredArms);
            if (now >= state.nextPrimaryRotation) {
                if (TendrilMantle.rotateHelperPrimary(player, level, profile)) {
                    state.nextPrimaryRotation = now + Math.max(1L, (long) ApexConfig.l("helper.primaryRotationTicks"));
                    TendrilMantle.ensureHelperPrimaries(player, level, profile, state.desiredArms);
                }
            }
        }

        // Fall catching and swim assist run on every tick. The other behaviours run only when now
        // is a multiple of their configured period, and each period is clamped to at least 1 so
        // the modulo never divides by zero. With doorCheckTicks at 10, doors and building run at
        // now 0, 10, 20 and so on.
        tickFallCatch(player, level, profile, state, now);
        tickSwimming(player, level, profile, state, now);
        if (now % Math.max(1, ApexConfig.i("helper.doorCheckTicks")) == 0L) {
            tickDoors(player, level, profile, state, now);
            tickBuilding(player, level, profile, state, now);
        }
        if (now % Math.max(1, ApexConfig.i("helper.threatCheckTicks")) == 0L) {
            tickRearThreat(player, level, profile, state, now);
            tickSelectedChest(player, level, profile, state, now);
        }
        if (now % Math.max(1, ApexConfig.i("helper.farmCheckTicks")) == 0L) {
            tickFeed(player, level, profile, state, now);
            tickTorch(player, level, profile, state, now);
            tickEmergencyRegen(player, level, profile, state, now);
        }
        // Closes a container lid opened by tickSelectedChest or takeFromNearbyContainer once its
        // close tick passes. Only one pending close is held, and a later open overwrites
        // chestClosePos.
        if (state.chestClosePos != null && now >= state.chestCloseTick) {
            setContainerOpen(level, state.chestClosePos, player, false);
            state.chestClosePos = null;
        }
    }

    public static void onPlayerAttack(ServerPlayer player, LivingEntity target) {
        // Reacts only to a target for which m_6084_() holds and only while the helper is on. AGENT
        // never assists, and under living armor only VAELTHORN does.
        if (player == null || target == null || !target.m_6084_()) return;
        var level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.helperEnabled || !profile.stage.isBonded()
                || profile.livingArmorActive && !SymbioteVariant.forPlayer(player).equals(SymbioteVariant.VAELTHORN)
                || SymbioteVariant.forPlayer(player).equals(SymbioteVariant.AGENT)) return;
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        long now = level.m_46467_();
        // Two gates apply: nextCombatAssist allows at most one assist per 12 ticks, and
        // suppressCombatUntil blocks assists for 3 ticks after a hit lands.
        if (now < state.suppressCombatUntil || now < state.nextCombatAssist) return;
        state.nextCombatAssist = now + 12L; // about 0.6 seconds max assist rate
        // The arm count is clamped to the range 1 to 2: a desiredArms of 5 gives 2, and 0 gives 1.
        int arms = Math.max(1, Math.min(2, state.desiredArms));
        var used = TendrilMantle.beginHelperPrimaryJobs(
                player, level, profile, target.m_20191_().m_82399_(), arms, 10);
        // If no arm job starts, no damage is dealt and neither the 3-tick suppression nor any
        // speech happens. The 12-tick cooldown set above still applies.
        if (used.isEmpty()) return;
        for (var fx : used) {
            fx.setTargetId(target.m_19879_());
            fx.setWrapTarget(0);
            fx.setArmKind(2);
        }
        state.suppressCombatUntil = now + 3L;
        // Damage is 55% of passiveDamage with a floor of 2. A passiveDamage of 10 deals 5.5; a
        // passiveDamage of 3 gives 1.65, which is raised to 2.
        target.m_6469_(level.m_269111_().m_269075_(player),
                Math.max(2.0F, TendrilMantle.passiveDamage(profile) * 0.55F));
        sayCooldown(player, state, "attack", now, 100L, SymbioteHelperLines.ATTACK);
    }

    public static void onBlockPlaced(ServerPlayer player, BlockPos pos, BlockState state) {
        // Air states are ignored here, and so are blocks whose item is Items.f_41852_.
        if (player == null || state == null || state.m_60795_()) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_())
                .peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        Item correspondingItem = state.m_60734_().m_5456_();
        if (correspondingItem == Items.f_41852_) return;
        RuntimeState runtime = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        long now = player.m_284548_().m_46467_();
        // Placements are recorded even while the helper is off, so harvestNearbyBuildingMaterial
        // can later skip blocks the player placed. The key is the long from m_121878_, the same
        // form helperChestPos uses.
        runtime.playerPlacedBlocks.put(pos.m_121878_(), new PlacedBlock(state.m_60734_(), now));
        prunePlacedBlockHistory(runtime, now);
        if (!profile.helperEnabled) return;
        // A build streak restarts when the placed item changes or when the streak began more than
        // 600 ticks ago.
        if (runtime.buildItem != correspondingItem || now - runtime.buildWindowStart > 600L) {
            runtime.buildItem = correspondingItem;
            runtime.buildBlock = state.m_60734_();
            runtime.buildWindowStart = now;
            runtime.buildPlacements = 0;
        }
        runtime.buildPlacements++;
        runtime.lastBuildPlace = now;
        // Fifteen placements of one item within a 600-tick window turn build mode on until 600
        // ticks after the latest placement, and each further placement extends it. For example, a
        // first placement at tick 1000 and a fifteenth at tick 1400 keep it active until tick
        // 2000. BUILD_START is spoken only when build mode was off.
        if (runtime.buildPlacements >= 15) {
            if (runtime.buildActiveUntil < now) {
                say(player, pick(player, SymbioteHelperLines.BUILD_START));
            }
            runtime.buildActiveUntil = now + 600L;
        }
    }

    /** A sneaking player looking at a container marks it as the symbiote's storage. */
    public static boolean trySelectChestAtLook(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        // Requires a bonded stage, the helper on and m_6144_() true. Under living armor, only
        // VAELTHORN can select a chest.
        if (player == null || profile == null || !profile.stage.isBonded()
                || !profile.helperEnabled
                || profile.livingArmorActive && !SymbioteVariant.forPlayer(player).equals(SymbioteVariant.VAELTHORN)
                || !player.m_6144_()) return false;
        // Traces up to 8 blocks along the view with m_19907_. Only a block hit whose block entity
        // is a Container is accepted.
        var hit = player.m_19907_(8.0, 0.0F, false);
        if (!(hit instanceof BlockHitResult bhr)
                || hit.m_6662_() != HitResult.Type.BLOCK) return false;
        BlockPos pos = bhr.m_82425_();
        if (!(level.m_7702_(pos) instanceof Container)) return false;
        // The position and the dimension id string are stored together, and tickSelectedChest
        // ignores the chest while the player is in any other dimension.
        profile.helperChestPos = pos.m_121878_();
        profile.helperChestDimension = level.m_46472_().m_135782_().toString();
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
        // The selection stands even if no arm starts, and the method still returns true. Arm kind
        // 3 is the same kind tickSelectedChest uses for its chest arm.
        var arms = TendrilMantle.beginHelperPrimaryJobs(
                player, level, profile, Vec3.m_82512_(pos), 1, 16);
        for (var fx : arms) fx.setArmKind(3);
        say(player, pick(player, SymbioteHelperLines.CHEST_SELECT));
        return true;
    }

    /**
     * Drops all transient state for the player: cooldowns, the door set, the build streak, the
     * placed-block history and any pending chest close. The next access rebuilds a zeroed state,
     * which tick then repairs.
     */
    public static void clear(UUID playerId) { RUNTIME.remove(playerId); }

    private static void tickFallCatch(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                      RuntimeState state, long now) {
        // A fall is caught only when m_20096_() and m_20069_() are both false, downward speed
        // exceeds 0.45, and f_19789_ is at least 3.
        if (player.m_20096_() || player.m_20069_()
                || player.m_20184_().f_82480_ >= -0.45 || player.f_19789_ < 3.0F) return;
        // The support search runs before the 12-tick cooldown check, so a fall with no block
        // nearby does not use up the cooldown.
        Vec3 support = nearestSupport(level, player.m_20183_(), 6);
        if (support == null) return;
        if (now < state.nextFallCatch) return;
        state.nextFallCatch = now + 12L;
        var arms = TendrilMantle.beginHelperPrimaryJobs(player, level, profile, support, 1, 16);
        if (arms.isEmpty()) return;
        for (var fx : arms) fx.setArmKind(4);
        Vec3 v = player.m_20184_();
        // Horizontal speed is cut by 12% and downward speed is clamped to -0.08; for example,
        // velocity (0.5, -1.2, 0) becomes (0.44, -0.08, 0). Resetting f_19789_ to 0 stops this
        // catch from triggering again until it climbs back to 3.
        player.m_20334_(v.f_82479_ * 0.88, Math.max(v.f_82480_, -0.08), v.f_82481_ * 0.88);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        sayCooldown(player, state, "fall", now, 160L, SymbioteHelperLines.FALL);
    }

    private static void tickSwimming(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                     RuntimeState state, long now) {
        // Applies only while both m_20069_() and m_6069_() hold. Each tick it adds 0.018 times the
        // unit look vector to the velocity, so speed builds along the view direction.
        if (!player.m_20069_() || !player.m_6069_()) return;
        Vec3 look = player.m_20154_().m_82541_();
        player.m_20256_(player.m_20184_().m_82549_(look.m_82490_(0.018)));
        player.f_19864_ = true;
        // Every 20 ticks an arm reaches to a point 2.2 blocks behind the player on the horizontal
        // plane and 0.7 up. Whether that arm starts is not checked.
        if (now % 20L == 0L) {
            Vec3 back = player.m_20182_().m_82546_(new Vec3(look.f_82479_, 0.0, look.f_82481_).m_82541_().m_82490_(2.2))
                    .m_82520_(0.0, 0.7, 0.0);
            TendrilMantle.beginHelperPrimaryJobs(player, level, profile, back, 1, 10);
            sayCooldown(player, state, "swim", now, 240L, SymbioteHelperLines.SWIM);
        }
    }

    private static void tickRearThreat(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                       RuntimeState state, long now) {
        // Besides the modulo gate in tick, this keeps its own nextThreatCheck timer, and both use
        // threatCheckTicks.
        if (SymbioteVariant.forPlayer(player).equals(SymbioteVariant.AGENT)) return;
        if (now < state.nextThreatCheck) return;
        state.nextThreatCheck = now + Math.max(1, ApexConfig.i("helper.threatCheckTicks"));
        Vec3 look = player.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // When the player looks straight up or down there is no horizontal facing, so the check is
        // skipped.
        if (flatLook.m_82556_() < 1.0E-5) return;
        flatLook = flatLook.m_82541_();
        Vec3 facing = flatLook;
        // Candidates must be Enemy instances that pass m_6084_() and the line-of-sight test and
        // are more than 0.2 blocks away horizontally (squared 0.04). Their horizontal direction
        // must also have a dot product below -0.25 with the facing, roughly more than 104 degrees
        // from the view. A hostile directly behind gives -1; one to the side gives 0 and is
        // excluded. The search box is grown by helper.range, with a minimum of 1.
        List<LivingEntity> hostiles = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(Math.max(1.0, ApexConfig.d("helper.range"))), e -> {
                    if (!(e instanceof Enemy) || !e.m_6084_() || !TendrilPathing.hasDirectLineOfSight(player, e)) return false;
                    Vec3 to = e.m_20182_().m_82546_(player.m_20182_());
                    Vec3 flat = new Vec3(to.f_82479_, 0.0, to.f_82481_);
                    return flat.m_82556_() > 0.04
                            && facing.m_82526_(flat.m_82541_()) < -0.25;
                });
        if (hostiles.isEmpty()) return;
        // Only the candidate nearest by m_20280_ is handled.
        hostiles.sort(Comparator.comparingDouble(player::m_20280_));
        LivingEntity hostile = hostiles.get(0);
        var arms = TendrilMantle.beginHelperPrimaryJobs(player, level, profile, hostile.m_20191_().m_82399_(), 1, 10);
        if (arms.isEmpty()) return;
        arms.get(0).setTargetId(hostile.m_19879_());
        arms.get(0).setArmKind(0);
        // Sets the hostile's motion to 1.25 away from the player plus 0.25 upward, replacing its
        // current motion. This is skipped when the two positions almost coincide, so a near-zero
        // vector is never normalised.
        Vec3 push = hostile.m_20182_().m_82546_(player.m_20182_());
        if (push.m_82556_() > 0.01) {
            hostile.m_20256_(push.m_82541_().m_82490_(1.25).m_82520_(0.0, 0.25, 0.0));
        }
        hostile.f_19864_ = true;
        sayCooldown(player, state, "threat", now, 120L, SymbioteHelperLines.THREAT);
    }

    private static void tickFeed(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                 RuntimeState state, long now) {
        // Feeds only when m_38702_() is 6 or less, at most once per 80 ticks. The cooldown is set
        // before the slot search, so an inventory with no food still waits 80 ticks.
        if (player.m_36324_().m_38702_() > 6 || now < state.nextFeed) return;
        state.nextFeed = now + 80L;
        int slot = findFoodSlot(player);
        if (slot < 0) return;
        ItemStack stack = player.m_150109_().m_8020_(slot);
        FoodProperties props = stack.m_41720_().m_41473_();
        if (props == null) return;
        var arms = TendrilMantle.beginHelperPrimaryJobs(
                player, level, profile, player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.35)), 1, 18);
        if (arms.isEmpty()) return;
        // The arm holds a one-item copy for display. The real stack shrinks by one after its two
        // FoodProperties values are passed to m_38707_. Nothing is consumed if no arm starts.
        ItemStack shown = stack.m_41777_();
        shown.m_41764_(1);
        arms.get(0).setHeldItem(shown);
        player.m_36324_().m_38707_(props.m_38744_(), props.m_38745_());
        stack.m_41774_(1);
        sayCooldown(player, state, "feed", now, 240L, SymbioteHelperLines.FEED);
    }

    private static void tickTorch(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                  RuntimeState state, long now) {
        // PREDATOR phenotypes never place torches. Otherwise this runs only when m_46803_ at the
        // player's position is 6 or less, with a 100-tick cooldown set before the inventory
        // search.
        if (SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) return;
        if (now < state.nextTorch || level.m_46803_(player.m_20183_()) > 6) return;
        state.nextTorch = now + 100L;
        int slot = -1;
        // Uses the first slot holding Items.f_42000_.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (!s.m_41619_() && s.m_150930_(Items.f_42000_)) { slot = i; break; }
        }
        if (slot < 0) return;
        // Place a little ahead of the player, then try a small ring of neighbours.
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A vertical look falls back to +Z so the target point is still defined. The target sits
        // 1.7 blocks ahead along the flat look.
        if (flat.m_82556_() < 1.0E-5) flat = new Vec3(0, 0, 1); else flat = flat.m_82541_();
        BlockPos preferred = BlockPos.m_274446_(player.m_20182_().m_82549_(flat.m_82490_(1.7)));
        BlockPos placed = null;
        // Tries squares of radius 0, 1 and 2 around the target at the same height: 1, 9 and then
        // 25 positions. The first position where m_46859_ holds and the torch state passes
        // m_60710_ gets the torch with flag 3, and one item leaves the slot. The break and the
        // placed == null guards stop every loop after one placement.
        for (int r = 0; r <= 2 && placed == null; r++) {
            for (int dx = -r; dx <= r && placed == null; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos at = preferred.m_7918_(dx, 0, dz);
                    if (!level.m_46859_(at)) continue;
                    BlockState torch = Blocks.f_50081_.m_49966_();
                    if (!torch.m_60710_(level, at)) continue;
                    level.m_7731_(at, torch, 3);
                    player.m_150109_().m_8020_(slot).m_41774_(1);
                    placed = at;
                    break;
                }
            }
        }
        if (placed == null) return;
        // Tendril reaches to the placed torch.
        Vec3 tip = Vec3.m_82512_(placed).m_82520_(0.0, 0.35, 0.0);
        TendrilMantle.beginHelperPrimaryJobs(player, level, profile, tip, 1, 35);
        sayCooldown(player, state, "torch", now, 400L, SymbioteHelperLines.TORCH);
    }

    private static void tickEmergencyRegen(ServerPlayer player, ServerLevel level,
                                           SymbioteProfile profile, RuntimeState state, long now) {
        // Fires only below 6 health, and at most once per day index, computed as m_46468_() /
        // 24000; 50000 gives day 2. The index lives on the persisted profile rather than in
        // RuntimeState, so clear does not reset it.
        if (player.m_21223_() >= 6.0F) return;
        long day = level.m_46468_() / 24000L;
        if (profile.helperLastRegenDay == day) return;
        profile.helperLastRegenDay = day;
        // Grants the effect for 200 ticks at amplifier 1.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1, false, true, true));
        SymbioteTracker.get(level).persist(player);
        say(player, pick(player, SymbioteHelperLines.REGEN));
    }

    private static void tickDoors(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                  RuntimeState state, long now) {
        // Scans a 7x4x7 box around the player (y from -1 to +2) for door blocks that have the
        // f_61446_ property and are within 3 blocks (squared 9.0). Every open door found is added
        // to helperOpenedDoors, and the nearest closed one is remembered for opening.
        BlockPos center = player.m_20183_();
        BlockPos closedTarget = null;
        double bestTarget = Double.MAX_VALUE;
        for (BlockPos raw : BlockPos.m_121940_(center.m_7918_(-3, -1, -3), center.m_7918_(3, 2, 3))) {
            BlockPos pos = raw.m_7949_();
            BlockState bs = level.m_8055_(pos);
            if (!(bs.m_60734_() instanceof DoorBlock) || !bs.m_61138_(BlockStateProperties.f_61446_)) continue;
            double d = Vec3.m_82512_(pos).m_82557_(player.m_20182_());
            if (d > 9.0) continue;
            if (bs.m_61143_(BlockStateProperties.f_61446_)) state.helperOpenedDoors.add(pos);
            else if (d < bestTarget) { bestTarget = d; closedTarget = pos; }
        }
        // Close doors the symbiote opened once the player has moved away.
        List<BlockPos> toRemove = new ArrayList<>();
        // Doors in the set that are farther than 3 blocks are closed through m_153165_ with false
        // if still open. They leave the set either way. Removals are collected first so the set is
        // not changed while it is being iterated.
        for (BlockPos pos : state.helperOpenedDoors) {
            if (Vec3.m_82512_(pos).m_82557_(player.m_20182_()) <= 9.0) continue;
            BlockState bs = level.m_8055_(pos);
            if (bs.m_60734_() instanceof DoorBlock door && bs.m_61138_(BlockStateProperties.f_61446_)
                    && bs.m_61143_(BlockStateProperties.f_61446_)) {
                door.m_153165_(player, level, bs, pos, false);
                TendrilMantle.beginHelperPrimaryJobs(player, level, profile, Vec3.m_82512_(pos), 1, 10);
                sayCooldown(player, state, "doorClose", now, 160L, SymbioteHelperLines.DOOR_CLOSE);
            }
            toRemove.add(pos);
        }
        state.helperOpenedDoors.removeAll(toRemove);
        // At most one door, the nearest closed one, is opened per call. It joins the set so it is
        // closed once the player leaves range. The cast relies on closedTarget having been taken
        // from a DoorBlock state earlier in this same call.
        if (closedTarget != null) {
            BlockState bs = level.m_8055_(closedTarget);
            DoorBlock door = (DoorBlock) bs.m_60734_();
            door.m_153165_(player, level, bs, closedTarget, true);
            state.helperOpenedDoors.add(closedTarget);
            TendrilMantle.beginHelperPrimaryJobs(player, level, profile, Vec3.m_82512_(closedTarget), 1, 10);
            sayCooldown(player, state, "doorOpen", now, 160L, SymbioteHelperLines.DOOR_OPEN);
        }
    }

    private static void tickSelectedChest(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                          RuntimeState state, long now) {
        // Long.MIN_VALUE means no chest is selected. The chest must also be in the current
        // dimension and within 5 blocks (squared 25.0).
        if (profile.helperChestPos == Long.MIN_VALUE || profile.helperChestDimension == null
                || !profile.helperChestDimension.equals(level.m_46472_().m_135782_().toString())) return;
        BlockPos pos = BlockPos.m_122022_(profile.helperChestPos);
        if (Vec3.m_82512_(pos).m_82557_(player.m_20182_()) > 25.0) return;
        var be = level.m_7702_(pos);
        if (!(be instanceof Container container)) return;
        NonNullList<ItemStack> stored = ApexInventory.load(player);
        boolean moved = false;
        // Nothing is deposited unless an arm starts. Once one does, the lid opens and is scheduled
        // to close 22 ticks later even if nothing moves.
        var arms = TendrilMantle.beginHelperPrimaryJobs(player, level, profile, Vec3.m_82512_(pos), 1, 24);
        if (arms.isEmpty()) return;
        arms.get(0).setArmKind(3);
        setContainerOpen(level, pos, player, true);
        state.chestClosePos = pos;
        state.chestCloseTick = now + 22L;
        // Each non-empty stored stack is offered as a copy, and its slot takes the remainder only
        // when the count changed. Offering 64 where there is room for 40 leaves 24 in the slot.
        for (int i = 0; i < stored.size(); i++) {
            ItemStack stack = stored.get(i);
            if (stack.m_41619_()) continue;
            ItemStack remainder = insertIntoContainer(container, stack.m_41777_());
            if (remainder.m_41613_() != stack.m_41613_()) {
                moved = true;
                stored.set(i, remainder);
            }
        }
        // Saving, syncing and m_6596_() happen only when something actually moved.
        if (moved) {
            ApexInventory.save(player, stored);
            ApexNetwork.syncInventory(player);
            container.m_6596_();
            sayCooldown(player, state, "deposit", now, 200L, SymbioteHelperLines.CHEST_DEPOSIT);
        }
    }

    private static void tickBuilding(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                     RuntimeState state, long now) {
        // Runs only while build mode is active and within 600 ticks of the last placement, and
        // only while the main hand holds the build item.
        if (state.buildItem == null || state.buildBlock == null || now > state.buildActiveUntil
                || now - state.lastBuildPlace > 600L) return;
        ItemStack hand = player.m_21205_();
        if (!hand.m_150930_(state.buildItem)) return;
        int max = hand.m_41741_();
        // Asks for enough to fill the held stack: a max of 64 with 20 held asks for 44.
        int desired = Math.max(0, max - hand.m_41613_());
        if (desired <= 0) return;
        // Sources are tried in order: the symbiote inventory straight into the hand, then one
        // nearby container, then one harvested block. Each later source is tried only while some
        // amount is still wanted.
        int moved = takeFromSymbioteInventory(player, state.buildItem, desired, hand);
        desired -= moved;
        if (desired > 0) {
            int chestMoved = takeFromNearbyContainer(player, level, state.buildItem, desired, hand, profile, state, now);
            desired -= chestMoved;
        }
        if (desired > 0) {
            int envMoved = harvestNearbyBuildingMaterial(player, level, state, desired, hand, profile, now);
            desired -= envMoved;
        }
        // The fetch line is rate-limited to once per 200 ticks under the "build" key.
        if (moved > 0 || desired < max - hand.m_41613_()) {
            sayCooldown(player, state, "build", now, 200L, SymbioteHelperLines.BUILD_FETCH);
        }
    }

    private static int takeFromSymbioteInventory(ServerPlayer player, Item item, int wanted, ItemStack hand) {
        // Moves matching items from the symbiote inventory into the hand until wanted is met. With
        // wanted 20 and stored stacks of 12 and 30, it takes all 12 and then 8, returning 20.
        // Emptied slots become ItemStack.f_41583_, and the inventory is saved and synced only if
        // anything moved.
        if (wanted <= 0) return 0;
        NonNullList<ItemStack> stored = ApexInventory.load(player);
        int moved = 0;
        for (int i = 0; i < stored.size() && moved < wanted; i++) {
            ItemStack stack = stored.get(i);
            if (!stack.m_150930_(item)) continue;
            int take = Math.min(wanted - moved, stack.m_41613_());
            hand.m_41769_(take);
            stack.m_41774_(take);
            moved += take;
            if (stack.m_41619_()) stored.set(i, ItemStack.f_41583_);
        }
        if (moved > 0) {
            ApexInventory.save(player, stored);
            ApexNetwork.syncInventory(player);
        }
        return moved;
    }

    private static int takeFromNearbyContainer(ServerPlayer player, ServerLevel level, Item item, int wanted,
                                               ItemStack hand, SymbioteProfile profile, RuntimeState runtime, long now) {
        // Scans a box of ceil(farmRange) blocks sideways and 4 blocks up and down, keeping only
        // positions within farmRange (at least 1) of the player. A farmRange of 4.5 gives an
        // 11x9x11 box with a 4.5-block radius.
        BlockPos center = player.m_20183_();
        for (BlockPos raw : BlockPos.m_121940_(
                center.m_7918_(-(int) Math.ceil(ApexConfig.d("helper.farmRange")), -4, -(int) Math.ceil(ApexConfig.d("helper.farmRange"))),
                center.m_7918_((int) Math.ceil(ApexConfig.d("helper.farmRange")), 4, (int) Math.ceil(ApexConfig.d("helper.farmRange"))))) {
            BlockPos pos = raw.m_7949_();
            if (Vec3.m_82512_(pos).m_82557_(player.m_20182_()) > Math.pow(Math.max(1.0, ApexConfig.d("helper.farmRange")), 2)) continue;
            var be = level.m_7702_(pos);
            if (!(be instanceof Container container)) continue;
            // Only the first matching slot of the first container found is used, and the method
            // returns right after it.
            for (int i = 0; i < container.m_6643_(); i++) {
                ItemStack stack = container.m_8020_(i);
                if (!stack.m_150930_(item)) continue;
                // The amount pulled is the stack count or max(1, wanted + the hand's max stack
                // size), whichever is smaller.
                int pull = Math.min(stack.m_41613_(), Math.max(1, wanted + hand.m_41741_()));
                if (pull <= 0) continue;
                var arms = TendrilMantle.beginHelperPrimaryJobs(player, level, profile, Vec3.m_82512_(pos), 1, 16);
                if (arms.isEmpty()) return 0;
                setContainerOpen(level, pos, player, true);
                runtime.chestClosePos = pos;
                runtime.chestCloseTick = now + 20L;
                ItemStack gathered = stack.m_41777_();
                gathered.m_41764_(pull);
                // Pulled items go into the symbiote inventory through ApexInventory.insert, not
                // into the hand. Only the accepted amount leaves the container, and if nothing is
                // accepted it returns 0 without changing the container.
                ItemStack remainder = ApexInventory.insert(player, gathered);
                int stored = pull - remainder.m_41613_();
                if (stored <= 0) return 0;
                stack.m_41774_(stored);
                container.m_6596_();
                ApexNetwork.syncInventory(player);
                return stored;
            }
        }
        return 0;
    }

    private static int harvestNearbyBuildingMaterial(ServerPlayer player, ServerLevel level, RuntimeState runtime,
                                                     int wanted, ItemStack hand, SymbioteProfile profile, long now) {
        if (wanted <= 0 || runtime.buildBlock == null) return 0;
        // Pruning first means only placements from the last 18000 ticks protect a block.
        prunePlacedBlockHistory(runtime, now);
        BlockPos center = player.m_20183_();
        BlockPos chosen = null;
        double best = Double.MAX_VALUE;
        for (BlockPos raw : BlockPos.m_121940_(
                center.m_7918_(-(int) Math.ceil(ApexConfig.d("helper.farmRange")), -4, -(int) Math.ceil(ApexConfig.d("helper.farmRange"))),
                center.m_7918_((int) Math.ceil(ApexConfig.d("helper.farmRange")), 5, (int) Math.ceil(ApexConfig.d("helper.farmRange"))))) {
            BlockPos pos = raw.m_7949_();
            BlockState bs = level.m_8055_(pos);
            PlacedBlock placed = runtime.playerPlacedBlocks.get(pos.m_121878_());
            // A block the player placed within 18000 ticks is skipped only while that position
            // still holds the same block type.
            if (placed != null && placed.block() == bs.m_60734_() && now - placed.tick() <= 18_000L) continue;
            // Blocks within 4 blocks of the player's block position (squared 16) are skipped. So
            // are positions with a block entity and blocks whose m_60800_ is negative.
            if (pos.m_123331_(center) < 16.0) continue;
            if (bs.m_60734_() != runtime.buildBlock || level.m_7702_(pos) != null
                    || bs.m_60800_(level, pos) < 0.0F) continue;
            double d = Vec3.m_82512_(pos).m_82557_(player.m_20182_());
            // Of the remaining matches, the nearest one within farmRange is chosen.
            if (d <= Math.pow(Math.max(1.0, ApexConfig.d("helper.farmRange")), 2) && d < best) {
                best = d; chosen = pos;
            }
        }
        if (chosen == null) return 0;
        var arms = TendrilMantle.beginHelperPrimaryJobs(player, level, profile, Vec3.m_82512_(chosen), 1, 18);
        if (arms.isEmpty()) return 0;
        // One buildItem is inserted before the block is removed. If the inventory cannot take it,
        // the block stays; otherwise m_46953_ is called with false as its second argument. At most
        // one item is gained per call.
        ItemStack gathered = new ItemStack(runtime.buildItem, 1);
        ItemStack remainder = ApexInventory.insert(player, gathered);
        if (!remainder.m_41619_()) return 0;
        level.m_46953_(chosen, false, player);
        ApexNetwork.syncInventory(player);
        return 1;
    }

    /**
     * Holds the block type and placement tick of one player placement, so harvesting can tell
     * whether a position still holds what the player put there.
     */
    private record PlacedBlock(Block block, long tick) {}

    private static void prunePlacedBlockHistory(RuntimeState runtime, long now) {
        // Removes entries older than 18000 ticks; at now 20000 the cutoff is 2000.
        long cutoff = now - 18_000L;
        runtime.playerPlacedBlocks.entrySet().removeIf(entry -> entry.getValue().tick() < cutoff);
    }

    private static void setContainerOpen(ServerLevel level, BlockPos pos, ServerPlayer player, boolean open) {
        // Does nothing when the position no longer has a Container block entity, for example a
        // chest broken before its close tick.
        var be = level.m_7702_(pos);
        if (!(be instanceof Container container)) return;
        if (open) container.m_5856_(player);
        else container.m_5785_(player);
    }

    private static ItemStack insertIntoContainer(Container container, ItemStack incoming) {
        // Works on a copy so the caller's stack is untouched, and fills in two passes: first it
        // tops up matching non-empty stacks (m_150942_), then it fills empty slots. Space in a
        // slot is the lower of the item and container limits minus the current count. With 40 held
        // and both limits at 64, space is 24, so 30 incoming moves 24 and the other 6 go to an
        // empty slot. An empty remainder means everything fit.
        ItemStack remaining = incoming.m_41777_();
        for (int i = 0; i < container.m_6643_() && !remaining.m_41619_(); i++) {
            ItemStack existing = container.m_8020_(i);
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, remaining)) continue;
            if (!canPlace(container, i, remaining)) continue;
            int space = Math.min(existing.m_41741_(), container.m_6893_()) - existing.m_41613_();
            if (space <= 0) continue;
            int move = Math.min(space, remaining.m_41613_());
            existing.m_41769_(move);
            remaining.m_41774_(move);
        }
        for (int i = 0; i < container.m_6643_() && !remaining.m_41619_(); i++) {
            if (!container.m_8020_(i).m_41619_() || !canPlace(container, i, remaining)) continue;
            int move = Math.min(remaining.m_41613_(), Math.min(remaining.m_41741_(), container.m_6893_()));
            ItemStack placed = remaining.m_41777_();
            placed.m_41764_(move);
            container.m_6836_(i, placed);
            remaining.m_41774_(move);
        }
        return remaining;
    }

    private static boolean canPlace(Container container, int slot, ItemStack stack) {
        // The slot check m_7013_ must accept the stack, and for a WorldlyContainer so must
        // m_7155_, called with a null direction.
        if (!container.m_7013_(slot, stack)) return false;
        return !(container instanceof WorldlyContainer worldly) || worldly.m_7155_(slot, stack, null);
    }

    private static int findFoodSlot(ServerPlayer player) {
        // Returns the first inventory slot whose item has non-null FoodProperties, or -1 if there
        // is none.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && stack.m_41720_().m_41473_() != null) return i;
        }
        return -1;
    }

    @Nullable
    private static Vec3 nearestSupport(ServerLevel level, BlockPos origin, int radius) {
        // Searches radius blocks sideways and downward but only 2 blocks up. It returns the center
        // of the block that is not m_60795_ and is nearest to origin by squared distance, keeping
        // the first found on ties, or null if every block is m_60795_.
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos raw : BlockPos.m_121940_(origin.m_7918_(-radius, -radius, -radius),
                origin.m_7918_(radius, 2, radius))) {
            BlockPos pos = raw.m_7949_();
            if (level.m_8055_(pos).m_60795_()) continue;
            double d = pos.m_123331_(origin);
            if (d < bestD) { bestD = d; best = pos; }
        }
        return best == null ? null : Vec3.m_82512_(best);
    }

    private static double refusalChance(int bond) {
        // Refusal odds fall as bond rises: 0.62 below 100, 0.40 below 250, 0.18 below 400, 0.06
        // below 600, and 0.015 from 600 up.
        if (bond < 100) return 0.62;
        if (bond < 250) return 0.40;
        if (bond < 400) return 0.18;
        if (bond < 600) return 0.06;
        return 0.015;
    }

    private static String pick(ServerPlayer player, String[] lines) {
        // The index comes from m_188503_(lines.length), so each array passed in needs at least one
        // line.
        return lines[player.m_217043_().m_188503_(lines.length)];
    }

    private static void say(ServerPlayer player, String message) {
        ModNetwork.sendGuiMessage(player, message);
    }

    private static void sayCooldown(ServerPlayer player, RuntimeState state, String key, long now,
                                    long cooldown, String[] lines) {
        // Long.MIN_VALUE / 4 marks a key that has never spoken and keeps now - last from
        // overflowing. With Long.MIN_VALUE itself, the subtraction would wrap negative and the
        // first line would never be spoken. Each key has its own cooldown; "fall", for example,
        // speaks at most every 160 ticks.
        long last = state.lastSpeech.getOrDefault(key, Long.MIN_VALUE / 4);
        if (now - last < cooldown) return;
        state.lastSpeech.put(key, now);
        say(player, pick(player, lines));
    }

    private static final class RuntimeState {
        /**
         * Target arm count, re-rolled by tick. It is 0 on a new state until tick or a toggle sets
         * it.
         */
        int desiredArms;
        /**
         * The time fields below are absolute ticks on the same clock as now. A behaviour runs once
         * now reaches its field, and 0 means it is due at once.
         */
        long nextArmCountRoll;
        long nextPrimaryRotation;
        long suppressCombatUntil;
        long nextCombatAssist;
        long nextFallCatch;
        long nextThreatCheck;
        long nextFeed;
        long nextTorch;

        /**
         * Build streak state: the item and block of the current placed type, the window start, the
         * placement count, the last placement tick and the end of build mode.
         */
        net.minecraft.world.item.Item buildItem;
        net.minecraft.world.level.block.Block buildBlock;
        long buildWindowStart;
        int buildPlacements;
        long lastBuildPlace;
        long buildActiveUntil;
        /**
         * Player placements keyed by the long from m_121878_ and pruned to the last 18000 ticks.
         */
        final Map<Long, PlacedBlock> playerPlacedBlocks = new HashMap<>();
        /**
         * Doors that tickDoors closes once the player is more than 3 blocks away.
         */
        final Set<BlockPos> helperOpenedDoors = new HashSet<>();
        /**
         * Tick of the last line spoken for each sayCooldown key.
         */
        final Map<String, Long> lastSpeech = new HashMap<>();

        /**
         * The single container whose lid tick closes once now reaches chestCloseTick; null when no
         * close is pending.
         */
        BlockPos chestClosePos;
        long chestCloseTick;
    }
}
