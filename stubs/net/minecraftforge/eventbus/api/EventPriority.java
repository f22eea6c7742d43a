// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.eventbus.api.EventPriority: only what the mod calls.
package net.minecraftforge.eventbus.api;

public enum EventPriority { ;
}
