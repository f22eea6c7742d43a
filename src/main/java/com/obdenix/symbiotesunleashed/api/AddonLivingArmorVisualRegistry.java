/*
 * Maps each addon species ID to a Visuals record holding three Living Armor resource locations.
 * Each species is filled once and then read by lookup, and the concurrent map lets registration
 * and lookup run on different threads without extra locking.
 */
package com.obdenix.symbiotesunleashed.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class AddonLivingArmorVisualRegistry {
    private AddonLivingArmorVisualRegistry() {}
    public record Visuals(ResourceLocation hostCoverStages, ResourceLocation hostOverlayStages, ResourceLocation modelStages) {}
    private static final Map<ResourceLocation, Visuals> BY_SPECIES = new ConcurrentHashMap<>();

    public static void register(ResourceLocation species, Visuals visuals) {
        // A null argument and a second registration for the same species both throw the same
        // exception, and putIfAbsent keeps the first entry.
        if (species == null || visuals == null || BY_SPECIES.putIfAbsent(species, visuals) != null) {
            throw new IllegalArgumentException("Invalid or duplicate addon Living Armor resources: " + species);
        }
    }

    public static Visuals find(ResourceLocation species) { return species == null ? null : BY_SPECIES.get(species); }
}
