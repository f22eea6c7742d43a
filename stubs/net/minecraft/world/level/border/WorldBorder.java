// Stand-in for the host class net.minecraft.world.level.border.WorldBorder: only what the mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The square edge of a level. */
public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7D;
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public void setSize(double size) { this.size = size; }
    public boolean m_61937_(BlockPos pos) {
        double half = size / 2.0D;
        return pos.m_123341_() + 1 > centerX - half && pos.m_123341_() < centerX + half && pos.m_123343_() + 1 > centerZ - half && pos.m_123343_() < centerZ + half;
    }
}
