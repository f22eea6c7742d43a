/*
 * Registers a harmful effect with its own colour and no per-tick behaviour; its empty curative
 * list means no item, milk included, removes it.
 */
package com.obdenix.symbiotesunleashed.symbiote.effect;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.ItemStack;

public final class DestabilizedEffect extends MobEffect {
    public DestabilizedEffect() {
        super(MobEffectCategory.HARMFUL, 0x8137A6);
    }

    @Override public List<ItemStack> getCurativeItems() { return Collections.emptyList(); }
}
