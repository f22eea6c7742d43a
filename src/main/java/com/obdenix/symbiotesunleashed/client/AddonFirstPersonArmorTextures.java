/*
 * Picks the first-person living armour base and emissive textures for the local player. Both
 * public methods follow one order: the guardian variant on the guardian strain wins outright, then
 * a per-player texture from custom, then the strain's default from LivingArmorRenderLayer. custom
 * first passes the synced variant ID through a fixed allowlist, sending some names to adaptive
 * texture helpers. Only when no allowlisted variant is synced does it ask each per-player client
 * cache in a fixed order, and the first match wins.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.client.armor.LivingArmorRenderLayer;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * First-person living armour texture resolver.
 *
 * <p>Prefers the synced variant and the per-player compatibility textures of
 * the local player, falling back to the strain's default living armour
 * textures.</p>
 */
public final class AddonFirstPersonArmorTextures {
    private AddonFirstPersonArmorTextures() {}

    public static ResourceLocation base(SymbioteStrain strain) {
        // Both conditions are needed: a synced guardian variant on any other strain falls through
        // to the per-player lookup, where guardian is not allowlisted.
        if (strain == SymbioteStrain.GUARDIAN
                && "guardian".equals(SymbioteClientState.getVariantId())) {
            return new ResourceLocation("symbiotesunleashed",
                    "textures/entity/living_armor_guardian_model_fp.png");
        }
        UUID id = localPlayerId();
        // With no local player the custom lookup is skipped and the strain default is returned.
        ResourceLocation custom = id == null ? null : custom(id, false);
        return custom != null ? custom : LivingArmorRenderLayer.baseTexture(strain);
    }

    public static ResourceLocation emissive(SymbioteStrain strain) {
        if (strain == SymbioteStrain.GUARDIAN
                && "guardian".equals(SymbioteClientState.getVariantId())) {
            return new ResourceLocation("symbiotesunleashed",
                    "textures/entity/living_armor_guardian_model_fp_emissive.png");
        }
        UUID id = localPlayerId();
        ResourceLocation custom = id == null ? null : custom(id, true);
        return custom != null ? custom : LivingArmorRenderLayer.emissiveTexture(strain);
    }

    private static UUID localPlayerId() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null while Minecraft has no local player set, which base and emissive treat as a
        // signal to use the strain default.
        return mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
    }

    private static ResourceLocation custom(UUID id, boolean emissive) {
        String name = null;
        String synced = SymbioteClientState.getVariantId();
        if (synced != null) {
            // Only the listed IDs pass; any other synced value leaves name null so the cache
            // checks below run.
            name = switch (synced) {
                case "viridian", "virelle", "praetyr", "maul", "agent",
                     "vaelthorn", "netherrack", "desicorian", "eclipse",
                     "thalasel", "rose", "voidborn", "golden_knight",
                     "cyanide", "colossus", "orryx", "vespera", "veyl",
                     "nexus" -> synced;
                default -> null;
            };
        }
        // The adaptive branches return whatever their helper gives, even null, and a null there
        // sends the caller to the strain default without trying the caches.
        if ("vaelthorn".equals(name) && id != null) {
            int adaptation = VaelthornAdaptationClientCache.progress(id);
            return emissive
                    ? VaelthornAdaptiveTextures.legacyEmissive(id, adaptation)
                    : VaelthornAdaptiveTextures.legacyArmor(id, adaptation);
        }
        if ("viridian".equals(name) && id != null) {
            return ViridianAdaptiveTextures.firstPerson(id, emissive);
        }
        if ("praetyr".equals(name) && id != null) {
            // Praetyr has no emissive texture here, so null sends emissive back to the strain
            // default.
            return emissive ? null : PraetyrAdaptiveTextures.livingArmor(id);
        }
        // Virelle uses the special texture only while activeClientDimension is true; otherwise it
        // takes the plain path below.
        if ("virelle".equals(name) && NatureBlackExpanseVisuals.activeClientDimension()) {
            return NatureBlackExpanseVisuals.virelleFirstPerson(emissive);
        }
        // Example: synced rose with emissive true gives
        // textures/entity/living_armor_rose_emissive.png in the symbiotesunleashed namespace.
        if (name != null) {
            return new ResourceLocation("symbiotesunleashed",
                    "textures/entity/living_armor_" + name
                            + (emissive ? "_emissive" : "") + ".png");
        }
        // Reached only when no allowlisted variant is synced; a player flagged in several caches
        // gets the first match in this chain.
        if (AllBlackClientCache.isAllBlack(id)) name = "all_black";
        else if (RavokClientCache.isRavok(id)) name = "ravok";
        else if (MirraClientCache.isMirra(id)) name = "mirra";
        else if (VesperaClientCache.isVespera(id)) name = "vespera";
        else if (VharaxisClientCache.isVharaxis(id)) name = "vharaxis";
        else if (NyctusClientCache.isNyctus(id)) name = "nyctus";
        else if (NoctyraClientCache.isNoctyra(id)) name = "noctyra";
        else if (BiohazardClientCache.isBiohazard(id)) name = "biohazard";
        else if (JuggernautClientCache.isJuggernaut(id)) name = "juggernaut";
        else if (NexusClientCache.isNexus(id)) name = "nexus";
        else if (RookClientCache.isRook(id)) name = "rook";
        else if (ReaperClientCache.isReaper(id)) name = "reaper";
        else if (RayquazaClientCache.isRayquaza(id)) name = "rayquaza";
        else if (TenacityClientCache.isTenacity(id)) name = "tenacity";
        else if (VexrenClientCache.isVexren(id)) name = "vexren";
        else if (ViridianClientCache.isViridian(id)) name = "viridian";
        else if (ApexClientCache.isApex(id)) name = "cyan_apex";
        else if (MaeveClientCache.isMaeve(id)) name = "maeve";
        else if (PlasmaClientCache.isPlasma(id)) name = "plasma";
        // No cache matched, so the caller falls back to the strain default.
        if (name == null) return null;
        // Viridian found through its cache still goes through the adaptive helper, as in the
        // synced-variant branch above.
        if ("viridian".equals(name) && id != null) {
            return ViridianAdaptiveTextures.firstPerson(id, emissive);
        }
        // File names follow name, not the cache class: an Apex match gives
        // living_armor_cyan_apex.png.
        return new ResourceLocation("symbiotesunleashed",
                "textures/entity/living_armor_" + name
                        + (emissive ? "_emissive" : "") + ".png");
    }
}
