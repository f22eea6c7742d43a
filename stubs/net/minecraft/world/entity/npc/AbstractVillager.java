// Stand-in for the host class net.minecraft.world.entity.npc.AbstractVillager: only what the mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
/** A trading villager with an 8-slot inventory. */
public abstract class AbstractVillager extends AgeableMob {
    private final SimpleContainer inventory = new SimpleContainer(8);
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }
    public SimpleContainer m_35311_() { return inventory; }
}
