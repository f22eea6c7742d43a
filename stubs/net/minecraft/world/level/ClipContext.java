// Stand-in for the host class net.minecraft.world.level.ClipContext: only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A ray from one point to another and which shapes stop it. */
public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    @Nullable private final Entity entity;
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity; }
    public Vec3 from() { return from; }
    public Vec3 to() { return to; }
    public Block blockMode() { return block; }
    public Fluid fluidMode() { return fluid; }
    @Nullable public Entity entity() { return entity; }

    /** Which block shape stops the ray. */
    public enum Block { COLLIDER }
    /** Which fluids stop the ray. */
    public enum Fluid { NONE }
}
