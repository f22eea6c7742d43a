/*
 * Registers the anomalies_core block and its epic-rarity block item through Forge deferred
 * registers, which take effect only once registered on the mod event bus. On the server, the block
 * reports any removal to AnomaliesMeteorRecovery. When a player breaks it with the Items.f_42395_
 * tool, it also drops a reinforced vial for one of five anomaly variants chosen at random.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AnomaliesMeteorContent {
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(ForgeRegistries.BLOCKS, "symbiotesunleashed");
    public static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(ForgeRegistries.ITEMS, "symbiotesunleashed");

    public static final RegistryObject<Block> ANOMALIES_CORE = BLOCKS.register(
        "anomalies_core", () -> new AnomaliesCoreBlock(BlockBehaviour.Properties.m_284310_()
            .m_60913_(14F, 150F).m_60999_().m_60918_(SoundType.f_154677_)));
    /**
     * The item shares the block's id, and its supplier calls ANOMALIES_CORE.get(), which relies on
     * Forge registering blocks before items.
     */
    public static final RegistryObject<Item> ANOMALIES_CORE_ITEM = ITEMS.register(
        "anomalies_core", () -> new BlockItem(ANOMALIES_CORE.get(),
            new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Pool for the vial drop; the index comes from the level's random over the array length, so
     * each variant is equally likely.
     */
    private static final SymbioteVariant[] ANOMALIES = {
        SymbioteVariant.FAESARAL, SymbioteVariant.HYPERION,
        SymbioteVariant.NOCTYRA, SymbioteVariant.ANOMALY,
        SymbioteVariant.BIOHAZARD
    };

    private AnomaliesMeteorContent() {
    }

    private static final class AnomaliesCoreBlock extends Block {
        private AnomaliesCoreBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        /**
         * Notifies recovery only on a server level and only when the replacement is a different
         * block; a state change within the same block is ignored. Vanilla handling still runs
         * afterwards through super.
         */
        @Override
        public void m_6810_(BlockState state, Level level, BlockPos pos,
                            BlockState replacement, boolean moving) {
            if (!state.m_60713_(replacement.m_60734_())
                && level instanceof ServerLevel server) {
                AnomaliesMeteorRecovery.coreRemoved(server, pos);
            }
            super.m_6810_(state, level, pos, replacement, moving);
        }

        /**
         * Normal drops happen first through super; the vial is an extra drop at the broken
         * position, only on the server and only when the tool matches Items.f_42395_.
         */
        @Override
        public void m_6240_(Level level, Player player, BlockPos pos,
                            BlockState state, @Nullable BlockEntity blockEntity,
                            ItemStack tool) {
            super.m_6240_(level, player, pos, state, blockEntity, tool);
            if (!(level instanceof ServerLevel server) || !tool.m_150930_(Items.f_42395_)) {
                return;
            }
            SymbioteVariant variant = ANOMALIES[server.f_46441_.m_188503_(ANOMALIES.length)];
            ItemStack vial = new ItemStack(
                ExpansionContent.reinforcedVial(variant));
            m_49840_(server, pos, vial);
        }
    }
}
