// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.AnvilUpdateEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;
public class AnvilUpdateEvent extends Event {
}
