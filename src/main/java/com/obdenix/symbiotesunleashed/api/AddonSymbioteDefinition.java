/*
 * Describes one addon species and validates it on construction. The ID, display name, phenotype,
 * parent strain and the three model assets must be present, while gender, moniker, abilities and
 * behavior fall back to defaults. These checks run before AddonSymbioteRegistry ever sees the
 * record, so every registered definition satisfies them.
 */
package com.obdenix.symbiotesunleashed.api;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * A complete addon species specification. Every asset is mandatory.
 *
 * {@link #persistentId()} is the namespaced variant string of the species.
 * Minecraft and SymbiotesUnleashed namespaces are reserved; a mod's own namespace prevents collisions.
 */
public record AddonSymbioteDefinition(
        ResourceLocation id,
        String displayName,
        Phenotype phenotype,
        SymbioteStrain parentStrain,
        int primaryColor,
        int secondaryColor,
        ResourceLocation model,
        ResourceLocation texture,
        ResourceLocation animation,
        String gender,
        String moniker,
        List<AddonSymbioteAbility> abilities,
        AddonSymbioteBehavior behavior) {

    public enum Phenotype { GUARDIAN, PREDATOR, ROYAL, NEGATIVE, ANOMALIES }

    public AddonSymbioteDefinition {
        Objects.requireNonNull(id, "id");
        // The limit covers the whole namespace:path string, so example_mod:venom_x counts as 19
        // characters.
        if (id.toString().length() > 64) throw new IllegalArgumentException("Addon species ID must be at most 64 characters: " + id);
        if (id.m_135827_().equals("minecraft") || id.m_135827_().equals("symbiotesunleashed")) {
            throw new IllegalArgumentException("Addon species must use their own mod namespace: " + id);
        }
        if (displayName == null || displayName.isBlank()) throw new IllegalArgumentException("Species display name cannot be blank");
        Objects.requireNonNull(phenotype, "phenotype");
        Objects.requireNonNull(parentStrain, "parentStrain");
        // Reserved strains are refused by identity, so addons must pick another parent strain.
        if (parentStrain == SymbioteStrain.RESERVED_A || parentStrain == SymbioteStrain.RESERVED_B) {
            throw new IllegalArgumentException("Reserved strains cannot be assigned to addons");
        }
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(texture, "texture");
        Objects.requireNonNull(animation, "animation");
        gender = gender == null ? "Unspecified" : gender;
        moniker = moniker == null ? "" : moniker;
        // Copying makes the list immutable and shields it from later changes by the caller, and a
        // null list becomes empty. List.copyOf also throws on null elements.
        abilities = List.copyOf(abilities == null ? List.of() : abilities);
        // Twenty abilities fail, while nineteen pass.
        if (abilities.size() > 19) throw new IllegalArgumentException("Maximum 19 X-wheel abilities per species (client limit)");
        behavior = behavior == null ? AddonSymbioteBehavior.NONE : behavior;
    }

    public String persistentId() { return id.toString(); }
}
