/*
 * Runs a real-time clock that is saved in the level's data and counts down on every server tick in
 * one dimension. When the clock reaches zero, launch tries to spawn a meteor entity aimed near a
 * random player. On failure it tries again after 600 ticks, and on success it resets the clock to
 * ten hours. launch chooses a landing point 76 to 112 blocks from the target. It rejects points
 * that are unloaded, too high or too low, over fluid, on unbreakable ground, or too close to any
 * player, and it also rejects a flight path that passes too close to a player. The flight entity
 * later calls impact. impact makes an explosion that breaks no blocks, then scorches a disc of
 * radius 15 through a recorder before placing the meteor shape.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Persistent Overworld-only ten-hour timer and safe strategic meteor launcher. */
public final class AnomaliesMeteorEvent {
    /**
     * 10 × 60 × 60 × 1000 = 36,000,000 ms.
     */
    public static final long INTERVAL_MILLIS = 10L * 60L * 60L * 1_000L;
    /**
     * The interval that load assumes when saved data has no IntervalMillis entry.
     */
    private static final long PREVIOUS_INTERVAL_MILLIS = 5L * 60L * 60L * 1_000L;
    public static final int BLACKEN_RADIUS = 15;
    /**
     * The smallest horizontal distance allowed between any player and the flight segment.
     */
    private static final double MIN_PLAYER_DISTANCE = 50.0D;
    private static final double MIN_LANDING_DISTANCE = 65.0D;
    /**
     * 30 × 20 = 600 ticks, which is 30 seconds at 20 ticks per second. It is counted in ticks, not
     * in wall time.
     */
    private static final int RETRY_TICKS = 30 * 20;
    /**
     * The key of the saved data. Changing it leaves the stored clock behind, so a new clock starts
     * at the full interval.
     */
    private static final String DATA_ID = "su_anomalies_meteor_clock_v1";

    private AnomaliesMeteorEvent() {
    }

    @SubscribeEvent
    public static void onServerLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) return;
        if (!Level.f_46428_.equals(level.m_46472_())) return;
        // Fetches or creates the saved clock: it uses load when stored data exists and the
        // constructor otherwise.
        MeteorClock clock = level.m_8895_().m_164861_(
                MeteorClock::load, MeteorClock::new, DATA_ID);
        // The clock follows wall time through System.nanoTime, not the tick count. For example, a
        // 50 ms gap between ticks takes 50 off remainingMillis.
        long now = System.nanoTime();
        // previousNanoTime is never saved, so it is zero on the first tick after a load. That tick
        // subtracts nothing, which means time while the server is stopped does not count.
        if (clock.previousNanoTime != 0L) {
            long elapsedMillis = Math.max(0L, (now - clock.previousNanoTime) / 1_000_000L);
            clock.remainingMillis = Math.max(0L, clock.remainingMillis - elapsedMillis);
        }
        clock.previousNanoTime = now;
        // The data is marked dirty once every 20 ticks, so a save can miss up to 20 ticks' worth
        // of countdown.
        if (++clock.dirtyTicks >= 20) {
            clock.dirtyTicks = 0;
            clock.m_77762_();
        }
        if (clock.remainingMillis > 0L) return;
        if (clock.retryTicks > 0) {
            clock.retryTicks--;
            return;
        }
        // On success the state is marked dirty at once so the new interval is saved. On failure
        // only the tick-based retry delay is set, and it is not saved.
        if (launch(level)) {
            clock.retryTicks = 0;
            clock.remainingMillis = INTERVAL_MILLIS;
            clock.m_77762_();
        } else {
            clock.retryTicks = RETRY_TICKS;
        }
    }

    private static boolean launch(ServerLevel level) {
        // The target candidates are players that pass both filters.
        List<ServerPlayer> targets = level.m_6907_().stream()
                .filter(player -> !player.m_5833_() && player.m_6084_())
                .toList();
        // With no candidates, launch returns false, which leads to a retry after 600 ticks.
        if (targets.isEmpty()) return false;
        // Makes up to 24 random attempts. Each one picks a target, an angle and an offset of 76 +
        // nextInt(37), which is 76 to 112 blocks. For example, an offset of 90 at angle 0 gives
        // landingX = floor(targetX + 90).
        for (int attempt = 0; attempt < 24; attempt++) {
            ServerPlayer target = targets.get(level.f_46441_.m_188503_(targets.size()));
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            int offset = 76 + level.f_46441_.m_188503_(37);
            int landingX = Mth.m_14107_(target.m_20185_() + Math.cos(angle) * offset);
            int landingZ = Mth.m_14107_(target.m_20189_() + Math.sin(angle) * offset);
            if (!level.m_46805_(new BlockPos(landingX, 64, landingZ))) continue;
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, landingX, landingZ);
            // The ground must be at least BLACKEN_RADIUS above the lower build limit and at least
            // 100 below the upper limit.
            if (top < level.m_141937_() + BLACKEN_RADIUS
                    || top > level.m_151558_() - 100) continue;
            // The heightmap gives the first free y, so the ground block is one below it.
            BlockPos ground = new BlockPos(landingX, top - 1, landingZ);
            if (!level.m_6425_(ground).m_76178_()) continue;
            BlockState groundState = level.m_8055_(ground);
            // Ground with a block entity or negative hardness (unbreakable) is rejected.
            if (groundState.m_155947_() || groundState.m_60800_(level, ground) < 0.0F) continue;
            BlockPos impact = ground.m_7494_();
            Vec3 landing = Vec3.m_82512_(impact);
            // The distance checks use every player in the level, not only the targets.
            List<ServerPlayer> snapshot = level.m_6907_();
            if (!farEnoughFromPlayers(landing, snapshot, MIN_LANDING_DISTANCE)) continue;
            // A unit horizontal vector from the landing point toward the target. The start point
            // lies 20 blocks along it, so the meteor flies away from the target toward the landing
            // point.
            Vec3 flatToTarget = new Vec3(target.m_20185_() - landing.f_82479_, 0.0D,
                    target.m_20189_() - landing.f_82481_).m_82541_();
            // The start is 86 blocks above the impact, capped at 8 below the upper build limit.
            double startY = Math.min(level.m_151558_() - 8, impact.m_123342_() + 86.0D);
            Vec3 start = new Vec3(landing.f_82479_ + flatToTarget.f_82479_ * 20.0D,
                    startY, landing.f_82481_ + flatToTarget.f_82481_ * 20.0D);
            if (!level.m_46805_(BlockPos.m_274446_(start))
                    || !safeFlightPath(start, landing, snapshot)) continue;
            AnomaliesMeteorFlight meteor = ModEntities.ANOMALIES_METEOR.get().m_20615_(level);
            // If the entity type creates nothing, the launch is abandoned without further
            // attempts.
            if (meteor == null) return false;
            meteor.setTrajectory(impact, start);
            // The sound plays only if the spawn succeeds. A failed spawn moves on to the next
            // attempt.
            if (level.m_7967_(meteor)) {
                level.m_5594_(null, impact, SoundEvents.f_12563_,
                        SoundSource.WEATHER, 3.0F, 0.5F);
                return true;
            }
        }
        return false;
    }

    /**
     * Compares squared horizontal distances and ignores Y. With a minimum of 65, any player within
     * 4225 squared blocks fails the check.
     */
    private static boolean farEnoughFromPlayers(Vec3 position, List<ServerPlayer> players,
                                                double minimum) {
        double minimumSquared = minimum * minimum;
        for (ServerPlayer player : players) {
            double dx = player.m_20185_() - position.f_82479_;
            double dz = player.m_20189_() - position.f_82481_;
            if (dx * dx + dz * dz < minimumSquared) return false;
        }
        return true;
    }

    /**
     * Finds the point on the start-to-end segment nearest each player, with the projection clamped
     * to the range 0 to 1, and requires that point to be at least 50 blocks away horizontally. A
     * segment of near-zero length uses the start point.
     */
    private static boolean safeFlightPath(Vec3 start, Vec3 end, List<ServerPlayer> players) {
        double dx = end.f_82479_ - start.f_82479_;
        double dz = end.f_82481_ - start.f_82481_;
        double lengthSquared = dx * dx + dz * dz;
        double minimumSquared = MIN_PLAYER_DISTANCE * MIN_PLAYER_DISTANCE;
        for (ServerPlayer player : players) {
            double projection = lengthSquared < 1.0E-8D ? 0.0D : Mth.m_14008_(
                    ((player.m_20185_() - start.f_82479_) * dx + (player.m_20189_() - start.f_82481_) * dz) / lengthSquared,
                    0.0D, 1.0D);
            double projectedX = start.f_82479_ + projection * dx;
            double projectedZ = start.f_82481_ + projection * dz;
            double px = player.m_20185_() - projectedX;
            double pz = player.m_20189_() - projectedZ;
            if (px * px + pz * pz < minimumSquared) return false;
        }
        return true;
    }

    /** Used by the flying body. The explosion uses interaction NONE and breaks no blocks. */
    public static void impact(ServerLevel level, BlockPos impact) {
        level.m_254849_(null, impact.m_123341_() + 0.5D, impact.m_123342_() + 0.5D, impact.m_123343_() + 0.5D,
                4.5F, Level.ExplosionInteraction.NONE);
        level.m_5594_(null, impact, SoundEvents.f_11913_,
                SoundSource.BLOCKS, 5.0F, 0.5F);
        // Every block change from here on goes through the recorder, and finish is called last.
        AnomaliesMeteorRecovery.ImpactRecorder scar = AnomaliesMeteorRecovery.beginImpact(level, impact);
        for (int dx = -BLACKEN_RADIUS; dx <= BLACKEN_RADIUS; dx++) {
            for (int dz = -BLACKEN_RADIUS; dz <= BLACKEN_RADIUS; dz++) {
                int radius2 = dx * dx + dz * dz;
                // Skips columns outside the circle, where dx² + dz² > 225.
                if (radius2 > BLACKEN_RADIUS * BLACKEN_RADIUS) continue;
                int x = impact.m_123341_() + dx, z = impact.m_123343_() + dz;
                if (!level.m_46805_(new BlockPos(x, impact.m_123342_(), z))) continue;
                int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        x, z) - 1;
                // The crater depth shrinks with distance from the centre. At distance 0 it is 3.
                // At distance 3 it is floor(2.4) = 2. At distance 12 it is floor(0.6) = 0, so only
                // the surface block is replaced.
                int center = (int) Math.floor(3.0D
                        * (1.0D - Math.sqrt(radius2) / (double) BLACKEN_RADIUS));
                int floor = surface - center;
                BlockPos floorPos = new BlockPos(x, floor, z);
                BlockState existing = level.m_8055_(floorPos);
                // If the floor block has a block entity or is unbreakable, the whole column is
                // left untouched.
                if (existing.m_155947_()
                        || existing.m_60800_(level, floorPos) < 0.0F) continue;
                if (center > 0) {
                    // Clears blocks upward, skipping air, and stops at the first block-entity or
                    // unbreakable block.
                    for (int y = floor + 1; y <= Math.max(surface, impact.m_123342_()) + 2; y++) {
                        BlockPos column = new BlockPos(x, y, z);
                        BlockState columnState = level.m_8055_(column);
                        if (columnState.m_60795_()) continue;
                        if (columnState.m_155947_()
                                || columnState.m_60800_(level, column) < 0.0F) break;
                        scar.replace(column, Blocks.f_50016_.m_49966_());
                    }
                }
                // The addition binds tighter than &, so roughly one position in eight gets the
                // first block. For example, x=0, z=0 gives 0 (first block), while x=1, z=0 gives
                // 31 & 7 = 7 (second block). Negative coordinates still give 0 to 7.
                scar.replace(floorPos, (x * 31 + z * 17 & 7) == 0
                        ? Blocks.f_50080_.m_49966_()
                        : Blocks.f_50730_.m_49966_());
            }
        }
        // The shape is placed 4 below the impact through the recorder's writer, so it is recorded
        // together with the scorch.
        AnomaliesMeteorShape.place(level, impact.m_6625_(4), scar.writer());
        scar.finish();
    }

    /**
     * A new clock starts at the full interval. Only remainingMillis and the interval are written.
     * The transient keyword has no effect on what is saved, and previousNanoTime and retryTicks
     * are simply not stored.
     */
    private static final class MeteorClock extends SavedData {
        private long remainingMillis = INTERVAL_MILLIS;
        private transient long previousNanoTime;
        private int dirtyTicks;
        private transient int retryTicks;

        /**
         * Rescales the stored remaining time to the current interval. For example, 9,000,000 ms
         * left under the old 5-hour interval becomes 18,000,000 ms. A saved interval is clamped to
         * at least 1 so the division cannot be by zero, and the result never exceeds
         * INTERVAL_MILLIS.
         */
        private static MeteorClock load(CompoundTag tag) {
            MeteorClock result = new MeteorClock();
            long remaining = Math.max(0L, tag.m_128454_("RemainingMillis"));
            long savedInterval = tag.m_128441_("IntervalMillis")
                    ? Math.max(1L, tag.m_128454_("IntervalMillis")) : PREVIOUS_INTERVAL_MILLIS;
            result.remainingMillis = Math.min(INTERVAL_MILLIS,
                    Math.round((double) remaining * INTERVAL_MILLIS / savedInterval));
            return result;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128356_("RemainingMillis", this.remainingMillis);
            tag.m_128356_("IntervalMillis", INTERVAL_MILLIS);
            return tag;
        }
    }
}
