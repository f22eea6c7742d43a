// Stand-in for the host class net.minecraft.world.level.WorldGenLevel: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** A level while it is being made (features and carvers write through this). */
public interface WorldGenLevel extends ServerLevelAccessor {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
    Holder<Biome> m_204166_(BlockPos pos);
    long m_7328_();
    int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z);
}
