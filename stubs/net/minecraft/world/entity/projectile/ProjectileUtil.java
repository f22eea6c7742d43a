// Stand-in for the host class net.minecraft.world.entity.projectile.ProjectileUtil: only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Ray tests against entities. */
public final class ProjectileUtil {
    /** The nearest entity in the box, passing the filter, whose (slightly grown) box the segment from-to enters. */
    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity self, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.m_6249_(self, box, filter)) {
            Optional<Vec3> clip = e.m_20191_().m_82400_(0.3D).m_82371_(from, to);
            if (clip.isEmpty()) continue;
            double d = from.m_82557_(clip.get());
            if (d < best) { best = d; hit = e; at = clip.get(); }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    private ProjectileUtil() {}
}
