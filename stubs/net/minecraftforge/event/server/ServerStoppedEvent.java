// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.server.ServerStoppedEvent: only what the mod calls.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;
public class ServerStoppedEvent extends Event {
}
