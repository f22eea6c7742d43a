// Stand-in for the host class net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Targets whatever last hurt the mob (except the kinds it is told to ignore). */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob);
        this.toIgnoreDamage = toIgnoreDamage;
        m_7021_(EnumSet.of(Flag.TARGET));
    }
    @Override public boolean m_8036_() {
        LivingEntity attacker = f_26135_.m_21188_();
        if (attacker == null || f_26135_.m_21213_() == timestamp) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isInstance(attacker)) return false;
        return f_26135_.m_6779_(attacker);
    }
    @Override public void m_8056_() {
        f_26137_ = f_26135_.m_21188_();
        f_26135_.m_6710_(f_26137_);
        timestamp = f_26135_.m_21213_();
    }
}
