// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.player.ItemFishedEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

public class ItemFishedEvent extends PlayerEvent {
}
