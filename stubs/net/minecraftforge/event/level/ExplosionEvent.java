// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.level.ExplosionEvent: only what the mod calls.
package net.minecraftforge.event.level;

import net.minecraftforge.eventbus.api.Event;
public abstract class ExplosionEvent extends Event {
    public static class Detonate extends ExplosionEvent {
    }
}
