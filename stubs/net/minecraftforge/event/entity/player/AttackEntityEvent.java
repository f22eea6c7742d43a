// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.player.AttackEntityEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent extends PlayerEvent {
}
