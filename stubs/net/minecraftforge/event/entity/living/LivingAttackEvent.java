// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.living.LivingAttackEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent extends LivingEvent {
}
