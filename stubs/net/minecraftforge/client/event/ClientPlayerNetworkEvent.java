// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.event.ClientPlayerNetworkEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
