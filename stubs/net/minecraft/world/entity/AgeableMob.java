// Stand-in for the host class net.minecraft.world.entity.AgeableMob: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A mob that grows up: negative age is a baby, positive is a breeding cooldown. */
public abstract class AgeableMob extends PathfinderMob {
    protected int f_146733_;  // age

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    public int m_146764_() { return f_146733_; }
    public void m_146762_(int age) { f_146733_ = age; }
    @Override public boolean m_6162_() { return f_146733_ < 0; }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_6084_()) { if (f_146733_ < 0) f_146733_++; else if (f_146733_ > 0) f_146733_--; }
    }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Age", f_146733_); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); f_146733_ = tag.m_128451_("Age"); }
}
