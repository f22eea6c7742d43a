// Stand-in for the host class net.minecraft.world.level.levelgen.Heightmap: only what the mod calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /** Which blocks count as the top of a column. */
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.m_60795_()), WORLD_SURFACE(s -> !s.m_60795_()),
        OCEAN_FLOOR_WG(s -> !s.m_60795_() && s.m_60819_().m_76178_()), OCEAN_FLOOR(s -> !s.m_60795_() && s.m_60819_().m_76178_()),
        MOTION_BLOCKING(s -> !s.m_60795_() && (s.m_60815_() || !s.m_60819_().m_76178_())),
        MOTION_BLOCKING_NO_LEAVES(s -> !s.m_60795_() && (s.m_60815_() || !s.m_60819_().m_76178_()));
        private final Predicate<BlockState> counts;
        Types(Predicate<BlockState> counts) { this.counts = counts; }
        public boolean counts(BlockState state) { return counts.test(state); }
    }
}
