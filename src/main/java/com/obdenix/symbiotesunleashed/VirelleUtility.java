/*
 * Server-side actions for a Virelle player: a cultivation pulse that runs the growth step on
 * nearby growable blocks, and a fishing cast that later yields a random catch. Each action checks
 * identity and a bonded profile first, then a cooldown stored in the player's persistent data,
 * then stamina. Stamina is spent and timestamps are recorded only once the action goes ahead.
 * beginFishing stores a finish tick, a cooldown tick and the water position. tick must run every
 * server tick to strip effects, show particles while the cast waits, and deliver the catch when
 * the finish tick is reached. After each stamina change, the profile is persisted through the
 * tracker and synced to the client.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Standalone gardener and angler utilities: growth assistance, visual cultivation, and fishing. */
public final class VirelleUtility {
    private VirelleUtility() {
    }

    /**
     * Only sends a message; there is no vision state to toggle.
     */
    public static void toggleSensoryVision(ServerPlayer player) {
        if (VirelleState.isVirelle(player)) ModNetwork.sendGuiMessageRaw(player, "This is how I see. It cannot be switched off.");
    }

    public static void cultivate(ServerPlayer player) {
        if (!VirelleState.isVirelle(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        // The cooldown is at least 20 ticks whatever the config says. A stored value of zero
        // counts as never cultivated, so the first use always passes this check.
        long cooldown = Math.max(20L, ApexConfig.i("virelle.cultivationCooldownTicks"));
        long last = player.getPersistentData().m_128454_(VirelleState.LAST_CULTIVATION);
        if (last > 0L && now - last < cooldown) {
            ModNetwork.sendGuiMessageRaw(player, "The growth tendrils need a moment to recover.");
            return;
        }
        // A negative configured cost becomes zero. Stamina is only checked here and is deducted
        // later, once at least one plant has actually grown.
        int staminaCost = Math.max(0, ApexConfig.i("virelle.cultivationStaminaCost"));
        if (profile.stamina < staminaCost) {
            ModNetwork.sendGuiMessageRaw(player, "I do not have enough stamina to force more growth.");
            return;
        }

        // The scan is a disc of the configured radius horizontally, but at most two blocks up and
        // down. With radius 3, x and z run from -3 to 3 and y from -2 to 2. A corner such as (3,
        // 3) is skipped because 9 + 9 = 18 > 9.
        int radius = Math.max(1, ApexConfig.i("virelle.cultivationRadius"));
        int maxTargets = Math.max(1, ApexConfig.i("virelle.cultivationMaxTargets"));
        List<BlockPos> candidates = new ArrayList<>();
        BlockPos center = player.m_20183_();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -Math.min(2, radius); y <= Math.min(2, radius); y++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z > radius * radius) continue;
                    BlockPos pos = center.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60734_() instanceof BonemealableBlock growable
                            && growable.m_7370_(level, pos, state, false)) {
                        candidates.add(pos.m_7949_());
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            ModNetwork.sendGuiMessageRaw(player, "There is nothing nearby that I can help grow.");
            return;
        }
        // Scan order starts at the low-x side. Shuffling with a seed from the level's random
        // source varies which candidates get grown when there are more than maxTargets.
        Collections.shuffle(candidates, new Random(level.f_46441_.m_188505_()));
        int grown = 0;
        for (BlockPos pos : candidates) {
            if (grown >= maxTargets) break;
            // Each candidate is re-read and re-checked because growth earlier in this loop can
            // change nearby blocks. The extra check on the block can also refuse it. Refused
            // blocks are skipped and do not count toward maxTargets.
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof BonemealableBlock growable)
                    || !growable.m_7370_(level, pos, state, false)
                    || !growable.m_214167_(level, level.f_46441_, pos, state)) {
                continue;
            }
            growable.m_214148_(level, level.f_46441_, pos, state);
            level.m_46796_(1505, pos, 0);
            Vec3 target = Vec3.m_82512_(pos).m_82520_(0.0, 0.25, 0.0);
            TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, player, target,
                    32, SymbioteStrain.GUARDIAN, 3, 8, 0.68F, ItemStack.f_41583_);
            arm.setVisualVariantOrdinal(SymbioteVariant.VIRELLE.ordinal());
            grown++;
        }
        // If every candidate was refused, no stamina is spent and no cooldown is recorded, so the
        // player can try again at once.
        if (grown <= 0) {
            ModNetwork.sendGuiMessageRaw(player, "The plants resisted the growth pulse this time.");
            return;
        }
        // Stamina is floored at zero and the cooldown starts from this use's tick. Both are
        // persisted and synced so the client sees the new stamina.
        profile.stamina = Math.max(0, profile.stamina - staminaCost);
        player.getPersistentData().m_128356_(VirelleState.LAST_CULTIVATION, now);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
        ModNetwork.sendGuiMessageRaw(player, grown == 1 ? "There. One of them needed help." : "I helped the nearby plants grow.");
    }

    public static void beginFishing(ServerPlayer player) {
        if (!VirelleState.isVirelle(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        // An unfinished cast blocks a new one. A finish tick already in the past passes, even if
        // the key was never removed.
        long activeFinish = player.getPersistentData().m_128454_(VirelleState.FISHING_FINISH);
        if (activeFinish > now) {
            ModNetwork.sendGuiMessageRaw(player, "My fishing tendril is already in the water.");
            return;
        }
        // The cooldown key is never removed after a cast; it simply expires once the current tick
        // reaches it.
        long cooldownUntil = player.getPersistentData().m_128454_(VirelleState.FISHING_COOLDOWN);
        if (cooldownUntil > now) {
            ModNetwork.sendGuiMessageRaw(player, "Give the water a moment to settle.");
            return;
        }

        // The range is at least 4 blocks. Anything other than a block hit stops the attempt before
        // any water search or stamina check.
        double range = Math.max(4.0, ApexConfig.d("virelle.fishingRange"));
        HitResult hit = player.m_19907_(range, 1.0F, true);
        if (!(hit instanceof BlockHitResult blockHit)) {
            ModNetwork.sendGuiMessageRaw(player, "Look at water so I know where to cast.");
            return;
        }

        // Accept the hit block, the face it was hit on, or any neighbour that holds water.
        BlockPos water = blockHit.m_82425_();
        if (!level.m_6425_(water).m_205070_(FluidTags.f_13131_)) {
            BlockPos adjacent = water.m_121945_(blockHit.m_82434_());
            if (level.m_6425_(adjacent).m_205070_(FluidTags.f_13131_)) {
                water = adjacent;
            } else {
                boolean foundWater = false;
                // Runs only when neither the hit block nor the block on the hit face holds water.
                // The six neighbours are tried in Direction's declared order, and the first one
                // with water wins.
                for (Direction side : Direction.values()) {
                    BlockPos neighbor = water.m_121945_(side);
                    if (level.m_6425_(neighbor).m_205070_(FluidTags.f_13131_)) {
                        water = neighbor;
                        foundWater = true;
                        break;
                    }
                }
                if (!foundWater) {
                    ModNetwork.sendGuiMessageRaw(player, "I need water to fish.");
                    return;
                }
            }
        }

        // Stamina is checked only after a water target is found, so a failed aim never costs
        // anything.
        int staminaCost = Math.max(0, ApexConfig.i("virelle.fishingStaminaCost"));
        if (profile.stamina < staminaCost) {
            ModNetwork.sendGuiMessageRaw(player, "I do not have enough stamina to hold a fishing tendril.");
            return;
        }

        // Duration is at least 40 ticks and the cooldown gap at least 20. Started at tick 1000
        // with duration 100, the catch lands at 1100 and a new cast is allowed from tick 1120.
        int duration = Math.max(40, ApexConfig.i("virelle.fishingDurationTicks"));
        profile.stamina = Math.max(0, profile.stamina - staminaCost);
        player.getPersistentData().m_128356_(VirelleState.FISHING_FINISH, now + duration);
        // The position is packed into a long here so that tick can rebuild it from persistent
        // data.
        player.getPersistentData().m_128356_(VirelleState.FISHING_TARGET, water.m_121878_());
        player.getPersistentData().m_128356_(VirelleState.FISHING_COOLDOWN,
                now + duration + Math.max(20, ApexConfig.i("virelle.fishingCooldownTicks")));
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);

        Vec3 target = Vec3.m_82512_(water).m_82520_(0.0, 0.18, 0.0);
        TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, player, target,
                duration + 12, SymbioteStrain.GUARDIAN, 3, 9, 0.62F, ItemStack.f_41583_);
        arm.setVisualVariantOrdinal(SymbioteVariant.VIRELLE.ordinal());
        level.m_8767_(ParticleTypes.f_123795_, target.f_82479_, target.f_82480_, target.f_82481_, 8, 0.18, 0.04, 0.18, 0.01);
        ModNetwork.sendGuiMessageRaw(player, "Quiet. I can feel movement under the water.");
    }

    /**
     * Runs on every call for a marked player with a bonded profile. It strips the amplifier-6
     * blindness and night vision before handling any pending cast.
     */
    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (!VirelleState.isMarked(player) || profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        MobEffectInstance legacyBlindness = player.m_21124_(MobEffects.f_19610_);
        if (legacyBlindness != null && legacyBlindness.m_19564_() == 6) player.m_21195_(MobEffects.f_19610_);
        // Night vision is stripped while Virelle is active.
        player.m_21195_(MobEffects.f_19611_);

        long finish = player.getPersistentData().m_128454_(VirelleState.FISHING_FINISH);
        // With no stored finish tick there is no cast out, so only the effect cleanup above runs.
        if (finish <= 0L) return;
        BlockPos target = BlockPos.m_122022_(player.getPersistentData().m_128454_(VirelleState.FISHING_TARGET));
        // The cast is cancelled without a catch when the distance value to the target's centre
        // exceeds 400 or the target no longer holds water. The cooldown key stays, so a recast
        // still waits for it.
        if (player.m_20238_(Vec3.m_82512_(target)) > 400.0
                || !level.m_6425_(target).m_205070_(FluidTags.f_13131_)) {
            player.getPersistentData().m_128473_(VirelleState.FISHING_FINISH);
            player.getPersistentData().m_128473_(VirelleState.FISHING_TARGET);
            ModNetwork.sendGuiMessageRaw(player, "The fishing tendril lost contact with the water.");
            return;
        }
        if (now < finish) {
            // While waiting, particles appear only on ticks divisible by 20, such as 1000, 1020
            // and 1040.
            if (now % 20L == 0L) {
                Vec3 p = Vec3.m_82512_(target).m_82520_(0.0, 0.15, 0.0);
                level.m_8767_(ParticleTypes.f_123795_, p.f_82479_, p.f_82480_, p.f_82481_, 4, 0.18, 0.02, 0.18, 0.01);
            }
            return;
        }

        ItemStack catchStack = rollFishingCatch(level);
        // The displayed stack is a copy taken before catchStack is handed to the player. What the
        // arm shows is therefore unaffected by anything that hand-over does to catchStack.
        ItemStack shownCatch = catchStack.m_41777_();
        if (!player.m_150109_().m_36054_(catchStack)) player.m_36176_(catchStack, false);
        Vec3 p = Vec3.m_82512_(target).m_82520_(0.0, 0.25, 0.0);
        level.m_8767_(ParticleTypes.f_123769_, p.f_82479_, p.f_82480_, p.f_82481_, 10, 0.22, 0.08, 0.22, 0.05);
        TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, player, p,
                18, SymbioteStrain.GUARDIAN, 3, 4, 0.58F, shownCatch);
        arm.setVisualVariantOrdinal(SymbioteVariant.VIRELLE.ordinal());
        // Removing finish and target makes later ticks stop at the finish check. A new cast can
        // start once the cooldown tick passes.
        player.getPersistentData().m_128473_(VirelleState.FISHING_FINISH);
        player.getPersistentData().m_128473_(VirelleState.FISHING_TARGET);
        ModNetwork.sendGuiMessageRaw(player, "I caught something.");
    }

    /**
     * The roll is compared against cumulative thresholds. The six items get the bands 0-57, 58-79,
     * 80-88, 89-95, 96-98 and 99, which is 58, 22, 9, 7, 3 and 1 chances in 100. For example, a
     * roll of 85 returns the third item.
     */
    private static ItemStack rollFishingCatch(ServerLevel level) {
        int roll = level.f_46441_.m_188503_(100);
        if (roll < 58) return new ItemStack(Items.f_42526_);
        if (roll < 80) return new ItemStack(Items.f_42527_);
        if (roll < 89) return new ItemStack(Items.f_42529_);
        if (roll < 96) return new ItemStack(Items.f_42528_);
        if (roll < 99) return new ItemStack(Items.f_42532_);
        return new ItemStack(Items.f_42715_);
    }
}
