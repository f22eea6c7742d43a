// Stand-in for the host class net.minecraft.server.level.ServerChunkCache: only what the mod calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * The chunks of a server level; in the stand-in every chunk's blocks are there, and a chunk loads
 * (ChunkEvent.Load, once per run) when it is first asked for or first comes within RADIUS chunks of a player.
 */
public class ServerChunkCache {
    private static final int RADIUS = 2;
    private final ServerLevel level;
    private final Set<Long> loaded = new HashSet<>();
    public ServerChunkCache(ServerLevel level) { this.level = level; }
    public boolean m_5563_(int x, int z) { return true; }
    /** The chunk if it is loaded, else null; asking does not load it. */
    @Nullable public LevelChunk m_7131_(int x, int z) { return loaded.contains(ChunkPos.m_45589_(x, z)) ? new LevelChunk(level, new ChunkPos(x, z)) : null; }

    /** The chunk at x, z; the first time in this run it loads and ChunkEvent.Load is posted. */
    public LevelChunk load(int x, int z) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z));
        if (loaded.add(ChunkPos.m_45589_(x, z))) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, false));
        return chunk;
    }

    /** Tells the players' clients that a block changed; the stand-in's client reads blocks from the server level, so nothing is sent. */
    public void m_8450_(BlockPos pos) {}

    /** Loads the chunks within RADIUS of each of the level's players, as the host does while they move. */
    public void tick() {
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos at = player.m_146902_();
            for (int dx = -RADIUS; dx <= RADIUS; dx++) for (int dz = -RADIUS; dz <= RADIUS; dz++) load(at.f_45578_ + dx, at.f_45579_ + dz);
        }
    }
}
