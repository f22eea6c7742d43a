// Stand-in for the host class net.minecraft.world.level.Explosion: only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An explosion that happened: where, how large, and who caused it. */
public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final Vec3 center;
    private final float radius;
    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) { this.level = level; this.source = source; this.center = new Vec3(x, y, z); this.radius = radius; }
    public Vec3 getPosition() { return center; }
    public float radius() { return radius; }
    @Nullable public Entity source() { return source; }
    public Level level() { return level; }
}
