// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.VanillaGameEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;
public class VanillaGameEvent extends Event {
}
