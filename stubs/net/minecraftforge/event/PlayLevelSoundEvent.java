// Stand-in for the host class net.minecraftforge.event.PlayLevelSoundEvent: a sound is about to be played in a level.
package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Cancelable base for a sound about to play, with a replaceable sound; AtEntity gets its level
 * through m_9236_ on the entity, AtPosition from the caller.
 */
@Cancelable
public abstract class PlayLevelSoundEvent extends Event {
    private final Level level;
    private final SoundSource source;
    private Holder<SoundEvent> sound;

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source) {
        this.level = level; this.sound = sound; this.source = source;
    }

    public Level getLevel() { return level; }

    public Holder<SoundEvent> getSound() { return sound; }

    public void setSound(Holder<SoundEvent> sound) { this.sound = sound; }

    public SoundSource getSource() { return source; }

    /** A sound played at an entity. */
    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source) {
            super(entity.m_9236_(), sound, source);
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
    }

    /** A sound played at a position. */
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source) {
            super(level, sound, source);
            this.position = position;
        }

        public Vec3 getPosition() { return position; }
    }
}
