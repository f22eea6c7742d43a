/*
 * Registers a harmful effect with its own colour and no behaviour beyond the base class.
 */
package com.obdenix.symbiotesunleashed.symbiote.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class IvyVirusEffect extends MobEffect {
    public IvyVirusEffect() {
        super(MobEffectCategory.HARMFUL, 0x1F7A36);
    }
}
