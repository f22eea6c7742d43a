// Stand-in for the host class net.minecraft.world.level.chunk.CarvingMask: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

/** The positions of a chunk a carver has already cut. */
public class CarvingMask {
    private final BitSet mask = new BitSet();
    private final int minY;
    public CarvingMask(int minY) { this.minY = minY; }
    private int index(int x, int y, int z) { return (x & 15) | (z & 15) << 4 | (y - minY) << 8; }
    public void set(int x, int y, int z) { mask.set(index(x, y, z)); }
    public boolean get(int x, int y, int z) { return mask.get(index(x, y, z)); }
}
