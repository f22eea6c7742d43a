/*
 * Runs three rotating bonding tasks for each bonded player: mining, defeating hostile mobs and
 * travelling. Their state lives in one compound inside the player's persistent data. Block-break,
 * mob-death and once-per-second tick handlers all feed progress through change. On completion,
 * change turns the slot off, counts it, raises bond by up to 5% and schedules a replacement 15
 * minutes later. The tick handler swaps in new tasks when they are due and measures travel. Each
 * second it also sends a text summary of all three slots to the client.
 */
package com.obdenix.symbiotesunleashed.symbiote;

import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class BondingTasks {
    private static final String KEY = "su_bonding_tasks";
    /**
     * 20 ticks × 60 × 15 = 18000 ticks, which is 15 minutes of game time.
     */
    private static final long REPLACEMENT_TICKS = 20L * 60L * 15L;
    /**
     * Rows are slots and columns are kinds, with kind 0 the general task. Each row's length sets
     * how many kinds chooseNext can pick from.
     */
    private static final String[][] LABELS = {
            {"Mine blocks", "Mine stone", "Mine deepslate", "Mine logs"},
            {"Defeat hostile mobs", "Defeat zombies", "Defeat skeletons", "Defeat spiders"},
            {"Travel blocks", "Travel while sprinting", "Travel while sneaking", "Travel while swimming"}
    };

    /**
     * Tier is clamped to 0..20. Example: slot 1, tier 2, kind 3 gives 3 + 2 = 5 kills; slot 2,
     * tier 20, kind 0 gives 300 + 3000 = 3300 blocks.
     */
    private static int target(int slot, int tier, int kind) {
        tier = Math.min(20, Math.max(0, tier));
        return switch (slot) {
            case 0 -> kind == 0 ? 16 + 8 * tier : 10 + 5 * tier;
            case 1 -> kind == 0 ? 5 + 2 * tier : 3 + tier;
            default -> kind == 0 ? 300 + 150 * tier : 180 + 90 * tier;
        };
    }

    private static void chooseNext(CompoundTag data, int slot) {
        int previous = data.m_128451_("kind" + slot);
        // The jump is between 1 and length − 1, so the new kind always differs from the last.
        // Example: previous 2 plus jump 3 gives 5, and floorMod(5, 4) is 1.
        int jump = 1 + (int) (Math.random() * (LABELS[slot].length - 1));
        int kind = Math.floorMod(previous + jump, LABELS[slot].length);
        data.m_128405_("kind" + slot, kind);
        data.m_128405_("target" + slot, target(slot, tier(data), kind));
        data.m_128405_("progress" + slot, 0);
        data.m_128379_("active" + slot, true);
    }

    /**
     * One tier per three completed tasks, by integer division: 7 completed gives tier 2.
     */
    private static int tier(CompoundTag data) { return data.m_128451_("completedTasks") / 3; }

    private BondingTasks() {}

    /**
     * Reads the task compound, or starts a fresh one, and always writes it back. A new compound
     * begins with all three slots active at kind 0 with tier-0 targets of 16, 5 and 300.
     */
    private static CompoundTag state(ServerPlayer player, SymbioteProfile profile) {
        CompoundTag all = player.getPersistentData();
        CompoundTag state = all.m_128469_(KEY);
        String identity = profile.variantId == null ? "" : profile.variantId;
        // When the profile's variant id no longer matches, all progress, completions and timers
        // are thrown away.
        if (!state.m_128461_("identity").equals(identity)) { state = new CompoundTag(); state.m_128359_("identity", identity); }
        if (!state.m_128471_("initialized")) {
            state.m_128379_("initialized", true);
            for (int slot = 0; slot < 3; slot++) { state.m_128379_("active" + slot, true); state.m_128405_("progress" + slot, 0); state.m_128405_("target" + slot, target(slot, 0, 0)); }
        }
        // Fills in any missing target from the slot's stored kind and current tier.
        for (int slot = 0; slot < 3; slot++) if (!state.m_128441_("target" + slot)) state.m_128405_("target" + slot, target(slot, tier(state), state.m_128451_("kind" + slot)));
        // Writing back is needed because a missing or reset compound is not yet attached to the
        // player's data.
        all.m_128365_(KEY, state);
        return state;
    }

    private static boolean bonded(SymbioteProfile p) { return p != null && p.stage != null && p.stage.isBonded(); }

    private static void change(ServerPlayer player, int slot, int amount) {
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.getOrLoad(player);
        if (!bonded(profile)) return;
        CompoundTag data = state(player, profile);
        if (!data.m_128471_("active" + slot)) return;
        // Progress is capped at the target. A slot that is already inactive ignores further events
        // until chooseNext turns it back on.
        int next = Math.min(data.m_128451_("target" + slot), data.m_128451_("progress" + slot) + amount);
        data.m_128405_("progress" + slot, next);
        if (next >= data.m_128451_("target" + slot)) {
            data.m_128379_("active" + slot, false); data.m_128405_("completedTasks", data.m_128451_("completedTasks") + 1); data.m_128356_("ready" + slot, player.m_284548_().m_46467_() + REPLACEMENT_TICKS);
            // Bond never goes above the profile's compatibility maximum, so the raise can be
            // smaller than 5%.
            profile.bond = Math.min(SymbioteCompatibility.maxBondInternal(profile), profile.bond + BondScale.fromPercent(5));
            profile.refreshStage(); tracker.persist(player); ModNetwork.syncToPlayer(player.m_284548_(), player);
            ModNetwork.sendGuiMessageRaw(player, "Bonding task complete! Bond increased by up to 5%.");
        }
        send(player, data);
    }

    /**
     * Sends one entry per slot, joined by ";", each as state,progress,secondsLeft,target,kind,
     * with A for active and C for completed. Seconds round up: 21 ticks left gives (21 + 19) / 20
     * = 2.
     */
    private static void send(ServerPlayer player, CompoundTag data) {
        StringBuilder payload = new StringBuilder(); long now = player.m_284548_().m_46467_();
        for (int i = 0; i < 3; i++) {
            if (i > 0) payload.append(";");
            boolean active = data.m_128471_("active" + i);
            payload.append(active ? "A" : "C").append(',').append(data.m_128451_("progress" + i)).append(',')
                    .append(Math.max(0L, (data.m_128454_("ready" + i) - now + 19L) / 20L)).append(',')
                    .append(data.m_128451_("target" + i)).append(',').append(data.m_128451_("kind" + i));
        }
        ModNetwork.sendBondTasks(player, payload.toString());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once every 20 ticks, which also sets how often travel is sampled.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        // An empty payload is sent to unbonded players.
        if (!bonded(profile)) { ModNetwork.sendBondTasks(player, ""); return; }
        CompoundTag data = state(player, profile); long now = player.m_284548_().m_46467_();
        // A due slot gets a new kind and a target at the tier in effect at that moment.
        for (int i = 0; i < 3; i++) if (!data.m_128471_("active" + i) && now >= data.m_128454_("ready" + i)) { chooseNext(data, i); ModNetwork.sendGuiMessageRaw(player, "We have a new task"); }
        if (data.m_128471_("active2")) {
            double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
            // The first sample only records the position; distance is measured from the next
            // sample.
            if (data.m_128471_("lastPos")) {
                double dx = x - data.m_128459_("px"), dy = y - data.m_128459_("py"), dz = z - data.m_128459_("pz");
                double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Moves of 0.25 blocks or less, or 18 or more between samples, are not counted,
                // but the position is still updated afterwards.
                if (distance > 0.25D && distance < 18.0D) {
                    // The fraction carries over between samples: 0.6 + 1.7 = 2.3 adds 2 and keeps
                    // 0.3. The whole part is dropped when the kind's movement condition fails.
                    double partial = data.m_128459_("travelFraction") + distance; int whole = (int) partial; data.m_128347_("travelFraction", partial - whole);
                    if (whole > 0) switch (data.m_128451_("kind2")) {
                        case 1 -> { if (player.m_20142_()) change(player, 2, whole); }
                        case 2 -> { if (player.m_6144_()) change(player, 2, whole); }
                        case 3 -> { if (player.m_6069_()) change(player, 2, whole); }
                        default -> change(player, 2, whole);
                    }
                }
            }
            data.m_128347_("px", x); data.m_128347_("py", y); data.m_128347_("pz", z); data.m_128379_("lastPos", true);
        }
        send(player, data);
    }

    @SubscribeEvent
    public static void mine(BlockEvent.BreakEvent event) {
        // Cancelled breaks never count.
        if (!(event.getPlayer() instanceof ServerPlayer p) || event.isCanceled()) return;
        SymbioteProfile profile = SymbioteTracker.get(p.m_284548_()).getOrLoad(p); if (!bonded(profile)) return;
        int kind = state(p, profile).m_128451_("kind0");
        boolean match = switch (kind) {
            case 1 -> event.getState().m_60713_(Blocks.f_50069_);
            case 2 -> event.getState().m_60713_(Blocks.f_152550_);
            case 3 -> event.getState().m_204336_(BlockTags.f_13106_);
            // Kind 0, the general mining task, matches any block.
            default -> true;
        };
        if (match) change(p, 0, 1);
    }

    @SubscribeEvent
    public static void kill(LivingDeathEvent event) {
        // Only Monster deaths credited to a server player count.
        if (!(event.getEntity() instanceof Monster) || !(event.getSource().m_7639_() instanceof ServerPlayer p)) return;
        SymbioteProfile profile = SymbioteTracker.get(p.m_284548_()).getOrLoad(p); if (!bonded(profile)) return;
        int kind = state(p, profile).m_128451_("kind1");
        boolean match = switch (kind) {
            case 1 -> event.getEntity().m_6095_() == EntityType.f_20501_;
            case 2 -> event.getEntity().m_6095_() == EntityType.f_20524_;
            case 3 -> event.getEntity().m_6095_() == EntityType.f_20479_;
            default -> true;
        }; if (match) change(p, 1, 1);
    }
}
