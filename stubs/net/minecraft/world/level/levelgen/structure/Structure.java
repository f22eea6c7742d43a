// Stand-in for the host class net.minecraft.world.level.levelgen.structure.Structure: only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure (village, city ...). */
public abstract class Structure {
    /** A structure known only by its registry name (the stand-in's vanilla structures). */
    public static final class Named extends Structure {
        private final String name;
        public Named(String name) { this.name = name; }
        @Override public String toString() { return "Structure[" + name + "]"; }
    }
}
