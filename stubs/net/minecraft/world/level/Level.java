// Stand-in for the host class net.minecraft.world.level.Level: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * A level: block states kept in a map (what the terrain gives, air by default), block entities,
 * entities in a list answered by box and predicate, time, weather, scheduled block ticks.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));

    public final boolean f_46443_;
    public final RandomSource f_46441_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Set<Long> lightSources = new HashSet<>();
    private final Set<Long> randomTicking = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Scoreboard scoreboard = new Scoreboard();
    private final RecipeManager recipeManager = new RecipeManager();
    private final DamageSources damageSources = new DamageSources();
    private Function<BlockPos, BlockState> terrain = p -> Blocks.f_50016_.m_49966_();
    private Function<BlockPos, Holder<Biome>> biomes;
    private long gameTime, dayTime;
    private boolean raining, thundering;

    private record ScheduledTick(long pos, Block block, long due) {}

    /** A client-side overworld (for the client's level). */
    protected Level() { this(f_46428_, DimensionType.OVERWORLD, true, 0L); }
    protected Level(ResourceKey<Level> dimension, DimensionType type, boolean clientSide, long seed) {
        // The random is seeded from the seed and the dimension here, so runs repeat, whereas the
        // game creates the level random unseeded.
        this.dimension = dimension; this.dimensionType = type; this.f_46443_ = clientSide; this.f_46441_ = RandomSource.m_216335_(seed ^ dimension.hashCode());
        Holder<Biome> biome = dimension.equals(f_46429_) ? Biome.holder(new ResourceLocation("minecraft", "nether_wastes"), 2.0F)
                : dimension.equals(f_46430_) ? Biome.holder(new ResourceLocation("minecraft", "the_end"), 0.5F)
                : Biome.holder(new ResourceLocation("minecraft", "plains"), 0.8F);
        this.biomes = p -> biome;
    }

    // ---- stand-in setup (used by the launcher) ----
    public void setTerrain(Function<BlockPos, BlockState> terrain) { this.terrain = terrain; }
    public void setBiomes(Function<BlockPos, Holder<Biome>> biomes) { this.biomes = biomes; }
    public void setDayTime(long t) { dayTime = t; }
    public void setWeather(boolean raining, boolean thundering) { this.raining = raining || thundering; this.thundering = thundering; }
    public List<Entity> allEntities() { return new ArrayList<>(entities); }
    public void removeEntity(Entity entity) { entities.remove(entity); }

    // ---- identity ----
    public ResourceKey<Level> m_46472_() { return dimension; }
    public DimensionType m_6042_() { return dimensionType; }
    public boolean m_5776_() { return f_46443_; }
    public RandomSource m_213780_() { return f_46441_; }
    @Nullable public MinecraftServer m_7654_() { return null; }
    public RegistryAccess m_9598_() { return RegistryAccess.INSTANCE; }
    public DamageSources m_269111_() { return damageSources; }
    public Scoreboard m_6188_() { return scoreboard; }
    public RecipeManager m_7465_() { return recipeManager; }
    /**
     * Levels without a server share one static rule set here, so setting a rule on one of them
     * sets it on all.
     */
    public GameRules m_46469_() { return m_7654_() != null ? m_7654_().gameRules() : FALLBACK_RULES; }
    private static final GameRules FALLBACK_RULES = new GameRules();
    public Difficulty m_46791_() { return m_7654_() != null ? m_7654_().difficulty() : Difficulty.NORMAL; }
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(m_46791_()); }
    public WorldBorder m_6857_() { return worldBorder; }
    /**
     * Only the world border is checked here, whereas a server level in the game also refuses
     * players under spawn protection.
     */
    public boolean m_7966_(Player player, BlockPos pos) { return worldBorder.m_61937_(pos); }

    // ---- time and weather ----
    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    /**
     * Darkening jumps between 0 and 11 here, whereas the game's follows the sun smoothly; rain
     * gives at least 5, so at noon rain alone stops the level counting as day (5 is not below 4),
     * while the game's rain gives 3.
     */
    private int skyDarken() { if (dimensionType.fixedTime()) return 0; long t = dayTime % 24000L; int d = t < 12300L || t > 23850L ? 0 : 11; return raining ? Math.max(d, thundering ? 10 : 5) : d; }
    public boolean m_46461_() { return !dimensionType.fixedTime() && skyDarken() < 4; }
    public boolean m_46462_() { return !dimensionType.fixedTime() && !m_46461_(); }
    public boolean m_46471_() { return raining; }
    public boolean m_46470_() { return thundering; }
    public boolean m_46758_(BlockPos pos) { return raining && m_45527_(pos) && m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_(); }
    /** Advances the clocks by one tick. */
    protected void tickTime() { gameTime++; dayTime++; }

    // ---- blocks ----
    @Override public int m_141937_() { return m_6042_().minY(); }
    @Override public int m_151558_() { return m_6042_().minY() + m_6042_().height(); }
    public int m_5736_() { return dimensionType.seaLevel(); }
    public boolean m_46805_(BlockPos pos) { return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_() && worldBorder.m_61937_(pos); }
    @Override public BlockState m_8055_(BlockPos pos) {
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) return Blocks.f_50016_.m_49966_();
        BlockState s = blocks.get(pos.m_121878_());
        return s != null ? s : terrain.apply(pos.m_7949_());
    }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_121878_()); }
    public void removeBlockEntity(BlockPos pos) { BlockEntity be = blockEntities.remove(pos.m_121878_()); if (be != null) be.setRemoved(); }
    public void setBlockEntity(BlockEntity be) { be.setLevel(this); blockEntities.put(be.m_58899_().m_121878_(), be); }

    /** Flags: 1 tells the neighbours, 2 sends to clients (nothing here), 64 moved by piston. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) return false;
        BlockPos at = pos.m_7949_();
        BlockState old = m_8055_(at);
        if (old == state) return false;
        long key = at.m_121878_();
        blocks.put(key, state);
        if (state.lightEmission() > 0) lightSources.add(key); else lightSources.remove(key);
        if (state.isRandomlyTicking()) randomTicking.add(key); else randomTicking.remove(key);
        boolean moving = (flags & 64) != 0;
        if (!f_46443_) old.m_60734_().m_6810_(old, this, at, state, moving);
        else if (!old.m_60713_(state.m_60734_())) removeBlockEntity(at);
        if (state.m_155947_()) {
            BlockEntity be = m_7702_(at);
            if (be == null || !be.getType().isValid(state)) {
                BlockEntity made = ((EntityBlock) state.m_60734_()).m_142194_(at, state);
                if (made != null) setBlockEntity(made);
            } else be.setBlockState(state);
        }
        if (!f_46443_) state.m_60734_().m_6807_(state, this, at, old, moving);
        // Neighbours are only notified here; the game's shape updates of the six neighbours, which
        // let connected blocks such as fences react, never run.
        if ((flags & 1) != 0) for (Direction d : Direction.values()) {
            BlockPos n = at.m_121945_(d);
            BlockState ns = m_8055_(n);
            ns.m_60734_().m_6861_(ns, this, n, state.m_60734_(), at, moving);
        }
        return true;
    }
    /**
     * Removing a block, and destroying one below, leaves air here, whereas the game leaves the
     * block's fluid, so a waterlogged block turns to water.
     */
    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (moving ? 64 : 0)); }
    public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.dropResources(state, this, pos, m_7702_(pos), breaker, ItemStack.f_41583_);
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
    /**
     * A second tick for the same block and position is queued again here and both run, whereas the
     * game drops the duplicate.
     */
    public void m_186460_(BlockPos pos, Block block, int delay) { scheduledTicks.add(new ScheduledTick(pos.m_121878_(), block, gameTime + delay)); }
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public void m_6801_(int breakerId, BlockPos pos, int progress) {}
    public void m_7696_(BlockPos pos, Block block, int a, int b) {}
    public void m_46796_(int type, BlockPos pos, int data) {}

    public int m_6924_(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) if (type.counts(m_8055_(p.m_122178_(x, y, z)))) return y + 1;
        return m_141937_();
    }
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_()); }
    public boolean m_45527_(BlockPos pos) { return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()); }
    /**
     * Light falls off by one per block of Manhattan distance and passes through solid blocks; for
     * example, emission 14 three blocks away behind a wall still gives 11.
     */
    private int blockLight(BlockPos pos) {
        int best = 0;
        for (long key : lightSources) {
            BlockPos src = BlockPos.m_122022_(key);
            best = Math.max(best, m_8055_(src).lightEmission() - src.m_123333_(pos));
        }
        return Math.max(0, best);
    }
    public int m_45524_(BlockPos pos, int darken) { int sky = dimensionType.hasSkyLight() && m_45527_(pos) ? 15 - darken : 0; return Math.max(sky, blockLight(pos)); }
    public int m_46803_(BlockPos pos) { return m_45524_(pos, skyDarken()); }
    public Holder<Biome> m_204166_(BlockPos pos) { return biomes.apply(pos); }
    public LevelChunk m_6325_(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    // ---- collision ----
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.f_82288_), y0 = (int) Math.floor(box.f_82289_), z0 = (int) Math.floor(box.f_82290_);
        int x1 = (int) Math.floor(box.f_82291_), y1 = (int) Math.floor(box.f_82292_), z1 = (int) Math.floor(box.f_82293_);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockState s = m_8055_(p.m_122178_(x, y, z));
            if (s.m_60795_()) continue;
            for (AABB b : s.m_60812_(this, p).toAabbs()) if (b.m_82386_(x, y, z).m_82381_(box)) return false;
        }
        return true;
    }
    public boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }

    // ---- entities ----
    /** Adds an entity unless it is already here or a join listener cancels it. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_() || entities.contains(entity)) return false;
        if (!f_46443_ && MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        entities.add(entity);
        return true;
    }
    protected List<Entity> live() { entities.removeIf(Entity::m_213877_); return new ArrayList<>(entities); }
    @Nullable public Entity m_6815_(int id) { for (Entity e : live()) if (e.m_19879_() == id) return e; return null; }
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : live()) if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : live()) if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }
    public List<? extends Player> m_6907_() { List<Player> out = new ArrayList<>(); for (Entity e : live()) if (e instanceof Player p) out.add(p); return out; }
    @Nullable public Player m_46003_(UUID id) { for (Entity e : live()) if (e instanceof Player p && p.m_20148_().equals(id)) return p; return null; }
    @Nullable public Player m_45930_(Entity from, double range) {
        Player best = null; double bestD = Double.MAX_VALUE;
        // Here spectators count and the searching entity is skipped, whereas the game skips
        // spectators and can return the entity itself if it is a player.
        for (Entity e : live()) if (e instanceof Player p && p != from) {
            double d = p.m_20280_(from);
            if ((range < 0.0D || d < range * range) && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }
    public void m_7605_(Entity entity, byte event) {}

    // ---- sounds, particles, explosions (nothing is drawn or heard) ----
    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    /** An explosion; with interaction NONE no block is touched. */
    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        // Blocks are removed by distance alone, ignoring blast resistance and the mobGriefing
        // rule, always dropping, and no entity is hurt.
        if (interaction != ExplosionInteraction.NONE && !f_46443_) {
            BlockPos c = BlockPos.m_274561_(x, y, z);
            int r = (int) Math.ceil(radius);
            for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-r, -r, -r), c.m_7918_(r, r, r))) {
                BlockState s = m_8055_(p);
                if (!s.m_60795_() && s.m_60800_(this, p) >= 0.0F && Vec3.m_82512_(p).m_82531_(x, y, z) <= radius * radius) m_46953_(p, true, source);
            }
        }
        return explosion;
    }

    // ---- ticking ----
    /** One tick of the level: clocks, due block ticks, random ticks, block entity tickers, then entities. */
    public void tick() {
        tickTime();
        // Block entities and entities tick only in a server level here, whereas the game ticks
        // them on the client too.
        if (!(this instanceof net.minecraft.server.level.ServerLevel server)) return;
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) { ScheduledTick t = it.next(); if (t.due <= gameTime) { due.add(t); it.remove(); } }
        for (ScheduledTick t : due) {
            BlockPos pos = BlockPos.m_122022_(t.pos);
            BlockState s = m_8055_(pos);
            if (s.m_60713_(t.block)) s.m_60734_().m_213897_(s, server, pos, f_46441_);
        }
        for (long key : new ArrayList<>(randomTicking)) {
            // The chance is fixed at 1 in 1365 per block, near the default 3 picks per 4096-block
            // section, and the randomTickSpeed rule is not read.
            if (f_46441_.m_188503_(1365) != 0) continue;
            BlockPos pos = BlockPos.m_122022_(key);
            BlockState s = m_8055_(pos);
            if (s.isRandomlyTicking()) s.m_60734_().m_213898_(s, server, pos, f_46441_);
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) tickBlockEntity(be);
        for (Entity e : live()) if (!e.m_213877_()) e.m_8119_();
        entities.removeIf(Entity::m_213877_);
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(BlockEntity be) {
        if (be.isRemoved()) return;
        BlockState s = be.m_58900_();
        if (!(s.m_60734_() instanceof EntityBlock eb)) return;
        BlockEntityTicker ticker = eb.m_142354_(this, s, (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
        if (ticker != null) ticker.m_155252_(this, be.m_58899_(), s, be);
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
