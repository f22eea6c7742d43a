// Stand-in for the host class net.minecraft.world.level.levelgen.structure.StructurePiece: only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

/** One part of a placed structure. */
public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    protected StructurePiece(BoundingBox box) { boundingBox = box; }
    public BoundingBox m_73547_() { return boundingBox; }
}
