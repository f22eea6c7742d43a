// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.event.ViewportEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public abstract class ViewportEvent extends Event {
    public static class ComputeFogColor extends ViewportEvent {
    }
}
