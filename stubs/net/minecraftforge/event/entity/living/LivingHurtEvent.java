// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.living.LivingHurtEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent extends LivingEvent {
}
