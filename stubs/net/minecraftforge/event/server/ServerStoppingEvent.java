// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.server.ServerStoppingEvent: only what the mod calls.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;
public class ServerStoppingEvent extends Event {
}
