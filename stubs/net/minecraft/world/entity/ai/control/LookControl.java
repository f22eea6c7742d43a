// Stand-in for the host class net.minecraft.world.entity.ai.control.LookControl: only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns the mob's head (and pitch) toward a spot, a limited number of degrees per tick. */
public class LookControl implements Control {
    protected final Mob f_24937_;
    protected float f_24938_ = 10.0F, f_24939_ = 40.0F;
    protected int f_186068_;
    protected double f_24941_, f_24942_, f_24943_;

    public LookControl(Mob mob) { this.f_24937_ = mob; }

    public void m_24960_(Entity entity, float yMax, float xMax) { m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMax, xMax); }
    /**
     * Fixed 10 and 40 degrees here; the game asks the mob for its head turn speed and pitch limit.
     */
    public void m_24946_(double x, double y, double z) { m_24950_(x, y, z, 10.0F, 40.0F); }
    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        f_24941_ = x; f_24942_ = y; f_24943_ = z; f_24938_ = yMax; f_24939_ = xMax; f_186068_ = 2;
    }

    /**
     * The game also clamps the head to the body while navigating; this tick does not.
     */
    public void m_8128_() {
        if (f_186068_ > 0) {
            f_186068_--;
            double dx = f_24941_ - f_24937_.m_20185_(), dy = f_24942_ - f_24937_.m_20188_(), dz = f_24943_ - f_24937_.m_20189_();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dy) > 1.0E-5D || h > 1.0E-5D) {
                float wantYaw = (float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
                float wantPitch = (float) (-(Math.atan2(dy, h) * (180F / Math.PI)));
                f_24937_.f_20885_ = rotateTowards(f_24937_.f_20885_, wantYaw, f_24938_);
                f_24937_.m_146926_(rotateTowards(f_24937_.m_146909_(), wantPitch, f_24939_));
            }
        } else {
            f_24937_.f_20885_ = rotateTowards(f_24937_.f_20885_, f_24937_.f_20883_, 10.0F);
        }
    }

    protected float rotateTowards(float from, float to, float maxStep) {
        return from + Mth.m_14036_(Mth.m_14177_(to - from), -maxStep, maxStep);
    }
}
