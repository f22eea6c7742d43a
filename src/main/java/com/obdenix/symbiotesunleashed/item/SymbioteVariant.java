/*
 * Defines every symbiote variant as an enum constant that carries its lookup id, display strings,
 * parent strain, custom flag and mob phenotype, and derives body shape, colours, lore text and
 * hierarchy tier from those values or from per-constant overrides. Natural spawning runs in two
 * stages: canSpawnNaturally and canNaturallyAppearAt filter the constants by dimension, biome,
 * time of day or structure, and the randomNaturalVariant methods then draw a weighted pick from
 * what is left. applyTo bonds a player to a variant by clearing earlier grants, setting a strain
 * bond or a per-variant marker state, writing the profile, persisting it and syncing clients.
 * forPlayer reads this back by checking the stored profile id, then the marker states, then the
 * strain, and reconcileProfileIdentity writes the result back into the profile.
 */
package com.obdenix.symbiotesunleashed.item;

import com.obdenix.symbiotesunleashed.ApexState;
import com.obdenix.symbiotesunleashed.BiohazardState;
import com.obdenix.symbiotesunleashed.JuggernautState;
import com.obdenix.symbiotesunleashed.MaeveState;
import com.obdenix.symbiotesunleashed.MirraState;
import com.obdenix.symbiotesunleashed.NexusState;
import com.obdenix.symbiotesunleashed.NoctyraState;
import com.obdenix.symbiotesunleashed.NyctusState;
import com.obdenix.symbiotesunleashed.PlasmaState;
import com.obdenix.symbiotesunleashed.PraetyrState;
import com.obdenix.symbiotesunleashed.RavokState;
import com.obdenix.symbiotesunleashed.RayquazaState;
import com.obdenix.symbiotesunleashed.ReaperState;
import com.obdenix.symbiotesunleashed.RookState;
import com.obdenix.symbiotesunleashed.TenacityState;
import com.obdenix.symbiotesunleashed.VesperaState;
import com.obdenix.symbiotesunleashed.VexrenState;
import com.obdenix.symbiotesunleashed.VeylState;
import com.obdenix.symbiotesunleashed.VharaxisState;
import com.obdenix.symbiotesunleashed.VirelleState;
import com.obdenix.symbiotesunleashed.ViridianState;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;

/**
 * Each constant passes, in order, the lookup id, display name, family name, parent strain, custom
 * flag and mob phenotype. The family name and phenotype can disagree with the strain: AGENT shows
 * family Guardian and has the GUARDIAN phenotype but the ROYAL strain. Most shape, tier and
 * spawn-pool logic reads the phenotype, while the strain feeds the default colour.
 */
public enum SymbioteVariant {
    GUARDIAN("guardian", "Venom", "Guardian", SymbioteStrain.GUARDIAN, false, MobPhenotype.GUARDIAN),
    PREDATOR("predator", "Carnage", "Predator", SymbioteStrain.PREDATOR, false, MobPhenotype.PREDATOR),
    RESERVED_A("reserved_a", "Reserved", "Reserved", SymbioteStrain.RESERVED_A, false, MobPhenotype.ROYAL),
    RESERVED_B("reserved_b", "Reserved", "Reserved", SymbioteStrain.RESERVED_B, false, MobPhenotype.ROYAL),
    ROYAL("royal", "Prince", "Royal", SymbioteStrain.ROYAL, false, MobPhenotype.ROYAL),
    FAESARAL("faesaral", "Faesaral", "Anomalies", SymbioteStrain.PREDATOR, true, MobPhenotype.ANOMALIES),
    PLASMA("plasma", "Plasma", "Royal", SymbioteStrain.ROYAL, true, MobPhenotype.ROYAL),
    VIRIDIAN("viridian", "Viridian", "Guardian", SymbioteStrain.GUARDIAN, true, MobPhenotype.GUARDIAN),
    MAEVE("maeve", "Maeve", "Royal", SymbioteStrain.ROYAL, true, MobPhenotype.ROYAL),
    VEXREN("vexren", "Vexren", "Predator", SymbioteStrain.PREDATOR, true, MobPhenotype.PREDATOR),
    TENACITY("tenacity", "Tenacity", "Predator", SymbioteStrain.PREDATOR, true, MobPhenotype.PREDATOR),
    HYPERION("hyperion", "Hyperion", "Anomalies", SymbioteStrain.PREDATOR, true, MobPhenotype.ANOMALIES),
    REAPER("reaper", "Reaper", "Predator", SymbioteStrain.PREDATOR, true, MobPhenotype.PREDATOR),
    BLIGHT("blight", "Blight", "Predator", SymbioteStrain.PREDATOR, true, MobPhenotype.PREDATOR),
    NEXUS("nexus", "Nexus", "Royal", SymbioteStrain.ROYAL, true, MobPhenotype.ROYAL),
    JUGGERNAUT("juggernaut", "Juggernaut", "Predator", SymbioteStrain.PREDATOR, true, MobPhenotype.PREDATOR),
    BIOHAZARD("biohazard", "Biohazard", "Anomalies", SymbioteStrain.PREDATOR, true, MobPhenotype.ANOMALIES),
    NOCTYRA("noctyra", "Noctyra", "Anomalies", SymbioteStrain.PREDATOR, true, MobPhenotype.ANOMALIES),
    NYCTUS("nyctus", "Nyctus", "Predator", SymbioteStrain.PREDATOR, true, MobPhenotype.PREDATOR),
    VESPERA("vespera", "Vespera", "Negative", SymbioteStrain.GUARDIAN, true, MobPhenotype.NEGATIVE),
    VEYL("veyl", "Veyl", "Royal", SymbioteStrain.ROYAL, true, MobPhenotype.ROYAL),
    VIRELLE("virelle", "Virelle", "Guardian", SymbioteStrain.GUARDIAN, true, MobPhenotype.GUARDIAN),
    ANOMALY("anomaly", "Anomaly", "Anomalies", SymbioteStrain.PREDATOR, false, MobPhenotype.ANOMALIES),
    NEGATIVE("negative", "Negative", "Negative", SymbioteStrain.GUARDIAN, false, MobPhenotype.NEGATIVE),
    LUXUMBRA("luxumbra", "Luxumbra", "Anomalies", SymbioteStrain.PREDATOR, true, MobPhenotype.ANOMALIES),
    PRAETYR("praetyr", "Praetyr", "Predator", SymbioteStrain.PREDATOR, true, MobPhenotype.PREDATOR),
    ALL_BLACK("all_black", "All Black", "God", SymbioteStrain.ROYAL, true, MobPhenotype.ROYAL),
    VHARAXIS("vharaxis", "Vharaxis", "Predator", SymbioteStrain.PREDATOR, true, MobPhenotype.PREDATOR),
    RAVOK("ravok", "Ravok", "Negative", SymbioteStrain.GUARDIAN, true, MobPhenotype.NEGATIVE),
    MIRRA("mirra", "Mirra", "Royal", SymbioteStrain.ROYAL, true, MobPhenotype.ROYAL),
    MAUL("maul", "Maul", "Negative", SymbioteStrain.GUARDIAN, true, MobPhenotype.NEGATIVE),
    AGENT("agent", "Agent", "Guardian", SymbioteStrain.ROYAL, true, MobPhenotype.GUARDIAN),
    NETHERRACK("netherrack", "Netherrack", "Guardian", SymbioteStrain.GUARDIAN, true, MobPhenotype.GUARDIAN),
    DESICORIAN("desicorian", "Desicorian", "Royal", SymbioteStrain.ROYAL, true, MobPhenotype.ROYAL),
    ECLIPSE("eclipse", "Eclipse", "Guardian", SymbioteStrain.GUARDIAN, true, MobPhenotype.GUARDIAN),
    THALASEL("thalasel", "Thalasel", "Royal", SymbioteStrain.ROYAL, true, MobPhenotype.ROYAL),
    ROSE("rose", "Rosé", "Guardian", SymbioteStrain.GUARDIAN, true, MobPhenotype.GUARDIAN),
    HYBRID("hybrid", "Hybrid", "Hybrid", SymbioteStrain.PREDATOR, true, MobPhenotype.ANOMALIES),
    VOIDBORN("voidborn", "Voidborn", "Hybrid | Guardian/Predator", SymbioteStrain.PREDATOR, true, MobPhenotype.PREDATOR),
    GOLDEN_KNIGHT("golden_knight", "Golden Knight", "Negative", SymbioteStrain.GUARDIAN, true, MobPhenotype.NEGATIVE),
    CYANIDE("cyanide", "Cyanide", "Predator", SymbioteStrain.PREDATOR, true, MobPhenotype.PREDATOR),
    COLOSSUS("colossus", "Colossus", "Predator", SymbioteStrain.PREDATOR, true, MobPhenotype.PREDATOR),
    ORRYX("orryx", "Orryx", "Negative", SymbioteStrain.GUARDIAN, true, MobPhenotype.NEGATIVE),
    VAELTHORN("vaelthorn", "Vaelthorn", "Royal", SymbioteStrain.ROYAL, true, MobPhenotype.ROYAL);

    /**
     * Body-plan groups that drive leg and arm counts, scales, the default hierarchy tier and which
     * weighted spawn pool a variant joins.
     */
    public enum MobPhenotype { GUARDIAN, ROYAL, PREDATOR, NEGATIVE, ANOMALIES }

    /**
     * Lower-case key matched by byId and stored in SymbioteProfile.variantId; tendrilTextureId
     * also falls back to it.
     */
    private final String id;
    private final String displayName;
    /**
     * Shown as the phenotype label and used as the prefix in fullDisplayName for custom variants.
     */
    private final String familyName;
    /**
     * Supplies the fallback display colour in primaryColor, which secondaryColor also inherits.
     */
    private final SymbioteStrain parentStrain;
    /**
     * When true, fullDisplayName adds the family prefix, so PLASMA reads "Royal | Plasma" while
     * GUARDIAN reads just "Venom".
     */
    private final boolean custom;
    private final MobPhenotype mobPhenotype;

    SymbioteVariant(String id, String displayName, String familyName, SymbioteStrain parentStrain,
                    boolean custom, MobPhenotype mobPhenotype) {
        this.id = id;
        this.displayName = displayName;
        this.familyName = familyName;
        this.parentStrain = parentStrain;
        this.custom = custom;
        this.mobPhenotype = mobPhenotype;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String familyName() { return familyName; }
    /**
     * Returns the same string as familyName; fullDisplayName reads it through this accessor.
     */
    public String phenotypeDisplayName() { return familyName; }

    /**
     * Only these four constants get a named subclass; every other variant reports "Unknown".
     */
    public String subClassDisplayName() {
        return switch (this) {
            case VIRIDIAN, VIRELLE, PRAETYR, VAELTHORN -> "Nature";
            default -> "Unknown";
        };
    }

    /**
     * True only for VIRIDIAN, VIRELLE, PRAETYR and VAELTHORN, because it compares against the
     * subclass string instead of keeping a separate flag.
     */
    public boolean isNatureSubclass() { return "Nature".equals(subClassDisplayName()); }
    public SymbioteStrain parentStrain() { return parentStrain; }
    /**
     * Variants that are not listed fall through to "Unspecified"; GUARDIAN is the only constant
     * marked "Neutral".
     */
    public String genderDisplayName() {
        return switch (this) {
            case VIRELLE, VIRIDIAN, LUXUMBRA -> "Female";
            case DESICORIAN, ECLIPSE, AGENT, NETHERRACK -> "Male";
            case GUARDIAN -> "Neutral";
            default -> "Unspecified";
        };
    }
    /**
     * Returns an empty string for unlisted variants, so callers should check for an empty value
     * before showing a moniker.
     */
    public String moniker() {
        return switch (this) {
            case PRAETYR -> "The Bloom / The Hothead";
            case VIRELLE -> "The Mother Of Sculk";
            case VAELTHORN -> "The King Of Toxins";
            case NETHERRACK -> "The Nether Hound";
            case DESICORIAN -> "The Desecrator";
            case ECLIPSE -> "The Black Sun";
            case VOIDBORN -> "The Void Born";
            case GOLDEN_KNIGHT -> "The Golden Knight";
            case CYANIDE -> "The Toxic Hunter";
            case COLOSSUS -> "The Biomass Colossus";
            case ORRYX -> "The Emerald Revenant";
            default -> "";
        };
    }
    /**
     * Variants without an override use the parent strain's display colour, so all variants of one
     * strain share that colour unless they are listed here.
     */
    public int primaryColor() {
        return switch (this) {
            case PRAETYR -> 0x214D2F;
            case VAELTHORN -> 0x08070D;
            case LUXUMBRA -> 0x030107;
            case AGENT -> 0x08090B;
            case NETHERRACK -> 0x8F2D24;
            case DESICORIAN -> 0x2B0A3D;
            case ECLIPSE -> 0x08090B;
            case VOIDBORN -> 0x06050B;
            case GOLDEN_KNIGHT -> 0xF4F1E8;
            case CYANIDE -> 0x18DDE0;
            case COLOSSUS -> 0x09080D;
            case ORRYX -> 0xF2F4EF;
            case VEXREN -> 0x05060A;
            case TENACITY -> 0x42000B;
            case REAPER -> 0x050506;
            case BLIGHT -> 0x304050;
            case JUGGERNAUT -> 0xB00000;
            case NYCTUS -> 0x030303;
            case VHARAXIS -> 0x050308;
            case MAUL -> 0xF2F2F2;
            case THALASEL -> 0x2A0D3A;
            case ROSE -> 0xF26C9B;
            case HYBRID -> 0x7A2BCB;
            default -> parentStrain.getDisplayColor();
        };
    }
    /**
     * The default reuses primaryColor, so an unlisted variant such as GUARDIAN gets the strain
     * colour for both slots. ROSE and HYBRID list the same value in both switches.
     */
    public int secondaryColor() {
        return switch (this) {
            case PRAETYR -> 0x070A08;
            case VAELTHORN -> 0x160A28;
            case LUXUMBRA -> 0x4A2B70;
            case AGENT -> 0xFFFFFF;
            case NETHERRACK -> 0xE7E0D2;
            case DESICORIAN -> 0xFF203B;
            case ECLIPSE -> 0xF2A31B;
            case VOIDBORN -> 0x8B23F2;
            case GOLDEN_KNIGHT -> 0xD9A441;
            case CYANIDE -> 0x071014;
            case COLOSSUS -> 0x7F102B;
            case ORRYX -> 0x12D66B;
            case VEXREN -> 0x15182A;
            case TENACITY -> 0xE62A30;
            case REAPER -> 0x780008;
            case BLIGHT -> 0xC84058;
            case JUGGERNAUT -> 0x080808;
            case NYCTUS -> 0x3A0008;
            case VHARAXIS -> 0x8B0D22;
            case MAUL -> 0x8D9198;
            case THALASEL -> 0x9A4A12;
            case ROSE -> 0xF26C9B;
            case HYBRID -> 0x7A2BCB;
            default -> primaryColor();
        };
    }

    /**
     * Unlisted variants return the generic "Phenotype-dependent" text instead of a specific
     * rating.
     */
    public String controlRating() {
        return switch (this) {
            case PRAETYR -> "Low / cooperative";
            case VAELTHORN -> "Moderate / tactical";
            case AGENT -> "None";
            case NETHERRACK -> "High";
            case DESICORIAN -> "Extreme (calms substantially at high Bond)";
            case ECLIPSE -> "Low / emergency-focused";
            case VOIDBORN -> "High; proud and resistant to weak or reckless hosts";
            case GOLDEN_KNIGHT -> "Curiosity-driven below 50% Bond; overprotective above 50% Bond";
            case CYANIDE -> "Predator-high; opportunistic, toxic, and aggressively self-directed";
            case MAUL -> "Protective-only";
            case THALASEL -> "Low when fed; hunger-driven below 70%";
            case ROSE -> "Only in the presence of loud noises";
            case HYBRID -> "Inherited from both parent phenotypes";
            default -> "Phenotype-dependent";
        };
    }

    /**
     * Only the variants listed here have lore text; every other variant gets an empty string.
     */
    public String dossierSummary() {
        return switch (this) {
            case PRAETYR -> "A plant-mimicking Apex Predator that prefers stillness, camouflage and environmental awareness before striking. Praetyr uses thorned vine tendrils to feel nearby life; anything those tendrils contact is poisoned.";
            case VAELTHORN -> "The Apex Royal known as the King Of Toxins. Calm, proud and surgical, Vaelthorn sits above ordinary Royals in the symbiote hierarchy. Its living armor and tendrils biologically adapt to prolonged darkness, muting toward an Umbral charcoal-and-gray palette before restoring in strong light.";
            case NETHERRACK -> "A heavy Nether-adapted Guardian that lives for the hunt. It is fireproof and sees clearly in lava, but water disrupts its body and its dense netherrack mass makes it slower and unusually hungry.";
            case DESICORIAN -> "A rare and violently unstable Royal that craves desecration. Desicorian only seizes its host to kill or devour; stronger bonds calm it, but crowded encounters can awaken the urge to slaughter again.";
            case ECLIPSE -> "An aggressive but cooperative Guardian built around survival through overwhelming defense. Eclipse forms dense living armor and weapon-like tendrils, rarely seizing control except when danger becomes severe.";
            case VOIDBORN -> "An existing Guardian/Predator Hybrid known as the Voidborn. A quiet territorial stalker-protector that studies threats before striking, fiercely defends its chosen host and allies, and constantly experiments with new hunting forms.";
            case GOLDEN_KNIGHT -> "A white-and-gold Negative with Guardian instincts. Golden Knight is overwhelmingly curious and eventually fiercely protective, rewarding cooperation with short-lived boons while punishing a host that repeatedly ignores its demands.";
            case CYANIDE -> "A cyan-and-black Predator specialized around toxic secretion, venomous strikes, corrosive attacks and rapid adaptation. Cyanide thrives on poisonous pressure and turns prolonged fights into increasingly hostile environments.";
            case THALASEL -> "A primal ocean-adapted Royal driven by survival and an insatiable appetite. Thalasel respects a well-fed host, thrives underwater, and becomes increasingly willing to seize control and hunt as hunger falls.";
            case ROSE -> "A rose-pink Guardian with a kind but irritable curiosity. Rosé is calm under ordinary conditions, but loud sonic shocks, shriekers, explosions and bells can provoke immediate protective control to move the host away from the noise.";
            case HYBRID -> "An artificially grown symbiote created by combining donated biomass from two living parent symbiotes. Its behavior, weaknesses, colors and traits are inherited from both parents.";
            default -> "";
        };
    }
    /** Hierarchy tier, counted upward from Guardian (1) to All Black (7). */
    public int hierarchyTier() {
        // ALL_BLACK is checked first, so it always gets the top tier whatever its phenotype.
        if (this == ALL_BLACK) return 7;
        // These five are raised to tier 6 whatever their phenotype; AGENT would otherwise be tier
        // 1 as a Guardian phenotype.
        if (this == VAELTHORN || this == PRAETYR || this == AGENT || this == LUXUMBRA || this == RAVOK) return 6;
        // Both hybrid variants sit at tier 4, between Anomalies and Royal.
        if (this == HYBRID || this == VOIDBORN) return 4;
        // Any other variant takes its tier from its phenotype. For example PLASMA (ROYAL) gives 5,
        // CYANIDE (PREDATOR) gives 2 and NOCTYRA (ANOMALIES) gives 3.
        return switch (mobPhenotype) {
            case GUARDIAN -> 1;
            case PREDATOR, NEGATIVE -> 2;
            case ANOMALIES -> 3;
            case ROYAL -> 5;
        };
    }

    public boolean isCustom() { return custom; }
    public MobPhenotype mobPhenotype() { return mobPhenotype; }
    /**
     * ROYAL, NEGATIVE and ANOMALIES all share 9 legs; only GUARDIAN and PREDATOR differ.
     */
    public int walkingLegCount() {
        return switch (mobPhenotype) {
            case GUARDIAN -> 3;
            case PREDATOR -> 15;
            case ROYAL -> 9;
            case NEGATIVE, ANOMALIES -> 9;
        };
    }
    /**
     * The identity checks come before the phenotype test, so VHARAXIS (a PREDATOR phenotype) gets
     * 6 arms instead of 15. Any non-predator without an override, such as ROYAL, gets 4.
     */
    public int primaryArmCount() {
        return this == ALL_BLACK ? 12
                : this == FAESARAL ? 10
                : this == VHARAXIS ? 6
                : mobPhenotype == MobPhenotype.PREDATOR ? 15 : 4;
    }
    public float walkingLegGirth() {
        return switch (mobPhenotype) {
            case GUARDIAN -> 1.45F;
            case PREDATOR -> 0.42F;
            case ROYAL -> 1.25F;
            case ANOMALIES -> 1.30F;
            case NEGATIVE -> 1.25F;
        };
    }
    /** Walking-reach multiplier per mob phenotype. */
    public double walkingReachScale() {
        return switch (mobPhenotype) {
            case GUARDIAN -> 1.14D;
            case PREDATOR -> 0.92D;
            case ROYAL -> 1.0D;
            case ANOMALIES -> 1.35D;
            case NEGATIVE -> 1.0D;
        };
    }
    /**
     * ORRYX is checked before the phenotype switch; as a NEGATIVE it would otherwise get 1.00.
     */
    public double blobScale() {
        if (this == ORRYX) return 0.86D;
        return switch (mobPhenotype) {
            case GUARDIAN -> 1.55D;
            case PREDATOR -> 0.62D;
            case ROYAL -> 1.00D;
            case ANOMALIES -> 1.85D;
            case NEGATIVE -> 1.00D;
        };
    }
    public int decorativeTendrilCount() {
        return switch (mobPhenotype) {
            case GUARDIAN -> 16;
            case PREDATOR -> 28;
            case ROYAL -> 18;
            case ANOMALIES -> 22;
            case NEGATIVE -> 18;
        };
    }
    /**
     * As in blobScale, ORRYX overrides the NEGATIVE default of 1.00 before the switch runs.
     */
    public double decorativeLengthScale() {
        if (this == ORRYX) return 0.88D;
        return switch (mobPhenotype) {
            case GUARDIAN -> 1.08D;
            case PREDATOR -> 0.62D;
            case ROYAL -> 1.00D;
            case ANOMALIES -> 1.72D;
            case NEGATIVE -> 1.00D;
        };
    }
    /**
     * ORRYX again overrides the phenotype value; ROYAL, ANOMALIES and NEGATIVE all share 1.00.
     */
    public double decorativeThicknessScale() {
        if (this == ORRYX) return 0.90D;
        return switch (mobPhenotype) {
            case GUARDIAN -> 1.45D;
            case PREDATOR -> 0.55D;
            case ROYAL -> 1.00D;
            case ANOMALIES -> 1.00D;
            case NEGATIVE -> 1.00D;
        };
    }
    /**
     * Several variants reuse another texture name (RESERVED_A and RESERVED_B use "guardian",
     * HYPERION uses "rayquaza"); any unlisted variant uses its own id as the texture key.
     */
    public String tendrilTextureId() {
        return switch (this) {
            case GUARDIAN, RESERVED_A, RESERVED_B -> "guardian";
            case PREDATOR -> "predator";
            case ROYAL -> "royal";
            case ANOMALY -> "anomaly";
            case NEGATIVE -> "negative";
            case ALL_BLACK -> "all_black";
            case FAESARAL -> "cyan_apex";
            case HYPERION -> "rayquaza";
            case BLIGHT -> "rook";
            case PRAETYR -> "praetyr";
            case LUXUMBRA -> "luxumbra";
            default -> id;
        };
    }
    /**
     * Location-independent filter used by both random pickers. Placeholders and the listed
     * command-only variants never enter a natural spawn pool.
     */
    public boolean canSpawnNaturally() {
        return !isRemovedPlaceholder() && this != ALL_BLACK && this != VHARAXIS && this != HYBRID && this != AGENT && this != VAELTHORN;
    }
    /**
     * Location filter that runs after canSpawnNaturally. It returns false for null input,
     * placeholders, ALL_BLACK and VHARAXIS. The checks below are order-sensitive, because each
     * early return stops the later rules from being reached.
     */
    public boolean canNaturallyAppearAt(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || isRemovedPlaceholder() || this == ALL_BLACK || this == VHARAXIS) return false;
        // The dimension id as a string is only needed for the custom dimension, which has no
        // built-in Level key to compare against.
        ResourceLocation dim = level.m_46472_().m_135782_();
        boolean overworld = level.m_46472_().equals(Level.f_46428_);
        boolean nether = level.m_46472_().equals(Level.f_46429_);
        boolean end = level.m_46472_().equals(Level.f_46430_);
        boolean blackExpanse = "symbiotesunleashed:symbiote_void".equals(dim.toString());
        // Resolves the biome's registry id, or null when the holder has no key; isBiome treats
        // null as no match.
        ResourceLocation biome = level.m_204166_(pos).m_203543_().map(k -> k.m_135782_()).orElse(null);
        // HYBRID may appear only in the custom dimension, and every other variant is barred from
        // it on the next line.
        if (this == HYBRID) return blackExpanse;
        if (blackExpanse) return false;
        // In the Nether only NETHERRACK qualifies, and the following line keeps NETHERRACK out of
        // every other dimension.
        if (nether) return this == NETHERRACK;
        if (this == NETHERRACK) return false;
        // The swamp rule applies to two variants with different phenotypes: BIOHAZARD is ANOMALIES
        // and CYANIDE is PREDATOR.
        if (this == BIOHAZARD || this == CYANIDE) return overworld && isSwampBiome(biome);
        // VAELTHORN requires daytime in a spruce-type biome; PRAETYR further down requires night
        // in a jungle.
        if (this == VAELTHORN) return overworld && level.m_46461_() && isSpruceBiome(biome);
        if (this == VIRELLE) {
            if (!overworld) return false;
            // Succeeds only when the position lies inside an existing instance of the referenced
            // built-in structure, not merely near one.
            return level.m_215010_().m_220488_(pos, BuiltinStructures.f_226492_).m_73603_();
        }
        if (this == VOIDBORN) return end;
        // ECLIPSE is limited to overworld positions below Y 20 that cannot see the sky, for
        // example a cave at Y 10.
        if (this == ECLIPSE) return overworld && pos.m_123342_() < 20 && !level.m_45527_(pos);
        if (this == VIRIDIAN) return overworld && isBiome(biome, "minecraft:dark_forest");
        if (this == ROSE) return overworld && isBiome(biome, "minecraft:cherry_grove");
        if (this == PRAETYR) return overworld && !level.m_46461_() && isJungleBiome(biome);
        // Any ANOMALIES variant without a rule above is limited to the End.
        if (mobPhenotype == MobPhenotype.ANOMALIES) return end;
        // Variants that reach this point, such as GUARDIAN or PREDATOR, may appear in any
        // dimension except the two excluded above.
        return true;
    }

    /**
     * Public wrapper that resolves the biome at a position and applies the jungle test; it returns
     * false for null input.
     */
    public static boolean isJungleBiome(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        ResourceLocation biome = level.m_204166_(pos).m_203543_().map(k -> k.m_135782_()).orElse(null);
        return isJungleBiome(biome);
    }

    private static boolean isJungleBiome(ResourceLocation biome) {
        return isBiome(biome, "minecraft:jungle") || isBiome(biome, "minecraft:sparse_jungle")
                || isBiome(biome, "minecraft:bamboo_jungle");
    }

    /**
     * Resolves the biome at the position and checks for either swamp type; null level or position
     * returns false.
     */
    public static boolean isSwampBiome(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        return isSwampBiome(level.m_204166_(pos).m_203543_().map(k -> k.m_135782_()).orElse(null));
    }

    private static boolean isSwampBiome(ResourceLocation biome) {
        return isBiome(biome, "minecraft:swamp") || isBiome(biome, "minecraft:mangrove_swamp");
    }

    /**
     * Public spruce test for a position, matching the five taiga-style biome ids listed below.
     */
    public static boolean isSpruceBiome(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        ResourceLocation biome = level.m_204166_(pos).m_203543_().map(k -> k.m_135782_()).orElse(null);
        return isSpruceBiome(biome);
    }

    private static boolean isSpruceBiome(ResourceLocation biome) {
        return isBiome(biome, "minecraft:taiga") || isBiome(biome, "minecraft:snowy_taiga")
                || isBiome(biome, "minecraft:old_growth_spruce_taiga")
                || isBiome(biome, "minecraft:old_growth_pine_taiga")
                || isBiome(biome, "minecraft:grove");
    }

    /**
     * Exact string match on the namespaced id, so "minecraft:swamp" does not match
     * "minecraft:mangrove_swamp". A null biome never matches.
     */
    private static boolean isBiome(ResourceLocation biome, String id) {
        return biome != null && id.equals(biome.toString());
    }

    /**
     * Draws from the natural pool for a phenotype with nothing excluded.
     */
    public static SymbioteVariant randomNaturalVariant(RandomSource random, MobPhenotype phenotype) {
        return randomNaturalVariant(random, phenotype, null);
    }

    /**
     * Weighted draw over every naturally spawnable variant of the phenotype, ignoring location. It
     * returns GUARDIAN for null input or an empty pool.
     */
    public static SymbioteVariant randomNaturalVariant(RandomSource random, MobPhenotype phenotype, SymbioteVariant exclude) {
        if (random == null || phenotype == null) return GUARDIAN;
        // First pass sums the weights. For the GUARDIAN phenotype the pool is GUARDIAN 30,
        // VIRIDIAN 10, VIRELLE 10, NETHERRACK 10, ECLIPSE 2 and ROSE 10, for a total of 72; AGENT
        // is left out by canSpawnNaturally.
        int total = 0;
        for (SymbioteVariant variant : values()) {
            if (variant != exclude && variant.canSpawnNaturally() && variant.mobPhenotype == phenotype) total += naturalSelectionWeight(variant);
        }
        if (total <= 0) return GUARDIAN;
        // Draws pick from 0 up to total - 1. With total 72, a pick of 35 passes GUARDIAN (35 - 30
        // = 5) and lands on VIRIDIAN because 5 < 10.
        int pick = random.m_188503_(total);
        // Second pass must apply exactly the same filter as the first, or pick could run past the
        // end and fall through to the GUARDIAN return below.
        for (SymbioteVariant variant : values()) {
            if (variant == exclude || !variant.canSpawnNaturally() || variant.mobPhenotype != phenotype) continue;
            int weight = naturalSelectionWeight(variant);
            if (pick < weight) return variant;
            pick -= weight;
        }
        return GUARDIAN;
    }

    /**
     * Location-aware version of the weighted draw that also applies canNaturallyAppearAt, and it
     * returns null instead of GUARDIAN when nothing fits. For example, on an overworld plains
     * surface the GUARDIAN pool shrinks to GUARDIAN alone, because every other Guardian variant
     * needs a specific biome, structure, depth or dimension.
     */
    public static SymbioteVariant randomNaturalVariantAt(ServerLevel level, BlockPos pos, RandomSource random,
                                                         MobPhenotype phenotype, SymbioteVariant exclude) {
        if (level == null || pos == null || random == null || phenotype == null) return null;
        int total = 0;
        for (SymbioteVariant variant : values()) {
            if (variant != exclude && variant.canSpawnNaturally() && variant.canNaturallyAppearAt(level, pos)
                    && variant.mobPhenotype == phenotype) total += naturalSelectionWeight(variant);
        }
        // A null result means no variant of this phenotype can appear here, so callers must handle
        // null.
        if (total <= 0) return null;

        // Same cumulative walk as the location-free version; both loops call canNaturallyAppearAt
        // so the totals match.
        int pick = random.m_188503_(total);
        for (SymbioteVariant variant : values()) {
            if (variant == exclude || !variant.canSpawnNaturally() || !variant.canNaturallyAppearAt(level, pos)
                    || variant.mobPhenotype != phenotype) continue;
            int weight = naturalSelectionWeight(variant);
            if (pick < weight) return variant;
            pick -= weight;
        }
        return null;
    }

    /**
     * Relative weights for the pickers. ECLIPSE is tested before the Guardian rule so it gets 2
     * instead of 10.
     */
    private static int naturalSelectionWeight(SymbioteVariant variant) {
        if (variant == ECLIPSE) return 2;
        if (variant.mobPhenotype == MobPhenotype.GUARDIAN) {
            // The base Guardian is weighted well above other Guardian-phenotype variants.
            return variant == GUARDIAN ? 30 : 10;
        }
        // Every non-Guardian variant has the same weight, so a PREDATOR or ROYAL pool is a uniform
        // draw.
        return 8;
    }
    /**
     * RESERVED_A, RESERVED_B and ALL_BLACK have no vial; HYBRID and VOIDBORN do, even though they
     * count as placeholders.
     */
    public boolean hasContainmentVial() { return (!isRemovedPlaceholder() || this == HYBRID || this == VOIDBORN) && this != ALL_BLACK; }
    /**
     * These four variants are refused by applyTo and by canNaturallyAppearAt, and
     * reconcileProfileIdentity returns them without writing the profile.
     */
    public boolean isRemovedPlaceholder() { return this == RESERVED_A || this == RESERVED_B || this == HYBRID || this == VOIDBORN; }
    /**
     * Custom variants show "family | name", for example "Anomalies | Biohazard", while base
     * variants show only the display name.
     */
    public String fullDisplayName() { return custom ? phenotypeDisplayName() + " | " + displayName : displayName; }

    /**
     * Bonds the player with a fresh random symbiote identity.
     */
    public void applyTo(ServerPlayer player) {
        applyTo(player, UUID.randomUUID());
    }

    /**
     * Replaces the player's current symbiote with this variant. It does nothing for a null player
     * or a placeholder.
     */
    public void applyTo(ServerPlayer player, UUID symbioteIdentity) {
        if (player == null || isRemovedPlaceholder()) return;
        // Read before clearAll runs so the value reflects the state before the switch; it is
        // passed to afterCommandSwitch at the end.
        boolean mantleWasDeployed = com.obdenix.symbiotesunleashed.MantlePhenotypeRefresh.wasDeployed(player);
        // Clears earlier grants first so the marker or bond set below is the only one the player
        // carries.
        SymbioteGrantUtil.clearAll(player);
        // Each variant either records a strain bond through SymbioteTracker or sets its own marker
        // state; forPlayer later reads those markers in a fixed order to recover the variant.
        // PRAETYR does both.
        switch (this) {
            case PRAETYR -> { SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR); PraetyrState.set(player, true); }
            case VIRIDIAN -> ViridianState.set(player, true);
            case VIRELLE -> VirelleState.set(player, true);
            case VAELTHORN -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.ROYAL);
            case DESICORIAN, THALASEL -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.ROYAL);
            case LUXUMBRA -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
            case AGENT -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.ROYAL);
            case NETHERRACK, ECLIPSE, MAUL, ROSE -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.GUARDIAN);
            case GUARDIAN -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.GUARDIAN);
            case VOIDBORN, HYBRID -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
            case GOLDEN_KNIGHT -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.GUARDIAN);
            case CYANIDE, COLOSSUS -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
            case ORRYX -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.GUARDIAN);
            case VEXREN -> VexrenState.set(player, true);
            case TENACITY -> TenacityState.set(player, true);
            case REAPER -> ReaperState.set(player, true);
            case BLIGHT -> RookState.set(player, true);
            case JUGGERNAUT -> JuggernautState.set(player, true);
            case NYCTUS -> NyctusState.set(player, true);
            case VHARAXIS -> VharaxisState.set(player, true);
            case RESERVED_A, RESERVED_B -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
            case PREDATOR -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
            case ROYAL -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.ROYAL);
            case ANOMALY -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
            case NEGATIVE -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.GUARDIAN);
            case ALL_BLACK -> SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.ROYAL);
            case FAESARAL -> ApexState.set(player, true);
            case HYPERION -> RayquazaState.set(player, true);
            case PLASMA -> PlasmaState.set(player, true);
            case MAEVE -> MaeveState.set(player, true);
            case NEXUS -> NexusState.set(player, true);
            case BIOHAZARD -> BiohazardState.set(player, true);
            case NOCTYRA -> NoctyraState.set(player, true);
            case RAVOK -> RavokState.set(player, true);
            case MIRRA -> MirraState.set(player, true);
            case VESPERA -> VesperaState.set(player, true);
            case VEYL -> VeylState.set(player, true);
        }
        // The profile is fetched after the switch, so it reflects any bond the tracker just
        // recorded.
        ServerLevel lvl = player.m_284548_();
        SymbioteProfile p = SymbioteTracker.get(lvl).getOrLoad(player);
        // Stores this variant's id so forPlayer can resolve it directly for non-base variants.
        p.variantId = id;
        com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility.beginBond(player, p, symbioteIdentity);
        if (this == AGENT) {
            // Agent bonds immediately at full compatibility, trust and hunger, with passive attacks disabled.
            p.compatibility = 100;
            p.compatibilityRejectUntil = 0L;
            p.bond = 600;
            p.trust = 100;
            p.stress = 0;
            p.hunger = 100;
            p.passiveAttackEnabled = false;
            // Stores the compatibility value 100 against the profile's symbiote id, matching the
            // field set above.
            com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility
                    .restoreStoredCompatibility(player, p.symbioteId, 100);
            // Runs after the direct field writes above, so the stage it sets is based on the new
            // bond and trust values.
            p.refreshStage();
        }
        // Only ALL_BLACK starts with a full stamina bar.
        if (this == ALL_BLACK) p.stamina = p.staminaMax();
        com.obdenix.symbiotesunleashed.MantlePhenotypeRefresh.afterCommandSwitch(player, mantleWasDeployed);
        // Persisting comes after every profile edit, including the AGENT and ALL_BLACK overrides,
        // so the saved profile holds the final values.
        SymbioteTracker.get(lvl).persist(player);
        // The player's own client is synced first, then nearby players and the inventory, all
        // after the save.
        com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork.syncToPlayer(lvl, player);
        com.obdenix.symbiotesunleashed.network.ApexNetwork.syncAround(player);
        com.obdenix.symbiotesunleashed.network.ApexNetwork.syncInventory(player);
    }

    /**
     * Matching ignores case. Any id beginning with "hybrid|" maps to HYBRID, so "Hybrid|x" returns
     * HYBRID; an unknown id returns null.
     */
    public static SymbioteVariant byId(String id) {
        if (id == null) return null;
        String normalized = id.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("hybrid|")) return HYBRID;
        for (SymbioteVariant variant : values()) {
            if (variant.id.equals(normalized)) return variant;
        }
        return null;
    }

    /**
     * Resolves the player's current variant, or PREDATOR for a null player.
     */
    public static SymbioteVariant forPlayer(ServerPlayer player) {
        if (player == null) return PREDATOR;
        // peek may return null, so each later step checks profile for null before reading it.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        SymbioteVariant stored = null;
        if (profile != null && profile.variantId != null && !profile.variantId.isBlank()) {
            // A stored id that byId does not recognise gives null here and falls through to the
            // marker checks.
            stored = byId(profile.variantId);
            // A stored variant other than the five base variants takes precedence over the state markers.
            boolean storedIsCommandState = stored != null && stored != GUARDIAN && stored != PREDATOR
                    && stored != ROYAL && stored != ANOMALY && stored != NEGATIVE;
            // A stored non-base variant, including a "hybrid|" id that resolves to HYBRID, returns
            // at once without consulting the markers.
            if (storedIsCommandState) return stored;
        }
        // Markers are checked in this fixed order, so if a player somehow carries two, the earlier
        // one wins. Each marker outranks a stored base variant id.
        if (ApexState.isMarked(player)) return FAESARAL;
        if (PlasmaState.isMarked(player)) return PLASMA;
        if (ViridianState.isMarked(player)) return VIRIDIAN;
        if (MaeveState.isMarked(player)) return MAEVE;
        if (VexrenState.isMarked(player)) return VEXREN;
        if (TenacityState.isMarked(player)) return TENACITY;
        if (RayquazaState.isMarked(player)) return HYPERION;
        if (ReaperState.isMarked(player)) return REAPER;
        if (RookState.isMarked(player)) return BLIGHT;
        if (NexusState.isMarked(player)) return NEXUS;
        if (JuggernautState.isMarked(player)) return JUGGERNAUT;
        if (BiohazardState.isMarked(player)) return BIOHAZARD;
        if (NoctyraState.isMarked(player)) return NOCTYRA;
        if (NyctusState.isMarked(player)) return NYCTUS;
        if (VharaxisState.isMarked(player)) return VHARAXIS;
        if (RavokState.isMarked(player)) return RAVOK;
        if (MirraState.isMarked(player)) return MIRRA;
        if (VesperaState.isMarked(player)) return VESPERA;
        if (VeylState.isMarked(player)) return VEYL;
        if (VirelleState.isMarked(player)) return VIRELLE;
        if (PraetyrState.isMarked(player)) return PRAETYR;
        // With no marker set, a stored base variant such as ROYAL is used.
        if (stored != null) return stored;
        // As a last resort the variant follows the profile's strain, or PREDATOR when there is no
        // profile; both reserved strains map to PREDATOR.
        SymbioteStrain strain = profile == null ? SymbioteStrain.PREDATOR : profile.strain;
        return switch (strain) {
            case GUARDIAN -> GUARDIAN;
            case RESERVED_A, PREDATOR, RESERVED_B -> PREDATOR;
            case ROYAL -> ROYAL;
        };
    }

    /**
     * Resolves the player's active variant and, for bonded profiles, writes its id back into the profile
     * unless a hybrid id is already stored for a hybrid or the stored id names an addon species.
     */
    public static SymbioteVariant reconcileProfileIdentity(ServerPlayer player, SymbioteProfile profile) {
        // Null input returns null without touching the profile.
        if (player == null || profile == null) return null;
        // Uses the same resolution order as forPlayer, so markers can override a stored base id.
        SymbioteVariant canonical = forPlayer(player);
        // Placeholders are returned as they are, without writing their id into the profile.
        if (canonical == null || canonical.isRemovedPlaceholder()) return canonical;
        // A write happens only for a bonded profile whose stored id differs from the resolved one.
        // It is skipped when a "hybrid|" id already stands for HYBRID or when the addon registry
        // recognises the stored id.
        if (profile.stage.isBonded() && !canonical.id.equals(profile.variantId)
                && !(canonical == HYBRID && profile.variantId != null && profile.variantId.startsWith("hybrid|"))
                && com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry.find(profile.variantId) == null) {
            // Replacing the id here means later forPlayer calls resolve to this same variant
            // through the stored-id path.
            profile.variantId = canonical.id;
        }
        return canonical;
    }

}
