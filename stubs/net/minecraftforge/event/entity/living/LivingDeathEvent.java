// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.living.LivingDeathEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent extends LivingEvent {
}
