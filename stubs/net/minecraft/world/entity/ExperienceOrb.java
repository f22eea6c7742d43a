// Stand-in for the host class net.minecraft.world.entity.ExperienceOrb: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An experience orb; a player touching it takes its points. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || m_213877_()) return;
        player.m_6756_(value);
        m_146870_();
    }
    @Override protected void m_8097_() {}
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("Value", value); }
    @Override protected void m_7378_(CompoundTag tag) { value = tag.m_128451_("Value"); }
}
