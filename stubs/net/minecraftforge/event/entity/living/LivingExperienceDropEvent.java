// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.living.LivingExperienceDropEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingExperienceDropEvent extends LivingEvent {
}
