// Stand-in for the host class net.minecraft.world.level.chunk.ChunkAccess: only what the mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** One 16x16 column of a level. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected ChunkAccess(ChunkPos pos) { chunkPos = pos; }
    public ChunkPos m_7697_() { return chunkPos; }
    @Nullable public abstract BlockState m_6978_(BlockPos pos, BlockState state, boolean moved);
    public abstract int m_5885_(Heightmap.Types type, int x, int z);
}
