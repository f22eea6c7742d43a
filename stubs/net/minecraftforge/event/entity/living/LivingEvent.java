// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.living.LivingEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraftforge.event.entity.EntityEvent;
public abstract class LivingEvent extends EntityEvent {
    public static class LivingJumpEvent extends LivingEvent {
    }
    public static class LivingTickEvent extends LivingEvent {
    }
}
