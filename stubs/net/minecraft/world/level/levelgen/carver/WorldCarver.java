// Stand-in for the host class net.minecraft.world.level.levelgen.carver.WorldCarver: only what the mod calls.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import org.apache.commons.lang3.mutable.MutableBoolean;

/** Cuts holes into a chunk being made. */
public abstract class WorldCarver<C> {
    private final Codec<C> codec;
    protected WorldCarver(Codec<C> codec) { this.codec = codec; }
    public Codec<C> codec() { return codec; }
    protected boolean m_224910_(C config, BlockState state) { return !state.m_60795_() && !state.m_60713_(Blocks.f_50752_); }
    /** Empties one position when its block may be carved. */
    protected boolean m_183633_(CarvingContext context, C config, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeLookup, CarvingMask mask,
                                BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos below, Aquifer aquifer, MutableBoolean surface) {
        BlockState state = chunk.m_8055_(pos);
        if (!m_224910_(config, state)) return false;
        // Always places air and ignores aquifer, mask and surface flag, where the host can place
        // fluid from the aquifer instead.
        chunk.m_6978_(pos, Blocks.f_50016_.m_49966_(), false);
        return true;
    }
}
