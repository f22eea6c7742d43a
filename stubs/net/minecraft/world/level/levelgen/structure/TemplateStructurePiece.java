// Stand-in for the host class net.minecraft.world.level.levelgen.structure.TemplateStructurePiece: only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

/** A structure piece made from a named template. */
public class TemplateStructurePiece extends StructurePiece {
    protected final String templateName;
    public TemplateStructurePiece(String templateName, BoundingBox box) { super(box); this.templateName = templateName; }
}
