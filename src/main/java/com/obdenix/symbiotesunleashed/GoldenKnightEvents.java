/*
 * Runs the per-player behaviour of a bonded "golden_knight" symbiote on the server, and keeps all
 * of its state in the player's persistent NBT under the gk_ keys. Below 50% bond, each end-of-tick
 * pass schedules random demands (explore, find ore, kill a threat), rewards them through satisfy
 * and penalises them through punishIgnoredDemand when they time out. A mood score raised by
 * satisfied demands pays out timed boons. At 50% bond or more, demands are cleared, and repeated
 * near-fatal hits can trigger a rescue walk. Ore breaking harvests the rest of the vein, and kills
 * or ore breaks can complete an open demand.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class GoldenKnightEvents {

    /**
     * Persistent-data keys; demand, timing, mood and critical-hit state all live on the player, so
     * they persist with player data rather than in static fields.
     */
    private static final String DEMAND = "gk_demand";
    private static final String DEMAND_UNTIL = "gk_demand_until";
    private static final String DEMAND_ORIGIN = "gk_demand_origin";
    private static final String NEXT_DEMAND = "gk_next_demand";
    private static final String IGNORED = "gk_ignored";
    private static final String MOOD = "gk_mood";
    private static final String NEXT_BOON = "gk_next_boon";
    private static final String ORE_GUARD = "gk_ore_guard";
    private static final String CRITICAL_WINDOW = "gk_critical_window";
    private static final String CRITICAL_COUNT = "gk_critical_count";
    private static final String LAST_CRITICAL = "gk_last_critical";
    private static final String RESCUE_COOLDOWN = "gk_rescue_cooldown";

    /**
     * Demand codes stored under DEMAND; 0 (the NBT default for a missing key) means no demand is
     * active.
     */
    private static final int DEMAND_EXPLORE = 1;
    private static final int DEMAND_ORE = 2;
    private static final int DEMAND_THREAT = 3;

    private GoldenKnightEvents() {}

    /**
     * Requires a stored profile that is in a bonded stage with the exact variant id
     * "golden_knight"; every event handler gates on this.
     */
    private static boolean isGoldenKnight(ServerPlayer player) {
        if (player == null) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() && "golden_knight".equals(profile.variantId);
    }

    /**
     * A player with no profile counts as 0% bond, so they fall into the curiosity and demand
     * branch.
     */
    private static int bond(ServerPlayer player) {
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile == null ? 0 : BondScale.toPercent(profile.bond);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || !isGoldenKnight(player)) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // The 50% threshold splits the two behaviours: at or above it any pending demand is wiped
        // each tick, below it demands run. Mood boons tick in both cases.
        if (bond(player) >= 50) clearDemand(player);
        else tickCuriosity(player, now);
        tickGoodMood(player, now);
    }

    private static void tickCuriosity(ServerPlayer player, long now) {
        CompoundTag data = player.getPersistentData();
        // At most one demand is active at a time; while one is open, no new one is scheduled.
        int demand = data.m_128451_(DEMAND);
        if (demand != 0) {
            if (demand == DEMAND_EXPLORE) {
                BlockPos origin = BlockPos.m_122022_(data.m_128454_(DEMAND_ORIGIN));
                // The distance is compared against 24 squared, so the player must get about 24
                // blocks from where the demand was issued.
                if (player.m_20183_().m_123331_(origin) >= 24.0 * 24.0) {
                    satisfy(player, "Good. I wanted to see what was over here.");
                    return;
                }
            }
            // A demand that is neither met nor expired just waits; on expiry it counts as ignored.
            if (now >= data.m_128454_(DEMAND_UNTIL)) punishIgnoredDemand(player, now);
            return;
        }
        long next = data.m_128454_(NEXT_DEMAND);
        // A missing NEXT_DEMAND reads as 0, so the first tick only schedules the first demand (20
        // × (150 plus a roll bounded by 120) ticks ahead) instead of firing at once.
        if (next == 0L) {
            data.m_128356_(NEXT_DEMAND, now + 20L * (150 + player.m_217043_().m_188503_(120)));
            return;
        }
        if (now < next) return;
        // The roll yields 1–3, matching the three DEMAND_ constants, so the default branch is not
        // expected to run.
        int chosen = 1 + player.m_217043_().m_188503_(3);
        data.m_128405_(DEMAND, chosen);
        // The player has 20 × 90 = 1800 ticks to meet the demand, and the current position is
        // packed into DEMAND_ORIGIN for the explore check.
        data.m_128356_(DEMAND_UNTIL, now + 20L * 90L);
        data.m_128356_(DEMAND_ORIGIN, player.m_20183_().m_121878_());
        switch (chosen) {
            case DEMAND_EXPLORE -> ModNetwork.sendGuiMessageRaw(player,
                    "Take me somewhere new. I want to see what is beyond this place.");
            case DEMAND_ORE -> ModNetwork.sendGuiMessageRaw(player,
                    "Find me an ore vein. I want to see what is inside it.");
            case DEMAND_THREAT -> ModNetwork.sendGuiMessageRaw(player,
                    "Find something dangerous. I want to know how it fights.");
            default -> { }
        }
    }

    private static void satisfy(ServerPlayer player, String line) {
        CompoundTag data = player.getPersistentData();
        // Mood is capped at 4 and IGNORED is floored at 0, so repeated successes cannot bank
        // unlimited goodwill.
        data.m_128405_(MOOD, Math.min(4, data.m_128451_(MOOD) + 1));
        data.m_128405_(IGNORED, Math.max(0, data.m_128451_(IGNORED) - 1));
        clearDemand(player);
        long now = player.m_284548_().m_46467_();
        // The next demand comes 180 s plus a roll bounded by 180 s later, which is longer than the
        // 45–89 s gap after a punishment.
        data.m_128356_(NEXT_DEMAND, now + 20L * (180 + player.m_217043_().m_188503_(180)));
        // The boon is pulled forward to 20 s plus a roll bounded by 40 s unless one is already due
        // within 600 ticks; later successes therefore do not push back a boon that is about to
        // fire.
        if (data.m_128454_(NEXT_BOON) == 0L || data.m_128454_(NEXT_BOON) > now + 600L)
            data.m_128356_(NEXT_BOON, now + 20L * (20 + player.m_217043_().m_188503_(40)));
        ModNetwork.sendGuiMessageRaw(player, line);
    }

    private static void clearDemand(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128473_(DEMAND);
        data.m_128473_(DEMAND_UNTIL);
        data.m_128473_(DEMAND_ORIGIN);
    }

    private static void punishIgnoredDemand(ServerPlayer player, long now) {
        CompoundTag data = player.getPersistentData();
        // IGNORED only rises here and drops by one per success, so it tracks net neglect.
        int ignored = data.m_128451_(IGNORED) + 1;
        data.m_128405_(IGNORED, ignored);
        data.m_128405_(MOOD, Math.max(0, data.m_128451_(MOOD) - 1));
        clearDemand(player);
        data.m_128356_(NEXT_DEMAND, now + 20L * (45 + player.m_217043_().m_188503_(45)));
        switch (player.m_217043_().m_188503_(5)) {
            // The amplifier grows with the streak: 1 ignored gives level 0, 2 gives 1, and 3 or
            // more caps at 2.
            case 0 -> player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 600, Math.min(2, ignored - 1), true, false, false));
            case 1 -> player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 600, Math.min(2, ignored - 1), true, false, false));
            case 2 -> player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 500, 0, true, false, false));
            case 3 -> player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 300, 0, true, false, false));
            default -> player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 600, Math.min(1, ignored - 1), true, false, false));
        }
        // Escalation tiers: 1–2 ignored gives a warning only, 3–4 adds an extra effect, and 5 or
        // more deals heavy damage.
        if (ignored < 3)
            ModNetwork.sendGuiMessageRaw(player, "You ignored me. I can make this inconvenient.");
        else if (ignored < 5) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 240, 0, true, false, false));
            ModNetwork.sendGuiMessageRaw(player, "I asked you to listen. Do not make me force the issue.");
        } else {
            ModNetwork.sendGuiMessageRaw(player,
                    "You are no longer satisfying my curiosity. I do not need an uncooperative host.");
            // The damage is at least 24 and otherwise 1.5 × max health; for example, a max health
            // of 40 gives 60.
            player.m_6469_(player.m_269291_().m_269425_(), Math.max(24.0F, player.m_21233_() * 1.5F));
            // Resetting to 3 means the next ignored demand lands in the middle tier (4) and the
            // one after that hits the damage tier again.
            data.m_128405_(IGNORED, 3);
        }
    }

    private static void tickGoodMood(ServerPlayer player, long now) {
        CompoundTag data = player.getPersistentData();
        // Boons need mood 2 or more; each boon costs one point, so mood 4 yields at most three
        // boons (at 4, 3 and 2) before they stop.
        if (data.m_128451_(MOOD) < 2) return;
        long next = data.m_128454_(NEXT_BOON);
        if (next == 0L) {
            // As with demands, a missing timestamp is only initialised to 120–239 s ahead, so
            // nothing fires on the first eligible tick.
            data.m_128356_(NEXT_BOON, now + 20L * (120 + player.m_217043_().m_188503_(120)));
            return;
        }
        if (now < next) return;
        // Eight-way roll; values 7 and above fall to the default effect, and each boon lasts 1200
        // ticks.
        MobEffectInstance effect = switch (player.m_217043_().m_188503_(8)) {
            case 0 -> new MobEffectInstance(MobEffects.f_19596_, 1200, 0, true, false, false);
            case 1 -> new MobEffectInstance(MobEffects.f_19600_, 1200, 0, true, false, false);
            case 2 -> new MobEffectInstance(MobEffects.f_19606_, 1200, 0, true, false, false);
            case 3 -> new MobEffectInstance(MobEffects.f_19605_, 1200, 0, true, false, false);
            case 4 -> new MobEffectInstance(MobEffects.f_19598_, 1200, 0, true, false, false);
            case 5 -> new MobEffectInstance(MobEffects.f_19603_, 1200, 0, true, false, false);
            case 6 -> new MobEffectInstance(MobEffects.f_19611_, 1200, 0, true, false, false);
            default -> new MobEffectInstance(MobEffects.f_19617_, 1200, 0, true, false, false);
        };
        player.m_7292_(effect);
        data.m_128405_(MOOD, Math.max(0, data.m_128451_(MOOD) - 1));
        data.m_128356_(NEXT_BOON, now + 20L * (150 + player.m_217043_().m_188503_(180)));
        ModNetwork.sendGuiMessageRaw(player, "You have kept me interested. Take this.");
    }

    /**
     * HIGH priority lets this 20% bonus apply before LOW-priority listeners such as incomingDamage
     * read the amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void outgoingDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !isGoldenKnight(player)) return;
        // Only targets of this one mob type take the extra damage; for example, 10 damage becomes
        // 12.
        if (event.getEntity().m_6336_() == MobType.f_21641_) event.setAmount(event.getAmount() * 1.20F);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void incomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The rescue logic applies only at 50% bond or more, the opposite band from demands.
        if (!isGoldenKnight(player) || bond(player) < 50) return;
        float projected = player.m_21223_() - event.getAmount();
        // Only hits that would leave 30% or less of max health count; for example, with max 20 and
        // health 10, a 5-damage hit projects to 5 ≤ 6 and counts.
        if (projected > player.m_21233_() * 0.30F) return;
        long now = player.m_284548_().m_46467_();
        CompoundTag data = player.getPersistentData();
        long last = data.m_128454_(LAST_CRITICAL);
        // Critical hits within 200 ticks of the last counted one are ignored, so a burst of damage
        // counts once.
        if (last != 0L && now - last < 200L) return;
        data.m_128356_(LAST_CRITICAL, now);
        long window = data.m_128454_(CRITICAL_WINDOW);
        // A 6000-tick window opened by the first critical hit; a hit after it expires restarts the
        // count at 1.
        if (window == 0L || now - window > 6000L) {
            data.m_128356_(CRITICAL_WINDOW, now);
            data.m_128405_(CRITICAL_COUNT, 1);
            return;
        }
        int count = data.m_128451_(CRITICAL_COUNT) + 1;
        data.m_128405_(CRITICAL_COUNT, count);
        // A rescue needs the third counted hit inside the window and an expired cooldown. If no
        // spot is found or start fails, the count keeps rising, so the next critical hit retries.
        if (count < 3 || now < data.m_128454_(RESCUE_COOLDOWN)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(player);
        // The search is around the player with a radius argument of 18; a null result means no
        // rescue this time.
        BlockPos safe = WalkSeizure.findOpenSkySpot(player, level, 18);
        if (safe != null && WalkSeizure.start(player, level, profile, safe, true)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 360, 1, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 360, 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 360, 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 360, 1, true, false, false));
            ModNetwork.sendGuiMessageRaw(player,
                    "No. You keep seeking danger. I am taking you somewhere safe.");
            // After a rescue, the cooldown is 3600 ticks and the window restarts from now with a
            // count of 0.
            data.m_128356_(RESCUE_COOLDOWN, now + 3600L);
            data.m_128405_(CRITICAL_COUNT, 0);
            data.m_128356_(CRITICAL_WINDOW, now);
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !isGoldenKnight(player)) return;
        BlockState broken = event.getState();
        if (broken == null || !broken.m_204336_(Tags.Blocks.ORES)) return;
        // Any ore break completes an open ore demand while bond is below 50%; the vein harvest
        // below runs at any bond.
        if (player.getPersistentData().m_128451_(DEMAND) == DEMAND_ORE && bond(player) < 50)
            satisfy(player, "Yes. There is more of it. Let me help.");
        // While the guard flag is set, any nested break handling for this player skips the vein
        // search, and finally clears the flag even if harvesting throws.
        if (player.getPersistentData().m_128471_(ORE_GUARD)) return;
        player.getPersistentData().m_128379_(ORE_GUARD, true);
        try { harvestConnectedOre(player, player.m_284548_(), event.getPos(), 10); }
        finally { player.getPersistentData().m_128473_(ORE_GUARD); }
    }

    private static void harvestConnectedOre(ServerPlayer player, ServerLevel level,
                                            BlockPos origin, int limit) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        // The origin is pre-marked visited because the player's own break handles it; the search
        // starts from its neighbours.
        visited.add(origin.m_7949_());
        for (BlockPos p : neighbors(origin)) queue.add(p.m_7949_());
        ItemStack tool = player.m_21205_();
        // An empty main hand is replaced by a fixed tool item so drops are computed as if a tool
        // were used.
        if (tool.m_41619_()) tool = new ItemStack(Items.f_42390_);
        int harvested = 0;
        while (!queue.isEmpty() && harvested < limit) {
            BlockPos pos = queue.removeFirst();
            // The search is breadth-first, bounded both by limit harvested blocks and by a
            // distance of at most 5 from origin; revisits are dropped by the set's add result.
            if (!visited.add(pos) || pos.m_123333_(origin) > 5) continue;
            BlockState state = level.m_8055_(pos);
            if (!state.m_204336_(Tags.Blocks.ORES)) continue;
            BlockEntity be = level.m_7702_(pos);
            // Drops are computed before the block is destroyed, while its state and block entity
            // still exist.
            List<ItemStack> drops = Block.m_49874_(state, level, pos, be, player, tool);
            // If destroying fails, the block is not counted, its neighbours are not queued, and
            // its computed drops are discarded.
            if (!level.m_46953_(pos, false, player)) continue;
            harvested++;
            // Drops that do not fit in the inventory are spawned at the player's position rather
            // than at the ore.
            for (ItemStack drop : drops)
                if (!player.m_150109_().m_36054_(drop))
                    Containers.m_18992_(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), drop);
            for (BlockPos n : neighbors(pos))
                if (!visited.contains(n)) queue.addLast(n.m_7949_());
        }
        if (harvested > 0) ModNetwork.sendGuiMessageRaw(player,
                "I found the rest of the vein. I collected it for you.");
    }

    /**
     * Fourteen offsets: the six face neighbours plus the eight edge diagonals one step up or down,
     * so veins that step vertically are followed.
     */
    private static BlockPos[] neighbors(BlockPos p) {
        return new BlockPos[]{
                p.m_7494_(), p.m_7495_(), p.m_122012_(), p.m_122019_(), p.m_122029_(), p.m_122024_(),
                p.m_7918_(1,1,0), p.m_7918_(-1,1,0), p.m_7918_(0,1,1), p.m_7918_(0,1,-1),
                p.m_7918_(1,-1,0), p.m_7918_(-1,-1,0), p.m_7918_(0,-1,1), p.m_7918_(0,-1,-1)
        };
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only kills made by a below-50% host with an open threat demand count, and the victim
        // must implement Enemy.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !isGoldenKnight(player)
                || bond(player) >= 50 || player.getPersistentData().m_128451_(DEMAND) != DEMAND_THREAT)
            return;
        if (event.getEntity() instanceof Enemy)
            satisfy(player, "Interesting. I understand how that one fights now.");
    }
}
