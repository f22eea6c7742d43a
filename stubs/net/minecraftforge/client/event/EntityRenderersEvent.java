// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.event.EntityRenderersEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public abstract class EntityRenderersEvent extends Event {
    public static class AddLayers extends EntityRenderersEvent {
    }
    public static class RegisterRenderers extends EntityRenderersEvent {
    }
}
