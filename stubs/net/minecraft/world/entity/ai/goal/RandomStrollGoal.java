// Stand-in for the host class net.minecraft.world.entity.ai.goal.RandomStrollGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Every so often walks to a random spot nearby. */
public class RandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_;
    protected final double f_25729_;
    protected int f_25730_;
    private double wantedX, wantedY, wantedZ;

    public RandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 120); }
    public RandomStrollGoal(PathfinderMob mob, double speed, int interval) {
        this.f_25725_ = mob; this.f_25729_ = speed; this.f_25730_ = interval;
        m_7021_(EnumSet.of(Flag.MOVE));
    }
    @Override public boolean m_8036_() {
        // The game halves this interval and skips mobs idle too long.
        if (f_25725_.m_20160_() || f_25725_.m_217043_().m_188503_(f_25730_) != 0) return false;
        Vec3 pos = m_7037_();
        if (pos == null) return false;
        wantedX = pos.f_82479_; wantedY = pos.f_82480_; wantedZ = pos.f_82481_;
        return true;
    }
    @Nullable protected Vec3 m_7037_() {
        // Any spot 2 to 10 blocks away at equal height; the game picks a reachable one.
        double a = Math.PI * 2 * f_25725_.m_217043_().m_188500_(), r = 2 + f_25725_.m_217043_().m_188500_() * 8;
        return new Vec3(f_25725_.m_20185_() + Math.cos(a) * r, f_25725_.m_20186_(), f_25725_.m_20189_() + Math.sin(a) * r);
    }
    @Override public boolean m_8045_() { return !f_25725_.m_21573_().m_26571_() && !f_25725_.m_20160_(); }
    @Override public void m_8056_() { f_25725_.m_21573_().m_26519_(wantedX, wantedY, wantedZ, f_25729_); }
    @Override public void m_8041_() { f_25725_.m_21573_().m_26573_(); }
}
