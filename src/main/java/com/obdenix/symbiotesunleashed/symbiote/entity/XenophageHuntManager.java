/*
 * Keeps one in-memory hunt record per player UUID and drives Xenophage spawns around bonded
 * players from the player tick. Each sampled tick does one of three things: it leaves a found
 * hunter alone, revives a burrowed hunt when the armor signal turns on again, or rolls for a fresh
 * natural hunt. spawn does the placement for all of these and for test. onBurrow copies a
 * departing hunter's broken-block count and adaptation memories into the record so the next spawn
 * inherits them. clear and logout drop the record and call m_146870_ on the live hunter.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.portal.SymbiotePortalEvents;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class XenophageHuntManager {
    /**
     * Natural hunts are rolled at most once per CHECK_TICKS window of 3600 ticks; the cooldown and
     * retention windows are both 24000 ticks.
     */
    private static final int CHECK_TICKS = 20 * 60 * 3;
    private static final int COOLDOWN_TICKS = 20 * 60 * 20;
    private static final int HUNT_RETAIN_TICKS = 20 * 60 * 20;
    /**
     * Keyed by the prey player's UUID and held only in this static map; tick, test and onBurrow
     * create entries on demand, and only clear and logout remove them.
     */
    private static final Map<UUID, Hunt> HUNTS = new HashMap<>();

    private static final class Hunt {
        /**
         * activeEntity is the current hunter's UUID or null. cooldownUntil and retainUntil are
         * absolute values on the same m_129921_ counter that tick reads as now. previousBreaks and
         * the three memory fields are handed to the next spawned hunter.
         */
        UUID activeEntity; long cooldownUntil; long retainUntil; int previousBreaks;
        /**
         * previousArmor holds the last sampled signal for rising-edge detection; test makes a
         * revival skip the 80 thresholds and the dimension check.
         */
        boolean waitingForReactivation; boolean previousArmor; boolean test;
        int verticalMemory; int rangedMemory; int lostTargetMemory;
    }

    private XenophageHuntManager() {}

    /**
     * Both compatibility and bond percentage must be strictly above 80, so exactly 80 fails.
     */
    public static boolean eligible(ServerPlayer player) {
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        return profile.stage.isBonded() && profile.livingArmorActive && profile.compatibility > 80
            && BondScale.toPercent(profile.bond) > 80;
    }

    /**
     * Same as eligible without the two 80 thresholds; it is the revival signal for test hunts.
     */
    private static boolean hasArmorOn(ServerPlayer player) {
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        return profile.stage.isBonded() && profile.livingArmorActive;
    }

    public static boolean testSignal(ServerPlayer player) { return hasArmorOn(player); }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer player)) return;
        // Only samples where f_19797_ is a multiple of 20 go on, so every timing check below
        // happens at that step.
        if (player.f_19797_ % 20 != 0) return;
        ServerLevel level = player.m_284548_(); UUID owner = player.m_20148_();
        Hunt hunt = HUNTS.computeIfAbsent(owner, id -> new Hunt());
        boolean armor = eligible(player); long now = level.m_7654_().m_129921_();
        boolean reactivationSignal = hunt.test ? hasArmorOn(player) : armor;
        // previousArmor is updated before any early return, so a rising edge means the signal was
        // off at the previous 20-tick sample and is on now; without this update every armored
        // sample would count as a new edge.
        boolean rising = reactivationSignal && !hunt.previousArmor; hunt.previousArmor = reactivationSignal;
        if (hunt.activeEntity != null) {
            // While the recorded hunter is found and passes m_6084_, nothing else happens.
            // Otherwise the stale UUID is cleared and the record falls through to revival or a new
            // roll.
            if (level.m_8791_(hunt.activeEntity) instanceof XenophageEntity x && x.m_6084_()) return;
            hunt.activeEntity = null;
        }
        // A burrowed hunt waits for a rising signal until retainUntil. After that it stops waiting
        // and becomes a natural record, still bound by cooldownUntil.
        if (hunt.waitingForReactivation) {
            // Test hunts revive in any dimension; if spawn fails, the wait stays in place so a
            // later rising edge can retry.
            if (now > hunt.retainUntil) { hunt.waitingForReactivation = false; hunt.test = false; }
            else if (rising && (huntDimension(level) || hunt.test)
                    && spawn(player, hunt, hunt.test)) hunt.waitingForReactivation = false;
            // Returning here stops a waiting record from also rolling a natural hunt on the same
            // sample.
            return;
        }
        if (!huntDimension(level) || !armor || now < hunt.cooldownUntil) return;
        // Because samples fall on multiples of 20, the f_19797_ % 3600 < 20 window passes on
        // exactly one sample per 3600 ticks. With the 0.05 roll, that averages one spawn per 20
        // eligible windows.
        if (player.f_19797_ % CHECK_TICKS >= 20 || level.f_46441_.m_188501_() >= 0.05F) return;
        // Only a successful natural spawn starts cooldown and retention; a failed placement costs
        // only the roll.
        if (spawn(player, hunt, false)) { hunt.cooldownUntil = now + COOLDOWN_TICKS; hunt.retainUntil = now + HUNT_RETAIN_TICKS; }
    }

    private static boolean huntDimension(ServerLevel level) {
        return level.m_46472_().equals(SymbiotePortalEvents.SYMBIOTE_VOID)
            || level.m_46472_().equals(Level.f_46428_);
    }

    /**
     * Resets counters and memories and marks the record as a test, so the hunter starts fresh and
     * skips eligibility and the nearby cap. previousArmor is primed with the current signal so the
     * next tick reads no false edge.
     */
    public static boolean test(ServerPlayer player) {
        Hunt hunt = HUNTS.computeIfAbsent(player.m_20148_(), id -> new Hunt());
        if (hunt.activeEntity != null && player.m_284548_().m_8791_(hunt.activeEntity) instanceof XenophageEntity old) old.m_146870_();
        hunt.activeEntity = null; hunt.previousBreaks = 0; hunt.test = true;
        hunt.waitingForReactivation = false; hunt.verticalMemory = 0; hunt.rangedMemory = 0;
        hunt.lostTargetMemory = 0; hunt.previousArmor = hasArmorOn(player); return spawn(player, hunt, true);
    }

    public static String status(ServerPlayer player) {
        Hunt hunt = HUNTS.get(player.m_20148_()); long now = player.m_284548_().m_7654_().m_129921_();
        StringBuilder result = new StringBuilder("Xenophage: natural eligible=").append(eligible(player))
            .append(", hunt dimension allowed=").append(huntDimension(player.m_284548_()));
        if (hunt == null) return result.append(", no active or retained hunt.").toString();
        // Remaining cooldown is shown in whole seconds, truncated and floored at zero: 2410 ticks
        // left shows 120s.
        result.append(", new-hunt cooldown=").append(Math.max(0L,(hunt.cooldownUntil-now)/20L)).append("s")
            .append(", awaiting armor reactivation=").append(hunt.waitingForReactivation)
            .append(", previous blocks broken=").append(hunt.previousBreaks).append("/15");
        // Live details appear only when the active hunter is found in the player's current level;
        // huntingState codes 0 to 5 are named, and any other code shows "unknown".
        if (hunt.activeEntity != null && player.m_284548_().m_8791_(hunt.activeEntity) instanceof XenophageEntity x)
            result.append(", attention=").append(x.targetingReason())
                .append(", personality=").append(x.instinct())
                .append(", vertical memory=").append(x.verticalAdaptation())
                .append(", ranged memory=").append(x.rangedAdaptation())
                .append(", evasions=").append(x.lostTargetAdaptation())
                .append(", state=").append(switch (x.huntingState()) { case 0 -> "emerging"; case 1 -> "sniffing"; case 2 -> "listening"; case 3 -> "stalking"; case 4 -> "chasing"; case 5 -> "burrowing"; default -> "unknown"; })
                .append(", distance=").append((int)Math.sqrt(x.m_20280_(player))).append(" blocks, broken=")
                .append(x.blocksBroken()).append("/15");
        return result.toString();
    }

    /**
     * The record is dropped whether or not a hunter exists; the method returns 1 only when a
     * hunter was found and had m_146870_ called.
     */
    public static int clear(ServerPlayer player) {
        Hunt hunt = HUNTS.remove(player.m_20148_());
        if (hunt != null && hunt.activeEntity != null && player.m_284548_().m_8791_(hunt.activeEntity)
            instanceof XenophageEntity x) {
            x.m_146870_(); return 1;
        }
        return 0;
    }

    /**
     * A null preyId leaves every record unchanged. reappear decides whether tick waits for a
     * rising armor signal or falls back to natural rolls; a test hunter keeps its revival free of
     * eligibility thresholds.
     */
    public static void onBurrow(XenophageEntity entity, boolean reappear) {
        UUID id = entity.preyId(); if (id == null) return;
        Hunt hunt = HUNTS.computeIfAbsent(id, key -> new Hunt());
        hunt.activeEntity = null; hunt.previousBreaks = entity.blocksBroken();
        hunt.verticalMemory = entity.verticalAdaptation(); hunt.rangedMemory = entity.rangedAdaptation();
        hunt.lostTargetMemory = entity.lostTargetAdaptation();
        long now = entity.m_9236_().m_7654_().m_129921_(); hunt.waitingForReactivation = reappear;
        hunt.retainUntil = now + HUNT_RETAIN_TICKS; hunt.test = entity.isTestHunter();
        // Math.max never shortens a longer cooldown: cooldownUntil 50000 with now 20000 stays
        // 50000 instead of 44000.
        hunt.cooldownUntil = Math.max(hunt.cooldownUntil, now + COOLDOWN_TICKS);
    }
    private static boolean spawn(ServerPlayer player, Hunt hunt, boolean test) {
        // Natural spawns re-check eligibility and refuse when three or more Xenophages passing
        // m_6084_ are found within m_82400_(96) of the player's m_20191_(); test spawns skip both
        // checks.
        ServerLevel level = player.m_284548_(); if (!test && !eligible(player)) return false;
        if (!test && level.m_6443_(XenophageEntity.class, player.m_20191_().m_82400_(96), xeno -> xeno.m_6084_()).size() >= 3) return false;
        for (int attempt = 0; attempt < 32; attempt++) {
            // The normal radius is 35 to 45 blocks. Test spawns use 16 to 27 for their last eight
            // of 32 attempts. For example, theta 0 with radius 40 puts the column 40 blocks along
            // +x.
            double theta = level.f_46441_.m_188500_() * Math.PI * 2; int radius = test && attempt >= 24 ? 16 + level.f_46441_.m_188503_(12) : 35 + level.f_46441_.m_188503_(11);
            int x = player.m_20183_().m_123341_() + (int)Math.round(Math.cos(theta) * radius), z = player.m_20183_().m_123343_() + (int)Math.round(Math.sin(theta) * radius);
            BlockPos candidate = new BlockPos(x, player.m_20183_().m_123342_(), z); if (!level.m_46805_(candidate)) continue;
            int y = Integer.MIN_VALUE, center = player.m_20183_().m_123342_();
            // Scans up then down from the player's y, for up to 10 blocks; offset 0 is tried
            // twice. A height counts if it is inside the build margins, its floor passes m_60804_,
            // and the two blocks from sy upward pass the m_60812_ ... m_83281_ test.
            for (int offset = 0; offset <= 10 && y == Integer.MIN_VALUE; offset++) for (int sign : new int[]{1, -1}) {
                int sy = center + offset * sign; BlockPos floor = new BlockPos(x, sy - 1, z);
                if (sy < level.m_141937_() + 3 || sy > level.m_151558_() - 5 || !level.m_46805_(floor) || !level.m_8055_(floor).m_60804_(level, floor)
                    || !level.m_8055_(floor.m_7494_()).m_60812_(level, floor.m_7494_()).m_83281_() || !level.m_8055_(floor.m_6630_(2)).m_60812_(level, floor.m_6630_(2)).m_83281_()) continue;
                // This break leaves only the sign loop; the outer loop then stops because y is
                // set.
                y = sy; break;
            }
            // When the scan finds nothing, the column's MOTION_BLOCKING_NO_LEAVES heightmap value
            // is used, unless it lies more than 24 blocks from the player's y.
            if (y == Integer.MIN_VALUE) { y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); if (Math.abs(y - center) > 24) continue; }
            if (y <= level.m_141937_() + 2 || y >= level.m_151558_() - 5) continue;
            BlockPos pos = new BlockPos(x, y, z);
            // This re-validates the final spot, which matters for a heightmap result because the
            // scan never tested it.
            if (!level.m_46805_(pos) || !level.m_8055_(pos.m_7495_()).m_60804_(level, pos.m_7495_())
                || !level.m_8055_(pos).m_60812_(level, pos).m_83281_() || !level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()) continue;
            XenophageEntity mob = ModEntities.XENOPHAGE.get().m_20615_(level);
            // A null mob aborts all remaining attempts, not just this one.
            if (mob == null) return false;
            mob.m_7678_(x + .5, y, z + .5, level.f_46441_.m_188501_() * 360F, 0F); mob.assignPrey(player, test, hunt.previousBreaks);
            mob.carryHuntMemory(hunt.verticalMemory, hunt.rangedMemory, hunt.lostTargetMemory);
            // If either add check fails, the next attempt builds a new mob; activeEntity and test
            // are recorded only after success.
            if (!level.m_45786_(mob) || !level.m_7967_(mob)) continue;
            hunt.activeEntity = mob.m_20148_(); hunt.test = test; return true;
        }
        return false;
    }
    /**
     * Logging out ends the hunt: the record is dropped and its live hunter gets m_146870_, so no
     * hunt carries over to the next login.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        Hunt hunt = HUNTS.remove(player.m_20148_());
        if (hunt != null && hunt.activeEntity != null && player.m_284548_().m_8791_(hunt.activeEntity) instanceof XenophageEntity x)
            x.m_146870_();
    }
}
