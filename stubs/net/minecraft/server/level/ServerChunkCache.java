// Stand-in for the host class net.minecraft.server.level.ServerChunkCache: only what the mod calls.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks of a server level; in the stand-in every chunk is there. */
public class ServerChunkCache {
    private final ServerLevel level;
    public ServerChunkCache(ServerLevel level) { this.level = level; }
    public boolean m_5563_(int x, int z) { return true; }
    @Nullable public LevelChunk m_7131_(int x, int z) { return level.m_6325_(x, z); }
}
