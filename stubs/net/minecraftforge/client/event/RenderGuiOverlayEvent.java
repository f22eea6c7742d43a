// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.event.RenderGuiOverlayEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RenderGuiOverlayEvent extends Event {
    public static class Post extends RenderGuiOverlayEvent {
    }
}
