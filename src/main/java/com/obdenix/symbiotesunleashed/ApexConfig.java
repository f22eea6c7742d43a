/*
 * Builds the mod's Forge config spec once, in the static initializer, and hands its values to
 * gameplay code. Per-strain tuning lives in StrainSettings records made by section(), while the
 * many advanced numbers go through defI, defL and defD into three lookup maps keyed by dotted path
 * and are read back with i, interval, l, d and f. forPlayer and forProfile pick which
 * StrainSettings apply to a host, by variant id, profile registry marks or player state marks,
 * with PREDATOR as the fallback. The range and interaction helpers then scale numbers by that
 * choice, first passing the player's live state marks to each profile registry.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;

public final class ApexConfig {
    /**
     * Assigned last in the static block by b.build(), so every value field, every strain section
     * and every ADV_* entry is defined on the builder before it.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Per-strain tuning sections, each a StrainSettings of seven config handles made by section().
     * The table name passed to section() does not always match the field name, and forProfile and
     * forPlayer decide which of these a host uses.
     */
    public static final StrainSettings GUARDIAN;
    public static final StrainSettings PREDATOR;
    public static final StrainSettings ROYAL;
    /**
     * Defined under the table cyan_apex. forProfile returns it for variantId faesaral or an
     * ApexProfileRegistry match, and forPlayer returns it when ApexState is the only mark on a
     * player without a tracked profile.
     */
    public static final StrainSettings CYAN_APEX;
    public static final StrainSettings PLASMA;
    public static final StrainSettings VIRIDIAN;
    public static final StrainSettings MAEVE;

    /**
     * A Vexren host's abilityRangeMultiplier is cut further by 0.65 in adjustedAbilityRange while
     * its stamina is low.
     */
    public static final StrainSettings VEXREN;

    public static final StrainSettings TENACITY;

    /**
     * Stored under the table rayquaza, but forProfile chooses it for variantId hyperion.
     */
    public static final StrainSettings RAYQUAZA;
    public static final StrainSettings REAPER;
    /**
     * ROOK's values live in the config table named blight, and forProfile chooses it for variantId
     * blight or a RookProfileRegistry match.
     */
    public static final StrainSettings ROOK;
    public static final StrainSettings NEXUS;
    public static final StrainSettings JUGGERNAUT;
    public static final StrainSettings BIOHAZARD;
    public static final StrainSettings NOCTYRA;
    public static final StrainSettings NYCTUS;
    public static final StrainSettings VHARAXIS;
    public static final StrainSettings VESPERA;
    /**
     * RAVOK and MIRRA are reached in forProfile only through variantId. forPlayer tests
     * MirraState, RavokState and VharaxisState before it looks at any tracked profile, so those
     * three marks outrank everything else a player carries.
     */
    public static final StrainSettings RAVOK;
    public static final StrainSettings MIRRA;

    /**
     * Rival seeking values, defined in the static block under compatibility.rivalSeeking after all
     * strain sections.
     */
    public static final ForgeConfigSpec.BooleanValue RIVAL_BOND_SEEKING_ENABLED;
    public static final ForgeConfigSpec.BooleanValue RIVAL_BOND_CHALLENGES_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PLAYER_DATA_RECOGNITION;
    /**
     * Compatibility figures are bounded 1..100, and the advantage 0..100. Forge treats a file
     * value outside a defined range as invalid and corrects it instead of passing it through.
     */
    public static final ForgeConfigSpec.IntValue RIVAL_MIN_COMPATIBILITY;
    public static final ForgeConfigSpec.IntValue RIVAL_MIN_ADVANTAGE;
    public static final ForgeConfigSpec.IntValue RIVAL_PERFECT_HOST_THRESHOLD;
    public static final ForgeConfigSpec.IntValue RIVAL_OBSERVE_TICKS;
    public static final ForgeConfigSpec.DoubleValue RIVAL_SEEK_RANGE;
    /**
     * compatibility.mermaidTridentSuppression: read by MermaidTridentSuppression, which acts only
     * while mermaidsunleashed is loaded.
     */
    public static final ForgeConfigSpec.BooleanValue MERMAID_TRIDENT_SUPPRESSION_ENABLED;
    public static final ForgeConfigSpec.IntValue MERMAID_TRIDENT_SUPPRESSION_DURATION_SECONDS;
    public static final ForgeConfigSpec.BooleanValue MERMAID_TRIDENT_SUPPRESSION_REFRESH_ON_HIT;

    /**
     * Left non-final because it is assigned inside defineAdvancedGameplay, and Java only lets a
     * static final field be assigned in a static initializer. It sits in the
     * advanced.tentacleCombat table.
     */
    public static ForgeConfigSpec.BooleanValue COMBAT_BLOCK_PLACEMENT_ENABLED;
    /**
     * Assigned in defineAdvancedGameplay like COMBAT_BLOCK_PLACEMENT_ENABLED, so not final. They
     * live in advanced.allBlack and advanced.livingArsenal and are read through these fields.
     */
    public static ForgeConfigSpec.BooleanValue ALL_BLACK_EVOLUTION_ENABLED;
    public static ForgeConfigSpec.BooleanValue ALL_BLACK_PASSIVE_WEAPONS_ENABLED;
    public static ForgeConfigSpec.DoubleValue ALL_BLACK_EVOLVED_RESISTANCE_CAP;
    public static ForgeConfigSpec.BooleanValue ARSENAL_AUTO_FOOD;
    public static ForgeConfigSpec.BooleanValue ARSENAL_AUTO_POTIONS;
    public static ForgeConfigSpec.BooleanValue ARSENAL_AUTO_TOTEM;
    public static ForgeConfigSpec.BooleanValue ARSENAL_ELYTRA;

    /**
     * Fallback table from a base SymbioteStrain to its settings, read by forProfile's last step
     * and by the Veyl branches. An EnumMap holds at most one entry per constant, and a strain with
     * no entry resolves through getOrDefault to PREDATOR.
     */
    private static final Map<SymbioteStrain, StrainSettings> BASE = new EnumMap<>(SymbioteStrain.class);
    /**
     * Advanced gameplay handles keyed by the dotted lookup path given to defI, defL or defD. The
     * three maps are separate, so a path is only found through the accessor of its own type. The
     * key does not have to match the config table the value sits in.
     */
    private static final Map<String, ForgeConfigSpec.IntValue> ADV_INT = new HashMap<>();
    private static final Map<String, ForgeConfigSpec.LongValue> ADV_LONG = new HashMap<>();
    private static final Map<String, ForgeConfigSpec.DoubleValue> ADV_DOUBLE = new HashMap<>();

    static {
        // One builder carries the whole spec. Its push and pop calls must pair up, because each
        // define lands under whatever path the pushes have built at that moment.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // compatibility is opened here for the recognition flag and the trident subsection, then
        // closed, and opened again after the strain sections for rivalSeeking. Both openings
        // address the same compatibility table.
        b.push("compatibility");
        // comment() accepts several strings, and Forge writes them as separate comment lines above
        // the key in the file.
        PLAYER_DATA_RECOGNITION = b.comment("PlayerData Remembering / Recognition: opt-in recognition of configured player usernames for special symbiote bonds and Nano Jetpack fuel perks.",
                "Default: false. When enabled, ExampleHostA and ExampleHostB receive unlimited Nano Jetpack fuel while wearing a working Jetpack module.",
                "When disabled, all users consume Nano Jetpack fuel normally and Vaelthorn's usual compatibility cap applies to everyone.")
                .define("playerDataRecognition", false);
        // Nested table compatibility.mermaidTridentSuppression holding enabled, durationSeconds
        // and refreshOnHit.
        b.push("mermaidTridentSuppression");
        MERMAID_TRIDENT_SUPPRESSION_ENABLED = b.comment("When Mermaids Unleashed is loaded, a hit from its trident forces the victim's Living Armor off for a while.").define("enabled", true);
        // SuppressionExpiry clamps the duration to 1..3600 as well.
        MERMAID_TRIDENT_SUPPRESSION_DURATION_SECONDS = b.comment("How long, in real seconds, Living Armor stays locked after a trident hit.").defineInRange("durationSeconds", 30, 1, 3600);
        // With the defaults, each new hit during a lock restarts the full 30-second duration.
        MERMAID_TRIDENT_SUPPRESSION_REFRESH_ON_HIT = b.comment("A further trident hit during a lock restarts its full duration; when false, the running lock is kept.").define("refreshOnHit", true);
        // Closing both levels returns the builder to the root, which is where the strain sections
        // must be defined.
        b.pop();
        b.pop();
        // comment() is held until the next push or define. section() pushes guardian next, so
        // these three lines become the guardian table's comment in the file.
        b.comment("Per-symbiote tuning owned directly by Symbiotes Unleashed.",
                "An override of 0 means 'use the native stage-based value'.",
                "Multipliers of 1.0 leave native behavior unchanged.");
        // After the name, the arguments are staminaOverride, damage, armor, abilityRange,
        // interactionFrequency, hungerDrain and tendrilCooldown. The three base strains default to
        // neutral: 0 keeps native stamina and every multiplier is 1.0.
        GUARDIAN = section(b, "guardian", 0, 1.0, 1.0, 1.0, 1.0, 1.00, 1.00);
        PREDATOR = section(b, "predator", 0, 1.0, 1.0, 1.0, 1.0, 1.00, 1.00);
        ROYAL = section(b, "royal", 0, 1.0, 1.0, 1.0, 1.0, 1.00, 1.00);

        // Worked reading of the defaults: 300 stamina, double damage and armor, unchanged range,
        // three times the interaction frequency, and neutral hunger drain and tendril cooldown.
        CYAN_APEX = section(b, "cyan_apex", 300, 2.00, 2.00, 1.00, 3.00, 1.00, 1.00);
        // Defaults are 200 stamina, hunger drain ×2.25 and tendril cooldown ×2.00. A tendril
        // cooldown multiplier above 1.0 makes tendril actions slower.
        PLASMA = section(b, "plasma", 200, 1.00, 1.00, 1.00, 1.00, 2.25, 2.00);
        VIRIDIAN = section(b, "viridian", 0, 1.00, 1.00, 1.00, 3.00, 1.00, 1.00);
        MAEVE = section(b, "maeve", 300, 1.00, 1.00, 1.00, 1.00, 1.00, 1.00);
        VEXREN = section(b, "vexren", 0, 1.00, 1.00, 2.00, 1.75, 1.00, 1.00);

        TENACITY = section(b, "tenacity", 250, 1.00, 1.00, 1.00, 1.00, 1.00, 1.00);
        RAYQUAZA = section(b, "rayquaza", 0, 1.00, 1.00, 1.00, 1.00, 1.00, 1.00);
        REAPER = section(b, "reaper", 0, 1.50, 1.00, 1.00, 2.00, 1.00, 1.00);
        // The ROOK field is stored under the table name blight, which is also the variantId case
        // forProfile uses for it.
        ROOK = section(b, "blight", 0, 1.00, 1.00, 1.00, 2.00, 1.00, 1.00);
        NEXUS = section(b, "nexus", 0, 1.00, 1.00, 1.00, 3.00, 1.00, 1.00);
        JUGGERNAUT = section(b, "juggernaut", 0, 1.00, 1.00, 1.00, 2.00, 2.00, 1.00);
        BIOHAZARD = section(b, "biohazard", 0, 1.00, 1.00, 1.00, 1.00, 1.00, 1.00);
        NOCTYRA = section(b, "noctyra", 0, 1.00, 1.35, 1.35, 2.50, 1.00, 1.00);
        NYCTUS = section(b, "nyctus", 0, 1.00, 1.00, 1.00, 1.50, 1.00, 1.00);
        // One of the few below-neutral defaults: interaction ×0.35, with a 650 stamina override.
        // Every default passed here must fall inside section()'s ranges, for example 0..10 for
        // interaction.
        VHARAXIS = section(b, "vharaxis", 650, 1.00, 1.20, 1.00, 0.35, 1.00, 1.00);
        VESPERA = section(b, "vespera", 300, 0.65, 1.20, 0.90, 1.20, 1.20, 1.35);
        RAVOK = section(b, "ravok", 0, 1.10, 1.00, 1.50, 2.00, 1.75, 0.80);
        // Mixes raised and lowered values: armor ×0.65, interaction ×0.45 and tendril cooldown
        // ×0.70 are under 1.0, while range ×1.25, damage ×1.30 and hunger ×2.50 are above it.
        MIRRA = section(b, "mirra", 600, 1.30, 0.65, 1.25, 0.45, 2.50, 0.70);
        // Reopens compatibility so rivalSeeking becomes a subtable of the same compatibility table
        // defined at the top.
        b.push("compatibility");
        b.push("rivalSeeking");
        RIVAL_BOND_SEEKING_ENABLED = b.comment("Allows a free symbiote with substantially higher compatibility to notice and pursue a player who is already bonded.").define("enabled", true);
        RIVAL_BOND_CHALLENGES_ENABLED = b.comment("Allows a sufficiently motivated rival to initiate the resident-vs-incoming tendril standoff. The player must still deliberately override the resident bond to switch symbiotes.").define("challengesEnabled", true);
        // By the descriptions these entries carry, with the defaults a seeker at 92 compatibility
        // against a current bond of 80 clears the minimum of 80 and the 10-point advantage (92 -
        // 80 = 12), but stays below the perfect-host threshold of 95.
        RIVAL_MIN_COMPATIBILITY = b.comment("Minimum compatibility required before a free symbiote considers an already-bonded player a desirable host.").defineInRange("minimumCompatibility", 80, 1, 100);
        RIVAL_MIN_ADVANTAGE = b.comment("Minimum compatibility advantage over the player's current symbiote before rivalry can begin.").defineInRange("minimumAdvantageOverCurrent", 10, 0, 100);
        RIVAL_PERFECT_HOST_THRESHOLD = b.comment("At or above this compatibility the seeker treats the player as a near-perfect host, remembers them for several Minecraft days, and can see through most bond masking.").defineInRange("perfectHostThreshold", 95, 1, 100);
        // The range 20..2400 ticks is 1 second to 2 minutes at 20 ticks per second.
        RIVAL_OBSERVE_TICKS = b.comment("How long a nearby rival normally studies the player/current bond before it may escalate to a challenge. 200 ticks = 10 seconds.").defineInRange("observeTicksBeforeChallenge", 200, 20, 2400);
        RIVAL_SEEK_RANGE = b.comment("Base block range at which a high-compatibility symbiote can sense an already-bonded player before bond masking is applied.").defineInRange("seekRange", 64.0D, 8.0D, 128.0D);
        b.pop();
        b.pop();
        // Adds the whole advanced table and assigns the non-final ALL_BLACK_*, ARSENAL_* and
        // COMBAT_BLOCK_PLACEMENT_ENABLED fields, so it has to run before build().
        defineAdvancedGameplay(b);
        // BASE is filled only after every section exists, so no value put into it is null.
        BASE.put(SymbioteStrain.GUARDIAN, GUARDIAN);
        BASE.put(SymbioteStrain.PREDATOR, PREDATOR);
        // Both reserved strains read PREDATOR's table and have no table of their own.
        BASE.put(SymbioteStrain.RESERVED_A, PREDATOR);
        BASE.put(SymbioteStrain.RESERVED_B, PREDATOR);
        BASE.put(SymbioteStrain.ROYAL, ROYAL);
        // Built last; the spec captures everything defined on b up to this point.
        SPEC = b.build();
    }

    /**
     * Defines every value under advanced. Each subsection is opened with push and closed with pop.
     * Entries go through defI, defL or defD so they can be read back by dotted path, and a few
     * flags are stored straight into static fields instead. The lookup path passed first need not
     * match the table: the faesaralExtras entries, for example, use faesaral.* paths.
     */
    private static void defineAdvancedGameplay(ForgeConfigSpec.Builder b) {
        // Outer table for everything in this method; its matching pop is the method's last
        // statement.
        b.push("advanced");

        // Entries here are looked up as faesaral.<key> and written to the file as
        // advanced.faesaral.<key>. Read each one with the accessor of its definition type, for
        // example i("faesaral.controlCheck") or d("faesaral.lootRange").
        b.push("faesaral");
        // Tick counts defined with defI can also be read through interval(), which turns a
        // configured 0 into 1.
        defI(b, "faesaral.autoTendrilCheck", "autoTendrilCheck", 8);
        defI(b, "faesaral.autoTendrilCooldown", "autoTendrilCooldown", 16);
        defD(b, "faesaral.autoTendrilChanceBody", "autoTendrilChanceBody", 0.90D);
        defD(b, "faesaral.autoTendrilChanceArmor", "autoTendrilChanceArmor", 0.98D);
        defD(b, "faesaral.autoTendrilRange", "autoTendrilRange", 10.0D);
        defD(b, "faesaral.autoTendrilBaseDamage", "autoTendrilBaseDamage", 8.0D);
        defI(b, "faesaral.controlCheck", "controlCheck", 40);
        defI(b, "faesaral.controlCooldownBody", "controlCooldownBody", 1800);
        defI(b, "faesaral.controlCooldownArmor", "controlCooldownArmor", 280);
        defD(b, "faesaral.controlChanceCombatBody", "controlChanceCombatBody", 0.01D);
        defD(b, "faesaral.controlChanceIdleBody", "controlChanceIdleBody", 0.0005D);
        defD(b, "faesaral.controlChanceCombatArmor", "controlChanceCombatArmor", 0.62D);
        defD(b, "faesaral.controlChanceIdleArmor", "controlChanceIdleArmor", 0.18D);
        defD(b, "faesaral.lootRange", "lootRange", 12.0D);
        defD(b, "faesaral.humanRepelRange", "humanRepelRange", 10.0D);
        defI(b, "faesaral.humanRepelCooldown", "humanRepelCooldown", 20);
        defI(b, "faesaral.armorSpeedRefreshTicks", "armorSpeedRefreshTicks", 45);
        defI(b, "faesaral.armorSpeedAmplifier", "armorSpeedAmplifier", 1);
        defI(b, "faesaral.milestoneEffectRefreshInterval", "milestoneEffectRefreshInterval", 100);
        defI(b, "faesaral.milestoneEffectDuration", "milestoneEffectDuration", 220);
        defI(b, "faesaral.milestoneResistanceAmplifier", "milestoneResistanceAmplifier", 1);
        defI(b, "faesaral.humanRepelScanInterval", "humanRepelScanInterval", 10);
        defI(b, "faesaral.groundSlamAttempts", "groundSlamAttempts", 4);
        defI(b, "faesaral.armorAutoTendrilHits", "armorAutoTendrilHits", 4);
        defI(b, "faesaral.bodyAutoTendrilHits", "bodyAutoTendrilHits", 3);
        defD(b, "faesaral.humanRepelHorizontalPush", "humanRepelHorizontalPush", 1.65D);
        defD(b, "faesaral.humanRepelVerticalPush", "humanRepelVerticalPush", 0.45D);
        defD(b, "faesaral.controlThreatRange", "controlThreatRange", 18.0D);
        defI(b, "faesaral.controlRoamRange", "controlRoamRange", 14);
        // Health ratios read by FaesaralFormState: at or below the first the beast form is forced,
        // at or above the second it ends. Defaults equal its CRITICAL/RECOVERY_HEALTH_RATIO.
        defD(b, "faesaral.beastHealthThreshold", "beastHealthThreshold", 0.25D);
        defD(b, "faesaral.beastRecoveryThreshold", "beastRecoveryThreshold", 0.50D);
        b.pop();

        b.push("biohazard");
        defD(b, "biohazard.takeoverThreshold", "takeoverThreshold", 0.30D);
        defD(b, "biohazard.releaseThreshold", "releaseThreshold", 0.50D);
        defD(b, "biohazard.psychoRange", "psychoRange", 18.0D);
        defI(b, "biohazard.meleeGap", "meleeGap", 10);
        defI(b, "biohazard.tendrilGap", "tendrilGap", 16);
        defD(b, "biohazard.tendrilDamage", "tendrilDamage", 8.0D);
        defI(b, "biohazard.regenerationRefreshTicks", "regenerationRefreshTicks", 45);
        defI(b, "biohazard.regenerationAmplifier", "regenerationAmplifier", 0);
        b.pop();

        // The largest table. It mixes tick counts (defI) with chances, ratios and distances
        // (defD). The spec bounds none of them beyond defI's 0..1,000,000 and defD's ±1,000,000,
        // so a chance such as controlChance is not held to 0..1.
        b.push("vharaxis");
        defD(b, "vharaxis.unarmedDamage", "unarmedDamage", 13.0D);
        defD(b, "vharaxis.naturalArmor", "naturalArmor", 16.0D);
        defD(b, "vharaxis.naturalToughness", "naturalToughness", 5.0D);
        defD(b, "vharaxis.moveBonus", "moveBonus", 0.20D);
        defD(b, "vharaxis.sprintExtraBonus", "sprintExtraBonus", 0.15D);
        defD(b, "vharaxis.jumpMultiplier", "jumpMultiplier", 1.50D);
        defD(b, "vharaxis.fallDamageMultiplier", "fallDamageMultiplier", 0.20D);
        defI(b, "vharaxis.regenerationInterval", "regenerationInterval", 40);
        defD(b, "vharaxis.regenerationAmount", "regenerationAmount", 1.0D);
        defD(b, "vharaxis.powerfulScanRange", "powerfulScanRange", 22.0D);
        defD(b, "vharaxis.controlRange", "controlRange", 24.0D);
        defD(b, "vharaxis.weakenedHealthRatio", "weakenedHealthRatio", 0.35D);
        defI(b, "vharaxis.lowTrustThreshold", "lowTrustThreshold", 25);
        defI(b, "vharaxis.controlCheckTicks", "controlCheckTicks", 40);
        defI(b, "vharaxis.controlDurationTicks", "controlDurationTicks", 100);
        defI(b, "vharaxis.controlCooldownTicks", "controlCooldownTicks", 600);
        defD(b, "vharaxis.controlChance", "controlChance", 0.25D);
        defI(b, "vharaxis.meleeGapTicks", "meleeGapTicks", 12);
        defI(b, "vharaxis.fleeCheckTicks", "fleeCheckTicks", 20);
        defD(b, "vharaxis.fleeDistanceIncrease", "fleeDistanceIncrease", 1.5D);
        defI(b, "vharaxis.fleeTrustLoss", "fleeTrustLoss", 1);
        defI(b, "vharaxis.fleePenaltyCooldownTicks", "fleePenaltyCooldownTicks", 200);
        defD(b, "vharaxis.criticalHealthRatio", "criticalHealthRatio", 0.20D);
        defD(b, "vharaxis.recklessDamageThreshold", "recklessDamageThreshold", 4.0D);
        defI(b, "vharaxis.recklessTrustLoss", "recklessTrustLoss", 1);
        defI(b, "vharaxis.recklessPenaltyCooldownTicks", "recklessPenaltyCooldownTicks", 200);
        defI(b, "vharaxis.starvationThreshold", "starvationThreshold", 10);
        defI(b, "vharaxis.starvationTrustLoss", "starvationTrustLoss", 1);
        defI(b, "vharaxis.starvationPenaltyCooldownTicks", "starvationPenaltyCooldownTicks", 1200);
        defI(b, "vharaxis.whisperCheckTicks", "whisperCheckTicks", 100);
        defI(b, "vharaxis.whisperCooldownTicks", "whisperCooldownTicks", 500);
        defI(b, "vharaxis.studyTicks", "studyTicks", 100);
        defI(b, "vharaxis.bossStudyTicks", "bossStudyTicks", 200);
        defD(b, "vharaxis.markStudyRange", "markStudyRange", 24.0D);
        defD(b, "vharaxis.markTrackingRange", "markTrackingRange", 48.0D);
        defD(b, "vharaxis.markSenseRange", "markSenseRange", 24.0D);
        defD(b, "vharaxis.markDamageMultiplier", "markDamageMultiplier", 1.25D);
        defD(b, "vharaxis.markMoveBonus", "markMoveBonus", 0.20D);
        defI(b, "vharaxis.noEscapeTicks", "noEscapeTicks", 200);
        defD(b, "vharaxis.bossHealthThreshold", "bossHealthThreshold", 200.0D);
        defI(b, "vharaxis.threatDamageMemoryTicks", "threatDamageMemoryTicks", 600);
        defD(b, "vharaxis.threatRecentDamageWeight", "threatRecentDamageWeight", 4.0D);
        defI(b, "vharaxis.pursuitDurationTicks", "pursuitDurationTicks", 300);
        defI(b, "vharaxis.pursuitCooldownTicks", "pursuitCooldownTicks", 900);
        defD(b, "vharaxis.pursuitSpeedBonus", "pursuitSpeedBonus", 0.45D);
        defD(b, "vharaxis.pursuitStepHeightBonus", "pursuitStepHeightBonus", 1.0D);
        defD(b, "vharaxis.pursuitClimbVertical", "pursuitClimbVertical", 0.35D);
        defD(b, "vharaxis.pursuitLeapHorizontal", "pursuitLeapHorizontal", 1.20D);
        defD(b, "vharaxis.pursuitLeapVertical", "pursuitLeapVertical", 0.55D);
        defI(b, "vharaxis.pursuitHitStamina", "pursuitHitStamina", 2);
        defD(b, "vharaxis.pursuitKillStaminaFraction", "pursuitKillStaminaFraction", 0.25D);
        defD(b, "vharaxis.pounceRange", "pounceRange", 20.0D);
        defD(b, "vharaxis.pounceVelocity", "pounceVelocity", 1.55D);
        defD(b, "vharaxis.pounceVertical", "pounceVertical", 0.45D);
        defI(b, "vharaxis.pounceWindowTicks", "pounceWindowTicks", 30);
        defI(b, "vharaxis.pounceCooldownTicks", "pounceCooldownTicks", 100);
        defD(b, "vharaxis.pounceDamage", "pounceDamage", 18.0D);
        defD(b, "vharaxis.pounceMarkedDamage", "pounceMarkedDamage", 28.0D);
        defI(b, "vharaxis.pounceSlowTicks", "pounceSlowTicks", 60);
        defI(b, "vharaxis.hemorrhageDurationTicks", "hemorrhageDurationTicks", 200);
        defI(b, "vharaxis.hemorrhageCheckTicks", "hemorrhageCheckTicks", 10);
        defD(b, "vharaxis.hemorrhageDamage", "hemorrhageDamage", 1.5D);
        defD(b, "vharaxis.hemorrhageMoveDistanceSq", "hemorrhageMoveDistanceSq", 0.01D);
        defI(b, "vharaxis.camouflageMidTicks", "camouflageMidTicks", 30);
        defI(b, "vharaxis.camouflageFullTicks", "camouflageFullTicks", 60);
        defI(b, "vharaxis.camouflageAttackLockTicks", "camouflageAttackLockTicks", 20);
        defD(b, "vharaxis.camouflageMaxHorizontalSpeedSq", "camouflageMaxHorizontalSpeedSq", 0.01D);
        defI(b, "vharaxis.camouflageBrightThreshold", "camouflageBrightThreshold", 12);
        defI(b, "vharaxis.camouflageDimThreshold", "camouflageDimThreshold", 8);
        defD(b, "vharaxis.camouflageMobDetectionRange", "camouflageMobDetectionRange", 4.0D);
        defD(b, "vharaxis.camouflageClearTargetRange", "camouflageClearTargetRange", 24.0D);
        defI(b, "vharaxis.patienceTicks", "patienceTicks", 200);
        defD(b, "vharaxis.patienceScanRange", "patienceScanRange", 32.0D);
        defI(b, "vharaxis.patienceStaminaRecovery", "patienceStaminaRecovery", 2);
        defD(b, "vharaxis.instinctHealthRatio", "instinctHealthRatio", 0.30D);
        defI(b, "vharaxis.instinctDurationTicks", "instinctDurationTicks", 160);
        defI(b, "vharaxis.instinctCooldownTicks", "instinctCooldownTicks", 3600);
        defD(b, "vharaxis.instinctRange", "instinctRange", 32.0D);
        defI(b, "vharaxis.instinctSpeedAmplifier", "instinctSpeedAmplifier", 1);
        defI(b, "vharaxis.instinctResistanceAmplifier", "instinctResistanceAmplifier", 0);
        defD(b, "vharaxis.adaptiveMaxResistance", "adaptiveMaxResistance", 0.30D);
        defD(b, "vharaxis.adaptiveResistanceStep", "adaptiveResistanceStep", 0.05D);
        defD(b, "vharaxis.executionRange", "executionRange", 16.0D);
        defD(b, "vharaxis.executionHealthRatio", "executionHealthRatio", 0.25D);
        defD(b, "vharaxis.executionBossDamage", "executionBossDamage", 30.0D);
        defI(b, "vharaxis.executionCooldownTicks", "executionCooldownTicks", 200);
        defI(b, "vharaxis.executionFrenzyTicks", "executionFrenzyTicks", 200);
        defD(b, "vharaxis.executionFrenzyCooldownMultiplier", "executionFrenzyCooldownMultiplier", 0.50D);
        defI(b, "vharaxis.executionSymbioteHungerRestore", "executionSymbioteHungerRestore", 25);
        defD(b, "vharaxis.executionStaminaFraction", "executionStaminaFraction", 0.25D);
        defI(b, "vharaxis.executionFoodRestore", "executionFoodRestore", 6);
        defD(b, "vharaxis.executionHeal", "executionHeal", 6.0D);
        defI(b, "vharaxis.huntDurationTicks", "huntDurationTicks", 400);
        defI(b, "vharaxis.huntCooldownTicks", "huntCooldownTicks", 6000);
        defD(b, "vharaxis.huntMoveBonus", "huntMoveBonus", 0.40D);
        defD(b, "vharaxis.huntDamageMultiplier", "huntDamageMultiplier", 1.30D);
        defD(b, "vharaxis.huntClimbVertical", "huntClimbVertical", 0.58D);
        defI(b, "vharaxis.huntPounceCooldownTicks", "huntPounceCooldownTicks", 10);
        defD(b, "vharaxis.huntKillHealFraction", "huntKillHealFraction", 0.40D);
        defI(b, "vharaxis.huntHeartbeatIntervalTicks", "huntHeartbeatIntervalTicks", 32);
        defI(b, "vharaxis.huntDarknessTicks", "huntDarknessTicks", 20);
        defI(b, "vharaxis.stalkingTendrilIntervalTicks", "stalkingTendrilIntervalTicks", 20);
        defI(b, "vharaxis.anchorTendrilIntervalTicks", "anchorTendrilIntervalTicks", 60);
        defD(b, "vharaxis.anchorTendrilRange", "anchorTendrilRange", 7.0D);
        b.pop();

        b.push("climbing");
        defD(b, "climbing.reach", "reach", 6.0D);
        defI(b, "climbing.searchRetryTicks", "searchRetryTicks", 2);
        defI(b, "climbing.armLifetime", "armLifetime", 1200);
        b.pop();

        // control.* entries share key names with faesaral.controlThreatRange and
        // faesaral.controlRoamRange, but they are separate entries with their own map keys.
        b.push("control");
        defI(b, "control.reassertInterval", "reassertInterval", 10);
        defD(b, "control.threatRange", "threatRange", 20.0D);
        defI(b, "control.roamRange", "roamRange", 14);
        b.pop();

        // juggernaut.autoTendrilCooldown is a different map key from faesaral.autoTendrilCooldown
        // and tenacity.autoTendrilCooldown, because the key carries the section prefix. Identical
        // short keys in different tables therefore never collide.
        b.push("juggernaut");
        defI(b, "juggernaut.heroScanInterval", "heroScanInterval", 10);
        defI(b, "juggernaut.autoTendrilCooldown", "autoTendrilCooldown", 20);
        defD(b, "juggernaut.heroRange", "heroRange", 16.0D);
        defD(b, "juggernaut.heroTendrilDamage", "heroTendrilDamage", 10.0D);
        defD(b, "juggernaut.rescueRange", "rescueRange", 20.0D);
        defI(b, "juggernaut.rescueDuration", "rescueDuration", 160);
        defI(b, "juggernaut.rescueCooldown", "rescueCooldown", 12);
        defI(b, "juggernaut.controlAttackGap", "controlAttackGap", 12);
        defD(b, "juggernaut.villagerScanRange", "villagerScanRange", 16.0D);
        defD(b, "juggernaut.villagerDangerRange", "villagerDangerRange", 6.0D);
        defI(b, "juggernaut.petScanInterval", "petScanInterval", 40);
        defI(b, "juggernaut.petCooldown", "petCooldown", 300);
        defD(b, "juggernaut.petRange", "petRange", 8.0D);
        defI(b, "juggernaut.sleepReminderCooldown", "sleepReminderCooldown", 900);
        defI(b, "juggernaut.chatterMin", "chatterMin", 700);
        defI(b, "juggernaut.chatterExtra", "chatterExtra", 700);
        defI(b, "juggernaut.soundStressGain", "soundStressGain", 14);
        defI(b, "juggernaut.soundMemory", "soundMemory", 240);
        defI(b, "juggernaut.rageStressThreshold", "rageStressThreshold", 80);
        defI(b, "juggernaut.extremeStressThreshold", "extremeStressThreshold", 95);
        defI(b, "juggernaut.rageDuration", "rageDuration", 300);
        defD(b, "juggernaut.rageRange", "rageRange", 18.0D);
        defD(b, "juggernaut.rageHostileDamage", "rageHostileDamage", 12.0D);
        defD(b, "juggernaut.ragePlayerDamage", "ragePlayerDamage", 8.0D);
        defD(b, "juggernaut.ragePassiveDamage", "ragePassiveDamage", 5.0D);
        defD(b, "juggernaut.predatorDamageMultiplier", "predatorDamageMultiplier", 1.50D);
        defD(b, "juggernaut.rivalRange", "rivalRange", 12.0D);
        defI(b, "juggernaut.rivalStressInterval", "rivalStressInterval", 100);
        defI(b, "juggernaut.babyKillBondLoss", "babyKillBondLoss", 20);
        defI(b, "juggernaut.babyKillTrustLoss", "babyKillTrustLoss", 25);
        defI(b, "juggernaut.mournDuration", "mournDuration", 600);
        defD(b, "juggernaut.mournRange", "mournRange", 24.0D);
        defI(b, "juggernaut.regenerationRefreshTicks", "regenerationRefreshTicks", 45);
        defI(b, "juggernaut.babyKillStressGain", "babyKillStressGain", 10);
        defD(b, "juggernaut.rescueThreatFallbackRange", "rescueThreatFallbackRange", 10.0D);
        defI(b, "juggernaut.blindnessTicks", "blindnessTicks", 30);
        defD(b, "juggernaut.controlMeleeRange", "controlMeleeRange", 4.0D);
        defI(b, "juggernaut.rageRecoveryStress", "rageRecoveryStress", 70);
        defD(b, "juggernaut.ragePredatorScanRange", "ragePredatorScanRange", 14.0D);
        defD(b, "juggernaut.ragePlayerScanRange", "ragePlayerScanRange", 10.0D);
        defD(b, "juggernaut.ragePassiveScanRange", "ragePassiveScanRange", 5.0D);
        defI(b, "juggernaut.rivalStressGain", "rivalStressGain", 1);
        defI(b, "juggernaut.rivalWarningStress", "rivalWarningStress", 45);
        defI(b, "juggernaut.rivalWarningCooldown", "rivalWarningCooldown", 400);
        // Defined as a double while its sibling hungerExtraMinInterval is an int, so it must be
        // read with d(). i() on this path finds nothing in ADV_INT. The plasma table repeats the
        // same pairing.
        defD(b, "juggernaut.hungerExtraBaseInterval", "hungerExtraBaseInterval", 750.0D);
        defI(b, "juggernaut.hungerExtraMinInterval", "hungerExtraMinInterval", 100);
        defI(b, "juggernaut.hungerExtraAmount", "hungerExtraAmount", 1);
        defD(b, "juggernaut.rescueHorizontalPush", "rescueHorizontalPush", 1.45D);
        defD(b, "juggernaut.rescueVerticalPush", "rescueVerticalPush", 0.35D);
        b.pop();

        b.push("maeve");
        defD(b, "maeve.resetHealth", "resetHealth", 10.0D);
        defI(b, "maeve.dangerCheck", "dangerCheck", 5);
        defD(b, "maeve.heatDamageMultiplier", "heatDamageMultiplier", 1.50D);
        defI(b, "maeve.heatHitStress", "heatHitStress", 5);
        defI(b, "maeve.heatDangerStress", "heatDangerStress", 8);
        defI(b, "maeve.normalDangerStress", "normalDangerStress", 3);
        defD(b, "maeve.threatRange", "threatRange", 18.0D);
        defD(b, "maeve.retreatDistance", "retreatDistance", 10.0D);
        defI(b, "maeve.escapeSearchRange", "escapeSearchRange", 14);
        b.pop();

        b.push("nexus");
        defI(b, "nexus.curiosityRollInterval", "curiosityRollInterval", 40);
        defI(b, "nexus.curiosityCooldown", "curiosityCooldown", 240);
        defI(b, "nexus.curiosityDuration", "curiosityDuration", 120);
        defD(b, "nexus.curiosityChance", "curiosityChance", 0.18D);
        defD(b, "nexus.curiosityRange", "curiosityRange", 14.0D);
        defD(b, "nexus.protectHealthThreshold", "protectHealthThreshold", 10.0D);
        defD(b, "nexus.protectReleaseHealth", "protectReleaseHealth", 12.0D);
        defD(b, "nexus.protectRange", "protectRange", 18.0D);
        defI(b, "nexus.protectDuration", "protectDuration", 200);
        defI(b, "nexus.protectAttackGap", "protectAttackGap", 12);
        defD(b, "nexus.sonicMultiplier", "sonicMultiplier", 1.75D);
        defD(b, "nexus.lavaMultiplier", "lavaMultiplier", 2.0D);
        defI(b, "nexus.netherStressInterval", "netherStressInterval", 100);
        defI(b, "nexus.lavaStressGain", "lavaStressGain", 8);
        defI(b, "nexus.soundStressGain", "soundStressGain", 8);
        defI(b, "nexus.netherWeaknessDuration", "netherWeaknessDuration", 60);
        defI(b, "nexus.netherWeaknessAmplifier", "netherWeaknessAmplifier", 0);
        defI(b, "nexus.netherStressGain", "netherStressGain", 1);
        defI(b, "nexus.curiosityTargetLimit", "curiosityTargetLimit", 4);
        defI(b, "nexus.roamSearchRange", "roamSearchRange", 10);
        b.pop();

        b.push("noctyra");
        defD(b, "noctyra.daySpeed", "daySpeed", 0.30D);
        defD(b, "noctyra.nightSpeed", "nightSpeed", 0.50D);
        defD(b, "noctyra.normalDamageMultiplier", "normalDamageMultiplier", 1.30D);
        defD(b, "noctyra.brightDamageMultiplier", "brightDamageMultiplier", 1.15D);
        defI(b, "noctyra.curiosityRollInterval", "curiosityRollInterval", 80);
        defI(b, "noctyra.curiosityCooldown", "curiosityCooldown", 320);
        defI(b, "noctyra.curiosityDuration", "curiosityDuration", 140);
        defD(b, "noctyra.curiosityChance", "curiosityChance", 0.60D);
        defD(b, "noctyra.curiosityRange", "curiosityRange", 18.0D);
        defD(b, "noctyra.observeDistance", "observeDistance", 3.5D);
        defD(b, "noctyra.dangerChance", "dangerChance", 0.75D);
        defI(b, "noctyra.dangerDuration", "dangerDuration", 200);
        defI(b, "noctyra.dangerRollCooldown", "dangerRollCooldown", 40);
        defD(b, "noctyra.dangerRange", "dangerRange", 20.0D);
        defD(b, "noctyra.fightTendrilRange", "fightTendrilRange", 14.0D);
        defI(b, "noctyra.fightTendrilGap", "fightTendrilGap", 16);
        defI(b, "noctyra.fightMeleeGap", "fightMeleeGap", 10);
        defD(b, "noctyra.fightTendrilDamage", "fightTendrilDamage", 9.0D);
        defD(b, "noctyra.sonicDamageMultiplier", "sonicDamageMultiplier", 1.75D);
        defI(b, "noctyra.sonicDisruption", "sonicDisruption", 100);
        defD(b, "noctyra.brightIncomingMultiplier", "brightIncomingMultiplier", 1.20D);
        defI(b, "noctyra.soundStressGain", "soundStressGain", 14);
        defD(b, "noctyra.heavyHitRatio", "heavyHitRatio", 0.12D);
        defD(b, "noctyra.heavyProjectedHealthRatio", "heavyProjectedHealthRatio", 0.45D);
        defD(b, "noctyra.fleeCriticalHealthRatio", "fleeCriticalHealthRatio", 0.25D);
        defD(b, "noctyra.fleeEnemyHealthRatio", "fleeEnemyHealthRatio", 1.60D);
        defD(b, "noctyra.fleeEnemyAttackDamage", "fleeEnemyAttackDamage", 12.0D);
        defD(b, "noctyra.swarmCheckRange", "swarmCheckRange", 10.0D);
        defI(b, "noctyra.swarmCount", "swarmCount", 4);
        defI(b, "noctyra.curiosityTargetLimit", "curiosityTargetLimit", 6);
        defD(b, "noctyra.fleeDistance", "fleeDistance", 16.0D);
        defI(b, "noctyra.lightStressInterval", "lightStressInterval", 100);
        defI(b, "noctyra.lightStressGain", "lightStressGain", 1);
        defI(b, "noctyra.overwhelmingLightLevel", "overwhelmingLightLevel", 14);
        b.pop();

        b.push("nyctus");
        defI(b, "nyctus.stressTakeover", "stressTakeover", 80);
        defI(b, "nyctus.apexStress", "apexStress", 90);
        defD(b, "nyctus.criticalHealthRatio", "criticalHealthRatio", 0.25D);
        defD(b, "nyctus.apexHealthRatio", "apexHealthRatio", 0.20D);
        defI(b, "nyctus.autoControlBase", "autoControlBase", 160);
        defI(b, "nyctus.controlCooldown", "controlCooldown", 60);
        defI(b, "nyctus.apexDuration", "apexDuration", 240);
        defI(b, "nyctus.apexCooldown", "apexCooldown", 900);
        defI(b, "nyctus.soundDisruption", "soundDisruption", 120);
        defD(b, "nyctus.threatRange", "threatRange", 22.0D);
        defD(b, "nyctus.tendrilRange", "tendrilRange", 15.0D);
        defD(b, "nyctus.tendrilDamage", "tendrilDamage", 10.0D);
        defI(b, "nyctus.tendrilGap", "tendrilGap", 14);
        defI(b, "nyctus.meleeGap", "meleeGap", 9);
        defD(b, "nyctus.soundDamageMultiplier", "soundDamageMultiplier", 2.0D);
        defI(b, "nyctus.soundStressGain", "soundStressGain", 18);
        defD(b, "nyctus.magmaLavaDamageMultiplier", "magmaLavaDamageMultiplier", 2.0D);
        defI(b, "nyctus.magmaLavaStressGain", "magmaLavaStressGain", 12);
        defI(b, "nyctus.baselineEffectRefreshTicks", "baselineEffectRefreshTicks", 45);
        defI(b, "nyctus.baselineStrengthAmplifier", "baselineStrengthAmplifier", 0);
        defI(b, "nyctus.baselineResistanceAmplifier", "baselineResistanceAmplifier", 0);
        defI(b, "nyctus.baselineSpeedAmplifier", "baselineSpeedAmplifier", 2);
        defI(b, "nyctus.apexEntryStressGain", "apexEntryStressGain", 8);
        defI(b, "nyctus.apexEffectRefreshTicks", "apexEffectRefreshTicks", 30);
        defI(b, "nyctus.apexRegenerationAmplifier", "apexRegenerationAmplifier", 2);
        defI(b, "nyctus.apexStressInterval", "apexStressInterval", 40);
        defI(b, "nyctus.apexStressGain", "apexStressGain", 2);
        defI(b, "nyctus.calmStressDecayInterval", "calmStressDecayInterval", 40);
        defI(b, "nyctus.calmStressDecayAmount", "calmStressDecayAmount", 1);
        defD(b, "nyctus.calmStressHealthRatio", "calmStressHealthRatio", 0.50D);
        defI(b, "nyctus.apexNoThreatGraceTicks", "apexNoThreatGraceTicks", 60);
        defI(b, "nyctus.roamInterval", "roamInterval", 40);
        defI(b, "nyctus.roamRange", "roamRange", 14);
        defD(b, "nyctus.fleeHealthRatio", "fleeHealthRatio", 0.12D);
        defD(b, "nyctus.surroundedRange", "surroundedRange", 9.0D);
        defI(b, "nyctus.surroundedCount", "surroundedCount", 5);
        defD(b, "nyctus.retreatDistance", "retreatDistance", 16.0D);
        defI(b, "nyctus.chatterCooldown", "chatterCooldown", 1000);
        defI(b, "nyctus.chatterRollDenominator", "chatterRollDenominator", 5);
        b.pop();

        b.push("plasma");
        defD(b, "plasma.emergencyHealth", "emergencyHealth", 6.0D);
        defD(b, "plasma.emergencyResetHealth", "emergencyResetHealth", 10.0D);
        defI(b, "plasma.baseTendrilCooldown", "baseTendrilCooldown", 25);
        defD(b, "plasma.autoAttackChance", "autoAttackChance", 0.88D);
        defD(b, "plasma.autoAttackRange", "autoAttackRange", 16.0D);
        defD(b, "plasma.autoTendrilDamage", "autoTendrilDamage", 24.0D);
        defD(b, "plasma.unarmedDamage", "unarmedDamage", 24.0D);
        defI(b, "plasma.speedRefreshTicks", "speedRefreshTicks", 45);
        defI(b, "plasma.speedAmplifier", "speedAmplifier", 1);
        defI(b, "plasma.emergencyRegenTicks", "emergencyRegenTicks", 200);
        defI(b, "plasma.emergencyRegenAmplifier", "emergencyRegenAmplifier", 2);
        defI(b, "plasma.escapeSearchRange", "escapeSearchRange", 14);
        defD(b, "plasma.emergencyThreatRange", "emergencyThreatRange", 18.0D);
        defD(b, "plasma.retreatDistance", "retreatDistance", 12.0D);
        defD(b, "plasma.hungerExtraBaseInterval", "hungerExtraBaseInterval", 750.0D);
        defI(b, "plasma.hungerExtraMinInterval", "hungerExtraMinInterval", 100);
        defI(b, "plasma.hungerExtraAmount", "hungerExtraAmount", 1);
        b.pop();

        b.push("rayquaza");
        defD(b, "rayquaza.stalkScanRange", "stalkScanRange", 28.0D);
        defD(b, "rayquaza.stalkDistance", "stalkDistance", 6.0D);
        defI(b, "rayquaza.repathInterval", "repathInterval", 5);
        b.pop();

        b.push("reaper");
        defD(b, "reaper.nightUndeadDamageMultiplier", "nightUndeadDamageMultiplier", 1.10D);
        defD(b, "reaper.nonFireSoundReduction", "nonFireSoundReduction", 0.65D);
        defD(b, "reaper.fireSoundMultiplier", "fireSoundMultiplier", 2.0D);
        defD(b, "reaper.baseSpeedBonus", "baseSpeedBonus", 0.50D);
        defD(b, "reaper.nightUndeadSpeedBonus", "nightUndeadSpeedBonus", 0.10D);
        defI(b, "reaper.controlCheck", "controlCheck", 40);
        defI(b, "reaper.rareControlCooldown", "rareControlCooldown", 2400);
        defD(b, "reaper.rareControlChance", "rareControlChance", 0.005D);
        defD(b, "reaper.controlTargetRange", "controlTargetRange", 18.0D);
        defI(b, "reaper.killUrgeCheck", "killUrgeCheck", 20);
        defI(b, "reaper.killUrgeCooldown", "killUrgeCooldown", 40);
        defD(b, "reaper.killUrgeChance", "killUrgeChance", 0.60D);
        defD(b, "reaper.killUrgeRange", "killUrgeRange", 12.0D);
        defI(b, "reaper.weaknessStressGain", "weaknessStressGain", 8);
        defD(b, "reaper.emergencyReleaseHealthRatio", "emergencyReleaseHealthRatio", 0.20D);
        defD(b, "reaper.protectiveTakeoverHealthRatio", "protectiveTakeoverHealthRatio", 0.10D);
        defI(b, "reaper.escapeSearchRange", "escapeSearchRange", 14);
        defD(b, "reaper.killUrgeDamage", "killUrgeDamage", 6.0D);
        b.pop();

        b.push("blight");
        defD(b, "blight.normalResistanceMultiplier", "normalResistanceMultiplier", 0.75D);
        defD(b, "blight.fireSoundDamageMultiplier", "fireSoundDamageMultiplier", 1.50D);
        defD(b, "blight.bareHandDamageMultiplier", "bareHandDamageMultiplier", 1.25D);
        defI(b, "blight.poisonTicks", "poisonTicks", 100);
        defI(b, "blight.poisonAmplifier", "poisonAmplifier", 0);
        defI(b, "blight.assassinRollInterval", "assassinRollInterval", 40);
        defI(b, "blight.normalAssassinCooldown", "normalAssassinCooldown", 1800);
        defI(b, "blight.stressedAssassinCooldown", "stressedAssassinCooldown", 120);
        defD(b, "blight.normalAssassinChance", "normalAssassinChance", 0.015D);
        defD(b, "blight.stressedAssassinChance", "stressedAssassinChance", 0.65D);
        defD(b, "blight.assassinRange", "assassinRange", 18.0D);
        defI(b, "blight.assassinDuration", "assassinDuration", 400);
        defI(b, "blight.neglectCheckInterval", "neglectCheckInterval", 300);
        defI(b, "blight.neglectHungerThreshold", "neglectHungerThreshold", 40);
        defI(b, "blight.hardNeglectHungerThreshold", "hardNeglectHungerThreshold", 20);
        // One of the few long entries; read it with l("blight.longUnfedTicks"), because i() and
        // d() look in other maps.
        defL(b, "blight.longUnfedTicks", "longUnfedTicks", 12000L);
        defI(b, "blight.weaknessStressGain", "weaknessStressGain", 7);
        defI(b, "blight.stressedThreshold", "stressedThreshold", 50);
        defI(b, "blight.stressedAttackGap", "stressedAttackGap", 10);
        defI(b, "blight.normalAttackGap", "normalAttackGap", 18);
        defD(b, "blight.meleeAttackRange", "meleeAttackRange", 3.5D);
        defI(b, "blight.stressKillThreshold", "stressKillThreshold", 100);
        defI(b, "blight.postKillStress", "postKillStress", 60);
        defI(b, "blight.neglectStressMinor", "neglectStressMinor", 1);
        defI(b, "blight.neglectStressMedium", "neglectStressMedium", 2);
        defI(b, "blight.neglectStressSevere", "neglectStressSevere", 3);
        b.pop();

        b.push("tenacity");
        defI(b, "tenacity.huntScanInterval", "huntScanInterval", 10);
        defD(b, "tenacity.hostileScanRange", "hostileScanRange", 24.0D);
        defD(b, "tenacity.rivalScanRange", "rivalScanRange", 20.0D);
        defD(b, "tenacity.lockedChaseRange", "lockedChaseRange", 64.0D);
        defI(b, "tenacity.missingTargetMemory", "missingTargetMemory", 1200);
        defI(b, "tenacity.autoTendrilCooldown", "autoTendrilCooldown", 20);
        defD(b, "tenacity.autoTendrilRange", "autoTendrilRange", 20.0D);
        defD(b, "tenacity.autoTendrilBaseDamage", "autoTendrilBaseDamage", 8.0D);
        defI(b, "tenacity.maxAdaptStacks", "maxAdaptStacks", 5);
        defI(b, "tenacity.normalAdaptInterval", "normalAdaptInterval", 50);
        defI(b, "tenacity.symbioteAdaptInterval", "symbioteAdaptInterval", 35);
        defD(b, "tenacity.adaptDamagePerStack", "adaptDamagePerStack", 0.06D);
        defD(b, "tenacity.adaptSpeedPerStack", "adaptSpeedPerStack", 0.035D);
        defD(b, "tenacity.adaptAttackSpeedPerStack", "adaptAttackSpeedPerStack", 0.05D);
        defI(b, "tenacity.controlCheckInterval", "controlCheckInterval", 40);
        defI(b, "tenacity.controlCooldown", "controlCooldown", 140);
        defD(b, "tenacity.faesaralControlBonus", "faesaralControlBonus", 0.10D);
        defD(b, "tenacity.criticalHealthFraction", "criticalHealthFraction", 0.25D);
        defD(b, "tenacity.criticalReleaseFraction", "criticalReleaseFraction", 0.50D);
        defI(b, "tenacity.criticalEffectDuration", "criticalEffectDuration", 60);
        defD(b, "tenacity.symbioteDamageMultiplier", "symbioteDamageMultiplier", 1.25D);
        defD(b, "tenacity.faesaralDamageMultiplier", "faesaralDamageMultiplier", 1.50D);
        defD(b, "tenacity.fireDamageMultiplier", "fireDamageMultiplier", 2.50D);
        defD(b, "tenacity.sonicDamageMultiplier", "sonicDamageMultiplier", 1.75D);
        defD(b, "tenacity.lightningDamageMultiplier", "lightningDamageMultiplier", 3.0D);
        defI(b, "tenacity.sonicDisruptTicks", "sonicDisruptTicks", 120);
        defI(b, "tenacity.lightningDisruptTicks", "lightningDisruptTicks", 160);
        defI(b, "tenacity.waterSenseLossTicks", "waterSenseLossTicks", 120);
        defI(b, "tenacity.waterExhaustionTicks", "waterExhaustionTicks", 240);
        defI(b, "tenacity.waterDamageTicks", "waterDamageTicks", 320);
        defI(b, "tenacity.baselineRefreshInterval", "baselineRefreshInterval", 20);
        defI(b, "tenacity.baselineEffectRefreshTicks", "baselineEffectRefreshTicks", 45);
        defI(b, "tenacity.nightVisionDuration", "nightVisionDuration", 240);
        defI(b, "tenacity.preyGlowDuration", "preyGlowDuration", 30);
        defI(b, "tenacity.fireStressGain", "fireStressGain", 10);
        defI(b, "tenacity.sonicStressGain", "sonicStressGain", 16);
        defI(b, "tenacity.lightningStressGain", "lightningStressGain", 25);
        defI(b, "tenacity.hostDominanceBond", "hostDominanceBond", 500);
        defI(b, "tenacity.controlBondTier1", "controlBondTier1", 100);
        defI(b, "tenacity.controlBondTier2", "controlBondTier2", 200);
        defI(b, "tenacity.controlBondTier3", "controlBondTier3", 300);
        defI(b, "tenacity.controlBondTier4", "controlBondTier4", 400);
        defD(b, "tenacity.controlChanceTier0", "controlChanceTier0", 0.80D);
        defD(b, "tenacity.controlChanceTier1", "controlChanceTier1", 0.60D);
        defD(b, "tenacity.controlChanceTier2", "controlChanceTier2", 0.40D);
        defD(b, "tenacity.controlChanceTier3", "controlChanceTier3", 0.20D);
        defD(b, "tenacity.controlChanceTier4", "controlChanceTier4", 0.08D);
        defI(b, "tenacity.escapeSearchRange", "escapeSearchRange", 18);
        defD(b, "tenacity.retreatDistance", "retreatDistance", 16.0D);
        defI(b, "tenacity.waterEffectRefreshTicks", "waterEffectRefreshTicks", 30);
        defI(b, "tenacity.waterStressInterval", "waterStressInterval", 20);
        defI(b, "tenacity.waterStressGain", "waterStressGain", 3);
        defD(b, "tenacity.waterDamage", "waterDamage", 2.0D);
        b.pop();

        b.push("vespera");
        defD(b, "vespera.localizedReduction", "localizedReduction", 0.60D);
        defD(b, "vespera.fullBodyReduction", "fullBodyReduction", 0.45D);
        defD(b, "vespera.minReduction", "minReduction", 0.12D);
        defD(b, "vespera.strainReductionShare", "strainReductionShare", 0.70D);
        defD(b, "vespera.strainPerAbsorbedDamage", "strainPerAbsorbedDamage", 3.0D);
        defD(b, "vespera.exhaustStrain", "exhaustStrain", 100.0D);
        defI(b, "vespera.exhaustDuration", "exhaustDuration", 200);
        defI(b, "vespera.guardDuration", "guardDuration", 120);
        defI(b, "vespera.evadeDuration", "evadeDuration", 60);
        defI(b, "vespera.guardMaintenanceCost", "guardMaintenanceCost", 2);
        defD(b, "vespera.energyPerAbsorbedDamage", "energyPerAbsorbedDamage", 4.0D);
        defD(b, "vespera.criticalRatio", "criticalRatio", 0.25D);
        defD(b, "vespera.dangerHitRatio", "dangerHitRatio", 0.18D);
        defD(b, "vespera.allyRange", "allyRange", 10.0D);
        defD(b, "vespera.allyReduction", "allyReduction", 0.25D);
        defI(b, "vespera.allyCost", "allyCost", 12);
        defI(b, "vespera.allyCooldown", "allyCooldown", 20);
        defD(b, "vespera.bypassStrainCap", "bypassStrainCap", 12.0D);
        defD(b, "vespera.allyStrainGain", "allyStrainGain", 8.0D);
        defI(b, "vespera.mantleGuardHoldTicks", "mantleGuardHoldTicks", 24);
        defD(b, "vespera.emergencyRetreatDistance", "emergencyRetreatDistance", 10.0D);
        defD(b, "vespera.manualRetreatDistance", "manualRetreatDistance", 8.0D);
        defI(b, "vespera.manualRoamRange", "manualRoamRange", 8);
        defI(b, "vespera.strainRecoveryCheck", "strainRecoveryCheck", 20);
        defI(b, "vespera.fastRecoveryDelay", "fastRecoveryDelay", 40);
        defD(b, "vespera.fastRecoveryAmount", "fastRecoveryAmount", 7.0D);
        defD(b, "vespera.slowRecoveryAmount", "slowRecoveryAmount", 1.0D);
        defI(b, "vespera.exhaustWeaknessDuration", "exhaustWeaknessDuration", 30);
        defI(b, "vespera.guardMaintenanceInterval", "guardMaintenanceInterval", 40);
        defI(b, "vespera.chatterCooldown", "chatterCooldown", 1100);
        defI(b, "vespera.chatterRollDenominator", "chatterRollDenominator", 6);
        b.pop();

        b.push("vexren");
        defD(b, "vexren.baseUnarmedDamage", "baseUnarmedDamage", 10.0D);
        defD(b, "vexren.predatorModeDamageMult", "predatorModeDamageMult", 1.25D);
        defD(b, "vexren.exhaustedDamageMult", "exhaustedDamageMult", 0.70D);
        defD(b, "vexren.predatorModeHealth", "predatorModeHealth", 6.0D);
        defI(b, "vexren.predatorModeTicks", "predatorModeTicks", 400);
        defI(b, "vexren.predatorModeAttackInterval", "predatorModeAttackInterval", 10);
        defD(b, "vexren.predatorModeRange", "predatorModeRange", 24.0D);
        defD(b, "vexren.predatorModeTendrilDamage", "predatorModeTendrilDamage", 12.5D);
        defI(b, "vexren.controlCheck", "controlCheck", 40);
        defI(b, "vexren.controlCooldown", "controlCooldown", 440);
        defD(b, "vexren.controlChanceStressed", "controlChanceStressed", 0.38D);
        defD(b, "vexren.controlChanceExtremeStress", "controlChanceExtremeStress", 0.68D);
        defD(b, "vexren.controlChanceDesperate", "controlChanceDesperate", 0.52D);
        defI(b, "vexren.aggressionCheck", "aggressionCheck", 30);
        defI(b, "vexren.aggressionCooldown", "aggressionCooldown", 50);
        defD(b, "vexren.impulsiveAttackChance", "impulsiveAttackChance", 0.28D);
        defD(b, "vexren.impulsiveAttackRange", "impulsiveAttackRange", 16.0D);
        defD(b, "vexren.heatWeakenedOutgoingMultiplier", "heatWeakenedOutgoingMultiplier", 0.75D);
        defD(b, "vexren.sonicDamageMultiplier", "sonicDamageMultiplier", 1.75D);
        defI(b, "vexren.sonicWeaknessTicks", "sonicWeaknessTicks", 120);
        defI(b, "vexren.sonicSlownessTicks", "sonicSlownessTicks", 80);
        defI(b, "vexren.sonicStressGain", "sonicStressGain", 12);
        defD(b, "vexren.fireDamageMultiplier", "fireDamageMultiplier", 1.50D);
        defI(b, "vexren.fireStressGain", "fireStressGain", 7);
        defD(b, "vexren.heavyHitThreshold", "heavyHitThreshold", 8.0D);
        defD(b, "vexren.heavyProjectedHealth", "heavyProjectedHealth", 10.0D);
        defI(b, "vexren.heavyStressGain", "heavyStressGain", 8);
        defI(b, "vexren.emergencyRegenTicks", "emergencyRegenTicks", 220);
        defI(b, "vexren.emergencyRegenAmplifier", "emergencyRegenAmplifier", 3);
        defI(b, "vexren.escapeSearchRange", "escapeSearchRange", 14);
        defD(b, "vexren.emotionalThreatRange", "emotionalThreatRange", 18.0D);
        defD(b, "vexren.desperateFlatHealth", "desperateFlatHealth", 8.0D);
        defD(b, "vexren.desperateHealthRatio", "desperateHealthRatio", 0.40D);
        defI(b, "vexren.stressedThreshold", "stressedThreshold", 65);
        defI(b, "vexren.extremeStressThreshold", "extremeStressThreshold", 85);
        b.pop();

        b.push("viridian");
        defD(b, "viridian.emergencyArmorHealth", "emergencyArmorHealth", 6.0D);
        defI(b, "viridian.autoTendrilCheck", "autoTendrilCheck", 10);
        defI(b, "viridian.autoTendrilCooldown", "autoTendrilCooldown", 24);
        defD(b, "viridian.autoCombatChance", "autoCombatChance", 0.50D);
        defD(b, "viridian.autoTendrilRange", "autoTendrilRange", 14.0D);
        defD(b, "viridian.autoTendrilDamage", "autoTendrilDamage", 10.0D);
        defI(b, "viridian.poisonTicks", "poisonTicks", 120);
        defI(b, "viridian.poisonAmplifier", "poisonAmplifier", 1);
        defD(b, "viridian.unarmedDamage", "unarmedDamage", 10.0D);
        b.pop();

        b.push("core");
        // Defaults to 0.90, the same 90% figure named in every strain's armorMultiplier comment.
        defD(b, "core.livingArmorReductionCap", "livingArmorReductionCap", 0.90D);
        defI(b, "core.commandPermissionLevel", "commandPermissionLevel", 2);
        // The spec allows 0..1,000,000 here, but inventorySlots() narrows what callers get to
        // 9..108.
        defI(b, "core.inventorySlots", "inventorySlots", 54);
        b.pop();

        // Written to advanced.faesaralExtras but looked up as faesaral.*, so these join the
        // faesaral paths in the maps without sharing a config table. A new key here must not reuse
        // a faesaral.* path defined above, because HashMap.put would replace the earlier entry.
        b.push("faesaralExtras");
        defD(b, "faesaral.extraHealth", "extraHealth", 20.0D);
        defI(b, "faesaral.apexMilestoneBond", "apexMilestoneBond", 500);
        defD(b, "faesaral.apexMilestoneNaturalArmor", "apexMilestoneNaturalArmor", 20.0D);
        defD(b, "faesaral.apexMilestoneFistDamage", "apexMilestoneFistDamage", 10.0D);
        defD(b, "faesaral.abilityBaseRange", "abilityBaseRange", 25.0D);
        defD(b, "faesaral.groundSlamRange", "groundSlamRange", 10.0D);
        // Long entry, read with l("faesaral.groundSlamCooldown").
        defL(b, "faesaral.groundSlamCooldown", "groundSlamCooldown", 60L);
        b.pop();

        // Looked up as biohazard.* from the biohazardExtras table, in the same way as the faesaral
        // pair above.
        b.push("biohazardExtras");
        defD(b, "biohazard.extraHealth", "extraHealth", 20.0D);
        // The negative default is accepted only because defD's lower bound is -1,000,000. defI and
        // defL both start at 0.
        defD(b, "biohazard.speedPenalty", "speedPenalty", -0.20D);
        defD(b, "biohazard.poisonedDamageMultiplier", "poisonedDamageMultiplier", 2.0D);
        b.pop();

        // Looked up as juggernaut.* although the table is juggernautExtras.
        b.push("juggernautExtras");
        defD(b, "juggernaut.naturalArmor", "naturalArmor", 24.0D);
        defD(b, "juggernaut.naturalToughness", "naturalToughness", 8.0D);
        defD(b, "juggernaut.regenUpgradeHealthRatio", "regenUpgradeHealthRatio", 0.5D);
        defD(b, "juggernaut.petHealAmount", "petHealAmount", 1.0D);
        b.pop();

        // playerDropNoDespawnTicks 18000 is 15 minutes at 20 ticks per second.
        b.push("recovery");
        defI(b, "recovery.playerDropNoDespawnTicks", "playerDropNoDespawnTicks", 18000);
        defD(b, "recovery.autoRecoveryRange", "autoRecoveryRange", 50.0D);
        defD(b, "recovery.autoBondRange", "autoBondRange", 3.75D);
        defD(b, "recovery.locatorDisplayDistance", "locatorDisplayDistance", 50.0D);
        b.pop();

        // Mixes spawn chances, local caps and base entity attributes. naturalCapCacheTicks is the
        // only long entry here and is read with l().
        b.push("wildMass");
        defI(b, "wildMass.bondTicks", "bondTicks", 140);
        defD(b, "wildMass.tentacleReach", "tentacleReach", 5.0D);
        defD(b, "wildMass.hostStandoff", "hostStandoff", 6.0D);
        defI(b, "wildMass.hostGrabTentacles", "hostGrabTentacles", 6);
        defI(b, "wildMass.negativeExorcismTotalTicks", "negativeExorcismTotalTicks", 900);
        defI(b, "wildMass.negativeExorcismEjectTick", "negativeExorcismEjectTick", 300);
        defD(b, "wildMass.negativeVillageRadius", "negativeVillageRadius", 42.0D);
        defI(b, "wildMass.naturalLocalCap", "naturalLocalCap", 4);
        defD(b, "wildMass.naturalLocalCapRadius", "naturalLocalCapRadius", 32.0D);
        defL(b, "wildMass.naturalCapCacheTicks", "naturalCapCacheTicks", 10L);
        defD(b, "wildMass.naturalSpawnChance", "naturalSpawnChance", 0.38D);
        defD(b, "wildMass.praetyrNightSpawnChance", "praetyrNightSpawnChance", 0.0021D);
        defD(b, "wildMass.vaelthornNaturalSpawnChance", "vaelthornNaturalSpawnChance", 0.0011D);
        defD(b, "wildMass.biohazardNaturalSpawnChance", "biohazardNaturalSpawnChance", 0.0011D);
        defD(b, "wildMass.negativeVillageSpawnChance", "negativeVillageSpawnChance", 0.05D);
        defD(b, "wildMass.netherrackNaturalSpawnChance", "netherrackNaturalSpawnChance", 0.05D);
        defI(b, "wildMass.netherrackLocalCap", "netherrackLocalCap", 1);
        defD(b, "wildMass.netherrackLocalCapRadius", "netherrackLocalCapRadius", 96.0D);
        defI(b, "wildMass.hybridExpanseSpawnRoll", "hybridExpanseSpawnRoll", 512);
        defD(b, "wildMass.baseMaxHealth", "baseMaxHealth", 20.0D);
        defD(b, "wildMass.baseAttackDamage", "baseAttackDamage", 8.0D);
        defD(b, "wildMass.baseMovementSpeed", "baseMovementSpeed", 0.28D);
        defD(b, "wildMass.baseFollowRange", "baseFollowRange", 18.0D);
        defD(b, "wildMass.baseKnockbackResistance", "baseKnockbackResistance", 0.25D);
        defI(b, "wildMass.initialInteractionCooldown", "initialInteractionCooldown", 60);
        defI(b, "wildMass.hostDecisionCooldown", "hostDecisionCooldown", 70);
        defD(b, "wildMass.guardianVillagerHostChance", "guardianVillagerHostChance", 1.0D);
        defD(b, "wildMass.guardianOtherHostChance", "guardianOtherHostChance", 0.5D);
        defD(b, "wildMass.predatorHostChance", "predatorHostChance", 0.5D);
        defD(b, "wildMass.royalHostChance", "royalHostChance", 0.5D);
        defD(b, "wildMass.anomaliesHostChance", "anomaliesHostChance", 1.0D);
        defD(b, "wildMass.negativeHostChance", "negativeHostChance", 1.0D);
        defD(b, "wildMass.guardianMaxHostHealth", "guardianMaxHostHealth", 20.0D);
        defD(b, "wildMass.royalMinimumHostHealth", "royalMinimumHostHealth", 20.0D);
        defD(b, "wildMass.allBlackMaxHostHealth", "allBlackMaxHostHealth", 20.0D);
        defI(b, "wildMass.sheepHostEntryTicks", "sheepHostEntryTicks", 100);
        defI(b, "wildMass.allBlackHostEntryTicks", "allBlackHostEntryTicks", 100);
        // The minimum and maximum host entry seconds are independent entries, and the spec does
        // not keep the minimum at or below the maximum.
        defI(b, "wildMass.minimumHostEntrySeconds", "minimumHostEntrySeconds", 10);
        defI(b, "wildMass.maximumHostEntrySeconds", "maximumHostEntrySeconds", 30);
        defD(b, "wildMass.minimumHostPhysicalSize", "minimumHostPhysicalSize", 0.60D);
        defD(b, "wildMass.hostPhysicalSizeSpan", "hostPhysicalSizeSpan", 1.80D);
        b.pop();

        // observationSampleTicks and incubationTicks both default to 6000, which is five minutes
        // at 20 ticks per second.
        b.push("machines");
        defI(b, "machines.observationSampleTicks", "observationSampleTicks", 6000);
        defI(b, "machines.incubationTicks", "incubationTicks", 6000);
        defD(b, "machines.containmentRadius", "containmentRadius", 10.5D);
        defD(b, "machines.containmentSearchRadius", "containmentSearchRadius", 13.0D);
        defI(b, "machines.containmentTickInterval", "containmentTickInterval", 5);
        defD(b, "machines.transferRadius", "transferRadius", 4.0D);
        defD(b, "machines.transferSpawnOffset", "transferSpawnOffset", 6.0D);
        defD(b, "machines.sonicDisruptorRadius", "sonicDisruptorRadius", 12.0D);
        defI(b, "machines.sonicDisruptorTicks", "sonicDisruptorTicks", 160);
        b.pop();

        b.push("vials");
        // Long entry, read with l("vials.breakoutCheckInterval"). The four pressure chances below
        // are doubles.
        defL(b, "vials.breakoutCheckInterval", "breakoutCheckInterval", 6000L);
        defD(b, "vials.reinforcedHighPressureChance", "reinforcedHighPressureChance", 0.15D);
        defD(b, "vials.reinforcedLowPressureChance", "reinforcedLowPressureChance", 0.05D);
        defD(b, "vials.standardHighPressureChance", "standardHighPressureChance", 0.50D);
        defD(b, "vials.standardLowPressureChance", "standardLowPressureChance", 0.25D);
        b.pop();

        b.push("biohazardWater");
        defI(b, "biohazardWater.radius", "radius", 50);
        defI(b, "biohazardWater.maxConvertedBlocks", "maxConvertedBlocks", 6000);
        defI(b, "biohazardWater.workPerTick", "workPerTick", 8);
        // Stored already squared: 144.0 corresponds to a distance of 12 blocks.
        defD(b, "biohazardWater.mergeDistanceSquared", "mergeDistanceSquared", 144.0D);
        defI(b, "biohazardWater.branchRandomBound", "branchRandomBound", 3);
        defI(b, "biohazardWater.verticalBranchRandomBound", "verticalBranchRandomBound", 3);
        defI(b, "biohazardWater.skipChanceBound", "skipChanceBound", 5);
        defI(b, "biohazardWater.idleExpiryTicks", "idleExpiryTicks", 80);
        b.pop();

        b.push("luxumbra");
        defD(b, "luxumbra.coldTemperatureThreshold", "coldTemperatureThreshold", 0.25D);
        defI(b, "luxumbra.frozenTicksThreshold", "frozenTicksThreshold", 40);
        defI(b, "luxumbra.coldEffectDurationTicks", "coldEffectDurationTicks", 50);
        defI(b, "luxumbra.coldStaminaDrainTicks", "coldStaminaDrainTicks", 40);
        defI(b, "luxumbra.coldStaminaDrain", "coldStaminaDrain", 2);
        defI(b, "luxumbra.uruWarmStaminaDrain", "uruWarmStaminaDrain", 1);
        defI(b, "luxumbra.coldUtilityCheckTicks", "coldUtilityCheckTicks", 20);
        defI(b, "luxumbra.plantGrowthTicks", "plantGrowthTicks", 100);
        defI(b, "luxumbra.needsProcessTicks", "needsProcessTicks", 200);
        defI(b, "luxumbra.uruScanCacheTicks", "uruScanCacheTicks", 20);
        defI(b, "luxumbra.uruHorizontalRange", "uruHorizontalRange", 4);
        defI(b, "luxumbra.uruVerticalRange", "uruVerticalRange", 2);
        defI(b, "luxumbra.noSunDays", "noSunDays", 2);
        defI(b, "luxumbra.noNightDays", "noNightDays", 2);
        defI(b, "luxumbra.noKillDays", "noKillDays", 3);
        defI(b, "luxumbra.noMeatDays", "noMeatDays", 2);
        defI(b, "luxumbra.noSugarDays", "noSugarDays", 2);
        defI(b, "luxumbra.maxDeprivationStress", "maxDeprivationStress", 8);
        defI(b, "luxumbra.maxDeprivationHungerDrain", "maxDeprivationHungerDrain", 3);
        defI(b, "luxumbra.deprivationSlowTicks", "deprivationSlowTicks", 220);
        defI(b, "luxumbra.deprivationTrustThreshold", "deprivationTrustThreshold", 55);
        defD(b, "luxumbra.deprivationPainChance", "deprivationPainChance", 0.18D);
        defD(b, "luxumbra.deprivationPainDamage", "deprivationPainDamage", 1.0D);
        defD(b, "luxumbra.possessiveRange", "possessiveRange", 40.0D);
        defI(b, "luxumbra.possessiveStressTrustThreshold", "possessiveStressTrustThreshold", 60);
        defI(b, "luxumbra.possessiveLowTrustStress", "possessiveLowTrustStress", 4);
        defI(b, "luxumbra.possessiveHighTrustStress", "possessiveHighTrustStress", 1);
        defI(b, "luxumbra.possessiveControlTrustThreshold", "possessiveControlTrustThreshold", 55);
        defD(b, "luxumbra.possessiveControlChance", "possessiveControlChance", 0.28D);
        defD(b, "luxumbra.possessiveRetreatDistance", "possessiveRetreatDistance", 14.0D);
        defI(b, "luxumbra.affectionCheckTicks", "affectionCheckTicks", 1200);
        defD(b, "luxumbra.affectionRange", "affectionRange", 8.0D);
        defD(b, "luxumbra.unwillingLeashRange", "unwillingLeashRange", 10.0D);
        defI(b, "luxumbra.taxWarningTicks", "taxWarningTicks", 600);
        defI(b, "luxumbra.taxTrustThreshold", "taxTrustThreshold", 55);
        defI(b, "luxumbra.killHungerGain", "killHungerGain", 18);
        defI(b, "luxumbra.killStressReduction", "killStressReduction", 8);
        defI(b, "luxumbra.sugarStressReduction", "sugarStressReduction", 18);
        defI(b, "luxumbra.sugarTrustGain", "sugarTrustGain", 2);
        defD(b, "luxumbra.fireDamageMultiplier", "fireDamageMultiplier", 0.35D);
        defD(b, "luxumbra.waterExplosionDamageMultiplier", "waterExplosionDamageMultiplier", 0.35D);
        defD(b, "luxumbra.sonicDamageMultiplier", "sonicDamageMultiplier", 2.75D);
        defI(b, "luxumbra.disruptedTicks", "disruptedTicks", 200);
        defI(b, "luxumbra.sonicStress", "sonicStress", 28);
        defD(b, "luxumbra.emergencyMinHealth", "emergencyMinHealth", 3.0D);
        defD(b, "luxumbra.emergencyHealthRatio", "emergencyHealthRatio", 0.18D);
        defD(b, "luxumbra.emergencyRetreatDistance", "emergencyRetreatDistance", 16.0D);
        defI(b, "luxumbra.blackoutStamina", "blackoutStamina", 80);
        defI(b, "luxumbra.blackoutCooldownTicks", "blackoutCooldownTicks", 800);
        defI(b, "luxumbra.blackoutDurationTicks", "blackoutDurationTicks", 200);
        defD(b, "luxumbra.blackoutRange", "blackoutRange", 15.0D);
        defI(b, "luxumbra.blackoutDarknessTicks", "blackoutDarknessTicks", 200);
        defI(b, "luxumbra.blackoutBlindnessTicks", "blackoutBlindnessTicks", 55);
        defI(b, "luxumbra.blackoutHungerCost", "blackoutHungerCost", 5);
        defI(b, "luxumbra.searStamina", "searStamina", 26);
        defD(b, "luxumbra.searMinHealth", "searMinHealth", 4.0D);
        defD(b, "luxumbra.searDamage", "searDamage", 2.0D);
        defI(b, "luxumbra.searRegenTicks", "searRegenTicks", 80);
        defI(b, "luxumbra.searCooldownTicks", "searCooldownTicks", 600);
        defI(b, "luxumbra.searStressReduction", "searStressReduction", 20);
        defI(b, "luxumbra.hardLightProjectileStamina", "hardLightProjectileStamina", 12);
        defD(b, "luxumbra.hardLightProjectileDamage", "hardLightProjectileDamage", 7.0D);
        defD(b, "luxumbra.hardLightProjectileRange", "hardLightProjectileRange", 24.0D);
        defD(b, "luxumbra.hardLightProjectileSpeed", "hardLightProjectileSpeed", 1.65D);
        defI(b, "luxumbra.hardLightProjectileBurnSeconds", "hardLightProjectileBurnSeconds", 4);
        defD(b, "luxumbra.hardLightHeatBonusDamage", "hardLightHeatBonusDamage", 4.0D);
        defI(b, "luxumbra.hardLightProjectileCooldownTicks", "hardLightProjectileCooldownTicks", 10);
        defI(b, "luxumbra.hardLightBladeStamina", "hardLightBladeStamina", 24);
        defI(b, "luxumbra.hardLightBladeDurationTicks", "hardLightBladeDurationTicks", 600);
        defI(b, "luxumbra.hardLightBladeCooldownTicks", "hardLightBladeCooldownTicks", 30);
        defI(b, "luxumbra.lanceVolleyStamina", "lanceVolleyStamina", 24);
        defD(b, "luxumbra.lanceProjectileDamage", "lanceProjectileDamage", 6.0D);
        defD(b, "luxumbra.lanceProjectileRange", "lanceProjectileRange", 32.0D);
        defD(b, "luxumbra.lanceProjectileSpeed", "lanceProjectileSpeed", 2.25D);
        defI(b, "luxumbra.uruHarvestStamina", "uruHarvestStamina", 18);
        defD(b, "luxumbra.uruHarvestDamage", "uruHarvestDamage", 1.0D);
        defI(b, "luxumbra.uruHarvestCooldownTicks", "uruHarvestCooldownTicks", 100);
        b.pop();

        b.push("praetyr");
        defD(b, "praetyr.senseRange", "senseRange", 20.0D);
        // The two ambush tick entries are longs and must be read with l(); the remaining praetyr
        // values are ints or doubles.
        defL(b, "praetyr.ambushWindowTicks", "ambushWindowTicks", 200L);
        defL(b, "praetyr.ambushCooldownTicks", "ambushCooldownTicks", 900L);
        defD(b, "praetyr.speedMultiplier", "speedMultiplier", 0.0D);
        defI(b, "praetyr.dayRegenRefreshTicks", "dayRegenRefreshTicks", 20);
        defI(b, "praetyr.dayRegenDurationTicks", "dayRegenDurationTicks", 30);
        defI(b, "praetyr.dayRegenAmplifier", "dayRegenAmplifier", 1);
        defI(b, "praetyr.camouflageStaminaCheckTicks", "camouflageStaminaCheckTicks", 10);
        defI(b, "praetyr.camouflageStaminaDrain", "camouflageStaminaDrain", 1);
        defI(b, "praetyr.camouflageMinimumStamina", "camouflageMinimumStamina", 20);
        defI(b, "praetyr.senseMessageCooldownTicks", "senseMessageCooldownTicks", 80);
        defI(b, "praetyr.ruinedHuntDebuffTicks", "ruinedHuntDebuffTicks", 160);
        defD(b, "praetyr.fireDamageMultiplier", "fireDamageMultiplier", 2.0D);
        defD(b, "praetyr.dayUnarmedDamage", "dayUnarmedDamage", 5.0D);
        defD(b, "praetyr.nightUnarmedDamage", "nightUnarmedDamage", 5.0D);
        defI(b, "praetyr.ambushDebuffTicks", "ambushDebuffTicks", 200);
        defD(b, "praetyr.passiveTendrilDamage", "passiveTendrilDamage", 4.0D);
        defD(b, "praetyr.passiveAttackRange", "passiveAttackRange", 7.0D);
        defD(b, "praetyr.playerAbilityRange", "playerAbilityRange", 12.0D);
        defI(b, "praetyr.tendrilCount", "tendrilCount", 6);
        defD(b, "praetyr.maxHealth", "maxHealth", 34.0D);
        b.pop();

        b.push("veyl");
        defI(b, "veyl.lateBondThreshold", "lateBondThreshold", 400);
        defD(b, "veyl.authorityRange", "authorityRange", 14.0D);
        defI(b, "veyl.punishmentDurationTicks", "punishmentDurationTicks", 300);
        defI(b, "veyl.punishmentPulseTicks", "punishmentPulseTicks", 20);
        defI(b, "veyl.ignoredDemandStress", "ignoredDemandStress", 25);
        defD(b, "veyl.maxWillResistance", "maxWillResistance", 0.75D);
        defD(b, "veyl.trustResistanceWeight", "trustResistanceWeight", 0.42D);
        defD(b, "veyl.bondResistanceWeight", "bondResistanceWeight", 0.33D);
        defD(b, "veyl.punishmentDamage", "punishmentDamage", 2.0D);
        defI(b, "veyl.punishmentWeaknessTicks", "punishmentWeaknessTicks", 45);
        defD(b, "veyl.fireDamageMultiplier", "fireDamageMultiplier", 1.75D);
        defD(b, "veyl.sonicDamageMultiplier", "sonicDamageMultiplier", 2.25D);
        defI(b, "veyl.sonicSeparationTicks", "sonicSeparationTicks", 160);
        defD(b, "veyl.authorityStationDistance", "authorityStationDistance", 5.0D);
        defI(b, "veyl.authorityFeedbackCooldownTicks", "authorityFeedbackCooldownTicks", 160);
        b.pop();

        b.push("kiko");
        defI(b, "kiko.trackInterval", "trackInterval", 10);
        defI(b, "kiko.fireCheckInterval", "fireCheckInterval", 10);
        defD(b, "kiko.kikiTrackingRange", "kikiTrackingRange", 32.0D);
        defI(b, "kiko.kikiTrackingDuration", "kikiTrackingDuration", 600);
        defD(b, "kiko.kikoUnarmedDamage", "kikoUnarmedDamage", 10.0D);
        defI(b, "kiko.trackDuration", "trackDuration", 30);
        b.pop();

        b.push("virelle");
        defD(b, "virelle.senseRange", "senseRange", 50.0D);
        defD(b, "virelle.physicalResistanceMultiplier", "physicalResistanceMultiplier", 0.80D);
        defD(b, "virelle.fireDamageMultiplier", "fireDamageMultiplier", 2.25D);
        defI(b, "virelle.passiveRefreshTicks", "passiveRefreshTicks", 20);
        defI(b, "virelle.movementSpeedDurationTicks", "movementSpeedDurationTicks", 45);
        defI(b, "virelle.movementSpeedAmplifier", "movementSpeedAmplifier", 0);
        defI(b, "virelle.nightVisionDurationTicks", "nightVisionDurationTicks", 260);
        defI(b, "virelle.equipmentCheckTicks", "equipmentCheckTicks", 5);
        defI(b, "virelle.threatScanTicks", "threatScanTicks", 10);
        defI(b, "virelle.staminaRecoveryTicks", "staminaRecoveryTicks", 20);
        defI(b, "virelle.staminaRecoveryAmount", "staminaRecoveryAmount", 2);
        defI(b, "virelle.threatGlowTicks", "threatGlowTicks", 25);
        defI(b, "virelle.warningCooldownTicks", "warningCooldownTicks", 100);
        defI(b, "virelle.fireStress", "fireStress", 16);
        defI(b, "virelle.protectiveControlCooldownTicks", "protectiveControlCooldownTicks", 200);
        defD(b, "virelle.protectiveBaseChance", "protectiveBaseChance", 0.48D);
        defD(b, "virelle.protectiveMinChance", "protectiveMinChance", 0.10D);
        defD(b, "virelle.protectiveBondReduction", "protectiveBondReduction", 0.22D);
        defD(b, "virelle.protectiveTrustReduction", "protectiveTrustReduction", 0.16D);
        defD(b, "virelle.protectiveHealthyThreshold", "protectiveHealthyThreshold", 0.55D);
        defD(b, "virelle.protectiveHealthyChanceMultiplier", "protectiveHealthyChanceMultiplier", 0.55D);
        defD(b, "virelle.protectiveRetreatDistance", "protectiveRetreatDistance", 5.0D);
        defI(b, "virelle.cultivationRadius", "cultivationRadius", 5);
        defI(b, "virelle.cultivationMaxTargets", "cultivationMaxTargets", 6);
        defI(b, "virelle.cultivationCooldownTicks", "cultivationCooldownTicks", 100);
        defI(b, "virelle.cultivationStaminaCost", "cultivationStaminaCost", 6);
        defD(b, "virelle.fishingRange", "fishingRange", 12.0D);
        defI(b, "virelle.fishingDurationTicks", "fishingDurationTicks", 100);
        defI(b, "virelle.fishingCooldownTicks", "fishingCooldownTicks", 60);
        defI(b, "virelle.fishingStaminaCost", "fishingStaminaCost", 4);
        b.pop();

        // allBlack mixes map-backed entries with three typed fields defined inline, and those
        // fields are read directly, not through i() or d().
        b.push("allBlack");
        defI(b, "allBlack.raidRequired", "raidRequired", 7);
        defI(b, "allBlack.raidNegativesRequired", "raidNegativesRequired", 3);
        defI(b, "allBlack.raidFormRadius", "raidFormRadius", 32);
        defD(b, "allBlack.raidLatchRange", "raidLatchRange", 6.5D);
        defI(b, "allBlack.raidExecutionTicks", "raidExecutionTicks", 80);
        defI(b, "allBlack.corruptionTicks", "corruptionTicks", 700);
        defI(b, "allBlack.negativeConsumeTicks", "negativeConsumeTicks", 50);
        defD(b, "allBlack.extraHealth", "extraHealth", 80.0D);
        defD(b, "allBlack.extraAttackDamage", "extraAttackDamage", 47.0D);
        defD(b, "allBlack.extraArmor", "extraArmor", 24.0D);
        defD(b, "allBlack.knockbackResistance", "knockbackResistance", 0.75D);
        defD(b, "allBlack.speedBonus", "speedBonus", 0.05D);
        defD(b, "allBlack.fireDamageMultiplier", "fireDamageMultiplier", 0.22D);
        defD(b, "allBlack.otherDamageMultiplier", "otherDamageMultiplier", 0.62D);
        defD(b, "allBlack.dominionDamagePerPoint", "dominionDamagePerPoint", 0.12D);
        defI(b, "allBlack.highDominionRegenThreshold", "highDominionRegenThreshold", 75);
        defI(b, "allBlack.highDominionRegenGap", "highDominionRegenGap", 20);
        defI(b, "allBlack.normalRegenGap", "normalRegenGap", 35);
        defD(b, "allBlack.baseRegenAmount", "baseRegenAmount", 1.5D);
        defI(b, "allBlack.maxFollowers", "maxFollowers", 3);
        ALL_BLACK_EVOLUTION_ENABLED = b.comment("All-Black hosts learn from combat and darkness, gaining evolved tiers, resistances and evolved actions.").define("evolutionEnabled", true);
        ALL_BLACK_PASSIVE_WEAPONS_ENABLED = b.comment("While the armor is active, evolved passive tendrils periodically strike one nearby hostile.").define("passiveWeaponsEnabled", true);
        // AllBlackEvolutionProgress.resistance clamps the cap to 0..0.80 again.
        ALL_BLACK_EVOLVED_RESISTANCE_CAP = b.comment("Largest fraction of damage an evolved resistance can remove.").defineInRange("evolvedResistanceCap", 0.50D, 0.0D, 0.80D);
        b.pop();

        // Each arsenal flag is a plain define() with no range, and all four default to true.
        b.push("livingArsenal");
        ARSENAL_AUTO_FOOD = b.comment("The symbiote feeds its host from the arsenal's food slot when hunger runs low.").define("autoFood", true);
        ARSENAL_AUTO_POTIONS = b.comment("The symbiote drinks a purely beneficial potion from the arsenal's potion slot when it is needed.").define("autoPotions", true);
        ARSENAL_AUTO_TOTEM = b.comment("A totem in the arsenal's totem slot saves the host from death.").define("autoTotem", true);
        ARSENAL_ELYTRA = b.comment("The symbiote swaps in the arsenal's elytra for gliding and gives air boosts.").define("elytra", true);
        b.pop();

        b.push("helper");
        defD(b, "helper.range", "range", 6.0D);
        // The only long in the helper table; read it with l("helper.primaryRotationTicks").
        defL(b, "helper.primaryRotationTicks", "primaryRotationTicks", 1200L);
        defD(b, "helper.itemPickupRange", "itemPickupRange", 8.0D);
        defD(b, "helper.experiencePickupRange", "experiencePickupRange", 8.0D);
        defI(b, "helper.threatCheckTicks", "threatCheckTicks", 20);
        defI(b, "helper.doorCheckTicks", "doorCheckTicks", 10);
        defI(b, "helper.farmCheckTicks", "farmCheckTicks", 40);
        defD(b, "helper.farmRange", "farmRange", 8.0D);
        b.pop();
        // Opens with the combat-placement flag stored in a field, followed by the map-backed lash,
        // choke, throw and launch values.
        b.push("tentacleCombat");
        COMBAT_BLOCK_PLACEMENT_ENABLED = b.comment("Allows autonomous symbiote combat behaviors to place temporary blocks such as barricades, cages, pillars, cobwebs, escape-route blocks, and emergency water.",
                "Set to false to disable all of those combat placements. Anvil executions remain enabled and are not affected by this setting.")
                .define("combatBlockPlacementEnabled", true);
        defD(b, "tentacleCombat.lashRange", "lashRange", 12.0D);
        defD(b, "tentacleCombat.lashDamage", "lashDamage", 4.0D);
        defD(b, "tentacleCombat.lashMaxDistance", "lashMaxDistance", 25.0D);
        defD(b, "tentacleCombat.finisherRange", "finisherRange", 12.0D);
        defD(b, "tentacleCombat.manualEatDamageCap", "manualEatDamageCap", 10.0D);
        defI(b, "tentacleCombat.chokeTicks", "chokeTicks", 48);
        defD(b, "tentacleCombat.chokeDamage", "chokeDamage", 2.0D);
        defD(b, "tentacleCombat.throwHorizontal", "throwHorizontal", 0.42D);
        defD(b, "tentacleCombat.throwVertical", "throwVertical", 3.65D);
        defI(b, "tentacleCombat.launchCooldownTicks", "launchCooldownTicks", 24);
        defD(b, "tentacleCombat.launchHorizontal", "launchHorizontal", 3.0D);
        defD(b, "tentacleCombat.launchVertical", "launchVertical", 0.82D);
        defD(b, "tentacleCombat.launchStraightUpVertical", "launchStraightUpVertical", 1.65D);
        defI(b, "tentacleCombat.launchFallSafetyTicks", "launchFallSafetyTicks", 220);
        b.pop();
        // Table mantleCombat with the lookup prefix mantle.*, so reads look like
        // d("mantle.attachedDamage").
        b.push("mantleCombat");
        defD(b, "mantle.attachedDamage", "attachedDamage", 3.2D);
        defD(b, "mantle.integratedDamage", "integratedDamage", 1.75D);
        defD(b, "mantle.cooperativeDamage", "cooperativeDamage", 1.0D);
        defD(b, "mantle.dominantDamage", "dominantDamage", 0.5D);
        defD(b, "mantle.strainIntensityDamage", "strainIntensityDamage", 2.0D);
        defD(b, "mantle.refreshSearchRange", "refreshSearchRange", 32.0D);
        defI(b, "mantle.commandRedeployHoldTicks", "commandRedeployHoldTicks", 200);
        defD(b, "mantle.autonomyRange", "autonomyRange", 10.0D);
        defI(b, "mantle.autonomyCooldown", "autonomyCooldown", 16);
        defI(b, "mantle.attackReachTicks", "attackReachTicks", 3);
        defI(b, "mantle.retractTicks", "retractTicks", 8);
        b.pop();
        // Values under advanced.tacz, read by tacz.* paths.
        b.push("tacz");

        defD(b, "tacz.gunDamageMultiplier", "gunDamageMultiplier", 0.10D);
        defD(b, "tacz.hostRetaliationDamage", "hostRetaliationDamage", 2.0D);
        defI(b, "tacz.stressPerShot", "stressPerShot", 10);
        defI(b, "tacz.trustLossPerShot", "trustLossPerShot", 3);
        defI(b, "tacz.shotsBeforeAbandoningHost", "shotsBeforeAbandoningHost", 5);
        defI(b, "tacz.shotWindowTicks", "shotWindowTicks", 200);
        defD(b, "tacz.hunterArmorSymbioteDamageMultiplier", "hunterArmorSymbioteDamageMultiplier", 0.25D);
        b.pop();
        // Closes advanced. Each push in this method has a matching pop, so the builder returns to
        // the root before the static block continues with BASE and build().
        b.pop();
    }

    /**
     * Registers an int at the current builder path with range 0..1,000,000 and a shared comment,
     * then stores the handle in ADV_INT under path. A second call with the same path replaces the
     * earlier map entry. The first value stays in the spec but can no longer be reached through
     * i().
     */
    private static void defI(ForgeConfigSpec.Builder b, String path, String key, int value) {
        ADV_INT.put(path, b.comment("Symbiotes Unleashed gameplay value. Default preserves current behavior.").defineInRange(key, value, 0, 1_000_000));
    }

    /**
     * Long counterpart with range 0..1,000,000,000; it stores the handle in ADV_LONG, which is
     * read with l().
     */
    private static void defL(ForgeConfigSpec.Builder b, String path, String key, long value) {
        ADV_LONG.put(path, b.comment("Symbiotes Unleashed gameplay value in ticks/units.").defineInRange(key, value, 0L, 1_000_000_000L));
    }

    /**
     * Double counterpart. Unlike the int and long forms its range is symmetric,
     * -1,000,000..1,000,000, which is what makes negative defaults such as biohazard.speedPenalty
     * valid. Ratios and chances get no 0..1 bound here.
     */
    private static void defD(ForgeConfigSpec.Builder b, String path, String key, double value) {
        ADV_DOUBLE.put(path, b.comment("Symbiotes Unleashed gameplay value. Chances/ratios use decimal form where applicable.").defineInRange(key, value, -1_000_000.0D, 1_000_000.0D));
    }

    /**
     * Returns the current int for a path registered with defI. An unknown path, or one registered
     * as a long or double, makes ADV_INT.get return null, and the call then throws
     * NullPointerException. l() and d() behave the same way with their own maps.
     */
    public static int i(String path) {
        return ADV_INT.get(path).get();
    }
    /**
     * Same lookup as i(), but never below 1: a configured 0 reads as 1, while 40 stays 40.
     */
    public static int interval(String path) { return Math.max(1, i(path)); }
    /**
     * Reads ADV_LONG; only paths registered through defL resolve.
     */
    public static long l(String path) {
        return ADV_LONG.get(path).get();
    }
    /**
     * Reads ADV_DOUBLE; only defD paths resolve, and the result may be negative.
     */
    public static double d(String path) {
        return ADV_DOUBLE.get(path).get();
    }
    /**
     * Narrows the double to float, so precision beyond float is dropped.
     */
    public static float f(String path) { return (float) d(path); }

    /**
     * Clamps core.inventorySlots to 9..108 whatever the wider spec range allows: 0 gives 9, the
     * default 54 stays 54, and 200 gives 108.
     */
    public static int inventorySlots() {
        return Math.max(9, Math.min(108, i("core.inventorySlots")));
    }

    /**
     * Private constructor; the class holds only static state and helpers.
     */
    private ApexConfig() {}

    /**
     * Pushes one strain table, defines its seven values with their own ranges, pops, and wraps the
     * handles in a StrainSettings. Because the push and pop are symmetric, the caller's builder
     * path is unchanged afterwards, so calls can follow one another at the same level.
     */
    private static StrainSettings section(ForgeConfigSpec.Builder b, String name,
                                          int staminaOverride, double damageMultiplier, double armorMultiplier,
                                          double abilityRangeMultiplier, double interactionFrequencyMultiplier,
                                          double hungerDrainMultiplier, double tendrilCooldownMultiplier) {
        b.push(name);
        // Range 0..10000. 0 is the marker for the native stage-based maximum, so a value of 0
        // cannot mean zero stamina.
        ForgeConfigSpec.IntValue stamina = b.comment("Maximum general symbiote stamina. 0 keeps the native stage-based maximum.")
                .defineInRange("staminaOverride", staminaOverride, 0, 10000);
        ForgeConfigSpec.DoubleValue damage = b.comment("Multiplier applied to the native outgoing player damage calculation.")
                .defineInRange("damageMultiplier", damageMultiplier, 0.0D, 20.0D);
        // Accepts up to ×10, but the text it writes says final reduction stays capped at 90%,
        // matching core.livingArmorReductionCap's default.
        ForgeConfigSpec.DoubleValue armor = b.comment("Multiplier for living-armor damage reduction. Final DR is still capped at 90% by the standalone armor system.")
                .defineInRange("armorMultiplier", armorMultiplier, 0.0D, 10.0D);
        // The lower bound of 0.1 keeps the range multiplier positive. adjustedMeasuredDistance
        // divides by the ratio this produces and also floors that ratio at 0.1.
        ForgeConfigSpec.DoubleValue range = b.comment("Multiplier for supported player ability targeting/reach distances.")
                .defineInRange("abilityRangeMultiplier", abilityRangeMultiplier, 0.1D, 10.0D);
        // Interaction may be 0, unlike range and tendril cooldown, whose minimum is 0.1.
        ForgeConfigSpec.DoubleValue interaction = b.comment("Multiplier for passive curiosity/fidget/chest/freelance world interactions.")
                .defineInRange("interactionFrequencyMultiplier", interactionFrequencyMultiplier, 0.0D, 10.0D);
        // The minimum of 0.05 means hunger drain cannot be configured to zero.
        ForgeConfigSpec.DoubleValue hunger = b.comment("Multiplier applied to the native strain family's normal hunger drain.")
                .defineInRange("hungerDrainMultiplier", hungerDrainMultiplier, 0.05D, 20.0D);
        ForgeConfigSpec.DoubleValue tendrilCooldown = b.comment("Multiplier for supported tendril cooldowns. Values above 1.0 make tendril actions slower.")
                .defineInRange("tendrilCooldownMultiplier", tendrilCooldownMultiplier, 0.1D, 10.0D);
        b.pop();
        // The record receives the handles, not their values, so callers call get() on a component
        // each time they need the number.
        return new StrainSettings(stamina, damage, armor, range, interaction, hunger, tendrilCooldown);
    }

    /**
     * Resolves settings for a profile in three stages: an exact variantId match, then the profile
     * registries in a fixed order, then BASE by profile.strain. Every path ends at a section field
     * or PREDATOR, so it never returns null. The first stage wins: a profile whose variantId is
     * plasma gets PLASMA even if a registry would match it to NEXUS.
     */
    public static StrainSettings forProfile(SymbioteProfile profile) {
        // A null profile, a null id or a blank id skips the switch. Blank includes whitespace
        // only, as isBlank checks.
        if (profile != null && profile.variantId != null && !profile.variantId.isBlank()) {
            // A String switch compares with equals, so ids are case-sensitive; Plasma with a
            // capital letter falls through to default.
            var byVariant = switch (profile.variantId) {
                case "viridian" -> VIRIDIAN;
                case "maeve" -> MAEVE;
                case "plasma" -> PLASMA;
                case "faesaral" -> CYAN_APEX;
                case "vexren" -> VEXREN;
                case "tenacity" -> TENACITY;
                case "hyperion" -> RAYQUAZA;
                case "reaper" -> REAPER;
                case "blight" -> ROOK;
                case "nexus" -> NEXUS;
                case "juggernaut" -> JUGGERNAUT;
                case "biohazard" -> BIOHAZARD;
                case "noctyra" -> NOCTYRA;
                case "nyctus" -> NYCTUS;
                case "vharaxis" -> VHARAXIS;
                case "vespera" -> VESPERA;
                case "ravok" -> RAVOK;
                case "mirra" -> MIRRA;
                // Seven ids without their own table share guardian's, so editing the guardian
                // table changes all of them.
                case "guardian", "negative", "virelle", "maul", "netherrack", "eclipse", "rose" -> GUARDIAN;
                // Five ids share predator's table, the same one every fallback below returns.
                case "predator", "cyanide", "anomaly", "luxumbra", "praetyr" -> PREDATOR;
                // Six ids, veyl among them, share royal's table, which is also what the Veyl
                // registry and state branches resolve to.
                case "royal", "veyl", "all_black", "desicorian", "thalasel", "agent" -> ROYAL;
                // An unknown id yields null here, which sends control on to the registry checks
                // instead of returning.
                default -> null;
            };
            if (byVariant != null) return byVariant;
        }
        // The registry checks run in this fixed order and the first match returns, so a profile
        // marked by both the Vespera and Nyctus registries resolves to VESPERA. A Veyl match gives
        // ROYAL, because the static block always puts ROYAL in BASE.
        if (VeylProfileRegistry.isVeyl(profile)) return BASE.getOrDefault(SymbioteStrain.ROYAL, PREDATOR);
        if (VesperaProfileRegistry.isVespera(profile)) return VESPERA;
        if (NyctusProfileRegistry.isNyctus(profile)) return NYCTUS;
        if (NoctyraProfileRegistry.isNoctyra(profile)) return NOCTYRA;
        if (BiohazardProfileRegistry.isBiohazard(profile)) return BIOHAZARD;
        if (JuggernautProfileRegistry.isJuggernaut(profile)) return JUGGERNAUT;
        if (NexusProfileRegistry.isNexus(profile)) return NEXUS;
        if (RookProfileRegistry.isRook(profile)) return ROOK;
        if (ReaperProfileRegistry.isReaper(profile)) return REAPER;
        if (RayquazaProfileRegistry.isRayquaza(profile)) return RAYQUAZA;
        if (TenacityProfileRegistry.isTenacity(profile)) return TENACITY;
        if (VexrenProfileRegistry.isVexren(profile)) return VEXREN;
        if (MaeveProfileRegistry.isMaeve(profile)) return MAEVE;
        if (ViridianProfileRegistry.isViridian(profile)) return VIRIDIAN;
        if (PlasmaProfileRegistry.isPlasma(profile)) return PLASMA;
        if (ApexProfileRegistry.isApex(profile)) return CYAN_APEX;
        // Last stage: a null profile or null strain gives PREDATOR; otherwise BASE's entry for the
        // strain, with PREDATOR for any strain without an entry. RESERVED_A, for example, maps to
        // PREDATOR explicitly.
        return profile == null || profile.strain == null ? PREDATOR : BASE.getOrDefault(profile.strain, PREDATOR);
    }

    /**
     * Chooses settings for a live player. Three state marks are tested first. If the tracker holds
     * a profile, the player's current state marks are passed to each profile registry and
     * forProfile decides. Only when there is no profile does the method test state marks directly.
     * It never returns null.
     */
    public static StrainSettings forPlayer(ServerPlayer player) {
        // A null player gets PREDATOR, the same default forProfile gives.
        if (player == null) return PREDATOR;
        // A player marked by both Mirra and Ravok gets MIRRA, since the checks return in this
        // order.
        if (MirraState.isMarked(player)) return MIRRA;
        if (RavokState.isMarked(player)) return RAVOK;
        if (VharaxisState.isMarked(player)) return VHARAXIS;
        // Looks up the tracked profile through SymbioteTracker.get(...).peek(...). A null result
        // skips the registry pass below.
        SymbioteProfile original = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (original != null) {
            // Each registry's mark receives the player's current state before forProfile runs,
            // because forProfile has no player and sees state only through the registries. Kiko is
            // always passed false.
            MaeveProfileRegistry.mark(original, MaeveState.isMarked(player));
            KikoProfileRegistry.mark(original, false);
            ViridianProfileRegistry.mark(original, ViridianState.isMarked(player));
            PlasmaProfileRegistry.mark(original, PlasmaState.isMarked(player));
            ApexProfileRegistry.mark(original, ApexState.isMarked(player));
            VexrenProfileRegistry.mark(original, VexrenState.isMarked(player));
            TenacityProfileRegistry.mark(original, TenacityState.isMarked(player));
            RayquazaProfileRegistry.mark(original, RayquazaState.isMarked(player));
            ReaperProfileRegistry.mark(original, ReaperState.isMarked(player));
            RookProfileRegistry.mark(original, RookState.isMarked(player));
            NexusProfileRegistry.mark(original, NexusState.isMarked(player));
            JuggernautProfileRegistry.mark(original, JuggernautState.isMarked(player));
            BiohazardProfileRegistry.mark(original, BiohazardState.isMarked(player));
            NoctyraProfileRegistry.mark(original, NoctyraState.isMarked(player));
            NyctusProfileRegistry.mark(original, NyctusState.isMarked(player));
            VesperaProfileRegistry.mark(original, VesperaState.isMarked(player));
            VeylProfileRegistry.mark(original, VeylState.isMarked(player));
            // Inside forProfile, variantId still outranks these refreshed marks.
            return forProfile(original);
        }
        if (MirraState.isMarked(player)) return MIRRA;
        if (RavokState.isMarked(player)) return RAVOK;
        // No tracked profile: the state marks are tested directly in this order and the first
        // match wins. Veyl yields ROYAL through BASE, as it does in forProfile.
        if (VesperaState.isMarked(player)) return VESPERA;
        if (VeylState.isMarked(player)) return BASE.getOrDefault(SymbioteStrain.ROYAL, PREDATOR);
        if (VharaxisState.isMarked(player)) return VHARAXIS;
        if (NyctusState.isMarked(player)) return NYCTUS;
        if (NoctyraState.isMarked(player)) return NOCTYRA;
        if (BiohazardState.isMarked(player)) return BIOHAZARD;
        if (JuggernautState.isMarked(player)) return JUGGERNAUT;
        if (NexusState.isMarked(player)) return NEXUS;
        if (RookState.isMarked(player)) return ROOK;
        if (ReaperState.isMarked(player)) return REAPER;
        if (RayquazaState.isMarked(player)) return RAYQUAZA;
        if (TenacityState.isMarked(player)) return TENACITY;
        if (VexrenState.isMarked(player)) return VEXREN;
        if (MaeveState.isMarked(player)) return MAEVE;
        if (ViridianState.isMarked(player)) return VIRIDIAN;
        if (PlasmaState.isMarked(player)) return PLASMA;
        // ApexState is the last mark tested; a player with none of these marks gets PREDATOR.
        return ApexState.isMarked(player) ? CYAN_APEX : PREDATOR;
    }

    /**
     * Scales a family's base range by the profile's abilityRangeMultiplier, with three
     * player-specific cases. An Apex player ignores familyRange and gets faesaral.abilityBaseRange
     * times the multiplier, 25.0 × 1.00 = 25 with defaults when the profile maps to CYAN_APEX. A
     * Praetyr player gets praetyr.playerAbilityRange unscaled, 12.0 by default. The checks run in
     * that order, so Apex wins over Praetyr.
     */
    public static double adjustedAbilityRange(ServerPlayer player, SymbioteProfile profile, double familyRange) {
        // forProfile(null) gives PREDATOR, so a missing profile still yields a multiplier. This
        // overload does not refresh the registry marks, so it sees them as they were last set.
        double multiplier = forProfile(profile).abilityRangeMultiplier().get();
        if (player != null && ApexState.isApex(player)) return d("faesaral.abilityBaseRange") * multiplier;
        if (player != null && PraetyrState.isPraetyr(player)) return d("praetyr.playerAbilityRange");
        if (player != null && VexrenState.isVexren(player) && profile != null) {
            // staminaMax is floored at 1 and the low-stamina cut-off at 10. With a max of 200 the
            // threshold is max(10, floor(40)) = 40, and stamina 35 cuts the multiplier by 0.65:
            // VEXREN's default 2.00 becomes 1.30, and a familyRange of 10 becomes 13. With a max
            // of 30, floor(6) is below 10, so the threshold is 10.
            int max = Math.max(1, profile.staminaMax());
            // Low stamina shortens the reach of its abilities
            if (profile.stamina <= Math.max(10, (int) Math.floor(max * 0.20D))) multiplier *= 0.65D;
        }
        // Reached by every player except Apex and Praetyr ones, including a null player.
        return familyRange * multiplier;
    }

    /**
     * For callers holding only a player: looks up the tracked profile, passes each registry its
     * mark from the player's state as forPlayer does, then delegates. A null player yields a null
     * profile, and the result is familyRange times PREDATOR's multiplier.
     */
    public static double adjustedAbilityRange(ServerPlayer player, double familyRange) {
        SymbioteProfile profile = player == null ? null : SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile != null && player != null) {
            MaeveProfileRegistry.mark(profile, MaeveState.isMarked(player));
            KikoProfileRegistry.mark(profile, false);
            ViridianProfileRegistry.mark(profile, ViridianState.isMarked(player));
            PlasmaProfileRegistry.mark(profile, PlasmaState.isMarked(player));
            ApexProfileRegistry.mark(profile, ApexState.isMarked(player));
            VexrenProfileRegistry.mark(profile, VexrenState.isMarked(player));
            TenacityProfileRegistry.mark(profile, TenacityState.isMarked(player));
            RayquazaProfileRegistry.mark(profile, RayquazaState.isMarked(player));
            ReaperProfileRegistry.mark(profile, ReaperState.isMarked(player));
            RookProfileRegistry.mark(profile, RookState.isMarked(player));
            NexusProfileRegistry.mark(profile, NexusState.isMarked(player));
            JuggernautProfileRegistry.mark(profile, JuggernautState.isMarked(player));
            BiohazardProfileRegistry.mark(profile, BiohazardState.isMarked(player));
            NoctyraProfileRegistry.mark(profile, NoctyraState.isMarked(player));
            NyctusProfileRegistry.mark(profile, NyctusState.isMarked(player));
            VesperaProfileRegistry.mark(profile, VesperaState.isMarked(player));
            VeylProfileRegistry.mark(profile, VeylState.isMarked(player));
        }
        return adjustedAbilityRange(player, profile, familyRange);
    }


    /**
     * Converts a measured distance into the family's unscaled units, so a caller can keep
     * comparing against familyRange. The ratio is the adjusted range divided by familyRange, and
     * the distance is divided by that ratio. For example, a familyRange of 10 adjusted to 20 gives
     * a ratio of 2, so an actual 16 blocks reads as 8 and passes a test against 10.
     */
    public static double adjustedMeasuredDistance(ServerPlayer player, SymbioteProfile profile,
                                                  double actualDistance, double familyRange) {
        double expanded = adjustedAbilityRange(player, profile, familyRange);
        // Both divisions floor their divisor at 0.1. A familyRange of 0 is treated as 0.1, and a
        // ratio of 0, possible when a fixed range such as praetyr.playerAbilityRange is configured
        // to 0, multiplies the distance by 10 instead of dividing by zero.
        double ratio = expanded / Math.max(0.1D, familyRange);
        return actualDistance / Math.max(0.1D, ratio);
    }

    /**
     * Passes each registry the player's current state mark for the profile, then returns the
     * chosen table's interaction multiplier. With a null player or profile that step is skipped,
     * and a null profile still returns PREDATOR's multiplier through forProfile.
     */
    public static double interactionMultiplier(ServerPlayer player, SymbioteProfile profile) {
        if (profile != null && player != null) {
            MaeveProfileRegistry.mark(profile, MaeveState.isMarked(player));
            KikoProfileRegistry.mark(profile, false);
            ViridianProfileRegistry.mark(profile, ViridianState.isMarked(player));
            PlasmaProfileRegistry.mark(profile, PlasmaState.isMarked(player));
            ApexProfileRegistry.mark(profile, ApexState.isMarked(player));
            VexrenProfileRegistry.mark(profile, VexrenState.isMarked(player));
            TenacityProfileRegistry.mark(profile, TenacityState.isMarked(player));
            RayquazaProfileRegistry.mark(profile, RayquazaState.isMarked(player));
            ReaperProfileRegistry.mark(profile, ReaperState.isMarked(player));
            RookProfileRegistry.mark(profile, RookState.isMarked(player));
            NexusProfileRegistry.mark(profile, NexusState.isMarked(player));
            JuggernautProfileRegistry.mark(profile, JuggernautState.isMarked(player));
            BiohazardProfileRegistry.mark(profile, BiohazardState.isMarked(player));
            NoctyraProfileRegistry.mark(profile, NoctyraState.isMarked(player));
            NyctusProfileRegistry.mark(profile, NyctusState.isMarked(player));
            VesperaProfileRegistry.mark(profile, VesperaState.isMarked(player));
            VeylProfileRegistry.mark(profile, VeylState.isMarked(player));
        }
        return forProfile(profile).interactionFrequencyMultiplier.get();
    }

    /**
     * Groups one strain table's seven config handles. The components are ForgeConfigSpec values,
     * so each reader calls get() for the loaded number, and the bounds come from section().
     */
    public record StrainSettings(ForgeConfigSpec.IntValue staminaOverride,
                                 ForgeConfigSpec.DoubleValue damageMultiplier,
                                 ForgeConfigSpec.DoubleValue armorMultiplier,
                                 ForgeConfigSpec.DoubleValue abilityRangeMultiplier,
                                 ForgeConfigSpec.DoubleValue interactionFrequencyMultiplier,
                                 ForgeConfigSpec.DoubleValue hungerDrainMultiplier,
                                 ForgeConfigSpec.DoubleValue tendrilCooldownMultiplier) {
    }
}
