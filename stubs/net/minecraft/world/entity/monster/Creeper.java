// Stand-in for the host class net.minecraft.world.entity.monster.Creeper: only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
/** A creeper: it swells (direction +1) before exploding. */
public class Creeper extends Monster {
    private int swellDir = -1;
    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }
    public int m_32310_() { return swellDir; }
}
