// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.player.EntityItemPickupEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

public class EntityItemPickupEvent extends PlayerEvent {
}
