/*
 * Holds the persisted state of one host's symbiote as public mutable fields and moves it to and
 * from an NBT compound. save writes each field under its own key, bounds many numbers to fixed
 * ranges and writes null strings as "". load builds a fresh profile, reads each key back with its
 * own range and picks a default when a key is absent, so tags without newer keys still load.
 * staminaMax ties the stamina ceiling to variantId, stage, config and separationUntil, and both
 * refreshStage and load re-bound stamina against it. Callers change fields directly, and no method
 * here synchronises access.
 */
package com.obdenix.symbiotesunleashed.symbiote.tracker;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.util.Mth;

/** Persistent state for a player's symbiote, saved to and loaded from NBT. */
public final class SymbioteProfile {
    /**
     * save writes this through the strain's serialized name and load reads it back with
     * SymbioteStrain.byName, whereas stage is stored by its enum name.
     */
    public SymbioteStrain strain = SymbioteStrain.PREDATOR;
    /**
     * refreshStage recomputes a bonded stage from bond, and load turns a stored name that matches
     * no constant into ATTACHED.
     */
    public BondStage stage = BondStage.DORMANT;
    /**
     * Empty means no variant; staminaMax and load compare it against the fixed ids all_black,
     * praetyr and vaelthorn.
     */
    public String variantId = "";
    /**
     * Optional: save omits the key when this is null, and load restores null when it finds no UUID
     * under the key.
     */
    public UUID symbioteId;
    /**
     * Kept within 0..100 on both save and load.
     */
    public int compatibility;
    public long compatibilityRejectUntil;
    /**
     * trust starts at 25 and loads within 0..100, and stress loads within the same range. stamina
     * has no fixed range of its own; staminaMax caps it on load and in refreshStage.
     */
    public int bond, trust = 25, stress, stamina;
    /**
     * Starts full at 100, and a tag without the key also loads at 100.
     */
    public int hunger = 100;
    public long lastFeedTick;
    public long cohabitationBondTicks, cohabitationTrustTicks;
    /**
     * Long.MIN_VALUE marks that no budget day has been recorded yet, and load keeps that marker
     * when the key is missing.
     */
    public long bondBudgetDay = Long.MIN_VALUE;
    public int bondGainedToday;
    /**
     * Tick up to which the symbiote grieves; while it lies after now, isDormant reports true even
     * for a bonded stage.
     */
    public long grievingUntil;
    /**
     * mantleFurled starts true and load keeps it true when the key is absent; the other two load
     * as false when absent.
     */
    public boolean livingArmorActive, mantleFurled = true, bodySeized;
    /**
     * interactionEnabled is the only toggle here that loads as on when its key is absent. Every
     * other toggle on this line and the next three lines loads as off unless it was stored as
     * true.
     */
    public boolean collectionEnabled = false, interactionEnabled = true;
    public boolean farmingEnabled = false, cropsEnabled = false, breedingEnabled = false;
    public boolean helperEnabled = false, jumpAutoCatchEnabled = false;
    public boolean passiveAttackEnabled = false, fullHiding = false;
    // Symbiotic-Bell removal ring counter and the tick of the last ring.
    public int bellRemovalRings = 0;
    /**
     * A quarter of Long.MIN_VALUE stands for no ring yet; unlike Long.MIN_VALUE itself,
     * subtracting it from a tick near zero does not overflow a long. The ring counter loads within
     * 0..20.
     */
    public long bellRemovalLastRingTick = Long.MIN_VALUE / 4;
    /**
     * Long.MIN_VALUE means no chest has been set. The position and its dimension string are stored
     * under separate keys, and load keeps these defaults when either key is missing.
     */
    public long helperChestPos = Long.MIN_VALUE;
    public String helperChestDimension = "";
    /**
     * Long.MIN_VALUE means no regeneration day yet, and load keeps it when the key is absent.
     */
    public long helperLastRegenDay = Long.MIN_VALUE;
    /**
     * Loaded within 0..10; allBlackDominion loads within 0..100, and allBlackFaceCover loads as
     * true when its key is absent.
     */
    public int predatorConsumedSymbiotes;
    public int allBlackDominion;
    public boolean allBlackFaceCover = true;
    /** Selected ability slot; older All-Black profiles fall back to allBlackAbility on load. */
    public int selectedAbility;
    /**
     * Loaded within 0..9.
     */
    public int allBlackAbility;
    /** Stored followers (0..6). */
    public int allBlackStoredFollowers;
    /** VAELTHORN: stored servants (0..5). */
    public int vaelStoredServants;
    public boolean vaelExcavationEnabled;
    /** VAELTHORN: whether toxin focus is on; defaults to on for vaelthorn profiles. */
    public boolean vaelToxinFocusEnabled;
    /** VAELTHORN: 0..100 adaptation depth. */
    public int vaelAdaptationProgress;
    /**
     * The light and dark exposure counters are saved and loaded within 0..6000, the step ticks
     * within 0..60 and the direction within -1..1.
     */
    public int vaelDarkExposureTicks;
    public int vaelLightExposureTicks;
    public int vaelAdaptationStepTicks;
    public int vaelAdaptationDirection;
    /**
     * The two bio types share the 0..8 range with the three nature memory slots. Bio exposure and
     * exit ticks stay within 0..6000, bio progress within 0..100 and bio step ticks within 0..120.
     */
    public int vaelBioMemoryType;
    public int vaelBioCandidateType;
    public int vaelBioExposureTicks;
    public int vaelBioExitTicks;
    public int vaelBioProgress;
    public int vaelBioStepTicks;
    /**
     * Only bounded below: a negative value is saved and loaded as 0.
     */
    public int natureMasteryPacked;
    public int natureMemorySlotA, natureMemorySlotB, natureMemorySlotC;
    /** Hybrid type: 0..5, 0 = inactive. */
    public int natureHybridType, natureHybridProgress, natureHybridUnlockedMask, natureMutationMask, natureFullAdaptationTicks;
    /**
     * save masks this with 31, keeping bits 0..4, while load bounds it to 0..31 instead; both give
     * the same result for any value from 0 to 31.
     */
    public int allBlackNexusMask;
    public boolean allBlackFirstHostDefeated;
    /**
     * Positive while a separation is recorded. staminaMax halves the ceiling whenever this is
     * above 0, without comparing it to the current tick.
     */
    public long separationUntil;
    /**
     * Optional, and omitted from the tag when null.
     */
    public UUID separationMassUuid;
    public boolean skillGeneticsInitialized;
    public String birthEffectId = "";
    /**
     * All three potentials start at 1, which is also what load uses when a key is absent. A stored
     * value loads within 0..3 for damage and within 0..2 for speed and defense.
     */
    public int damagePotential = 1;
    public int speedPotential = 1;
    public int defensePotential = 1;
    public String finalMobilityPrimary = "";
    public String finalMobilitySecondary = "";
    /**
     * Blank ids are skipped on load, and the set drops any repeated id.
     */
    public final Set<String> skillUnlocks = new HashSet<>();
    /** Biological weapon selection (0..4). */
    public int selectedBiologicalWeapon;
    /** Predator-only weapon mode (0..2). */
    public int predatorWeaponMode;
    /**
     * load clears this whenever livingArmorActive is false, so a weapon is never restored active
     * without living armor.
     */
    public boolean predatorWeaponActive;
    /**
     * 900 is both the starting value and the load default, and a stored value loads within 0..900.
     */
    public int symbioticShieldDurability = 900;
    /**
     * load turns any negative tick stamp or duration in these fields, and in the berserk and dash
     * fields below, into 0.
     */
    public long skillSleepUntil, skillPendingSleepTicks, skillLastCombatTick;
    public long berserkUntil, berserkCooldownUntil, skillDashCooldownUntil;
    public boolean skillInvisibilityActive;
    public boolean bondCompletionSoundPlayed;
    public long bondCompletionSoundDueTick;
    /**
     * Biomass is only floored at 0, while colossusState is kept within 0..2.
     */
    public int colossusBiomass;
    public int colossusState;
    /** Faesaral beast form: asked for by the host (manual) or forced by critical health. */
    public boolean faesaralBeastManual, faesaralBeastForced;
    /**
     * The symbiote's own memory (memories, danger sites, host relationships, All-Black evolution
     * state); saved under autonomyMemoryV780, the key AutonomousHostControl reads from a prior
     * host's profile.
     */
    public CompoundTag autonomyMemory = new CompoundTag();
    // Companion preferences/history. Sets persist as sorted tag lists.
    public boolean companionPreferencesInitialized;
    /**
     * Both masks are saved and loaded without any bound.
     */
    public int companionPreferenceMask;
    public int companionDislikeMask;
    /**
     * These activity counters are floored at 0 on save and on load, so a negative value set by a
     * caller is written as 0.
     */
    public int companionFishingCount;
    public int companionExploreCount;
    public int companionMiningCount;
    public int companionBuildingCount;
    public int companionSwimmingTicks;
    public int companionSittingTicks;
    public int companionNightsTravelled;
    public int companionScenicMoments;
    public int companionPetInteractions;
    public int companionPetsProtected;
    public int companionMealsObserved;
    /**
     * A long, floored at 0 like the int counters.
     */
    public long companionDistanceBlocks;
    public String companionFavoriteActivity = "";
    public String companionRequest = "";
    public int companionRequestProgress;
    public long companionRequestSince;
    /**
     * Long.MIN_VALUE means no home has been set, the same marker helperChestPos uses.
     */
    public long companionHomePos = Long.MIN_VALUE;
    public String companionHomeDimension = "";
    public String companionKeepsake = "";
    /**
     * Names and affinities live in parallel maps keyed by the same UUID. saveCompanionMap walks
     * only the names map, so an affinity whose UUID has no name entry is not saved.
     */
    public final Map<UUID,String> companionPets = new HashMap<>();
    public final Map<UUID,Integer> companionPetAffinity = new HashMap<>();
    public final Map<UUID,String> companionFriends = new HashMap<>();
    public final Map<UUID,Integer> companionFriendAffinity = new HashMap<>();
    /**
     * On load, blank entries are dropped and the sets keep only one copy of a repeated string.
     */
    public final Set<String> companionVisitedBiomes = new HashSet<>();
    public final Set<String> companionVisitedRegions = new HashSet<>();

    /**
     * all_black and praetyr get fixed ceilings of 1000 and 400 and ignore the config override.
     * Other variants use a positive override as is, or else a stage base plus a variant bonus.
     * Every path passes through separationAdjusted. Example: a GUARDIAN-phenotype variant at
     * COOPERATIVE gets 240 + 35 = 275, and 137 while separated.
     */
    public int staminaMax() {
        // Fixed maximums for a few variants; everything else derives from config or stage.
        int base = "all_black".equals(variantId) ? 1000
                : "praetyr".equals(variantId) ? 400
                : -1;
        int configured;
        // Any Throwable raised while reading the config counts as no override, so the stage table
        // applies.
        try {
            configured = ApexConfig.forProfile(this).staminaOverride().get();
        } catch (Throwable ignored) {
            configured = 0;
        }
        if (base < 0) {
            if (configured > 0) return separationAdjusted(configured);
            // Any stage not listed here, DORMANT for example, falls to the default of 100.
            base = switch (stage) {
                case DOMINANT -> 300;
                case COOPERATIVE -> 240;
                case INTEGRATED -> 180;
                case ATTACHED -> 120;
                default -> 100;
            };
            // Non-agent variants get a phenotype bonus; hybrid and voidborn get a flat one.
            SymbioteVariant v = SymbioteVariant.byId(variantId);
            // No bonus is added when SymbioteVariant.byId returns null for the id, or when the
            // variant is AGENT; those profiles keep the bare stage base.
            if (v != null && v != SymbioteVariant.AGENT) {
                if (v == SymbioteVariant.HYBRID || v == SymbioteVariant.VOIDBORN) {
                    base += 50;
                } else {
                    // A switch expression has to cover every constant, so adding a phenotype
                    // breaks compilation until it gets a bonus here; PREDATOR adds 0.
                    base += switch (v.mobPhenotype()) {
                        case ROYAL -> 70;
                        case GUARDIAN -> 35;
                        case NEGATIVE -> 45;
                        case ANOMALIES -> 20;
                        case PREDATOR -> 0;
                    };
                }
            }
        }
        return separationAdjusted(base);
    }
    /**
     * Halves the ceiling during a separation but never goes below 1. A max of 400 gives 200, and a
     * max of 1 gives 0, which is raised to 1.
     */
    private int separationAdjusted(int max) {
        return this.separationUntil > 0L ? Math.max(1, max / 2) : max;
    }
    /**
     * Both conditions are checked on every call, so grieving ends by itself once now passes
     * grievingUntil.
     */
    public boolean isDormant(long now) { return !stage.isBonded() || grievingUntil > now; }
    /**
     * A zero or negative cost always succeeds and leaves stamina unchanged. A cost above current
     * stamina fails without spending anything.
     */
    public boolean trySpendStamina(int cost) { if (cost <= 0) return true; if (stamina < cost) return false; stamina -= cost; return true; }
    /**
     * Adds first, then bounds the sum to 0..100; for example, hunger 90 plus 25 becomes 100.
     */
    public void addHunger(int amount) { hunger = Mth.m_14045_(hunger + amount, 0, 100); }
    public void addStress(int amount) { stress = Mth.m_14045_(stress + amount, 0, 100); }
    public void setStress(int value) { stress = Mth.m_14045_(value, 0, 100); }
    /**
     * The stage is updated first because staminaMax depends on it, and stamina is then cut down to
     * the new ceiling. Unbonded stages are left as they are.
     */
    public void refreshStage() { if (stage.isBonded()) stage = BondStage.forBond(bond); stamina = Mth.m_14045_(stamina, 0, staminaMax()); }

    /**
     * Builds a new compound on each call. Fields with a fixed range are bounded here as well as on
     * load, and null strings become "" so every string key is written.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("strain", strain.m_7912_());
        t.m_128359_("variantId", variantId == null ? "" : variantId);
        if (symbioteId != null) t.m_128362_("symbioteId", symbioteId);
        t.m_128405_("compatibility", Mth.m_14045_(compatibility,0,100));
        t.m_128356_("compatibilityRejectUntil", compatibilityRejectUntil);
        t.m_128359_("stage", stage.name());
        t.m_128405_("bond", bond); t.m_128405_("trust", trust); t.m_128405_("stress", stress);
        t.m_128405_("stamina", stamina); t.m_128405_("hunger", hunger); t.m_128356_("lastFeedTick", lastFeedTick);
        t.m_128356_("cohabitationBondTicks", cohabitationBondTicks);
        t.m_128356_("cohabitationTrustTicks", cohabitationTrustTicks);
        t.m_128356_("bondBudgetDay", bondBudgetDay);
        t.m_128405_("bondGainedToday", bondGainedToday);
        t.m_128356_("grievingUntil", grievingUntil); t.m_128379_("livingArmorActive", livingArmorActive);
        t.m_128379_("mantleFurled", mantleFurled); t.m_128379_("bodySeized", bodySeized);
        t.m_128379_("collectionEnabled", collectionEnabled); t.m_128379_("interactionEnabled", interactionEnabled);
        t.m_128379_("farmingEnabled", farmingEnabled); t.m_128379_("cropsEnabled", cropsEnabled);
        t.m_128379_("breedingEnabled", breedingEnabled); t.m_128379_("helperEnabled", helperEnabled);
        t.m_128379_("jumpAutoCatchEnabled", jumpAutoCatchEnabled);
        t.m_128379_("passiveAttackEnabled", passiveAttackEnabled); t.m_128379_("fullHiding", fullHiding);
        t.m_128405_("bellRemovalRings", bellRemovalRings);
        t.m_128356_("bellRemovalLastRingTick", bellRemovalLastRingTick);
        t.m_128356_("helperChestPos", helperChestPos);
        t.m_128359_("helperChestDimension", helperChestDimension == null ? "" : helperChestDimension);
        t.m_128356_("helperLastRegenDay", helperLastRegenDay);
        t.m_128405_("predatorConsumedSymbiotes", predatorConsumedSymbiotes);
        t.m_128405_("allBlackDominion", allBlackDominion); t.m_128379_("allBlackFaceCover", allBlackFaceCover);
        t.m_128405_("selectedAbility", selectedAbility);
        t.m_128405_("allBlackAbility", allBlackAbility);
        t.m_128405_("allBlackStoredFollowers", allBlackStoredFollowers);
        t.m_128405_("vaelStoredServants", Mth.m_14045_(vaelStoredServants, 0, 5));
        t.m_128379_("vaelExcavationEnabled", vaelExcavationEnabled);
        t.m_128379_("vaelToxinFocusEnabled", vaelToxinFocusEnabled);
        t.m_128405_("vaelAdaptationProgress", Mth.m_14045_(vaelAdaptationProgress, 0, 100));
        t.m_128405_("vaelDarkExposureTicks", Mth.m_14045_(vaelDarkExposureTicks, 0, 6000));
        t.m_128405_("vaelLightExposureTicks", Mth.m_14045_(vaelLightExposureTicks, 0, 6000));
        t.m_128405_("vaelAdaptationStepTicks", Mth.m_14045_(vaelAdaptationStepTicks, 0, 60));
        t.m_128405_("vaelAdaptationDirection", Mth.m_14045_(vaelAdaptationDirection, -1, 1));
        t.m_128405_("vaelBioMemoryType", Mth.m_14045_(vaelBioMemoryType, 0, 8));
        t.m_128405_("vaelBioCandidateType", Mth.m_14045_(vaelBioCandidateType, 0, 8));
        t.m_128405_("vaelBioExposureTicks", Mth.m_14045_(vaelBioExposureTicks, 0, 6000));
        t.m_128405_("vaelBioExitTicks", Mth.m_14045_(vaelBioExitTicks, 0, 6000));
        t.m_128405_("vaelBioProgress", Mth.m_14045_(vaelBioProgress, 0, 100));
        t.m_128405_("vaelBioStepTicks", Mth.m_14045_(vaelBioStepTicks, 0, 120));
        t.m_128405_("natureMasteryPacked", Math.max(0, natureMasteryPacked));
        t.m_128405_("natureMemorySlotA", Mth.m_14045_(natureMemorySlotA, 0, 8));
        t.m_128405_("natureMemorySlotB", Mth.m_14045_(natureMemorySlotB, 0, 8));
        t.m_128405_("natureMemorySlotC", Mth.m_14045_(natureMemorySlotC, 0, 8));
        t.m_128405_("natureHybridType", Mth.m_14045_(natureHybridType, 0, 5));
        t.m_128405_("natureHybridProgress", Mth.m_14045_(natureHybridProgress, 0, 100));
        // 62 keeps bits 1..5, one for each hybrid type 1..5, and drops bit 0; 126 keeps bits 1..6.
        // For example, an unlocked mask of 7 is saved as 6.
        t.m_128405_("natureHybridUnlockedMask", natureHybridUnlockedMask & 62);
        t.m_128405_("natureMutationMask", natureMutationMask & 126);
        t.m_128405_("natureFullAdaptationTicks", Math.max(0, natureFullAdaptationTicks));
        // Keeps bits 0..4, so a value of 33 is saved as 1.
        t.m_128405_("allBlackNexusMask", allBlackNexusMask & 31);
        t.m_128379_("allBlackFirstHostDefeated", allBlackFirstHostDefeated);
        t.m_128356_("separationUntil", separationUntil);
        if (separationMassUuid != null) t.m_128362_("separationMassUuid", separationMassUuid);
        t.m_128379_("skillGeneticsInitialized", skillGeneticsInitialized);
        t.m_128359_("birthEffectId", birthEffectId == null ? "" : birthEffectId);
        t.m_128405_("damagePotential", damagePotential);
        t.m_128405_("speedPotential", speedPotential);
        t.m_128405_("defensePotential", defensePotential);
        t.m_128359_("finalMobilityPrimary", finalMobilityPrimary == null ? "" : finalMobilityPrimary);
        t.m_128359_("finalMobilitySecondary", finalMobilitySecondary == null ? "" : finalMobilitySecondary);
        ListTag skills = new ListTag();
        // Sorting fixes the order, so the same set always writes the same list.
        skillUnlocks.stream().sorted().forEach(id -> skills.add(StringTag.m_129297_(id)));
        t.m_128365_("skillUnlocks", skills);
        t.m_128405_("selectedBiologicalWeapon", selectedBiologicalWeapon);
        t.m_128405_("predatorWeaponMode", Mth.m_14045_(predatorWeaponMode, 0, 2));
        t.m_128379_("predatorWeaponActive", predatorWeaponActive);
        t.m_128405_("symbioticShieldDurability", symbioticShieldDurability);
        t.m_128356_("skillSleepUntil", skillSleepUntil);
        t.m_128356_("skillPendingSleepTicks", skillPendingSleepTicks);
        t.m_128356_("skillLastCombatTick", skillLastCombatTick);
        t.m_128356_("berserkUntil", berserkUntil);
        t.m_128356_("berserkCooldownUntil", berserkCooldownUntil);
        t.m_128356_("skillDashCooldownUntil", skillDashCooldownUntil);
        t.m_128379_("skillInvisibilityActive", skillInvisibilityActive);
        t.m_128379_("bondCompletionSoundPlayed", bondCompletionSoundPlayed);
        t.m_128356_("bondCompletionSoundDueTick", bondCompletionSoundDueTick);
        t.m_128405_("colossusBiomass", Math.max(0, colossusBiomass));
        t.m_128405_("colossusState", Mth.m_14045_(colossusState, 0, 2));
        t.m_128379_("faesaralBeastManual", faesaralBeastManual);
        t.m_128379_("faesaralBeastForced", faesaralBeastForced);
        // A copy, so later changes to the live tag never alter a saved snapshot.
        t.m_128365_("autonomyMemoryV780", autonomyMemory == null ? new CompoundTag() : autonomyMemory.m_6426_());
        t.m_128379_("companionPreferencesInitialized", companionPreferencesInitialized);
        t.m_128405_("companionPreferenceMask", companionPreferenceMask);
        t.m_128405_("companionDislikeMask", companionDislikeMask);
        t.m_128405_("companionFishingCount", Math.max(0, companionFishingCount));
        t.m_128405_("companionExploreCount", Math.max(0, companionExploreCount));
        t.m_128405_("companionMiningCount", Math.max(0, companionMiningCount));
        t.m_128405_("companionBuildingCount", Math.max(0, companionBuildingCount));
        t.m_128405_("companionSwimmingTicks", Math.max(0, companionSwimmingTicks));
        t.m_128405_("companionSittingTicks", Math.max(0, companionSittingTicks));
        t.m_128405_("companionNightsTravelled", Math.max(0, companionNightsTravelled));
        t.m_128405_("companionScenicMoments", Math.max(0, companionScenicMoments));
        t.m_128405_("companionPetInteractions", Math.max(0, companionPetInteractions));
        t.m_128405_("companionPetsProtected", Math.max(0, companionPetsProtected));
        t.m_128405_("companionMealsObserved", Math.max(0, companionMealsObserved));
        // Floored at 0 as a long.
        t.m_128356_("companionDistanceBlocks", Math.max(0L, companionDistanceBlocks));
        t.m_128359_("companionFavoriteActivity", companionFavoriteActivity == null ? "" : companionFavoriteActivity);
        t.m_128359_("companionRequest", companionRequest == null ? "" : companionRequest);
        t.m_128405_("companionRequestProgress", Math.max(0, companionRequestProgress));
        t.m_128356_("companionRequestSince", Math.max(0L, companionRequestSince));
        t.m_128356_("companionHomePos", companionHomePos);
        t.m_128359_("companionHomeDimension", companionHomeDimension == null ? "" : companionHomeDimension);
        t.m_128359_("companionKeepsake", companionKeepsake == null ? "" : companionKeepsake);
        // Each pet or friend becomes one compound holding its id, name and affinity.
        t.m_128365_("companionPets", saveCompanionMap(companionPets, companionPetAffinity));
        t.m_128365_("companionFriends", saveCompanionMap(companionFriends, companionFriendAffinity));
        ListTag biomes = new ListTag();
        companionVisitedBiomes.stream().sorted().forEach(v -> biomes.add(StringTag.m_129297_(v)));
        t.m_128365_("companionVisitedBiomes", biomes);
        ListTag regions = new ListTag();
        companionVisitedRegions.stream().sorted().forEach(v -> regions.add(StringTag.m_129297_(v)));
        t.m_128365_("companionVisitedRegions", regions);
        return t;
    }
    /**
     * Builds a new profile instead of updating an existing one, so every absent key takes the
     * default set here. Stamina is read last because staminaMax needs variantId, stage and
     * separationUntil to be loaded already.
     */
    public static SymbioteProfile load(CompoundTag t) {
        SymbioteProfile p = new SymbioteProfile();
        p.strain = SymbioteStrain.byName(t.m_128461_("strain"));
        p.variantId = t.m_128441_("variantId") ? t.m_128461_("variantId") : "";
        p.symbioteId = t.m_128403_("symbioteId") ? t.m_128342_("symbioteId") : null;
        p.compatibility = Mth.m_14045_(t.m_128451_("compatibility"),0,100);
        p.compatibilityRejectUntil = Math.max(0L,t.m_128454_("compatibilityRejectUntil"));
        // Any stored name that is not a BondStage constant makes valueOf throw
        // IllegalArgumentException, and the catch turns that into ATTACHED.
        try { p.stage = BondStage.valueOf(t.m_128461_("stage")); } catch (IllegalArgumentException ignored) { p.stage = BondStage.ATTACHED; }
        p.bond = Math.max(0, t.m_128451_("bond")); p.trust = Mth.m_14045_(t.m_128451_("trust"),0,100);
        // lastFeedTick is read without any bound.
        p.stress = Mth.m_14045_(t.m_128451_("stress"),0,100); p.hunger = t.m_128441_("hunger") ? Mth.m_14045_(t.m_128451_("hunger"),0,100) : 100; p.lastFeedTick = t.m_128454_("lastFeedTick");
        p.cohabitationBondTicks = Math.max(0L, t.m_128454_("cohabitationBondTicks"));
        p.cohabitationTrustTicks = Math.max(0L, t.m_128454_("cohabitationTrustTicks"));
        p.bondBudgetDay = t.m_128441_("bondBudgetDay") ? t.m_128454_("bondBudgetDay") : Long.MIN_VALUE;
        // The 0..19 bound applies only on load; save writes the value unchanged.
        p.bondGainedToday = Mth.m_14045_(t.m_128451_("bondGainedToday"), 0, 19);
        p.grievingUntil = t.m_128454_("grievingUntil");
        p.livingArmorActive = t.m_128471_("livingArmorActive");
        p.mantleFurled = !t.m_128441_("mantleFurled") || t.m_128471_("mantleFurled");
        p.bodySeized = t.m_128471_("bodySeized");
        p.collectionEnabled = t.m_128441_("collectionEnabled") && t.m_128471_("collectionEnabled");
        p.interactionEnabled = !t.m_128441_("interactionEnabled") || t.m_128471_("interactionEnabled");
        p.farmingEnabled = t.m_128441_("farmingEnabled") && t.m_128471_("farmingEnabled");
        p.cropsEnabled = t.m_128441_("cropsEnabled") && t.m_128471_("cropsEnabled");
        p.breedingEnabled = t.m_128441_("breedingEnabled") && t.m_128471_("breedingEnabled");
        p.helperEnabled = t.m_128441_("helperEnabled") && t.m_128471_("helperEnabled");
        p.jumpAutoCatchEnabled = t.m_128441_("jumpAutoCatchEnabled") && t.m_128471_("jumpAutoCatchEnabled");
        p.passiveAttackEnabled = t.m_128441_("passiveAttackEnabled") && t.m_128471_("passiveAttackEnabled");
        p.fullHiding = t.m_128441_("fullHiding") && t.m_128471_("fullHiding");
        p.bellRemovalRings = Mth.m_14045_(t.m_128451_("bellRemovalRings"), 0, 20);
        p.bellRemovalLastRingTick = t.m_128441_("bellRemovalLastRingTick")
                ? t.m_128454_("bellRemovalLastRingTick") : Long.MIN_VALUE / 4;
        p.helperChestPos = t.m_128441_("helperChestPos") ? t.m_128454_("helperChestPos") : Long.MIN_VALUE;
        p.helperChestDimension = t.m_128441_("helperChestDimension") ? t.m_128461_("helperChestDimension") : "";
        p.helperLastRegenDay = t.m_128441_("helperLastRegenDay")
                ? t.m_128454_("helperLastRegenDay") : Long.MIN_VALUE;
        p.predatorConsumedSymbiotes = Mth.m_14045_(t.m_128451_("predatorConsumedSymbiotes"), 0, 10);
        p.allBlackDominion = Mth.m_14045_(t.m_128451_("allBlackDominion"),0,100); p.allBlackFaceCover = !t.m_128441_("allBlackFaceCover") || t.m_128471_("allBlackFaceCover");
        p.allBlackAbility = Mth.m_14045_(t.m_128451_("allBlackAbility"),0,9);
        // The 0..19 range applies only to a stored value. The fallback uses allBlackAbility,
        // already bounded to 0..9, which is why that field is read first.
        p.selectedAbility = t.m_128441_("selectedAbility") ? Mth.m_14045_(t.m_128451_("selectedAbility"),0,19)
                : ("all_black".equals(p.variantId) ? p.allBlackAbility : 0);
        p.allBlackStoredFollowers = Mth.m_14045_(t.m_128451_("allBlackStoredFollowers"), 0, 6);
        p.vaelStoredServants = Mth.m_14045_(t.m_128451_("vaelStoredServants"), 0, 5);
        p.vaelExcavationEnabled = t.m_128471_("vaelExcavationEnabled");
        // The fallback compares variantId, so this line must stay after variantId is read. A
        // stored value always wins, even false for a vaelthorn profile.
        p.vaelToxinFocusEnabled = t.m_128441_("vaelToxinFocusEnabled")
                ? t.m_128471_("vaelToxinFocusEnabled") : "vaelthorn".equals(p.variantId);
        p.vaelAdaptationProgress = Mth.m_14045_(t.m_128451_("vaelAdaptationProgress"), 0, 100);
        p.vaelDarkExposureTicks = Mth.m_14045_(t.m_128451_("vaelDarkExposureTicks"), 0, 6000);
        p.vaelLightExposureTicks = Mth.m_14045_(t.m_128451_("vaelLightExposureTicks"), 0, 6000);
        p.vaelAdaptationStepTicks = Mth.m_14045_(t.m_128451_("vaelAdaptationStepTicks"), 0, 60);
        p.vaelAdaptationDirection = Mth.m_14045_(t.m_128451_("vaelAdaptationDirection"), -1, 1);
        p.vaelBioMemoryType = Mth.m_14045_(t.m_128451_("vaelBioMemoryType"), 0, 8);
        p.vaelBioCandidateType = Mth.m_14045_(t.m_128451_("vaelBioCandidateType"), 0, 8);
        p.vaelBioExposureTicks = Mth.m_14045_(t.m_128451_("vaelBioExposureTicks"), 0, 6000);
        p.vaelBioExitTicks = Mth.m_14045_(t.m_128451_("vaelBioExitTicks"), 0, 6000);
        p.vaelBioProgress = Mth.m_14045_(t.m_128451_("vaelBioProgress"), 0, 100);
        p.vaelBioStepTicks = Mth.m_14045_(t.m_128451_("vaelBioStepTicks"), 0, 120);
        p.natureMasteryPacked = Math.max(0, t.m_128451_("natureMasteryPacked"));
        p.natureMemorySlotA = Mth.m_14045_(t.m_128451_("natureMemorySlotA"), 0, 8);
        p.natureMemorySlotB = Mth.m_14045_(t.m_128451_("natureMemorySlotB"), 0, 8);
        p.natureMemorySlotC = Mth.m_14045_(t.m_128451_("natureMemorySlotC"), 0, 8);
        p.natureHybridType = Mth.m_14045_(t.m_128451_("natureHybridType"), 0, 5);
        p.natureHybridProgress = Mth.m_14045_(t.m_128451_("natureHybridProgress"), 0, 100);
        // Masked with the same 62 and 126 as on save, so bit 0 never survives a save and load.
        p.natureHybridUnlockedMask = t.m_128451_("natureHybridUnlockedMask") & 62;
        p.natureMutationMask = t.m_128451_("natureMutationMask") & 126;
        p.natureFullAdaptationTicks = Math.max(0, t.m_128451_("natureFullAdaptationTicks"));
        p.allBlackNexusMask = Mth.m_14045_(t.m_128451_("allBlackNexusMask"), 0, 31);
        p.allBlackFirstHostDefeated = t.m_128471_("allBlackFirstHostDefeated");
        // A negative value becomes 0, which staminaMax treats as no separation.
        p.separationUntil = Math.max(0L, t.m_128454_("separationUntil"));
        p.separationMassUuid = t.m_128403_("separationMassUuid") ? t.m_128342_("separationMassUuid") : null;
        p.skillGeneticsInitialized = t.m_128471_("skillGeneticsInitialized");
        p.birthEffectId = t.m_128441_("birthEffectId") ? t.m_128461_("birthEffectId") : "";
        // An absent potential falls back to 1 rather than 0.
        p.damagePotential = t.m_128441_("damagePotential") ? Mth.m_14045_(t.m_128451_("damagePotential"),0,3) : 1;
        p.speedPotential = t.m_128441_("speedPotential") ? Mth.m_14045_(t.m_128451_("speedPotential"),0,2) : 1;
        p.defensePotential = t.m_128441_("defensePotential") ? Mth.m_14045_(t.m_128451_("defensePotential"),0,2) : 1;
        p.finalMobilityPrimary = t.m_128441_("finalMobilityPrimary") ? t.m_128461_("finalMobilityPrimary") : "";
        p.finalMobilitySecondary = t.m_128441_("finalMobilitySecondary") ? t.m_128461_("finalMobilitySecondary") : "";
        // Tag type ids: 8 = string, 9 = list, 10 = compound.
        if (t.m_128425_("skillUnlocks", 9)) {
            // The list is read as strings; a skillUnlocks key holding another type leaves the set
            // empty.
            ListTag skills = t.m_128437_("skillUnlocks", 8);
            for (int i = 0; i < skills.size(); i++) {
                String id = skills.m_128778_(i);
                if (!id.isBlank()) p.skillUnlocks.add(id);
            }
        }
        p.selectedBiologicalWeapon = Mth.m_14045_(t.m_128451_("selectedBiologicalWeapon"),0,4);
        p.predatorWeaponMode = Mth.m_14045_(t.m_128451_("predatorWeaponMode"), 0, 2);
        p.predatorWeaponActive = t.m_128471_("predatorWeaponActive");
        // This depends on livingArmorActive having been read earlier in this method.
        if (!p.livingArmorActive) p.predatorWeaponActive = false;
        p.symbioticShieldDurability = t.m_128441_("symbioticShieldDurability")
                ? Mth.m_14045_(t.m_128451_("symbioticShieldDurability"),0,900) : 900;
        p.skillSleepUntil = Math.max(0L,t.m_128454_("skillSleepUntil"));
        p.skillPendingSleepTicks = Math.max(0L,t.m_128454_("skillPendingSleepTicks"));
        p.skillLastCombatTick = Math.max(0L,t.m_128454_("skillLastCombatTick"));
        p.berserkUntil = Math.max(0L,t.m_128454_("berserkUntil"));
        p.berserkCooldownUntil = Math.max(0L,t.m_128454_("berserkCooldownUntil"));
        p.skillDashCooldownUntil = Math.max(0L,t.m_128454_("skillDashCooldownUntil"));
        p.skillInvisibilityActive = t.m_128471_("skillInvisibilityActive");
        p.bondCompletionSoundPlayed = t.m_128471_("bondCompletionSoundPlayed");
        p.bondCompletionSoundDueTick = Math.max(0L, t.m_128454_("bondCompletionSoundDueTick"));
        p.colossusBiomass = Math.max(0, t.m_128451_("colossusBiomass"));
        p.colossusState = Mth.m_14045_(t.m_128451_("colossusState"), 0, 2);
        p.faesaralBeastManual = t.m_128471_("faesaralBeastManual");
        p.faesaralBeastForced = t.m_128471_("faesaralBeastForced");
        // Copies the stored compound, so the profile never shares it with the tag passed in; a
        // missing or non-compound value gives an empty memory.
        p.autonomyMemory = t.m_128425_("autonomyMemoryV780", 10) ? t.m_128469_("autonomyMemoryV780").m_6426_() : new CompoundTag();
        p.companionPreferencesInitialized = t.m_128471_("companionPreferencesInitialized");
        p.companionPreferenceMask = t.m_128451_("companionPreferenceMask");
        p.companionDislikeMask = t.m_128451_("companionDislikeMask");
        p.companionFishingCount = Math.max(0, t.m_128451_("companionFishingCount"));
        p.companionExploreCount = Math.max(0, t.m_128451_("companionExploreCount"));
        p.companionMiningCount = Math.max(0, t.m_128451_("companionMiningCount"));
        p.companionBuildingCount = Math.max(0, t.m_128451_("companionBuildingCount"));
        p.companionSwimmingTicks = Math.max(0, t.m_128451_("companionSwimmingTicks"));
        p.companionSittingTicks = Math.max(0, t.m_128451_("companionSittingTicks"));
        p.companionNightsTravelled = Math.max(0, t.m_128451_("companionNightsTravelled"));
        p.companionScenicMoments = Math.max(0, t.m_128451_("companionScenicMoments"));
        p.companionPetInteractions = Math.max(0, t.m_128451_("companionPetInteractions"));
        p.companionPetsProtected = Math.max(0, t.m_128451_("companionPetsProtected"));
        p.companionMealsObserved = Math.max(0, t.m_128451_("companionMealsObserved"));
        p.companionDistanceBlocks = Math.max(0L, t.m_128454_("companionDistanceBlocks"));
        p.companionFavoriteActivity = t.m_128441_("companionFavoriteActivity") ? t.m_128461_("companionFavoriteActivity") : "";
        p.companionRequest = t.m_128441_("companionRequest") ? t.m_128461_("companionRequest") : "";
        p.companionRequestProgress = Math.max(0, t.m_128451_("companionRequestProgress"));
        p.companionRequestSince = Math.max(0L, t.m_128454_("companionRequestSince"));
        p.companionHomePos = t.m_128441_("companionHomePos") ? t.m_128454_("companionHomePos") : Long.MIN_VALUE;
        p.companionHomeDimension = t.m_128441_("companionHomeDimension") ? t.m_128461_("companionHomeDimension") : "";
        p.companionKeepsake = t.m_128441_("companionKeepsake") ? t.m_128461_("companionKeepsake") : "";
        // Pet and friend lists are read as compound elements, and a key holding another type
        // leaves both of its maps empty.
        if (t.m_128425_("companionPets", 9)) loadCompanionMap(t.m_128437_("companionPets", 10), p.companionPets, p.companionPetAffinity);
        if (t.m_128425_("companionFriends", 9)) loadCompanionMap(t.m_128437_("companionFriends", 10), p.companionFriends, p.companionFriendAffinity);
        if (t.m_128425_("companionVisitedBiomes", 9)) {
            ListTag tags = t.m_128437_("companionVisitedBiomes", 8);
            // Blank strings are skipped, and the set keeps one copy of a repeated biome or region.
            for (int i = 0; i < tags.size(); i++) if (!tags.m_128778_(i).isBlank()) p.companionVisitedBiomes.add(tags.m_128778_(i));
        }
        if (t.m_128425_("companionVisitedRegions", 9)) {
            ListTag tags = t.m_128437_("companionVisitedRegions", 8);
            for (int i = 0; i < tags.size(); i++) if (!tags.m_128778_(i).isBlank()) p.companionVisitedRegions.add(tags.m_128778_(i));
        }
        // A missing stamina value starts full at the ceiling. A stored value above a lower ceiling
        // is cut down, so 300 during a separation with a ceiling of 150 loads as 150.
        int max = p.staminaMax(); p.stamina = t.m_128441_("stamina") ? Mth.m_14045_(t.m_128451_("stamina"),0,max) : max; return p;
    }
    /**
     * Walks only the names map: a null id is skipped, a null name is written as "", and a missing
     * affinity is written as 0. Affinity is bounded to 0..1000.
     */
    private static ListTag saveCompanionMap(Map<UUID,String> names, Map<UUID,Integer> affinity) {
        ListTag list = new ListTag();
        names.forEach((id, name) -> {
            if (id == null) return;
            CompoundTag e = new CompoundTag();
            e.m_128362_("id", id);
            e.m_128359_("name", name == null ? "" : name);
            e.m_128405_("affinity", Mth.m_14045_(affinity.getOrDefault(id, 0), 0, 1000));
            list.add(e);
        });
        return list;
    }
    /**
     * Entries without an id are skipped, and a repeated id overwrites the earlier entry in both
     * maps. The maps are filled in place, and load calls this on a freshly created profile whose
     * maps start empty.
     */
    private static void loadCompanionMap(ListTag list, Map<UUID,String> names, Map<UUID,Integer> affinity) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if (!e.m_128403_("id")) continue;
            UUID id = e.m_128342_("id");
            names.put(id, e.m_128461_("name"));
            affinity.put(id, Mth.m_14045_(e.m_128451_("affinity"), 0, 1000));
        }
    }
}
