// Stand-in for the host class net.minecraft.server.level.ServerLevel: only what the mod calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A level run by the server: its players, saved data, structures and spawn. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private BlockPos sharedSpawn = new BlockPos(0, 64, 0);

    /** dataFolder may be null: saved data is then kept in memory only. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, long seed, @Nullable Path dataFolder) {
        super(dimension, type, false, seed);
        this.server = server; this.seed = seed; this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public void setSharedSpawn(BlockPos pos) { sharedSpawn = pos.m_7949_(); }
    @Override public MinecraftServer m_7654_() { return server; }
    @Override public long m_7328_() { return seed; }
    public BlockPos m_220360_() { return sharedSpawn; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public StructureManager m_215010_() { return structureManager; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    /** A chunk asked for is loaded (its load event posted the first time). */
    @Override public LevelChunk m_6325_(int x, int z) { return chunkSource.load(x, z); }
    /** A player added (join, respawn, travel) has the chunks around it loaded at once. */
    @Override public boolean m_7967_(Entity entity) { boolean added = super.m_7967_(entity); if (added && entity instanceof ServerPlayer) chunkSource.tick(); return added; }
    /** Each tick loads the chunks players have come near, then runs the level. */
    @Override public void tick() { chunkSource.tick(); super.tick(); }

    @Nullable public Entity m_8791_(UUID id) { for (Entity e : allEntities()) if (!e.m_213877_() && e.m_20148_().equals(id)) return e; return null; }
    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }
    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) if (filter.test(p)) out.add(p);
        return out;
    }
    /** Sends particles to the players (nothing is drawn); answers how many players were sent to. */
    public int m_8767_(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return m_6907_().size(); }
}
