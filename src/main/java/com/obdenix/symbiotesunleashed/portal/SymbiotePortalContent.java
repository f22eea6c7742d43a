/*
 * Declares the deferred block and block-entity registers under the "symbiotesunleashed" namespace,
 * with the portal block and its block entity type. The RegistryObject fields resolve only after
 * these registers have been registered and filled, so the PORTAL_BE.get() call in
 * SymbiotePortalBlockEntity's constructor depends on that order.
 */
package com.obdenix.symbiotesunleashed.portal;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registry objects for the symbiote portal. */
public final class SymbiotePortalContent {
    private SymbiotePortalContent() {
    }

    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(ForgeRegistries.BLOCKS, "symbiotesunleashed");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "symbiotesunleashed");

    /**
     * m_60913_ receives -1 and 3,600,000, and m_60953_ returns 10 for every state.
     */
    public static final RegistryObject<Block> SYMBIOTE_PORTAL =
        BLOCKS.register("symbiote_portal", () -> new SymbiotePortalBlock(BlockBehaviour.Properties.m_284310_()
            .m_60910_().m_60955_().m_60913_(-1f, 3_600_000f).m_60953_(s -> 10)
            .m_60918_(SoundType.f_56750_)));

    /**
     * The type is bound to SYMBIOTE_PORTAL, whose master states create this entity; m_58966_
     * receives null.
     */
    public static final RegistryObject<BlockEntityType<SymbiotePortalBlockEntity>> PORTAL_BE =
        BLOCK_ENTITIES.register("symbiote_portal", () -> BlockEntityType.Builder.m_155273_(
            SymbiotePortalBlockEntity::new, SYMBIOTE_PORTAL.get()).m_58966_(null));
}
