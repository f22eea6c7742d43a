/*
 * Declares and registers the mod's Vael's Bane enchantment, a rare main-hand weapon enchantment
 * with two levels, through a Forge DeferredRegister; VAELS_BANE can only be resolved after that
 * register has run its registration.
 */
package com.obdenix.symbiotesunleashed;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class VaelsBaneContent {
    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "symbiotesunleashed");
    public static final RegistryObject<Enchantment> VAELS_BANE =
            ENCHANTMENTS.register("vaels_bane", VaelsBaneEnchantment::new);

    private VaelsBaneContent() {
    }

    private static final class VaelsBaneEnchantment extends Enchantment {
        private VaelsBaneEnchantment() {
            super(Rarity.RARE, EnchantmentCategory.WEAPON, new EquipmentSlot[]{EquipmentSlot.MAINHAND});
        }

        @Override
        public int m_6183_(int level) {
            // Minimum enchanting cost: 10 at level 1, 30 at level 2.
            return 10 + 20 * (level - 1);
        }

        @Override
        public int m_6175_(int level) {
            // The cost window is 50 wide: maximum 60 at level 1 and 80 at level 2.
            return m_6183_(level) + 50;
        }

        @Override
        public int m_6586_() {
            return 2;
        }

        @Override
        protected boolean m_5975_(Enchantment other) {
            // Keeps the parent's rule against combining with itself and also rejects
            // Enchantments.f_44981_.
            return super.m_5975_(other) && other != Enchantments.f_44981_;
        }
    }
}
