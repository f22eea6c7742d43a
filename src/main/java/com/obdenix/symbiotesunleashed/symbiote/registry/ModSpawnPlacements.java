/*
 * Hooks the mod-bus SpawnPlacementRegisterEvent to give the symbiote mass its natural spawn rule:
 * on-ground placement against the MOTION_BLOCKING_NO_LEAVES heightmap, decided by
 * SymbioteMassEntity.canNaturalSpawn. It also hands the mod's living types their attributes.
 */
package com.obdenix.symbiotesunleashed.symbiote.registry;

import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.XenophageEntity;

import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModSpawnPlacements {
    private ModSpawnPlacements() {}

    @SubscribeEvent
    public static void register(SpawnPlacementRegisterEvent event) {
        // REPLACE discards any predicate already registered for this type instead of combining
        // with it, so canNaturalSpawn alone decides.
        event.register(ModEntities.SYMBIOTE_MASS.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                SymbioteMassEntity::canNaturalSpawn,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.SYMBIOTE_MASS.get(), SymbioteMassEntity.createAttributes().m_22265_());
        event.put(ModEntities.XENOPHAGE.get(), XenophageEntity.attributes().m_22265_());
    }
}
