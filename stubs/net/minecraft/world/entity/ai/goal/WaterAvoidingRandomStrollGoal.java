// Stand-in for the host class net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import javax.annotation.Nullable;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** A random stroll that does not pick spots while the mob is in water. */
public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { super(mob, speed); }
    @Override @Nullable protected Vec3 m_7037_() { return f_25725_.m_20072_() ? null : super.m_7037_(); }
}
