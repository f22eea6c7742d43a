// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.eventbus.api.Event: only what the mod calls.
package net.minecraftforge.eventbus.api;

public abstract class Event {
    public enum Result { ;
    }
}
