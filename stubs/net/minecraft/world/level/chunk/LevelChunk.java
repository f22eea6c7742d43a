// Stand-in for the host class net.minecraft.world.level.chunk.LevelChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** A chunk of a live level: a view on the level's blocks within its column. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean unsaved;
    public LevelChunk(Level level, ChunkPos pos) { super(pos); this.level = level; }
    public Level getLevel() { return level; }
    @Override public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return level.m_7702_(pos); }
    @Override public FluidState m_6425_(BlockPos pos) { return level.m_6425_(pos); }
    @Override public int m_151558_() { return level.m_151558_(); }
    @Override public int m_141937_() { return level.m_141937_(); }
    @Override @Nullable public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        BlockState old = level.m_8055_(pos);
        if (old == state) return null;
        level.m_7731_(pos, state, moved ? 64 : 2);
        unsaved = true;
        return old;
    }
    /** Height of the topmost block; x and z are taken within this chunk (low 4 bits), as the host does. */
    @Override public int m_5885_(Heightmap.Types type, int x, int z) { return level.m_6924_(type, chunkPos.m_45604_() + (x & 15), chunkPos.m_45605_() + (z & 15)) - 1; }
    public void m_8092_(boolean unsaved) { this.unsaved = unsaved; }
    public boolean isUnsaved() { return unsaved; }
}
