// Stand-in for the host class net.minecraft.world.level.StructureManager: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.registries.ForgeRegistries;

/** The structures placed in one level. */
public class StructureManager {
    private final List<StructureStart> starts = new ArrayList<>();
    public void addStart(StructureStart start) { starts.add(start); }
    /** The start of that structure whose box holds the position. */
    public StructureStart m_220494_(BlockPos pos, Structure structure) {
        for (StructureStart s : starts) if (s.structure() == structure && s.m_73603_() && s.m_73601_().m_71051_(pos)) return s;
        return StructureStart.INVALID_START;
    }
    /** The start of that structure with a piece whose box holds the position. */
    public StructureStart m_220488_(BlockPos pos, ResourceKey<Structure> key) {
        Structure structure = ForgeRegistries.forKey(Registries.f_256944_).getValue(key.m_135782_());
        for (StructureStart s : starts) {
            if (s.structure() != structure || !s.m_73603_()) continue;
            for (StructurePiece p : s.m_73602_()) if (p.m_73547_().m_71051_(pos)) return s;
        }
        return StructureStart.INVALID_START;
    }
}
