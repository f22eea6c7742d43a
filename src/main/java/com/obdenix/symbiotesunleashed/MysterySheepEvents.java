/*
 * Marks rare sheep with flags in their persistent data and reacts to those flags on the server.
 * When a sheep joins a level it is sorted once by its tags. Sheep that are already marked are
 * prepared again. An unmarked sheep that has not rolled gets a single roll that can make it
 * anomalous. Every 200 ticks each player can trigger the spawn of one "last" or one "nether" sheep
 * near them, and the per-server UniqueState blocks repeats. Sheep ticks keep nether sheep topped
 * up and animate anomalous ones. Bonded players who hold their gaze on an anomalous sheep get a
 * one-time message.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.visual.TentacleMorphology;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MysterySheepEvents {
    /**
     * Keys in the sheep's persistent data, which Forge saves with the entity, so each mark and the
     * done-roll guard survive reloads.
     */
    private static final String ROLL_DONE = "symbiotesunleashed_mystery_sheep_roll_done";
    private static final String ANOMALOUS = "symbiotesunleashed_anomalous_sheep";
    private static final String LAST = "symbiotesunleashed_last_sheep";
    private static final String NETHER = "symbiotesunleashed_nether_sheep";
    /**
     * Each roll succeeds only when the random draw bounded by this value comes out 0, so the
     * larger the value, the rarer the sheep.
     */
    private static final int ANOMALOUS_CHANCE = 4096;
    private static final int LAST_SHEEP_CHANCE = 3000;
    private static final int NETHER_SHEEP_CHANCE = 5000;
    /**
     * Counted in player ticks of unbroken looking at the same sheep. Looking away or switching
     * sheep restarts the count.
     */
    private static final int LOOK_REQUIRED_TICKS = 12;
    /**
     * Used twice: to grow the search box, and squared (64) as the real distance cap.
     */
    private static final double EXAMINE_RANGE = 8.0D;

    /**
     * Not saved, so each flag starts false for a new server object. It is set again when a marked
     * sheep joins, or after a successful spawn. Weak keys let a stopped server's entry be dropped.
     */
    private static final Map<MinecraftServer, UniqueState> UNIQUE = new WeakHashMap<>();
    /**
     * Keyed by player UUID. Entries are removed on logout and whenever the player is not bonded.
     */
    private static final Map<UUID, LookState> LOOK = new HashMap<>();

    private MysterySheepEvents() {
    }

    /**
     * Null-safe: a null sheep is never reported as marked.
     */
    public static boolean isAnomalous(Sheep sheep) {
        return sheep != null && sheep.getPersistentData().m_128471_(ANOMALOUS);
    }

    public static boolean isLastSheep(Sheep sheep) {
        return sheep != null && sheep.getPersistentData().m_128471_(LAST);
    }

    public static boolean isNetherSheep(Sheep sheep) {
        return sheep != null && sheep.getPersistentData().m_128471_(NETHER);
    }

    public static boolean isMysterySheep(Sheep sheep) {
        return isAnomalous(sheep) || isLastSheep(sheep) || isNetherSheep(sheep);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Skips levels whose m_5776_ is true, non-sheep entities and levels that are not
        // ServerLevel.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Sheep sheep) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        UniqueState unique = UNIQUE.computeIfAbsent(level.m_7654_(), server -> new UniqueState());
        // Marked sheep are checked before the roll. A reloaded last or nether sheep therefore sets
        // its unique flag again, which stops a second one from spawning after a restart once it is
        // loaded.
        if (isLastSheep(sheep)) {
            unique.lastSheepSpawned = true;
            prepareSpecialSheep(sheep);
            return;
        }
        if (isNetherSheep(sheep)) {
            unique.netherSheepSpawned = true;
            prepareNetherSheep(sheep);
            return;
        }
        if (isAnomalous(sheep)) {
            prepareSpecialSheep(sheep);
            return;
        }
        CompoundTag tag = sheep.getPersistentData();
        if (tag.m_128471_(ROLL_DONE)) {
            return;
        }
        // The guard is written before the m_8077_ check, so a sheep skipped by that check never
        // gets another roll.
        tag.m_128379_(ROLL_DONE, true);
        if (sheep.m_8077_()) {
            return;
        }
        // 1 in 4096 per unrolled sheep.
        if (sheep.m_217043_().m_188503_(ANOMALOUS_CHANCE) == 0) {
            makeAnomalous(sheep);
        }
    }

    @SubscribeEvent
    public static void onSheepTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Sheep sheep) || sheep.m_9236_().m_5776_()) {
            return;
        }
        if (isNetherSheep(sheep)) {
            if (!sheep.m_20147_()) {
                sheep.m_20331_(true);
            }
            // Renews the effect when it is missing or has under 200 ticks left. The new one lasts
            // 1200 ticks (20*60), so the remaining time stays between about 200 and 1200.
            if (!sheep.m_21023_(MobEffects.f_19607_) || sheep.m_21124_(MobEffects.f_19607_).m_19557_() < 200) {
                sheep.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 20 * 60, 0, false, false, false));
            }
        }
        // Fires once every 34 ticks, offset by entity id so that different sheep spread their
        // spawns apart. floorMod keeps a negative id in 0..33. For example, id 70 gives 70 mod 34
        // = 2, so the sheep fires at ticks 2, 36, 70 and so on.
        if (isAnomalous(sheep) && sheep.f_19797_ % 34 == Math.floorMod(sheep.m_19879_(), 34) && sheep.m_9236_() instanceof ServerLevel serverLevel) {
            spawnAnomalousMicroTendrils(serverLevel, sheep);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // Uses the player's own tick count, so every online player rolls on their own and more
        // players mean more chances.
        if (player.f_19797_ % 200 == 0) {
            trySpawnUniqueSheep(player, level);
        }

        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            LOOK.remove(player.m_20148_());
            return;
        }

        Sheep looked = lookedAtAnomalousSheep(player, level);
        LookState state = LOOK.computeIfAbsent(player.m_20148_(), id -> new LookState());
        if (looked == null) {
            state.target = null;
            state.ticks = 0;
            return;
        }

        // A new target restarts the count at 1, because this tick already counts as looking.
        if (!looked.m_20148_().equals(state.target)) {
            state.target = looked.m_20148_();
            state.ticks = 1;
        } else {
            state.ticks++;
        }

        // The key includes the player's m_20149_ and is stored on the sheep, so each player gets
        // the message once per sheep. This also holds across reloads.
        String seenKey = "symbiotesunleashed_examined_" + player.m_20149_();
        if (state.ticks >= LOOK_REQUIRED_TICKS && !looked.getPersistentData().m_128471_(seenKey)) {
            looked.getPersistentData().m_128379_(seenKey, true);
            ModNetwork.sendGuiMessageRaw(player, "This sheep appears to have survived something.");
            // Once the key is set, the check above fails for this sheep, so further looking sends
            // nothing more.
            state.ticks = 0;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // LOOK is a plain HashMap, so without this the entry would stay after the player leaves.
        LOOK.remove(event.getEntity().m_20148_());
    }

    private static void trySpawnUniqueSheep(ServerPlayer player, ServerLevel level) {
        UniqueState state = UNIQUE.computeIfAbsent(level.m_7654_(), server -> new UniqueState());
        RandomSource random = level.f_46441_;

        // The flag is set only after a sheep really spawns. A failed spot search or a failed spawn
        // lets a later 200-tick check try again.
        if (level.m_46472_() == Level.f_46428_ && !state.lastSheepSpawned && random.m_188503_(LAST_SHEEP_CHANCE) == 0) {
            BlockPos pos = findDeepCaveSpot(level, player, random);
            if (pos != null) {
                Sheep sheep = spawnSheep(level, pos);
                if (sheep != null) {
                    sheep.getPersistentData().m_128379_(LAST, true);
                    sheep.m_6593_(Component.m_237113_(random.m_188499_() ? "Survivor" : "Last Sheep"));
                    prepareSpecialSheep(sheep);
                    state.lastSheepSpawned = true;
                }
            }
        }

        if (level.m_46472_() == Level.f_46429_ && !state.netherSheepSpawned && random.m_188503_(NETHER_SHEEP_CHANCE) == 0) {
            BlockPos pos = findNetherSpot(level, player, random);
            if (pos != null) {
                Sheep sheep = spawnSheep(level, pos);
                if (sheep != null) {
                    sheep.getPersistentData().m_128379_(NETHER, true);
                    sheep.m_6593_(Component.m_237113_(random.m_188499_() ? "He survived." : "The First."));
                    prepareNetherSheep(sheep);
                    state.netherSheepSpawned = true;
                }
            }
        }
    }

    /**
     * Places the sheep at the block centre with a random yaw. Returns null if creation or m_7967_
     * fails.
     */
    private static Sheep spawnSheep(ServerLevel level, BlockPos pos) {
        Sheep sheep = EntityType.f_20520_.m_20615_(level);
        if (sheep == null) {
            return null;
        }
        sheep.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        // Set before m_7967_ because the join handler can run during that call. The LAST or NETHER
        // tag is written by the caller only afterwards, so without this the sheep could be rolled
        // anomalous.
        sheep.getPersistentData().m_128379_(ROLL_DONE, true);
        return level.m_7967_(sheep) ? sheep : null;
    }

    private static void makeAnomalous(Sheep sheep) {
        sheep.getPersistentData().m_128379_(ANOMALOUS, true);
        sheep.m_6593_(Component.m_237113_("Anomalous Sheep"));
        prepareSpecialSheep(sheep);
    }

    /**
     * Common setup for every special sheep, including the nether one. It is also rerun on each
     * rejoin.
     */
    private static void prepareSpecialSheep(Sheep sheep) {
        sheep.m_21530_();
        sheep.m_20340_(true);
    }

    private static void prepareNetherSheep(Sheep sheep) {
        prepareSpecialSheep(sheep);
        sheep.m_20331_(true);
        sheep.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 20 * 60, 0, false, false, false));
    }

    /**
     * Makes up to 64 tries in a 65×65 square around the player (offsets −32..32). Height is 6 plus
     * a draw of 0..22, so 6..28; the min with 28 never lowers it, and the floor is the m_141937_
     * value plus 4. For example, a draw of 10 gives y 16. The spot must pass the same block checks
     * as findNetherSpot and also needs m_45527_ to be false. Returns null after 64 misses.
     */
    private static BlockPos findDeepCaveSpot(ServerLevel level, ServerPlayer player, RandomSource random) {
        BlockPos center = player.m_20183_();
        for (int i = 0; i < 64; i++) {
            int x = center.m_123341_() + random.m_188503_(65) - 32;
            int z = center.m_123343_() + random.m_188503_(65) - 32;
            int y = Math.max(level.m_141937_() + 4, Math.min(28, 6 + random.m_188503_(23)));
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.m_46805_(pos)
                    || !level.m_8055_(pos).m_60795_()
                    || !level.m_8055_(pos.m_7494_()).m_60795_()
                    || !level.m_8055_(pos.m_7495_()).m_60838_(level, pos.m_7495_())) {
                continue;
            }
            if (!level.m_45527_(pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Makes up to 72 tries within ±24 blocks horizontally and ±16 vertically of the player. Height
     * is clamped to [minY, maxY]. For example, a player at y 70 with a draw of 5 gets y 59. The
     * first spot that passes the block checks is returned, and there is no m_45527_ condition.
     */
    private static BlockPos findNetherSpot(ServerLevel level, ServerPlayer player, RandomSource random) {
        BlockPos center = player.m_20183_();
        int minY = level.m_141937_() + 4;
        int maxY = level.m_151558_() - 5;
        for (int i = 0; i < 72; i++) {
            int x = center.m_123341_() + random.m_188503_(49) - 24;
            int z = center.m_123343_() + random.m_188503_(49) - 24;
            int y = Mth.m_14045_(center.m_123342_() + random.m_188503_(33) - 16, minY, maxY);
            BlockPos pos = new BlockPos(x, y, z);
            if (level.m_46805_(pos)
                    && level.m_8055_(pos).m_60795_()
                    && level.m_8055_(pos.m_7494_()).m_60795_()
                    && level.m_8055_(pos.m_7495_()).m_60838_(level, pos.m_7495_())) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Spawns two arms on opposite z sides. Their targets sway with a phase built from tick count
     * and id*17, so sheep do not move in step. The morphology comes from the sheep's UUID, so one
     * sheep keeps one style.
     */
    private static void spawnAnomalousMicroTendrils(ServerLevel level, Sheep sheep) {
        int morphology = TentacleMorphology.styleFor(SymbioteVariant.ANOMALY, sheep.m_20148_());
        double phase = (sheep.f_19797_ + sheep.m_19879_() * 17) * 0.11D;
        for (int i = 0; i < 2; i++) {
            double side = i == 0 ? -1.0D : 1.0D;
            Vec3 target = sheep.m_20182_().m_82520_(
                    Math.sin(phase + i * 2.2D) * 0.46D,
                    0.72D + Math.cos(phase * 0.73D + i) * 0.18D,
                    side * (0.48D + Math.sin(phase * 0.61D) * 0.10D));
            TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, sheep, target, 46, SymbioteVariant.ANOMALY.parentStrain(), 0, 6, 0.16F);
            arm.setVisualVariantOrdinal(SymbioteVariant.ANOMALY.ordinal());
            arm.setMorphologyStyle(morphology);
            arm.setShiny(false);
        }
    }

    /**
     * Returns the anomalous sheep nearest the centre of the player's view. The cosine between the
     * look direction and the direction to the sheep's box centre must beat 0.985, which is within
     * about 10°. Each sheep that passes becomes the new bar. Line of sight is only tested for
     * sheep that already beat the current best.
     */
    private static Sheep lookedAtAnomalousSheep(ServerPlayer player, ServerLevel level) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        AABB search = player.m_20191_().m_82400_(EXAMINE_RANGE);
        Sheep best = null;
        double bestDot = 0.985D;
        for (Sheep sheep : level.m_6443_(Sheep.class, search, MysterySheepEvents::isAnomalous)) {
            if (!sheep.m_6084_() || player.m_20280_(sheep) > EXAMINE_RANGE * EXAMINE_RANGE) {
                continue;
            }
            Vec3 to = sheep.m_20191_().m_82399_().m_82546_(eye);
            double len = to.m_82553_();
            // Skips a box centre at the eye so the vector is not divided by a near-zero length.
            if (len < 0.001D) {
                continue;
            }
            double dot = look.m_82526_(to.m_82490_(1.0D / len));
            if (dot > bestDot && TendrilPathing.hasDirectLineOfSight(player, sheep)) {
                best = sheep;
                bestDot = dot;
            }
        }
        return best;
    }

    /**
     * Per-server flags that allow each unique sheep only once.
     */
    private static final class UniqueState {
        boolean lastSheepSpawned;
        boolean netherSheepSpawned;
    }

    /**
     * The target UUID and the number of ticks in a row the player has looked at it.
     */
    private static final class LookState {
        UUID target;
        int ticks;
    }
}
