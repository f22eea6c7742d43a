// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.level.ChunkEvent: only what the mod calls.
package net.minecraftforge.event.level;

import net.minecraftforge.eventbus.api.Event;
public abstract class ChunkEvent extends Event {
    public static class Load extends ChunkEvent {
    }
}
