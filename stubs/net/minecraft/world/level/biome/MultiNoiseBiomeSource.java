// Stand-in for the host class net.minecraft.world.level.biome.MultiNoiseBiomeSource: only what the mod calls.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.Holder;

/** Picks biomes from climate; the stand-in knows only the set it may pick from. */
public class MultiNoiseBiomeSource {
    private final Set<Holder<Biome>> possible;
    public MultiNoiseBiomeSource(Set<Holder<Biome>> possible) { this.possible = new LinkedHashSet<>(possible); }
    public Set<Holder<Biome>> m_207840_() { return possible; }
}
