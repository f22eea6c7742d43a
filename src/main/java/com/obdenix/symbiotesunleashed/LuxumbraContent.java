/*
 * Registers one block with its block item and three more items, and defines how they behave. The
 * flame block's overridden tick tries up to three nearby positions and bonemeals the first
 * BonemealableBlock that accepts it. The Hard Light Blade ignites what it hits and deals extra
 * damage to targets that LuxumbraEvents marks as heat-vulnerable. It empties its stack once its
 * stored expiry passes or its player holder is not a bonded Luxumbra, and a dropped copy despawns
 * on expiry. The Thermal Lance ignites its target and adds the bonus damage that LuxumbraEvents
 * computes.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LuxumbraContent {

    /** Persistent tag key: server game-time at which an activated Hard Light Blade fades. */
    public static final String HARD_LIGHT_EXPIRES = "LuxumbraHardLightExpires";

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "symbiotesunleashed");

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "symbiotesunleashed");

    /**
     * The item below looks this block up inside its supplier, so the block must be registered
     * before items are built, which Forge's block-then-item registry order provides.
     */
    public static final RegistryObject<Block> URU_FLAME = BLOCKS.register("luxumbra_uru_flame",
            () -> new UruFlameBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60910_()
                    .m_60955_()
                    .m_60966_()
                    .m_60953_(state -> 14)
                    .m_60918_(SoundType.f_154654_)
                    .m_60977_()));

    public static final RegistryObject<Item> URU_FLAME_ITEM = ITEMS.register("luxumbra_uru_flame",
            () -> new BlockItem(URU_FLAME.get(), new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE)));

    public static final RegistryObject<Item> HARD_LIGHT_SHARD = ITEMS.register("luxumbra_hard_light_shard",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    public static final RegistryObject<Item> HARD_LIGHT_BLADE = ITEMS.register("luxumbra_hard_light_blade",
            () -> new HardLightBladeItem(new Item.Properties().m_41503_(128).m_41497_(Rarity.EPIC)));

    public static final RegistryObject<Item> THERMAL_LANCE = ITEMS.register("thermal_lance",
            () -> new ThermalLanceItem(new Item.Properties().m_41503_(780).m_41497_(Rarity.RARE)));

    private LuxumbraContent() {
    }

    public static final class UruFlameBlock extends Block {
        public UruFlameBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public void m_213898_(BlockState state, net.minecraft.server.level.ServerLevel level,
                               BlockPos pos, net.minecraft.util.RandomSource random) {
            // At most three positions are tried, and if all three miss, the level is left
            // unchanged.
            for (int i = 0; i < 3; i++) {
                // A bound-7 draw shifted by 3 spans -3 to +3 on x and z, and a bound-5 draw
                // shifted by 2 spans -2 to +2 on y. For example, draws of 0, 4 and 6 land at
                // offset (-3, +2, +3).
                BlockPos target = pos.m_7918_(random.m_188503_(7) - 3, random.m_188503_(5) - 2, random.m_188503_(7) - 3);
                BlockState targetState = level.m_8055_(target);
                if (targetState.m_60734_() instanceof BonemealableBlock bonemealable
                        && bonemealable.m_7370_(level, target, targetState, false)
                        && bonemealable.m_214167_(level, random, target, targetState)) {
                    // After one bonemeal the method returns, so at most one block is affected per
                    // call even if later positions would qualify.
                    bonemealable.m_214148_(level, random, target, targetState);
                    return;
                }
            }
        }
    }

    public static final class HardLightBladeItem extends SwordItem {
        public HardLightBladeItem(Item.Properties properties) {
            super(Tiers.IRON, 3, -2.0F, properties);
        }

        @Override
        public boolean m_5812_(ItemStack stack) {
            return true;
        }

        @Override
        public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            target.m_20254_(4);
            if (LuxumbraEvents.isHeatVulnerableTarget(target)) {
                // Extra 4 damage against heat-vulnerable targets, on top of the ignition.
                target.f_19802_ = 0;
                target.m_6469_(target.m_9236_().m_269111_().m_269549_(), 4.0F);
            }
            return super.m_7579_(stack, target, attacker);
        }

        @Override
        public void m_6883_(ItemStack stack, Level level, net.minecraft.world.entity.Entity entity,
                             int slot, boolean selected) {
            super.m_6883_(stack, level, entity, slot, selected);
            if (level.f_46443_) {
                return;
            }
            // Expiry is tested before the holder check. With an expiry of 1200, a game time of
            // 1200 or later empties the stack whoever holds it, while a stored 0 skips this test.
            long expires = stack.m_41784_().m_128454_(HARD_LIGHT_EXPIRES);
            if (expires > 0 && level.m_46467_() >= expires) {
                stack.m_41764_(0); // an expired blade disappears
                return;
            }
            // Only a bonded Luxumbra may hold the blade; anyone else loses it.
            if (entity instanceof ServerPlayer player) {
                // Non-player holders are not checked and keep the blade. A player with no profile
                // fails just like an unbonded one.
                SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
                if (!LuxumbraEvents.isLuxumbra(player) || profile == null || !profile.stage.isBonded()) {
                    stack.m_41764_(0);
                }
            }
        }

        @Override
        public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
            // The expiry rule matches the inventory check. Returning false in every case lets the
            // item entity's normal update continue.
            if (!entity.m_9236_().f_46443_) {
                long expires = stack.m_41784_().m_128454_(HARD_LIGHT_EXPIRES);
                if (expires > 0 && entity.m_9236_().m_46467_() >= expires) {
                    entity.m_146870_(); // an expired dropped blade despawns
                }
            }
            return false;
        }
    }

    public static final class ThermalLanceItem extends SwordItem {
        public ThermalLanceItem(Item.Properties properties) {
            super(Tiers.DIAMOND, 4, -2.6F, properties);
        }

        @Override
        public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            target.m_20254_(5);
            // The bonus is dealt only when positive, as a separate hit. A bonus of 0 leaves just
            // the ignition and the sword's own handling.
            double bonus = LuxumbraEvents.thermalLanceBonusDamage(target);
            if (bonus > 0) {
                target.m_6469_(target.m_9236_().m_269111_().m_269549_(), (float) bonus);
            }
            return super.m_7579_(stack, target, attacker);
        }
    }
}
