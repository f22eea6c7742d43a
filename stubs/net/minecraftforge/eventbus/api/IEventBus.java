// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.eventbus.api.IEventBus: only what the mod calls.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
}
