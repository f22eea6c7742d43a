// Stand-in for the host class net.minecraftforge.event.entity.player.AdvancementEvent: a player's advancement progress.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public abstract class AdvancementEvent extends PlayerEvent {
    protected AdvancementEvent(Player player) { super(player); }

    /** A player has earned an advancement. */
    public static class AdvancementEarnEvent extends AdvancementEvent {
        public AdvancementEarnEvent(Player player) { super(player); }
    }
}
