/*
 * Stores every addon species definition by ID in registration order, behind the class lock.
 * Registration stays open until lock is called and throws afterwards, so all register calls must
 * come first, while find and all keep working after locking. The other addon registries call find
 * to confirm that a species exists.
 */
package com.obdenix.symbiotesunleashed.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Enforces a single, startup-only source of truth for addon species. */
public final class AddonSymbioteRegistry {
    private static final Map<ResourceLocation, AddonSymbioteDefinition> DEFINITIONS = new LinkedHashMap<>();
    private static boolean locked;

    private AddonSymbioteRegistry() {}

    /** Fail fast on invalid or colliding data; a bad specification indicates an addon bug. */
    public static synchronized void register(AddonSymbioteDefinition species) {
        if (locked) throw new IllegalStateException("Addon species registration closed; register during addon @Mod constructor");
        if (species == null) throw new IllegalArgumentException("Species cannot be null");
        if (DEFINITIONS.putIfAbsent(species.id(), species) != null) {
            throw new IllegalArgumentException("Duplicate addon species: " + species.id());
        }
    }

    /** Closes registration; later register calls throw. */
    public static synchronized void lock() { locked = true; }

    public static synchronized AddonSymbioteDefinition find(String id) {
        // Strings without a colon are rejected before parsing, so a bare path like venom never
        // resolves under a default namespace.
        if (id == null || id.isBlank() || !id.contains(":")) return null;
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? null : DEFINITIONS.get(key);
    }

    public static synchronized AddonSymbioteDefinition find(ResourceLocation id) {
        return DEFINITIONS.get(id);
    }

    /**
     * Returns a snapshot copy, so callers can iterate without holding the lock.
     */
    public static synchronized List<AddonSymbioteDefinition> all() { return List.copyOf(DEFINITIONS.values()); }

    public static boolean isNamespacedId(String id) {
        return id != null && id.contains(":") && ResourceLocation.m_135820_(id) != null;
    }
}
