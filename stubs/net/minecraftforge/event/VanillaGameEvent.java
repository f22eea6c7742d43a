// Stand-in for the host class net.minecraftforge.event.VanillaGameEvent: a vanilla game event (vibration) is about to fire.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class VanillaGameEvent extends Event {
    private final Level level;
    private final Vec3 position;
    private final Entity cause;

    public VanillaGameEvent(Level level, Vec3 position, Entity cause) {
        this.level = level; this.position = position; this.cause = cause;
    }

    public Level getLevel() { return level; }

    public Vec3 getEventPosition() { return position; }

    /** The entity that caused the event, or null. */
    public Entity getCause() { return cause; }
}
