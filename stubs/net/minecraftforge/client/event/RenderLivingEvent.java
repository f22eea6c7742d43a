// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.event.RenderLivingEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
import net.minecraft.world.entity.LivingEntity;
public abstract class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    public static class Post<T extends LivingEntity, M> extends RenderLivingEvent<T,M> {
    }
    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T,M> {
    }
}
