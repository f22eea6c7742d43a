// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.event.RenderHandEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public class RenderHandEvent extends Event {
}
