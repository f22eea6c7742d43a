// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.living.LivingDropsEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDropsEvent extends LivingEvent {
}
