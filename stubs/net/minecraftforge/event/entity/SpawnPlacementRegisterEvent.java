// Stand-in for the host class net.minecraftforge.event.entity.SpawnPlacementRegisterEvent: collects natural-spawn rules.
package net.minecraftforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;

public class SpawnPlacementRegisterEvent extends Event {
    public enum Operation { AND, OR, REPLACE }

    /** One entity type's placement rule as the listeners left it. */
    public record Placement(SpawnPlacements.Type placement, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<?> predicate) {
    }

    private final Map<EntityType<?>, Placement> placements = new LinkedHashMap<>();

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacements.Type placement, Heightmap.Types heightmap,
                                            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // With no earlier rule in the stand-in, AND, OR and REPLACE all leave the given predicate.
        placements.put(type, new Placement(placement, heightmap, predicate));
    }

    public Map<EntityType<?>, Placement> getPlacements() { return placements; }
}
