// Stand-in for the host class net.minecraft.world.entity.ai.goal.FloatGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

/** Keeps the mob swimming up while it is in water or lava. */
public class FloatGoal extends Goal {
    private final Mob mob;
    public FloatGoal(Mob mob) { this.mob = mob; m_7021_(EnumSet.of(Flag.JUMP)); }
    @Override public boolean m_8036_() { return mob.m_20069_() || mob.m_20077_(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() { if (mob.m_217043_().m_188501_() < 0.8F) mob.m_21569_().m_24901_(); }
}
