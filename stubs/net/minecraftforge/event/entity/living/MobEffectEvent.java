// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.living.MobEffectEvent: only what the mod calls.
package net.minecraftforge.event.entity.living;

public abstract class MobEffectEvent extends LivingEvent {
    public static class Added extends MobEffectEvent {
    }
    public static class Applicable extends MobEffectEvent {
    }
}
