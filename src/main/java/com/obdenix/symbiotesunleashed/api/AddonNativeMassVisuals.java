/*
 * Holds at most one wild-mass texture per addon species ID, registered once and later looked up by
 * that ID, with a concurrent map backing both calls.
 */
package com.obdenix.symbiotesunleashed.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Optional addon texture for its native wild mass. */
public final class AddonNativeMassVisuals {
    private static final Map<ResourceLocation, ResourceLocation> TEXTURES = new ConcurrentHashMap<>();

    private AddonNativeMassVisuals() {}

    public static void register(ResourceLocation speciesId, ResourceLocation wildMassTexture) {
        if (speciesId == null || wildMassTexture == null) throw new IllegalArgumentException("Species and texture are required");
        // putIfAbsent keeps the first texture, so a second registration throws instead of
        // replacing it.
        if (TEXTURES.putIfAbsent(speciesId, wildMassTexture) != null) {
            throw new IllegalArgumentException("Duplicate wild-mass texture for " + speciesId);
        }
    }

    /**
     * A null ID returns null before the map is consulted.
     */
    public static ResourceLocation textureFor(ResourceLocation id) { return id == null ? null : TEXTURES.get(id); }
}
