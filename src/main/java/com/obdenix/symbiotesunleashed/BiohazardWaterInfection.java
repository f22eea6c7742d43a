/*
 * Spreads GREEN_WATER_BLOCK through nearby blocks of type f_49990_ from a starting position, a
 * bounded batch per server level tick. touch or start registers a Spread in ACTIVE for the level.
 * A new start joins an existing Spread when its origin is close enough. At the end of each level
 * tick, onLevelTick drives every Spread of that level and drops those that report they are
 * finished. Each Spread keeps its own queue and random source, converts queued positions in FIFO
 * order, and offers randomly chosen nearby positions back into its queue within radius() of its
 * origin.
 */
package com.obdenix.symbiotesunleashed;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class BiohazardWaterInfection {
    /**
     * Per-level set of running spreads. The weak keys mean an entry does not by itself keep a
     * level reachable. onLevelTick removes a level's entry once its set empties.
     */
    private static final Map<ServerLevel, Set<Spread>> ACTIVE = new WeakHashMap<>();
    private BiohazardWaterInfection() {}

    /**
     * Both limits are clamped to at least 1, so a zero or negative config value still allows a
     * radius of one and one conversion.
     */
    private static int radius() { return Math.max(1, ApexConfig.i("biohazardWater.radius")); }
    private static int maxConverted() { return Math.max(1, ApexConfig.i("biohazardWater.maxConvertedBlocks")); }

    /**
     * Starts a spread at the first position in probes, checked in array order, whose block is
     * f_49990_. If none matches, nothing happens.
     */
    public static void touch(ServerLevel level, BlockPos contact) {
        if (level == null || contact == null) return;
        BlockPos[] probes = {
            contact,
            contact.m_7494_(),
            contact.m_7495_(),
            contact.m_122012_(),
            contact.m_122019_(),
            contact.m_122029_(),
            contact.m_122024_()
        };
        for (BlockPos probe : probes) {
            if (level.m_8055_(probe).m_60713_(Blocks.f_49990_)) {
                start(level, probe);
                return;
            }
        }
    }

    public static void start(ServerLevel level, BlockPos origin) {
        if (level == null || origin == null) return;
        Set<Spread> spreads = ACTIVE.computeIfAbsent(level, key -> new HashSet<>());
        for (Spread spread : spreads) {
            // A new origin within mergeDistanceSquared of an existing spread's origin joins that
            // spread instead of starting another. offer still applies that spread's radius check,
            // so the position is queued only if it lies within radius() of the existing origin.
            if (spread.origin.m_123331_(origin) <= ApexConfig.d("biohazardWater.mergeDistanceSquared")) {
                spread.offer(origin);
                return;
            }
        }
        // The seed is drawn from the level's random source, and each spread then draws its
        // branching choices from its own Random.
        Spread spread = new Spread(origin.m_7949_(), level.m_213780_().m_188505_());
        spread.offer(origin);
        spreads.add(spread);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        Set<Spread> spreads = ACTIVE.get(level);
        if (spreads == null || spreads.isEmpty()) return;
        // tick returns true when a spread is finished, so removeIf drops it here.
        spreads.removeIf(spread -> spread.tick(level));
        if (spreads.isEmpty()) ACTIVE.remove(level);
    }

    private static final class Spread {
        final BlockPos origin;
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        /**
         * Packed long keys of every position ever offered, so a position is queued at most once
         * per spread, even after it has been converted and dequeued.
         */
        final Set<Long> queued = new HashSet<>();
        final Random random;
        /**
         * converted counts conversions toward maxConverted(); idle counts consecutive ticks in
         * which nothing was converted.
         */
        int converted;
        int idle;

        Spread(BlockPos origin, long seed) {
            this.origin = origin;
            this.random = new Random(seed);
        }

        void offer(BlockPos pos) {
            // Rejects positions outside the squared radius (radius 4 allows a squared distance up
            // to 16) and positions already seen.
            if (pos != null && pos.m_123331_(origin) <= radius() * radius() && queued.add(pos.m_121878_())) {
                queue.addLast(pos.m_7949_());
            }
        }

        boolean tick(ServerLevel level) {
            int work = Math.max(1, ApexConfig.i("biohazardWater.workPerTick"));
            boolean progressed = false;
            // Each pass consumes one unit of work even when the dequeued position is skipped, so a
            // tick examines at most workPerTick positions.
            while (work-- > 0 && !queue.isEmpty() && converted < maxConverted()) {
                BlockPos pos = queue.removeFirst();
                BlockState state = level.m_8055_(pos);
                // The block may have changed since it was queued, so it is rechecked and skipped
                // if it is no longer f_49990_.
                if (!state.m_60713_(Blocks.f_49990_)) continue;

                // The f_54688_ value is carried over when present, defaulting to 0, and written
                // onto the new state only if that state has the property.
                int liquidLevel = state.m_61138_(LiquidBlock.f_54688_) ? state.m_61143_(LiquidBlock.f_54688_) : 0;
                BlockState green = BiohazardWaterContent.GREEN_WATER_BLOCK.get().m_49966_();
                if (green.m_61138_(LiquidBlock.f_54688_)) green = green.m_61124_(LiquidBlock.f_54688_, liquidLevel);
                level.m_7731_(pos, green, 2);
                converted++;
                progressed = true;

                Direction[] dirs = Direction.values();
                // Between one and branchRandomBound directions are tried; a bound of 3 gives 1 +
                // nextInt(3), so 1 to 3 branches. A vertical pick is kept only when
                // nextInt(verticalBranchRandomBound) is 0; otherwise a horizontal direction from
                // the level's random source replaces it.
                int branches = 1 + random.nextInt(Math.max(1, ApexConfig.i("biohazardWater.branchRandomBound")));
                for (int i = 0; i < branches; i++) {
                    Direction direction = dirs[random.nextInt(dirs.length)];
                    if ((direction == Direction.UP || direction == Direction.DOWN)
                        && random.nextInt(Math.max(1, ApexConfig.i("biohazardWater.verticalBranchRandomBound"))) != 0) {
                        direction = Direction.Plane.HORIZONTAL.m_235690_(level.m_213780_());
                    }
                    BlockPos next = pos.m_121945_(direction);
                    if (next.m_123331_(origin) <= radius() * radius() && level.m_8055_(next).m_60713_(Blocks.f_49990_)) {
                        offer(next);
                    }
                }

                // With a chance of 1 in skipChanceBound, the m_5484_ position at distance 2 in a
                // random horizontal direction is offered if it is f_49990_. offer's radius check
                // still applies.
                if (random.nextInt(Math.max(1, ApexConfig.i("biohazardWater.skipChanceBound"))) == 0) {
                    Direction direction = Direction.Plane.HORIZONTAL.m_235690_(level.m_213780_());
                    BlockPos skip = pos.m_5484_(direction, 2);
                    if (level.m_8055_(skip).m_60713_(Blocks.f_49990_)) offer(skip);
                }
            }
            // A spread ends when it reaches maxConverted(), or when its queue is empty and it has
            // gone more than idleExpiryTicks ticks without a conversion. A nonempty queue keeps it
            // alive even while idle.
            idle = progressed ? 0 : idle + 1;
            return converted >= maxConverted() || (queue.isEmpty() && idle > ApexConfig.i("biohazardWater.idleExpiryTicks"));
        }
    }
}
