// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.player.AdvancementEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

public abstract class AdvancementEvent extends PlayerEvent {
    public static class AdvancementEarnEvent extends AdvancementEvent {
    }
}
