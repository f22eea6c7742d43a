// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.level.BlockEvent: only what the mod calls.
package net.minecraftforge.event.level;

import net.minecraftforge.eventbus.api.Event;
public abstract class BlockEvent extends Event {
    public static class BreakEvent extends BlockEvent {
    }
    public static class EntityPlaceEvent extends BlockEvent {
    }
}
