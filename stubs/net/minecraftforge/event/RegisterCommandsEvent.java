// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.RegisterCommandsEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;
public class RegisterCommandsEvent extends Event {
}
