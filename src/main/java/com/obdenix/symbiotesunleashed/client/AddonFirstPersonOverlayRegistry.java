/*
 * Keeps a thread-safe map from addon species ID strings to first-person arm textures; register
 * keys entries by the ID's toString form, so get must be called with that same string.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Maps addon species IDs to their first-person arm overlay textures.
 */
public final class AddonFirstPersonOverlayRegistry {
    private static final Map<String, ResourceLocation> OVERLAYS =
            new ConcurrentHashMap<>();

    private AddonFirstPersonOverlayRegistry() {}

    public static void register(ResourceLocation speciesId,
                                ResourceLocation armTexture) {
        // Null arguments or an ID whose m_135827_ is blank are rejected; registering a species
        // again replaces its texture.
        if (speciesId == null || armTexture == null
                || speciesId.m_135827_().isBlank()) {
            throw new IllegalArgumentException(
                    "An addon species ID and 64x64 arm texture are required");
        }
        OVERLAYS.put(speciesId.toString(), armTexture);
    }

    public static ResourceLocation get(String variantId) {
        // A null ID returns null without reaching the map, since ConcurrentHashMap rejects null
        // keys.
        return variantId == null ? null : OVERLAYS.get(variantId);
    }
}
