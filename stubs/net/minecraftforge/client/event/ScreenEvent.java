// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.event.ScreenEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
public abstract class ScreenEvent extends Event {
    public static class Init extends ScreenEvent {
    }
    public static class MouseButtonPressed extends ScreenEvent {
    }
    public static class Render extends ScreenEvent {
    }
}
