/*
 * Holds the symbiote skill tree: string node ids, their point costs, their single-parent
 * prerequisites and the genetic and caste gates on each node. Per-symbiote genetics (birth effect
 * and the Damage, Speed and Defense potentials) are rolled once from the symbiote id and stored on
 * the SymbioteProfile. That profile's skillUnlocks set is the only state the tree reads and
 * writes, and only autoUnlockProgression adds to it. validateUnlock, the completion checks and
 * autoUnlockProgression call ensureGenetics first, so potentials exist before they are compared.
 * Free and derived nodes are never charged; derived ones are inferred from the Biological Weapons
 * level in has.
 */
package com.obdenix.symbiotesunleashed.skilltree;

import com.obdenix.symbiotesunleashed.ApexState;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Secondary-class progression.
 *
 * <p>The tree fits into a 75 point budget. Genetic branches reflect the rolled
 * Damage/Speed/Defense potential and the birth effect rolled for the symbiote.</p>
 */
public final class SymbioteSkillTree {
    public static final String CATEGORY_PATH = "symbiote_codex";
    /**
     * Each id below is the exact string stored in skillUnlocks and matched by costFor,
     * prerequisiteFor and the gate checks, so renaming a value orphans unlocks already saved under
     * the old string.
     */
    public static final String CODEX = "codex";
    public static final String MANTLE_1 = "tendril_mantle_1";
    public static final String MANTLE_2 = "tendril_mantle_2";
    public static final String SURVIVAL_1 = "not_going_to_die_1";
    public static final String SURVIVAL_2 = "not_going_to_die_2";
    public static final String INVISIBILITY_1 = "invisibility_1";
    public static final String INVISIBILITY_2 = "invisibility_2";
    public static final String NIGHT_VISION = "night_vision";
    public static final String DAMAGE_1 = "damage_1";
    public static final String DAMAGE_2 = "damage_2";
    public static final String DAMAGE_3 = "damage_3";
    public static final String SPEED_1 = "speed_1";
    public static final String SPEED_2 = "speed_2";
    public static final String DEFENSE_1 = "defense_1";
    public static final String DEFENSE_2 = "defense_2";
    public static final String ARMOR_1 = "living_armor_1";
    public static final String ARMOR_2 = "living_armor_2";
    public static final String ARMOR_3 = "living_armor_3";
    public static final String BIO_1 = "biological_weapons_1";
    public static final String BIO_2 = "biological_weapons_2";
    public static final String BIO_3 = "biological_weapons_3";
    public static final String BLADES_1 = "basic_blades_1";
    public static final String BLADES_2 = "basic_blades_2";
    public static final String SHIELD = "symbiotic_shield";
    public static final String CLAWS_1 = "symbiotic_claws_1";
    public static final String CLAWS_2 = "symbiotic_claws_2";
    public static final String DAGGERS = "symbiote_daggers";
    public static final String SPEAR_1 = "spear_1";
    public static final String SPEAR_2 = "spear_2";
    public static final String BERSERK_1 = "berserk_1";
    public static final String BERSERK_2 = "berserk_2";
    public static final String LASH_1 = "tendril_lash_1";
    public static final String LASH_2 = "tendril_lash_2";
    public static final String CLIMB_1 = "wall_climbing_1";
    public static final String CLIMB_2 = "wall_climbing_2";
    public static final String SUSPENSION_1 = "tentacular_suspension_1";
    public static final String SUSPENSION_2 = "tentacular_suspension_2";
    public static final String FUTURE_SWING = "future_web_swing";
    public static final String FUTURE_FINS = "future_fins";
    public static final String FUTURE_WINGS = "future_wings";
    public static final String NATURE_RAPID_ADAPTATION = "nature_rapid_adaptation";
    public static final String NATURE_ENVIRONMENTAL_MEMORY = "nature_environmental_memory";
    public static final String NATURE_DUAL_ADAPTATION = "nature_dual_adaptation";
    public static final String NATURE_EMERGENCY_EVOLUTION = "nature_emergency_evolution";
    public static final String NATURE_ADAPTIVE_REGENERATION = "nature_adaptive_regeneration";
    public static final String NATURE_PERFECT_ADAPTATION = "nature_perfect_adaptation";

    /**
     * Free nodes count as owned for any bonded profile in has and cost 0 in costFor, so they never
     * need storing.
     */
    public static final Set<String> FREE_SKILLS = Set.of(CODEX, MANTLE_1, SURVIVAL_1);
    /**
     * Future nodes always fail validateUnlock, so they are only ever owned by the agent variant,
     * through has.
     */
    public static final Set<String> FUTURE_SKILLS = Set.of(FUTURE_SWING, FUTURE_FINS, FUTURE_WINGS);
    /**
     * Derived nodes are granted by a Biological Weapons level rather than bought: BLADES_1 from
     * BIO_1, BLADES_2, SHIELD and CLAWS_1 from BIO_2, DAGGERS and SPEAR_1 from BIO_3.
     */
    public static final Set<String> DERIVED_SKILLS = Set.of(BLADES_1, BLADES_2, SHIELD, CLAWS_1, DAGGERS, SPEAR_1);
    /**
     * Every node's prerequisite appears earlier in this list than the node itself. One pass in
     * autoUnlockProgression can therefore buy a parent and then its child, since has sees the
     * parent added moments before.
     */
    public static final List<String> SYNC_ORDER = List.of(
            CODEX, MANTLE_1, MANTLE_2, SURVIVAL_1, SURVIVAL_2, INVISIBILITY_1, INVISIBILITY_2,
            NIGHT_VISION, DAMAGE_1, DAMAGE_2, DAMAGE_3, SPEED_1, SPEED_2, DEFENSE_1, DEFENSE_2,
            ARMOR_1, ARMOR_2, ARMOR_3, BIO_1, BLADES_1, BIO_2, BLADES_2, SHIELD,
            CLAWS_1, CLAWS_2, BIO_3, DAGGERS, SPEAR_1, SPEAR_2, BERSERK_1, BERSERK_2, LASH_1,
            LASH_2, CLIMB_1, CLIMB_2, SUSPENSION_1, SUSPENSION_2,
            NATURE_RAPID_ADAPTATION, NATURE_ENVIRONMENTAL_MEMORY, NATURE_DUAL_ADAPTATION,
            NATURE_EMERGENCY_EVOLUTION, NATURE_ADAPTIVE_REGENERATION, NATURE_PERFECT_ADAPTATION,
            FUTURE_SWING, FUTURE_FINS, FUTURE_WINGS);

    private SymbioteSkillTree() {}

    /**
     * The agent variant is recognised only by variantId "agent" and bypasses costs, gates and
     * prerequisites throughout; a null profile is never the agent.
     */
    private static boolean agent(SymbioteProfile profile) {
        return profile != null && "agent".equals(profile.variantId);
    }

    /** Agent unlocks everything automatically; other castes complete every node available to them. */
    public static boolean hasCompletedAvailableTree(ServerPlayer player, SymbioteProfile profile) {
        // Unbonded or missing data counts as not complete rather than throwing.
        if (player == null || profile == null || !profile.stage.isBonded()) return false;
        if (agent(profile)) return true;
        // Rolls potentials if needed, because permanentlyUnavailable compares them and would
        // otherwise read values that were never rolled.
        ensureGenetics(profile);
        for (String id : SYNC_ORDER) {
            // Free, derived and future nodes are never required, so only purchasable nodes can
            // block completion.
            if (FREE_SKILLS.contains(id) || DERIVED_SKILLS.contains(id) || FUTURE_SKILLS.contains(id)) continue;
            // Nodes this player can never validate are dropped from the requirement; for example,
            // a Damage potential of 1 excludes DAMAGE_2 and DAMAGE_3.
            if (permanentlyUnavailable(player, profile, id)) continue;
            if (!profile.skillUnlocks.contains(id)) return false;
        }
        return true;
    }

    /** Removes nodes this caste or genetic roll can never reach from the completion denominator. */
    private static boolean permanentlyUnavailable(ServerPlayer player, SymbioteProfile p, String id) {
        // The potential gates mirror validateUnlock. Potential 2 blocks only DAMAGE_3, and
        // potential 0 blocks all three Damage tiers.
        if ((DAMAGE_1.equals(id) && p.damagePotential < 1) || (DAMAGE_2.equals(id) && p.damagePotential < 2)
                || (DAMAGE_3.equals(id) && p.damagePotential < 3)) return true;
        if ((SPEED_1.equals(id) && p.speedPotential < 1) || (SPEED_2.equals(id) && p.speedPotential < 2)) return true;
        if ((DEFENSE_1.equals(id) && p.defensePotential < 1) || (DEFENSE_2.equals(id) && p.defensePotential < 2)) return true;
        // Caste gates also mirror validateUnlock, so a node counted here as unreachable is one
        // validateUnlock would refuse for the same player.
        if (ARMOR_3.equals(id) && !guardian(player) && !apex(player)) return true;
        if (isNatureSkill(id) && !nature(player)) return true;
        if ((BIO_2.equals(id) || BLADES_2.equals(id) || SHIELD.equals(id) || CLAWS_1.equals(id) || CLAWS_2.equals(id)) && guardian(player)) return true;
        if ((BIO_3.equals(id) || DAGGERS.equals(id) || SPEAR_1.equals(id) || SPEAR_2.equals(id)) && !predator(player)) return true;
        // Derived nodes have no prerequisiteFor entry, so they inherit reachability from the
        // Biological Weapons level that grants them.
        if (CLAWS_1.equals(id)) return permanentlyUnavailable(player, p, BIO_2);
        if (BLADES_1.equals(id)) return permanentlyUnavailable(player, p, BIO_1);
        if (BLADES_2.equals(id) || SHIELD.equals(id)) return permanentlyUnavailable(player, p, BIO_2);
        if (DAGGERS.equals(id) || SPEAR_1.equals(id)) return permanentlyUnavailable(player, p, BIO_3);
        // Walks the prerequisite chain upward; it stops at a root with no prerequisite. For
        // example, BERSERK_2 climbs to BERSERK_1, ARMOR_2 and ARMOR_1, then ends.
        String prereq = prerequisiteFor(id);
        return prereq != null && permanentlyUnavailable(player, p, prereq);
    }

    /**
     * Unlike hasCompletedAvailableTree this takes no player and excludes nothing for caste or
     * genetics. Any missing purchasable node in SYNC_ORDER gives false, even one validateUnlock
     * would refuse.
     */
    public static boolean hasEveryImplementedSkill(SymbioteProfile profile) {
        if (profile == null || !profile.stage.isBonded()) return false;
        if (agent(profile)) return true;
        for (String id : SYNC_ORDER) {
            if (FREE_SKILLS.contains(id) || DERIVED_SKILLS.contains(id) || FUTURE_SKILLS.contains(id)) continue;
            if (!profile.skillUnlocks.contains(id)) return false;
        }
        return true;
    }

    /**
     * Ownership test used by every level helper and by prerequisite checks. Agents own every
     * listed node, including future ones, and derived nodes are read from the stored Biological
     * Weapons tiers rather than from skillUnlocks.
     */
    public static boolean has(SymbioteProfile profile, String skill) {
        if (profile == null || !profile.stage.isBonded()) return false;
        if (agent(profile) && SYNC_ORDER.contains(skill)) return true;
        if (FREE_SKILLS.contains(skill) || profile.skillUnlocks.contains(skill)) return true;
        if (BLADES_1.equals(skill)) return profile.skillUnlocks.contains(BIO_1);
        // CLAWS_1 is granted by BIO_2, so CLAWS_2 (whose prerequisite is CLAWS_1) effectively
        // needs BIO_2 too.
        if (BLADES_2.equals(skill) || SHIELD.equals(skill) || CLAWS_1.equals(skill)) return profile.skillUnlocks.contains(BIO_2);
        if (DAGGERS.equals(skill) || SPEAR_1.equals(skill)) return profile.skillUnlocks.contains(BIO_3);
        return false;
    }

    /**
     * Yields an insertion-ordered set of free nodes, then stored unlocks in their stored order,
     * then any derived nodes not already present. Null or unbonded profiles yield an empty set,
     * and agents get SYNC_ORDER in list order.
     */
    public static Set<String> effectiveUnlocks(SymbioteProfile profile) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (profile == null || !profile.stage.isBonded()) return out;
        if (agent(profile)) { out.addAll(SYNC_ORDER); return out; }
        out.addAll(FREE_SKILLS);
        out.addAll(profile.skillUnlocks);
        if (has(profile, BLADES_1)) out.add(BLADES_1);
        if (has(profile, BLADES_2)) out.add(BLADES_2);
        if (has(profile, SHIELD)) out.add(SHIELD);
        if (has(profile, CLAWS_1)) out.add(CLAWS_1);
        if (has(profile, DAGGERS)) out.add(DAGGERS);
        if (has(profile, SPEAR_1)) out.add(SPEAR_1);
        return out;
    }

    /**
     * Each helper returns the highest owned tier, so owning tier 2 without tier 1 still reports 2;
     * agents always get the top tier.
     */
    public static int livingArmorLevel(SymbioteProfile p) { return has(p, ARMOR_3) ? 3 : has(p, ARMOR_2) ? 2 : has(p, ARMOR_1) ? 1 : 0; }
    public static int invisibilityLevel(SymbioteProfile p) { return has(p, INVISIBILITY_2) ? 2 : has(p, INVISIBILITY_1) ? 1 : 0; }
    public static int berserkLevel(SymbioteProfile p) { return has(p, BERSERK_2) ? 2 : has(p, BERSERK_1) ? 1 : 0; }
    public static int climbLevel(SymbioteProfile p) { return has(p, CLIMB_2) ? 2 : has(p, CLIMB_1) ? 1 : 0; }
    public static int suspensionLevel(SymbioteProfile p) { return has(p, SUSPENSION_2) ? 2 : has(p, SUSPENSION_1) ? 1 : 0; }
    public static int lashLevel(SymbioteProfile p) { return has(p, LASH_2) ? 2 : has(p, LASH_1) ? 1 : 0; }

    /**
     * Budget is the bond percentage minus 25, clamped to 0..75. For example, bond at 60 percent
     * gives 35 points, 20 percent gives 0, and 100 percent gives 75.
     */
    public static int earnedPoints(SymbioteProfile p) {
        if (p == null || !p.stage.isBonded()) return 0;
        return Math.max(0, Math.min(75, BondScale.toPercent(p.bond) - 25));
    }

    /**
     * Nodes not listed cost 0, which covers free, derived and future ids and any unknown string;
     * autoUnlockProgression skips cost 0 nodes.
     */
    public static int costFor(String id) {
        return switch (id) {
            case MANTLE_2 -> 2;
            case SURVIVAL_2 -> 4;
            case INVISIBILITY_1 -> 1;
            case INVISIBILITY_2 -> 2;
            case NIGHT_VISION -> 1;
            case DAMAGE_1 -> 1;
            case DAMAGE_2 -> 1;
            case DAMAGE_3 -> 2;
            case SPEED_1 -> 1;
            case SPEED_2 -> 2;
            case DEFENSE_1 -> 1;
            case DEFENSE_2 -> 2;
            case ARMOR_1 -> 2;
            case ARMOR_2 -> 3;
            case ARMOR_3 -> 5;
            case BIO_1 -> 2;
            case BIO_2 -> 3;
            case CLAWS_2 -> 2;
            case BIO_3 -> 4;
            case SPEAR_2 -> 3;
            case BERSERK_1 -> 3;
            case BERSERK_2 -> 5;
            case LASH_1 -> 1;
            case LASH_2 -> 2;
            case CLIMB_1, CLIMB_2 -> 2;
            case SUSPENSION_1 -> 2;
            case SUSPENSION_2 -> 3;
            case NATURE_RAPID_ADAPTATION, NATURE_ENVIRONMENTAL_MEMORY -> 2;
            case NATURE_DUAL_ADAPTATION, NATURE_EMERGENCY_EVOLUTION -> 3;
            case NATURE_ADAPTIVE_REGENERATION -> 4;
            case NATURE_PERFECT_ADAPTATION -> 5;
            default -> 0;
        };
    }

    /**
     * Sums stored unlocks only and ignores bonding state. Derived, free or future ids stored in
     * skillUnlocks are never charged, so the total matches what autoUnlockProgression paid.
     */
    public static int spentPoints(SymbioteProfile p) {
        if (p == null) return 0;
        int spent = 0;
        for (String id : p.skillUnlocks) {
            if (FREE_SKILLS.contains(id) || DERIVED_SKILLS.contains(id) || FUTURE_SKILLS.contains(id)) continue;
            spent += costFor(id);
        }
        return spent;
    }

    public static int autoUnlockProgression(ServerPlayer player, SymbioteProfile p) {
        return autoUnlockProgression(player, p, null);
    }

    /** Spends unspent points on nodes in sync order, stopping at the first one it cannot afford. Future slots are skipped. */
    public static int autoUnlockProgression(ServerPlayer player, SymbioteProfile p, List<String> newlyUnlocked) {
        // Agents return 0 because they already own everything through has and never spend points.
        if (player == null || p == null || !p.stage.isBonded() || agent(p)) return 0;
        ensureGenetics(p);
        int budget = earnedPoints(p);
        int spent = spentPoints(p);
        int added = 0;
        for (String id : SYNC_ORDER) {
            // Stored nodes are skipped, so repeated calls only add what is still missing and never
            // charge twice.
            if (FREE_SKILLS.contains(id) || DERIVED_SKILLS.contains(id) || FUTURE_SKILLS.contains(id) || p.skillUnlocks.contains(id)) continue;
            int cost = costFor(id);
            // Nodes refused for gates or prerequisites are passed over, not treated as a stop, so
            // a blocked branch does not halt later branches.
            if (cost <= 0 || validateUnlock(player, p, id) != null) continue;
            // Stops at the first unaffordable node even when a cheaper one follows. With budget 10
            // and 9 spent, a 2-point node ends the pass before a later 1-point node is bought.
            if (spent + cost > budget) break;
            p.skillUnlocks.add(id);
            if (newlyUnlocked != null) newlyUnlocked.add(id);
            spent += cost;
            added++;
        }
        return added;
    }

    /**
     * Runs once per profile; the skillGeneticsInitialized flag keeps later calls from rerolling.
     */
    public static void ensureGenetics(SymbioteProfile p) {
        if (p == null || p.skillGeneticsInitialized) return;
        // With a symbiote id the rolls are the same every time for that id; without one the seed
        // comes from a fresh random UUID and the result is kept only because the flag is then set.
        UUID id = p.symbioteId == null ? UUID.randomUUID() : p.symbioteId;
        // Mixes both halves of the UUID with a rotation and a fixed constant so that ids differing
        // in only one half still give different seeds.
        long seed = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 19) ^ 0x53594d42494f5445L;
        RandomSource random = RandomSource.m_216335_(seed);
        // Draw order matters: the birth effect uses the first draw, then damage, speed and
        // defense. Reordering these lines changes every stored roll for the same id.
        p.birthEffectId = rollBirthEffect(random);
        p.damagePotential = rollDamagePotential(random);
        p.speedPotential = rollTwoTierPotential(random);
        p.defensePotential = rollTwoTierPotential(random);
        // Final-mobility choices are reset to empty whenever genetics are first rolled.
        p.finalMobilityPrimary = "";
        p.finalMobilitySecondary = "";
        p.skillGeneticsInitialized = true;
    }

    private static int rollDamagePotential(RandomSource random) {
        // With roll r: below 5 gives 0, 5..74 gives 1, 75..94 gives 2, and anything higher gives
        // 3. For example, r = 80 yields potential 2.
        int roll = random.m_188503_(100);
        if (roll < 5) return 0;
        if (roll < 75) return 1;
        if (roll < 95) return 2;
        return 3;
    }

    private static int rollTwoTierPotential(RandomSource random) {
        // With roll r: below 10 gives 0, 10..84 gives 1, and anything higher gives 2; speed and
        // defense use consecutive draws, so they are rolled independently.
        int roll = random.m_188503_(100);
        if (roll < 10) return 0;
        if (roll < 85) return 1;
        return 2;
    }

    private static String rollBirthEffect(RandomSource random) {
        // Subtracting each band width in turn maps the raw roll r to an effect. Below 20 is
        // slowness, 20..39 nausea, 40..59 blindness, 60..74 weakness, 75..79 wither, 80..99
        // infestation, and 100 or more poison. For example, r = 77 becomes 57, then 37, 17, 2, and
        // -3 at the wither step.
        int roll = random.m_188503_(125) - 20;
        if (roll < 0) return "slowness";
        roll -= 20;
        if (roll < 0) return "nausea";
        roll -= 20;
        if (roll < 0) return "blindness";
        roll -= 15;
        if (roll < 0) return "weakness";
        roll -= 5;
        if (roll < 0) return "wither";
        roll -= 20;
        if (roll < 0) return "infestation";
        return "poison";
    }

    /**
     * Capitalises only the first letter of the stored id, so "infestation" shows as "Infestation";
     * a null or blank id shows "Unrolled".
     */
    public static String birthEffectDisplay(SymbioteProfile p) {
        if (p == null || p.birthEffectId == null || p.birthEffectId.isBlank()) return "Unrolled";
        String s = p.birthEffectId.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Applies the rolled birth effect to the target for three seconds (server side only). */
    public static void applyBirthEffect(SymbioteProfile p, LivingEntity target) {
        if (p == null || target == null || target.m_9236_().f_46443_) return;
        // A null or unknown birth effect maps to no effect, and the method then applies nothing.
        MobEffect effect = switch (p.birthEffectId == null ? "" : p.birthEffectId) {
            case "slowness" -> MobEffects.f_19597_;
            case "nausea" -> MobEffects.f_19604_;
            case "blindness" -> MobEffects.f_19610_;
            case "weakness" -> MobEffects.f_19613_;
            case "wither" -> MobEffects.f_19615_;
            case "poison" -> MobEffects.f_19614_;
            case "infestation" -> MobEffects.f_19612_;
            default -> null;
        };
        if (effect != null) {
            // Each application builds a new instance with amplifier 0 and the duration 60.
            target.m_7292_(new MobEffectInstance(effect, 60, 0, false, true, true));
        }
        // Infestation also applies the same effect the weakness case uses, with identical
        // settings, so its targets get two effects.
        if ("infestation".equals(p.birthEffectId)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, true, true));
        }
    }

    /**
     * Guardian and predator are both tested against the single phenotype value of the player's
     * variant, so a player can never pass both checks.
     */
    public static boolean guardian(ServerPlayer player) { return player != null && SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN; }
    public static boolean predator(ServerPlayer player) { return player != null && SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR; }
    public static boolean apex(ServerPlayer player) { return player != null && ApexState.isApex(player); }
    public static boolean nature(ServerPlayer player) {
        if (player == null) return false;
        SymbioteVariant v = SymbioteVariant.forPlayer(player);
        return v != null && v.isNatureSubclass();
    }
    private static boolean isNatureSkill(String id) {
        return NATURE_RAPID_ADAPTATION.equals(id) || NATURE_ENVIRONMENTAL_MEMORY.equals(id)
                || NATURE_DUAL_ADAPTATION.equals(id) || NATURE_EMERGENCY_EVOLUTION.equals(id)
                || NATURE_ADAPTIVE_REGENERATION.equals(id) || NATURE_PERFECT_ADAPTATION.equals(id);
    }

    /**
     * Returns null when the node may be unlocked, otherwise the message for the first failed
     * check, in the order written. Cost, budget and whether the node is already owned are not
     * checked here; autoUnlockProgression handles those.
     */
    public static String validateUnlock(ServerPlayer player, SymbioteProfile p, String id) {
        if (p == null || !p.stage.isBonded()) return "You need a bonded symbiote to use the Symbiote Codex.";
        if (agent(p) && SYNC_ORDER.contains(id)) return null;
        ensureGenetics(p);
        if (FUTURE_SKILLS.contains(id)) return "That final-mobility slot is reserved for a future update.";
        // The nature check precedes the genetic checks, so a non-Nature player asking for a Nature
        // node always sees the branch message.
        if (isNatureSkill(id) && !nature(player)) return "That branch is exclusive to Nature subclass symbiotes.";
        if ((DAMAGE_1.equals(id) && p.damagePotential < 1) || (DAMAGE_2.equals(id) && p.damagePotential < 2) || (DAMAGE_3.equals(id) && p.damagePotential < 3)) return "This symbiote's Damage genetic potential cannot reach that level.";
        if ((SPEED_1.equals(id) && p.speedPotential < 1) || (SPEED_2.equals(id) && p.speedPotential < 2)) return "This symbiote's Speed genetic potential cannot reach that level.";
        if ((DEFENSE_1.equals(id) && p.defensePotential < 1) || (DEFENSE_2.equals(id) && p.defensePotential < 2)) return "This symbiote's Defense genetic potential cannot reach that level.";
        if (ARMOR_3.equals(id) && !guardian(player) && !apex(player)) return "Juggernaut Carapace is exclusive to Guardian and Apex castes.";
        // Guardians can reach BIO_1, and through it BLADES_1, but nothing at BIO_2 or beyond,
        // including both Claw tiers.
        if ((BIO_2.equals(id) || BLADES_2.equals(id) || SHIELD.equals(id) || CLAWS_1.equals(id) || CLAWS_2.equals(id)) && guardian(player)) return "Guardian caste is capped at Basic Blades level 1.";
        if ((BIO_3.equals(id) || DAGGERS.equals(id) || SPEAR_1.equals(id) || SPEAR_2.equals(id)) && !predator(player)) return "Biological Weapons level 3, Daggers, and The Spear are Predator-exclusive.";
        String prereq = prerequisiteFor(id);
        // Prerequisites are tested with has, so a derived or free parent counts as met, and agents
        // never reach this line for listed nodes.
        if (prereq != null && !has(p, prereq)) return "That node's prerequisite has not been developed yet.";
        return null;
    }

    /**
     * Each node has at most one parent; roots such as CODEX, MANTLE_1, INVISIBILITY_1,
     * NIGHT_VISION, ARMOR_1 and LASH_1 return null. BIO_1 and BERSERK_1 both branch from ARMOR_2,
     * and every future slot hangs off SUSPENSION_2.
     */
    private static String prerequisiteFor(String id) {
        return switch (id) {
            case MANTLE_2 -> MANTLE_1;
            case SURVIVAL_2 -> SURVIVAL_1;
            case INVISIBILITY_2 -> INVISIBILITY_1;
            case DAMAGE_2 -> DAMAGE_1;
            case DAMAGE_3 -> DAMAGE_2;
            case SPEED_2 -> SPEED_1;
            case DEFENSE_2 -> DEFENSE_1;
            case ARMOR_2 -> ARMOR_1;
            case ARMOR_3 -> ARMOR_2;
            case BIO_1, BERSERK_1 -> ARMOR_2;
            case BIO_2 -> BIO_1;
            case CLAWS_2 -> CLAWS_1;
            case BIO_3 -> BIO_2;
            case SPEAR_2 -> SPEAR_1;
            case BERSERK_2 -> BERSERK_1;
            case LASH_2 -> LASH_1;
            case CLIMB_1 -> LASH_2;
            case CLIMB_2 -> CLIMB_1;
            case SUSPENSION_1 -> CLIMB_2;
            case SUSPENSION_2 -> SUSPENSION_1;
            case NATURE_RAPID_ADAPTATION -> CODEX;
            case NATURE_ENVIRONMENTAL_MEMORY -> NATURE_RAPID_ADAPTATION;
            case NATURE_DUAL_ADAPTATION -> NATURE_ENVIRONMENTAL_MEMORY;
            case NATURE_EMERGENCY_EVOLUTION -> NATURE_DUAL_ADAPTATION;
            case NATURE_ADAPTIVE_REGENERATION -> NATURE_EMERGENCY_EVOLUTION;
            case NATURE_PERFECT_ADAPTATION -> NATURE_ADAPTIVE_REGENERATION;
            case FUTURE_SWING, FUTURE_FINS, FUTURE_WINGS -> SUSPENSION_2;
            default -> null;
        };
    }
}
