// Stand-in for the host class net.minecraft.world.entity.ai.navigation.PathNavigation: only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Leads the mob to a spot or an entity. The stand-in's path is the straight line: each tick it
 * hands the goal to the move control and ends when the mob is close enough or it gives up.
 */
public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected double f_26497_;
    private double targetX, targetY, targetZ;
    @Nullable private Entity targetEntity;
    private boolean active;
    private int ticks, maxTicks;

    public PathNavigation(Mob mob, Level level) { this.f_26494_ = mob; this.f_26495_ = level; }

    public boolean m_26519_(double x, double y, double z, double speed) {
        targetEntity = null;
        return start(x, y, z, speed);
    }
    public boolean m_5624_(Entity entity, double speed) {
        targetEntity = entity;
        return start(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
    }
    private boolean start(double x, double y, double z, double speed) {
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) return false;
        targetX = x; targetY = y; targetZ = z; f_26497_ = speed;
        double d = Math.sqrt(f_26494_.m_20275_(x, y, z));
        maxTicks = 40 + (int) (d * 20);
        ticks = 0;
        active = true;
        return true;
    }
    public boolean m_26571_() { return !active; }
    public boolean m_26572_() { return active; }
    public void m_26573_() { active = false; targetEntity = null; }

    public void m_7638_() {
        if (!active) return;
        if (targetEntity != null) {
            if (!targetEntity.m_6084_()) { m_26573_(); return; }
            targetX = targetEntity.m_20185_(); targetY = targetEntity.m_20186_(); targetZ = targetEntity.m_20189_();
        }
        double dx = targetX - f_26494_.m_20185_(), dz = targetZ - f_26494_.m_20189_();
        double reach = Math.max(0.5D, f_26494_.m_20205_() * 0.75D);
        if (dx * dx + dz * dz < reach * reach && Math.abs(targetY - f_26494_.m_20186_()) < 1.5D || ++ticks > maxTicks) { m_26573_(); return; }
        f_26494_.m_21566_().m_6849_(targetX, targetY, targetZ, f_26497_);
    }
}
