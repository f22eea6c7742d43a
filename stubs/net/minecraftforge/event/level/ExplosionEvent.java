// Stand-in for the host class net.minecraftforge.event.level.ExplosionEvent: explosion events.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level; this.explosion = explosion;
    }

    public Level getLevel() { return level; }

    public Explosion getExplosion() { return explosion; }

    /** After the explosion worked out what it hits; listeners may remove blocks or entities from the lists. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;
        private final List<Entity> affectedEntities;

        public Detonate(Level level, Explosion explosion, List<BlockPos> affectedBlocks, List<Entity> affectedEntities) {
            super(level, explosion);
            this.affectedBlocks = affectedBlocks; this.affectedEntities = affectedEntities;
        }

        /**
         * Forge's Detonate returns the explosion's own list of blocks to destroy, so removing
         * entries changes the blast; this stub returns whatever list its constructor received.
         */
        public List<BlockPos> getAffectedBlocks() { return affectedBlocks; }

        public List<Entity> getAffectedEntities() { return affectedEntities; }
    }
}
