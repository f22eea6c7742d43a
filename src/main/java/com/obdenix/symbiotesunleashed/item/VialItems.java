/*
 * Registers the mod's glass vial, DNA and per-variant symbiote vial items on one DeferredRegister,
 * each built with m_41487_(16). The static block runs when the class loads, before any lookup can
 * happen. It adds a vial only for variants whose hasContainmentVial() is true and records it in
 * SYMBIOTE_VIALS. symbioteVialItem then resolves a variant through that map.
 */
package com.obdenix.symbiotesunleashed.item;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Symbiote-related standalone items.
 *
 * Each variant with a containment vial gets its own vial item id.
 */
public final class VialItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "symbiotesunleashed");

    public static final RegistryObject<Item> EMPTY_VIAL = ITEMS.register("empty_glass_symbiote_vial",
            () -> new EmptySymbioteVialItem(new Item.Properties().m_41487_(16)));

    public static final RegistryObject<Item> SYMBIOTE_DNA = ITEMS.register("symbiote_dna",
            () -> new SymbioteDnaItem(new Item.Properties().m_41487_(16)));

    /**
     * Holds only variants that have a containment vial, so a missing key means "no vial" rather
     * than "not yet registered".
     */
    private static final Map<SymbioteVariant, RegistryObject<Item>> SYMBIOTE_VIALS = new EnumMap<>(SymbioteVariant.class);

    static {
        for (SymbioteVariant variant : SymbioteVariant.values()) {
            if (!variant.hasContainmentVial()) {
                continue;
            }

            // The lambda captures this local, so each supplier builds the item for its own variant
            // when the register fires.
            final SymbioteVariant currentVariant = variant;
            // The item id is derived from variant.id(), so two variants with the same id would
            // collide on one registry name.
            SYMBIOTE_VIALS.put(currentVariant, ITEMS.register("symbiote_vial_" + currentVariant.id(),
                    () -> new SymbioteVialItem(currentVariant, new Item.Properties().m_41487_(16))));
        }

    }

    private VialItems() {
    }

    /**
     * Returns the registered item instance; get() on the RegistryObject needs the registry to be
     * populated first.
     */
    public static Item symbioteVialItem(SymbioteVariant variant) {
        RegistryObject<Item> vial = SYMBIOTE_VIALS.get(variant);
        if (vial == null) {
            // A variant skipped in the static loop fails loudly here instead of yielding null.
            throw new IllegalArgumentException("No standard symbiote vial exists for variant " + variant.id());
        }
        return vial.get();
    }
}
