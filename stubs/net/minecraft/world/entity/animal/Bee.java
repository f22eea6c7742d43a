// Stand-in for the host class net.minecraft.world.entity.animal.Bee: only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;
/** A bee. */
public class Bee extends Animal implements NeutralMob {
    public Bee(EntityType<? extends Bee> type, Level level) { super(type, level); }
}
