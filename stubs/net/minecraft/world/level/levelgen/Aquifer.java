// Stand-in for the host class net.minecraft.world.level.levelgen.Aquifer: only what the mod calls.
package net.minecraft.world.level.levelgen;

/** Where carving meets underground water (the stand-in has none). */
public interface Aquifer {
}
