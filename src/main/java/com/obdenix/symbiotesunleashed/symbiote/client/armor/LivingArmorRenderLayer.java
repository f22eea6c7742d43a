/*
 * Builds the two living-armor texture locations for a strain, a base one and an emissive one, both
 * in the symbiotesunleashed namespace and named from the string strain.m_7912_() returns.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.armor;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;

import net.minecraft.resources.ResourceLocation;

public final class LivingArmorRenderLayer {
    private LivingArmorRenderLayer() {}

    public static ResourceLocation baseTexture(SymbioteStrain strain) {
        return new ResourceLocation(
                "symbiotesunleashed",
                "textures/entity/living_armor_" + strain.m_7912_() + ".png"
        );
    }

    /**
     * Differs from baseTexture only by the _emissive suffix, so the two files pair up by name.
     */
    public static ResourceLocation emissiveTexture(SymbioteStrain strain) {
        return new ResourceLocation(
                "symbiotesunleashed",
                "textures/entity/living_armor_" + strain.m_7912_() + "_emissive.png"
        );
    }
}
