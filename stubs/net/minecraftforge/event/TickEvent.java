// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.TickEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;
public abstract class TickEvent extends Event {
    public static class ClientTickEvent extends TickEvent {
    }
    public static class LevelTickEvent extends TickEvent {
    }
    public enum Phase { ;
    }
    public static class PlayerTickEvent extends TickEvent {
    }
}
