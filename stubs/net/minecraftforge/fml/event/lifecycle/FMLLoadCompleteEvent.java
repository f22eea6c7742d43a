// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent: only what the mod calls.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;
public class FMLLoadCompleteEvent extends Event {
}
