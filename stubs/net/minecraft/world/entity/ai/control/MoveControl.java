// Stand-in for the host class net.minecraft.world.entity.ai.control.MoveControl: only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Turns the mob toward a wanted spot and sets its forward speed; jumps onto higher ground. */
public class MoveControl implements Control {
    protected final Mob f_24974_;
    protected double f_24975_, f_24976_, f_24977_;
    protected double f_24978_;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x; f_24976_ = y; f_24977_ = z; f_24978_ = speed;
        if (f_24981_ != Operation.JUMPING) f_24981_ = Operation.MOVE_TO;
    }

    public void m_8126_() {
        if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            double dx = f_24975_ - f_24974_.m_20185_(), dy = f_24976_ - f_24974_.m_20186_(), dz = f_24977_ - f_24974_.m_20189_();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7D) { f_24974_.m_21564_(0.0F); return; }
            float yaw = (float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
            f_24974_.m_146922_(m_24991_(f_24974_.m_146908_(), yaw, 90.0F));
            f_24974_.m_7910_((float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_)));
            // The game also jumps when the block ahead has a collision shape rising above the mob;
            // this stub only checks the height gap.
            if (dy > f_24974_.m_274421_() && dx * dx + dz * dz < Math.max(1.0F, f_24974_.m_20205_())) {
                f_24974_.m_21569_().m_24901_();
                f_24981_ = Operation.JUMPING;
            }
        } else if (f_24981_ == Operation.JUMPING) {
            f_24974_.m_7910_((float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_)));
            if (f_24974_.m_20096_()) f_24981_ = Operation.WAIT;
        } else {
            f_24974_.m_21564_(0.0F);
        }
    }

    protected float m_24991_(float from, float to, float maxStep) {
        float d = Mth.m_14177_(to - from);
        d = Mth.m_14036_(d, -maxStep, maxStep);
        float r = from + d;
        if (r < 0.0F) r += 360.0F; else if (r > 360.0F) r -= 360.0F;
        return r;
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
