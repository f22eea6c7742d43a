// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: only what the mod calls.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;
public class FMLClientSetupEvent extends Event {
}
