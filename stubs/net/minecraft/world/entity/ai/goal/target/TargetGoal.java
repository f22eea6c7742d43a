// Stand-in for the host class net.minecraft.world.entity.ai.goal.target.TargetGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/** A goal that picks the mob's target and keeps it while it stays valid and in range. */
public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_;
    @Nullable protected LivingEntity f_26137_;

    protected TargetGoal(Mob mob) { this.f_26135_ = mob; }

    @Override public boolean m_8045_() {
        LivingEntity target = f_26135_.m_5448_();
        if (target == null) target = f_26137_;
        if (target == null || !f_26135_.m_6779_(target)) return false;
        double range = f_26135_.m_21133_(Attributes.f_22277_);
        if (f_26135_.m_20280_(target) > range * range) return false;
        f_26135_.m_6710_(target);
        return true;
    }
    @Override public void m_8056_() {}
    @Override public void m_8041_() { f_26135_.m_6710_(null); f_26137_ = null; }
}
