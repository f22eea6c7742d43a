// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.PlayLevelSoundEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;
public abstract class PlayLevelSoundEvent extends Event {
    public static class AtEntity extends PlayLevelSoundEvent {
    }
    public static class AtPosition extends PlayLevelSoundEvent {
    }
}
