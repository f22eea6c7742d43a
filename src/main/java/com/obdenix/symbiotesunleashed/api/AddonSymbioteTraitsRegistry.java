/*
 * Holds optional descriptive traits for each addon species in a concurrent map. An entry is
 * accepted only for a species already in AddonSymbioteRegistry, and at most once per ID. Lookups
 * take either a ResourceLocation or a string that AddonSymbioteRegistry accepts as namespaced.
 */
package com.obdenix.symbiotesunleashed.api;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Optional addon-only traits for the generic symbiote platform.
 */
public final class AddonSymbioteTraitsRegistry {
    private AddonSymbioteTraitsRegistry() {}

    public record Traits(
        String classification,
        String personality,
        double controlFactor,
        List<String> strengths,
        List<String> weaknesses
    ) {
        /**
         * Null text becomes empty and null lists become empty immutable copies; controlFactor must
         * be finite and within 0.0..1.0 inclusive, so NaN or 1.5 throws.
         */
        public Traits {
            classification = classification == null ? "" : classification;
            personality = personality == null ? "" : personality;
            if (!Double.isFinite(controlFactor) || controlFactor < 0 || controlFactor > 1)
                throw new IllegalArgumentException("Control factor must be between 0.0 and 1.0");
            strengths = List.copyOf(strengths == null ? List.of() : strengths);
            weaknesses = List.copyOf(weaknesses == null ? List.of() : weaknesses);
        }
    }

    private static final Map<ResourceLocation, Traits> TRAITS = new ConcurrentHashMap<>();

    public static void register(ResourceLocation id, Traits traits) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(traits, "traits");
        if (AddonSymbioteRegistry.find(id) == null)
            throw new IllegalArgumentException("Register a species before its traits: " + id);
        // putIfAbsent makes the duplicate check and the insert one atomic step; the first
        // registration wins and any later one throws.
        if (TRAITS.putIfAbsent(id, traits) != null)
            throw new IllegalArgumentException("Duplicate addon species traits: " + id);
    }

    public static Traits find(String id) {
        // Strings rejected by isNamespacedId return null before being parsed, so a bare path never
        // matches.
        if (!AddonSymbioteRegistry.isNamespacedId(id)) return null;
        return TRAITS.get(ResourceLocation.m_135820_(id));
    }

    public static Traits find(ResourceLocation id) {
        return id == null ? null : TRAITS.get(id);
    }
}
