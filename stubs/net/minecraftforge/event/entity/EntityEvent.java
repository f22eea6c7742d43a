// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.EntityEvent: only what the mod calls.
package net.minecraftforge.event.entity;

import net.minecraftforge.eventbus.api.Event;
public abstract class EntityEvent extends Event {
    public static class Size extends EntityEvent {
    }
}
