// Stand-in for the host class net.minecraftforge.event.entity.living.LivingExperienceDropEvent: experience a dead entity drops.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingExperienceDropEvent extends LivingEvent {
    private final Player attackingPlayer;
    private int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int experience) {
        super(entity);
        this.attackingPlayer = attackingPlayer; this.droppedExperience = experience;
    }

    public Player getAttackingPlayer() { return attackingPlayer; }

    /**
     * Forge also keeps the starting amount for getOriginalExperience; in this stub a set call
     * overwrites the only copy.
     */
    public int getDroppedExperience() { return droppedExperience; }

    public void setDroppedExperience(int experience) { droppedExperience = experience; }
}
