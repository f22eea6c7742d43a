// Stand-in for the host class net.minecraft.world.phys.shapes.VoxelShape: only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A block-local shape kept as a union of boxes (coordinates 0..1 within the block). */
public class VoxelShape {
    private final List<AABB> boxes;
    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
    public List<AABB> toAabbs() { return boxes; }
    public boolean m_83281_() { return boxes.isEmpty(); }
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        // Starting from 1 and 0 makes the result always reach into the unit cube: a box from 2 to
        // 3 gives bounds 1 to 3, unlike Minecraft, which returns the boxes' own extent.
        double x1 = 1, y1 = 1, z1 = 1, x2 = 0, y2 = 0, z2 = 0;
        for (AABB b : boxes) { x1 = Math.min(x1, b.f_82288_); y1 = Math.min(y1, b.f_82289_); z1 = Math.min(z1, b.f_82290_); x2 = Math.max(x2, b.f_82291_); y2 = Math.max(y2, b.f_82292_); z2 = Math.max(z2, b.f_82293_); }
        return new AABB(x1, y1, z1, x2, y2, z2);
    }
    public double m_83297_(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = m_83215_();
        return switch (axis) { case X -> b.f_82291_; case Y -> b.f_82292_; case Z -> b.f_82293_; };
    }
    /** True when one box covers the whole face on that side. */
    public boolean coversFace(Direction face) {
        for (AABB b : boxes) {
            boolean touches = switch (face) { case DOWN -> b.f_82289_ <= 0; case UP -> b.f_82292_ >= 1; case NORTH -> b.f_82290_ <= 0; case SOUTH -> b.f_82293_ >= 1; case WEST -> b.f_82288_ <= 0; case EAST -> b.f_82291_ >= 1; };
            boolean spans = switch (face.m_122434_()) {
                case X -> b.f_82289_ <= 0 && b.f_82292_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case Y -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case Z -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82289_ <= 0 && b.f_82292_ >= 1;
            };
            if (touches && spans) return true;
        }
        return false;
    }
    public boolean isFullBlock() { for (AABB b : boxes) if (b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0 && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1) return true; return false; }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
