// Stand-in for the host class net.minecraft.world.level.levelgen.structure.StructureStart: only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import javax.annotation.Nullable;

/** A structure placed in a level: its kind and its pieces. */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, List.of());
    @Nullable private final Structure structure;
    private final List<StructurePiece> pieces;
    public StructureStart(@Nullable Structure structure, List<StructurePiece> pieces) { this.structure = structure; this.pieces = List.copyOf(pieces); }
    @Nullable public Structure structure() { return structure; }
    public boolean m_73603_() { return !pieces.isEmpty(); }
    public List<StructurePiece> m_73602_() { return pieces; }
    public BoundingBox m_73601_() {
        // Empty starts give a one-block box at the origin here, while the host throws
        // IllegalStateException.
        if (pieces.isEmpty()) return new BoundingBox(0, 0, 0, 0, 0, 0);
        int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, z1 = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE, z2 = Integer.MIN_VALUE;
        for (StructurePiece p : pieces) { BoundingBox b = p.m_73547_(); x1 = Math.min(x1, b.m_162395_()); y1 = Math.min(y1, b.m_162396_()); z1 = Math.min(z1, b.m_162398_()); x2 = Math.max(x2, b.m_162399_()); y2 = Math.max(y2, b.m_162400_()); z2 = Math.max(z2, b.m_162401_()); }
        return new BoundingBox(x1, y1, z1, x2, y2, z2);
    }
}
