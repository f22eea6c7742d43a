/*
 * Gives bare-handed players whom PlayerDataPackage recognizes stronger mining: a speed multiplier
 * and harvest rights on blocks in tag BlockTags.f_144282_, a recurring effect while bonded, and an
 * optional excavation mode. toggleExcavation flips and persists a per-profile flag. onBreak reads
 * that flag when a block breaks. It puts a copy of the enchanted template tool in the selected
 * slot, breaks either a connected vein of the same block or a 3x3 plane of basic blocks, then
 * restores the slot. Break events that arrive for a player while EXTRA_BREAK_GUARD holds their
 * UUID return at once, so excavation does not start again from inside itself.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bare-handed mining perks and excavation for players recognized by the PlayerData Package. */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class VaelthornMiningEvents {
    /**
     * Cap on a vein counting the origin block: breakVein stops after MAX_VEIN_BLOCKS - 1
     * successful extra breaks, which is 47.
     */
    private static final int MAX_VEIN_BLOCKS = 48;
    /**
     * Compared with origin.m_123331_(next). As a squared limit, 64 means a radius of 8: a block at
     * (8,0,0) from the origin passes, and one at (8,1,0), which gives 65, is rejected.
     */
    private static final int MAX_VEIN_RADIUS_SQ = 64;
    /**
     * UUIDs of players whose excavation is running. The set is static and shared by all levels,
     * and onBreak's finally block always removes the entry, even when a break throws.
     */
    private static final Set<UUID> EXTRA_BREAK_GUARD = new HashSet<>();
    /**
     * Template tool that is never placed in an inventory itself: onBreak inserts a copy from
     * m_41777_, and harvest only queries it.
     */
    private static final ItemStack NETHERITE_PICK_EFF_IV = new ItemStack(Items.f_42395_);

    static {
        // Runs once when the class loads, so every copy made later carries the level-4
        // enchantment.
        NETHERITE_PICK_EFF_IV.m_41663_(Enchantments.f_44984_, 4);
    }

    private VaelthornMiningEvents() {
    }

    /**
     * Single gate for all perks. It passes the already-loaded profile to
     * PlayerDataPackage.isRecognized.
     */
    public static boolean isPlayerDataMiner(ServerPlayer player, SymbioteProfile profile) {
        return PlayerDataPackage.isRecognized(player, profile);
    }

    /**
     * A null or unrecognized player leaves the flag unchanged; the latter is also sent a message.
     * The new value is persisted before syncing, so the saved and client states agree.
     */
    public static void toggleExcavation(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(player);
        if (!isPlayerDataMiner(player, profile)) {
            ModNetwork.sendGuiMessageRaw(player, "Excavation is available only through this symbiote's PlayerData Package.");
            return;
        }
        profile.vaelExcavationEnabled = !profile.vaelExcavationEnabled;
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
        ModNetwork.sendGuiMessageRaw(player, profile.vaelExcavationEnabled
                ? "Excavation enabled: ore veins + 3x3 basic blocks."
                : "Excavation disabled.");
    }

    /**
     * Multiplies the original speed by 26 for recognized bare-handed players on f_144282_ blocks.
     * It never lowers a speed another handler raised: an original 1.0 gives 26.0, which replaces
     * the new speed only if that is below 26.
     */
    @SubscribeEvent
    public static void breakSpeed(PlayerEvent.BreakSpeed event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_21205_().m_41619_()) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        if (!isPlayerDataMiner(player, profile)) {
            return;
        }
        BlockState state = event.getState();
        if (state == null || !state.m_204336_(BlockTags.f_144282_)) {
            return;
        }
        float boosted = event.getOriginalSpeed() * 26.0F;
        if (boosted > event.getNewSpeed()) {
            event.setNewSpeed(boosted);
        }
    }

    /**
     * Grants harvest on an f_144282_ block only when the enchanted template's m_41735_ accepts
     * that state. Bare hands therefore harvest what that tool could, and any other block keeps the
     * event's existing answer.
     */
    @SubscribeEvent
    public static void harvest(PlayerEvent.HarvestCheck event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_21205_().m_41619_()) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        if (!isPlayerDataMiner(player, profile)) {
            return;
        }
        BlockState state = event.getTargetBlock();
        if (state != null && state.m_204336_(BlockTags.f_144282_) && NETHERITE_PICK_EFF_IV.m_41735_(state)) {
            event.setCanHarvest(true);
        }
    }

    /**
     * Works only on the server in the END phase. It uses peek rather than getOrLoad, so players
     * without a loaded profile are skipped, and it also skips unbonded, unrecognized and
     * nature-subclass players.
     */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_ || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // The entity id spreads players across ticks: id 0 passes at tick 300, and id 7 passes at
        // tick 293.
        if (((player.f_19797_ + player.m_19879_()) % 100) != 0) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            return;
        }
        if (!isPlayerDataMiner(player, profile)) {
            return;
        }
        if (SymbioteVariant.forPlayer(player).isNatureSubclass()) {
            return;
        }
        MobEffectInstance current = player.m_21124_(MobEffects.f_19608_);
        // Checks come 100 ticks apart. A fresh 240-tick instance is therefore seen at 140 on the
        // next check and kept, then at 40 on the one after and replaced, so it never runs out
        // between checks.
        if (current == null || current.m_19557_() < 140) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 240, 0, true, false, false));
        }
    }

    /**
     * Returns early for clients, guarded players, non-empty hands, unrecognized players, players
     * with excavation off, and air or null origin states.
     */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level) || EXTRA_BREAK_GUARD.contains(player.m_20148_()) || !player.m_21205_().m_41619_()) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(player);
        if (!isPlayerDataMiner(player, profile) || !profile.vaelExcavationEnabled) {
            return;
        }
        BlockPos origin = event.getPos();
        BlockState originState = event.getState();
        if (originState == null || originState.m_60795_()) {
            return;
        }
        // The guard is set before the slot swap, so nested break events fired by the extra breaks
        // return at the guard check.
        EXTRA_BREAK_GUARD.add(player.m_20148_());
        // Records the slot index and its original stack so the finally block can put back exactly
        // what was there.
        int selectedSlot = player.m_150109_().f_35977_;
        ItemStack originalHand = player.m_21205_();
        // The extra breaks run with a copy of the enchanted template in hand. The copy is
        // overwritten when the slot is restored.
        player.m_150109_().m_6836_(selectedSlot, NETHERITE_PICK_EFF_IV.m_41777_());
        try {
            // Ores take precedence. An ore origin never reaches the 3x3 path, which isBasicBlock
            // would refuse anyway.
            if (originState.m_204336_(Tags.Blocks.ORES)) {
                breakVein(player, level, origin, originState);
            } else if (isBasicBlock(originState, level, origin)) {
                breakThreeByThree(player, level, origin);
            }
        } finally {
            // Restoring in finally means the tool copy never stays in the inventory and the guard
            // is always cleared. The player's f_36096_ is then told about the change through
            // m_38946_.
            player.m_150109_().m_6836_(selectedSlot, originalHand);
            player.f_36096_.m_38946_();
            EXTRA_BREAK_GUARD.remove(player.m_20148_());
        }
    }

    /**
     * Breadth-first flood over all 26 neighbours of each position. seen holds immutable copies, so
     * each position is examined once. A matching position is queued even when breaking it fails,
     * so the search still continues through it.
     */
    private static void breakVein(ServerPlayer player, ServerLevel level, BlockPos origin, BlockState originState) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(origin.m_7949_());
        seen.add(origin.m_7949_());
        int broken = 0;
        // The origin itself is only a seed here. It counts toward MAX_VEIN_BLOCKS but is never
        // broken by this loop.
        while (!queue.isEmpty() && broken < MAX_VEIN_BLOCKS - 1) {
            BlockPos cur = queue.removeFirst();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        BlockPos next = cur.m_7918_(dx, dy, dz);
                        // seen.add returns false for repeats, so the add doubles as the visit
                        // check. Positions outside the radius are still marked seen and are never
                        // tested again.
                        if (!seen.add(next.m_7949_()) || origin.m_123331_(next) > MAX_VEIN_RADIUS_SQ) {
                            continue;
                        }
                        BlockState state = level.m_8055_(next);
                        // Only positions whose m_60734_ matches the origin's are traversed or
                        // broken. Differing neighbours stop the flood in that direction.
                        if (state.m_60734_() != originState.m_60734_()) {
                            continue;
                        }
                        queue.addLast(next.m_7949_());
                        if (breakExtra(player, next)) {
                            broken++;
                        }
                        // Returns as soon as the cap is reached, even partway through a
                        // neighbourhood.
                        if (broken >= MAX_VEIN_BLOCKS - 1) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Breaks the 8 positions around the origin in the plane across the view. A pitch magnitude
     * above 55 selects the Y axis; otherwise the horizontal facing's axis is used. Facing along Z
     * at pitch 20 gives offsets (a,b,0). Results of breakExtra are ignored here.
     */
    private static void breakThreeByThree(ServerPlayer player, ServerLevel level, BlockPos origin) {
        float pitch = Math.abs(player.m_146909_());
        Direction.Axis axis = pitch > 55.0F
                ? Direction.Axis.Y
                : player.m_6350_().m_122434_();
        for (int a = -1; a <= 1; a++) {
            for (int b = -1; b <= 1; b++) {
                if (a == 0 && b == 0) {
                    continue;
                }
                // Each case holds the coordinate along the chosen axis fixed. No default is needed
                // because all three axes are covered.
                BlockPos pos = switch (axis) {
                    case X -> origin.m_7918_(0, b, a);
                    case Y -> origin.m_7918_(a, 0, b);
                    case Z -> origin.m_7918_(a, b, 0);
                };
                BlockState state = level.m_8055_(pos);
                if (isBasicBlock(state, level, pos)) {
                    breakExtra(player, pos);
                }
            }
        }
    }

    /**
     * Rejects null, air, ores, states where m_155947_ is true, and hardness below 0 or above 12.
     * The state must then carry one of four block tags.
     */
    private static boolean isBasicBlock(BlockState state, ServerLevel level, BlockPos pos) {
        if (state == null || state.m_60795_() || state.m_204336_(Tags.Blocks.ORES) || state.m_155947_()) {
            return false;
        }
        float hardness = state.m_60800_(level, pos);
        if (hardness < 0.0F || hardness > 12.0F) {
            return false;
        }
        return state.m_204336_(BlockTags.f_144282_)
                || state.m_204336_(BlockTags.f_144280_)
                || state.m_204336_(BlockTags.f_144283_)
                || state.m_204336_(BlockTags.f_144281_);
    }

    /**
     * Returns the boolean from f_8941_.m_9280_. breakVein counts only true results toward its cap.
     */
    private static boolean breakExtra(ServerPlayer player, BlockPos pos) {
        return player.f_8941_.m_9280_(pos);
    }
}
