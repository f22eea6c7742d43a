// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.living.LivingEntityUseItemEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
    public static class Finish extends LivingEntityUseItemEvent {
    }
    public static class Start extends LivingEntityUseItemEvent {
    }
}
