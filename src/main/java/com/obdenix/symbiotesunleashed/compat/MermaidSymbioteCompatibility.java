/*
 * Decides, without reflection and only while mermaidsunleashed is loaded, whether a player counts
 * as a mermaid, either by an entity tag or by a registered attribute value.
 */
package com.obdenix.symbiotesunleashed.compat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reflection-free queries against mermaidsunleashed.
 */
public final class MermaidSymbioteCompatibility {
    private MermaidSymbioteCompatibility() {}

    /** True when the player has the mermaid tag or a mermaid_power attribute above 0.5. */
    public static boolean isMermaid(Player player) {
        if (player == null || !ModList.get().isLoaded("mermaidsunleashed")) return false;
        if (player.m_19880_().contains("mermaidsunleashed_mermaid")) return true;
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("mermaidsunleashed", "mermaid_power"));
        // The attribute must be registered and present on the player before its value is read. A
        // value of exactly 0.5 does not count.
        return attribute != null && player.m_21051_(attribute) != null && player.m_21133_(attribute) > 0.5D;
    }

}
