/*
 * Registers the mod's seven entity types through a DeferredRegister. Each type is made by a
 * supplier, so its EntityType.Builder chain only runs when the ENTITY_TYPES registry fires. Every
 * chain starts from the entity's constructor reference and a MobCategory, and ends in m_20712_
 * with the full namespaced id. Other code reaches the types through these RegistryObject fields;
 * spawn placement registration, for example, uses SYMBIOTE_MASS.
 */
package com.obdenix.symbiotesunleashed.symbiote.registry;

import com.obdenix.symbiotesunleashed.AnomaliesMeteorFlight;
import com.obdenix.symbiotesunleashed.expansion.SymbioteMeteorEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.HostedSymbioteFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.LuxumbraHardLightProjectile;
import com.obdenix.symbiotesunleashed.symbiote.entity.LuxumbraLanceProjectile;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.XenophageEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "symbiotesunleashed");

    /**
     * Both effect-like types use MISC, and TENDRIL_FX is the plain chain that the others vary
     * from.
     */
    public static final RegistryObject<EntityType<TendrilFxEntity>> TENDRIL_FX = ENTITIES.register("tendril_fx",
            () -> EntityType.Builder.<TendrilFxEntity>m_20704_(TendrilFxEntity::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("symbiotesunleashed:tendril_fx"));

    /**
     * Unlike TENDRIL_FX, this chain adds the no-argument m_20716_ call, which XENOPHAGE also uses.
     */
    public static final RegistryObject<EntityType<HostedSymbioteFxEntity>> HOSTED_SYMBIOTE_FX = ENTITIES.register("hosted_symbiote_fx",
            () -> EntityType.Builder.<HostedSymbioteFxEntity>m_20704_(HostedSymbioteFxEntity::new, MobCategory.MISC)
                    .m_20699_(0.05F, 0.05F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20716_()
                    .m_20712_("symbiotesunleashed:hosted_symbiote_fx"));

    /**
     * This is the only AMBIENT type, and ModSpawnPlacements attaches its natural-spawn rule to
     * this handle.
     */
    public static final RegistryObject<EntityType<SymbioteMassEntity>> SYMBIOTE_MASS = ENTITIES.register("symbiote_mass",
            () -> EntityType.Builder.<SymbioteMassEntity>m_20704_(SymbioteMassEntity::new, MobCategory.AMBIENT)
                    .m_20699_(0.78F, 0.5F)
                    .m_20702_(64)
                    .m_20717_(2)
                    .m_20712_("symbiotesunleashed:symbiote_mass"));

    /**
     * This is the only chain with m_20719_, and its class comes from outside the symbiote entity
     * package.
     */
    public static final RegistryObject<EntityType<AnomaliesMeteorFlight>> ANOMALIES_METEOR = ENTITIES.register("anomalies_meteor",
            () -> EntityType.Builder.<AnomaliesMeteorFlight>m_20704_(AnomaliesMeteorFlight::new, MobCategory.MISC)
                    .m_20699_(3.0F, 3.0F)
                    .m_20702_(192)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("symbiotesunleashed:anomalies_meteor"));

    public static final RegistryObject<EntityType<SymbioteMeteorEntity>> SYMBIOTE_METEOR = ENTITIES.register("symbiote_meteor",
            () -> EntityType.Builder.<SymbioteMeteorEntity>m_20704_(SymbioteMeteorEntity::new, MobCategory.MISC)
                    .m_20699_(1.5F, 1.5F).m_20702_(192).m_20717_(1).m_20719_()
                    .m_20712_("symbiotesunleashed:symbiote_meteor"));

    /**
     * This is the only MONSTER category type registered here.
     */
    public static final RegistryObject<EntityType<XenophageEntity>> XENOPHAGE = ENTITIES.register("xenophage",
            () -> EntityType.Builder.<XenophageEntity>m_20704_(XenophageEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.8F, 3.2F)
                    .m_20702_(96)
                    .m_20717_(2)
                    .m_20716_()
                    .m_20712_("symbiotesunleashed:xenophage"));

    /**
     * Luxumbra's thrown projectiles: the hard-light shard (drawn as its item) and the lance shot.
     * Small MISC boxes with the frequent position updates thrown items need.
     */
    public static final RegistryObject<EntityType<LuxumbraHardLightProjectile>> LUXUMBRA_HARD_LIGHT = ENTITIES.register("luxumbra_hard_light",
            () -> EntityType.Builder.<LuxumbraHardLightProjectile>m_20704_(LuxumbraHardLightProjectile::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(64)
                    .m_20717_(10)
                    .m_20712_("symbiotesunleashed:luxumbra_hard_light"));

    public static final RegistryObject<EntityType<LuxumbraLanceProjectile>> LUXUMBRA_LANCE_SHOT = ENTITIES.register("luxumbra_lance_shot",
            () -> EntityType.Builder.<LuxumbraLanceProjectile>m_20704_(LuxumbraLanceProjectile::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(64)
                    .m_20717_(10)
                    .m_20712_("symbiotesunleashed:luxumbra_lance_shot"));

    private ModEntities() {}
}
