/*
 * Gives addons a public vial item type that hands its species ID, reinforced flag and item
 * properties unchanged to SymbioteVialItem and adds nothing of its own.
 */
package com.obdenix.symbiotesunleashed.api;

import com.obdenix.symbiotesunleashed.item.SymbioteVialItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Symbiote vial item for an addon species. */
public final class AddonSymbioteVialItem extends SymbioteVialItem {
    public AddonSymbioteVialItem(
        ResourceLocation speciesId,
        boolean reinforced,
        Item.Properties properties
    ) {
        super(speciesId, reinforced, properties);
    }
}
