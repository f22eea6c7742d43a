/*
 * Registers the mod's single creative tab and fills it in a fixed order. The order is: the empty
 * vial, a sample DNA stack, standard and then reinforced vials for built-in variants and addon
 * species, materials and tools, suit parts with three preset jetpack suits, machines, and finally
 * meteor and biome blocks. Addon vials are queried from AddonSymbioteVialRegistry each time the
 * contents are built, and entries whose stack comes back empty are skipped. creativeJetpackSuit
 * builds the preset chestplates that the display lambda adds.
 */
package com.obdenix.symbiotesunleashed.item;

import com.obdenix.symbiotesunleashed.AnomaliesMeteorContent;
import com.obdenix.symbiotesunleashed.BlackExpanseContent;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteVialRegistry;
import com.obdenix.symbiotesunleashed.compat.NanoSuitJetpackSystem;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class SymbioteCreativeTabs {
    /**
     * Every entry in this register lives under the "symbiotesunleashed" namespace; the tab
     * supplier below is only run when the register creates its entries.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "symbiotesunleashed");

    /**
     * The tab's title is the translation key given to m_237115_, and its icon is a fresh FAESARAL
     * standard vial built each time the supplier is called.
     */
    public static final RegistryObject<CreativeModeTab> SYMBIOTE_ITEMS = TABS.register("symbiote_items", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.symbiotesunleashed.symbiote_items"))
            .m_257737_(() -> new ItemStack(VialItems.symbioteVialItem(SymbioteVariant.FAESARAL)))
            .m_257501_((parameters, output) -> {
                output.m_246326_(VialItems.EMPTY_VIAL.get());
                // A fixed UUID makes this sample identical every time the tab is rebuilt. The
                // two-argument sample gives it Variant GUARDIAN, that SymbioteIdentity and
                // Integrity 100, with no host, profile or memory.
                var testDna = SymbioteDnaItem.sample(SymbioteVariant.GUARDIAN, UUID.fromString("00000000-0000-0000-0000-000000000001"));
                output.m_246342_(testDna);
                output.m_246326_(ExpansionContent.EMPTY_INJECTOR.get());
                // Only variants that have a containment vial and are not removed placeholders are
                // listed; the reinforced loop below applies the same filter so the two sets line
                // up.
                for (SymbioteVariant v : SymbioteVariant.values()) {
                    if (v.hasContainmentVial() && !v.isRemovedPlaceholder()) {
                        output.m_246326_(VialItems.symbioteVialItem(v));
                    }
                }
                // Addon vials come after the built-in ones and are read from the registry at build
                // time, so species registered later show up on the next rebuild; stacks the
                // registry returns empty are left out.
                for (AddonSymbioteVialRegistry.Vials vial : AddonSymbioteVialRegistry.all()) {
                    ItemStack stack = AddonSymbioteVialRegistry.stack(vial.speciesId(), false);
                    if (!stack.m_41619_()) {
                        output.m_246342_(stack);
                    }
                }
                output.m_246326_(ExpansionContent.REINFORCED_EMPTY_VIAL.get());
                for (SymbioteVariant v : SymbioteVariant.values()) {
                    if (v.hasContainmentVial() && !v.isRemovedPlaceholder()) {
                        output.m_246326_(ExpansionContent.reinforcedVial(v));
                    }
                }
                // Same registry pass with true, matching the reinforced built-in block above.
                for (AddonSymbioteVialRegistry.Vials vial : AddonSymbioteVialRegistry.all()) {
                    ItemStack stack = AddonSymbioteVialRegistry.stack(vial.speciesId(), true);
                    if (!stack.m_41619_()) {
                        output.m_246342_(stack);
                    }
                }
                // Fixed materials and tools from ExpansionContent; each get() resolves its
                // RegistryObject, so all of them must already be registered when the contents are
                // built.
                output.m_246326_(ExpansionContent.BIOLOGICAL_SAMPLE.get());
                output.m_246326_(ExpansionContent.RESONANCE_CRYSTAL.get());
                output.m_246326_(ExpansionContent.REINFORCED_ALLOY.get());
                output.m_246326_(ExpansionContent.DORMANT_SAMPLE.get());
                output.m_246326_(ExpansionContent.SYMBIOTE_SCANNER.get());
                output.m_246326_(ExpansionContent.ROYAL_SIGIL.get());
                output.m_246326_(ExpansionContent.SONIC_DISRUPTOR.get());
                output.m_246326_(ExpansionContent.NUTRIENT_PACK.get());
                output.m_246326_(ExpansionContent.BOND_CATALYST.get());
                // The culture starts from testDna's tag, or from a new compound if testDna has no
                // tag. It then gets Sequenced set, so it carries the same Variant,
                // SymbioteIdentity and Integrity keys as the DNA sample, marked as analysed.
                ItemStack testCulture = new ItemStack(ExpansionContent.GENETIC_CULTURE.get());
                testCulture.m_41751_(testDna.m_41783_() == null ? new CompoundTag() : testDna.m_41783_().m_6426_());
                testCulture.m_41784_().m_128379_(SymbioteDnaItem.TAG_SEQUENCED, true);
                output.m_246342_(testCulture);
                output.m_246326_(ExpansionContent.GENETIC_STABILIZER.get());
                output.m_246326_(ExpansionContent.BIOELECTRIC_POWER_CELL.get());
                output.m_246326_(ExpansionContent.EMERGENCY_REGROWTH_CAPSULE.get());
                output.m_246326_(ExpansionContent.VILLAGER_MEAT.get());
                output.m_246326_(ExpansionContent.ALL_BLACK_SPAWN_EGG.get());
                output.m_246326_(ExpansionContent.KNULLS_BLADE.get());
                // Nano suit parts and upgrades, followed by three preset jetpack suits.
                output.m_246326_(SymbioteHunterContent.CHESTPLATE.get());
                output.m_246326_(SymbioteHunterContent.NANO_EYE_MODULE.get());
                output.m_246326_(SymbioteHunterContent.JETPACK_MODULE.get());
                output.m_246326_(SymbioteHunterContent.DRAGONFLY_MODULE.get());
                output.m_246326_(SymbioteHunterContent.BLADE_MODULE.get());
                output.m_246326_(SymbioteHunterContent.JETPACK_UPGRADE_1.get());
                output.m_246326_(SymbioteHunterContent.JETPACK_UPGRADE_2.get());
                // Tiers 0, 1 and 2 produce the Mk I, Mk II and Mk III suits in that order.
                for (int tier = 0; tier <= 2; tier++) {
                    output.m_246342_(creativeJetpackSuit(tier));
                }
                // Placeable machines, followed by the meteor core and the biome blocks to the end
                // of the list.
                output.m_246326_(ExpansionContent.OBSERVATION_CHAMBER.get());
                output.m_246326_(ExpansionContent.VIAL_INJECTOR.get());
                output.m_246326_(ExpansionContent.TRANSFER_CHAMBER.get());
                output.m_246326_(ExpansionContent.INCUBATION_TANK.get());
                output.m_246326_(ExpansionContent.CONTAINMENT_FIELD.get());
                output.m_246326_(ExpansionContent.GLASS_CONTAINMENT_CENTER.get());
                output.m_246326_(ExpansionContent.GLASS_TRANSFER_TUNNEL.get());
                output.m_246326_(ExpansionContent.RESEARCH_TERMINAL.get());
                output.m_246326_(ExpansionContent.DNA_SEQUENCER.get());
                output.m_246326_(AnomaliesMeteorContent.ANOMALIES_CORE_ITEM.get());
                output.m_246326_(BlackExpanseContent.LIVING_BIOMASS.get());
                output.m_246326_(BlackExpanseContent.VEIN_BIOMASS.get());
                output.m_246326_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_01.get());
                output.m_246326_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_02.get());
                output.m_246326_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_03.get());
                output.m_246326_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_04.get());
                output.m_246326_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_05.get());
                output.m_246326_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_06.get());
                output.m_246326_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_07.get());
                output.m_246326_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_08.get());
                output.m_246326_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_09.get());
                output.m_246326_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_10.get());
                output.m_246326_(BlackExpanseContent.DEAD_BIOMASS.get());
                output.m_246326_(BlackExpanseContent.NURSERY_MEMBRANE.get());
                output.m_246326_(BlackExpanseContent.MAW_FLESH.get());
                output.m_246326_(BlackExpanseContent.ROYAL_BIOMASS.get());
                output.m_246326_(BlackExpanseContent.NEXUS_CORE.get());
                output.m_246326_(BlackExpanseContent.RIFT_FRAME.get());
                output.m_246326_(BlackExpanseContent.DORMANT_BIOMASS.get());
                output.m_246326_(BlackExpanseContent.PULSATING_BIOMASS.get());
                output.m_246326_(BlackExpanseContent.HARDENED_BIOMASS.get());
                output.m_246326_(BlackExpanseContent.SENSORY_BIOMASS.get());
                output.m_246326_(BlackExpanseContent.ADHESIVE_BIOMASS.get());
                output.m_246326_(BlackExpanseContent.OSSIFIED_BIOMASS.get());
                output.m_246326_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_01.get());
                output.m_246326_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_02.get());
                output.m_246326_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_03.get());
                output.m_246326_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_04.get());
                output.m_246326_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_05.get());
                output.m_246326_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_06.get());
                output.m_246326_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_07.get());
                output.m_246326_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_08.get());
                output.m_246326_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_09.get());
                output.m_246326_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_10.get());
                output.m_246326_(BlackExpanseContent.BIOMASS_ROOTS.get());
                output.m_246326_(BlackExpanseContent.BIOMASS_VENT.get());
                output.m_246326_(BlackExpanseContent.BIOMASS_HEART.get());
                output.m_246326_(BlackExpanseContent.VAELTHORN_CORRUPTION.get());
                output.m_246326_(BlackExpanseContent.POLISHED_CHITIN.get());
                output.m_246326_(BlackExpanseContent.CHITIN_BRICKS.get());
            })
            .m_257652_());

    /**
     * Builds a chestplate with the jetpack module installed, the given fuel tier and full fuel.
     * The module and tier are written before NanoSuitJetpackSystem.capacity is asked, so whatever
     * capacity reads from the stack is already in place when the fuel tick count is stored.
     */
    private static ItemStack creativeJetpackSuit(int tier) {
        ItemStack stack = new ItemStack(SymbioteHunterContent.CHESTPLATE.get());
        SymbioteHunterContent.installJetpackModule(stack);
        stack.m_41784_().m_128405_("NanoJetpackFuelTier", tier);
        stack.m_41784_().m_128405_("NanoJetpackFuelTicks", NanoSuitJetpackSystem.capacity(stack));
        // Only tiers 1 and 2 have their own numeral; tier 0 and any other value fall to "I", so
        // tier 2 yields "Nano Suit Jetpack Mk III" and tier 5 yields "Mk I".
        String mk = switch (tier) {
            case 1 -> "II";
            case 2 -> "III";
            default -> "I";
        };
        // The name is a literal, untranslated Component.
        stack.m_41714_(Component.m_237113_("Nano Suit Jetpack Mk " + mk));
        return stack;
    }

    /**
     * Holds only static registrations, so no instances are made.
     */
    private SymbioteCreativeTabs() {
    }
}
