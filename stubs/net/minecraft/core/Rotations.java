// Stand-in for the host class net.minecraft.core.Rotations: only what the mod calls.
package net.minecraft.core;

/** Three angles in degrees (armor stand poses). */
public class Rotations {
    protected final float x, y, z;
    public Rotations(float x, float y, float z) { this.x = Float.isNaN(x) ? 0 : x % 360.0F; this.y = Float.isNaN(y) ? 0 : y % 360.0F; this.z = Float.isNaN(z) ? 0 : z % 360.0F; }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    @Override public boolean equals(Object o) { return o instanceof Rotations r && r.x == x && r.y == y && r.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "Rotations[" + x + ", " + y + ", " + z + "]"; }
}
