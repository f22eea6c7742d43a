/*
 * Maps a symbiote's variant or family string to one of five temperaments, then turns that
 * temperament, a mood string and integer stats into a behaviour choice, a roam radius and three
 * bounded scores. Callers compute temperament first and pass it to the other static methods, which
 * share no state. Mood text is compared case-insensitively, and a null variant, family or mood
 * never matches any named case.
 */
package com.obdenix.symbiotesunleashed.symbiote.autonomy;

import java.util.Locale;

public final class AutonomyPersonalityPolicy {
    private AutonomyPersonalityPolicy() {}
    public enum Temperament { PROTECTIVE, PREDATORY, CURIOUS, CALCULATING, RESTLESS }
    public enum Choice { GUARD, HUNT, INVESTIGATE, EXPLORE, RETREAT }

    /**
     * A listed variant decides the temperament regardless of family, and only an unlisted or null
     * variant falls through to the family switch, whose default is RESTLESS. For example,
     * "Carnage" gives PREDATORY, and an unknown variant with family "royal" gives CALCULATING.
     */
    public static Temperament temperament(String variant, String family) {
        String id = variant == null ? "" : variant.toLowerCase(Locale.ROOT);
        return switch (id) {
            case "guardian", "viridian", "virelle", "maul", "ravok", "eclipse", "vespera", "agent", "golden_knight", "orryx" -> Temperament.PROTECTIVE;
            case "predator", "carnage", "vharaxis", "desicorian", "netherrack", "blight", "reaper", "nyctus", "juggernaut", "cyanide", "colossus" -> Temperament.PREDATORY;
            case "praetyr", "faesaral", "hyperion", "luxumbra", "anomaly", "noctyra" -> Temperament.CURIOUS;
            case "royal", "maeve", "nexus", "vaelthorn", "veyl", "all_black" -> Temperament.CALCULATING;
            case "vexren", "tenacity", "biohazard", "mirra", "plasma", "voidborn", "hybrid" -> Temperament.RESTLESS;
            default -> switch (family == null ? "" : family.toUpperCase(Locale.ROOT)) {
                case "PREDATOR" -> Temperament.PREDATORY;
                case "GUARDIAN", "NEGATIVE" -> Temperament.PROTECTIVE;
                case "ANOMALIES" -> Temperament.CURIOUS;
                case "ROYAL" -> Temperament.CALCULATING;
                default -> Temperament.RESTLESS;
            };
        };
    }

    public static Choice choose(Temperament style, String mood, boolean threat, boolean novelty,
            int health, int trust, int respect, int bond, int stress, int kills, int explored) {
        String m = mood == null ? "" : mood.toUpperCase(Locale.ROOT);
        boolean severe = m.equals("AFRAID") || m.equals("SUSPICIOUS"); boolean aggressive = m.equals("BLOODTHIRSTY") || m.equals("HUNTING") || m.equals("ANGRY"); boolean curious = m.equals("CURIOUS") || m.equals("BORED") || m.equals("RESTLESS");
        // Predatory symbiotes hold on down to health 17 unless the mood is AFRAID or SUSPICIOUS,
        // and every other case retreats at 31. Health 20 therefore retreats a PROTECTIVE symbiote
        // but not a HUNTING PREDATORY one.
        int retreatThreshold = style == Temperament.PREDATORY && !severe ? 17 : 31;
        // Runs before the threat check, so low health overrides every other outcome, including
        // guarding against a threat.
        if (health <= retreatThreshold || (health < 45 && severe && !(health >= 45) && (stress > 45 || style == Temperament.CALCULATING))) return Choice.RETREAT;
        // With a threat present, novelty and the kill and explore counters are ignored. For
        // example, CALCULATING at health 50 with stress 70 retreats, and non-aggressive CURIOUS at
        // health 80 with trust 60 guards.
        if (threat) {
            if (style == Temperament.PROTECTIVE) return Choice.GUARD;
            if (style == Temperament.CALCULATING && health < 65 && stress > 60) return Choice.RETREAT;
            if (style == Temperament.CURIOUS && !aggressive && health >= 65 && trust >= 60) return Choice.GUARD;
            return Choice.HUNT;
        }
        // The rules are tried in order and the first match wins, so a PROTECTIVE symbiote reaches
        // the novelty rule below only when its mood is curious.
        if (style == Temperament.PROTECTIVE && !curious && !aggressive) return Choice.GUARD;
        if (style == Temperament.PREDATORY && aggressive) return Choice.HUNT;
        if (style == Temperament.CURIOUS && novelty) return Choice.INVESTIGATE;
        if (style == Temperament.CALCULATING && novelty && (respect >= 45 || bond >= 55)) return Choice.INVESTIGATE;
        if (style == Temperament.RESTLESS && novelty && !aggressive && (curious || explored <= kills)) return Choice.INVESTIGATE;
        if (style == Temperament.PROTECTIVE && novelty && curious && trust > 65) return Choice.INVESTIGATE;
        if (style == Temperament.PREDATORY && novelty && !aggressive && kills < 2) return Choice.INVESTIGATE;
        return style == Temperament.PROTECTIVE ? Choice.GUARD : Choice.EXPLORE;
    }

    /**
     * The choice decides first (retreat 14, guard 7), and only then the temperament: CURIOUS 19,
     * PREDATORY and RESTLESS 25, others 16.
     */
    public static int roamRange(Temperament style, Choice choice) { if (choice == Choice.RETREAT) return 14; if (choice == Choice.GUARD) return 7; if (style == Temperament.CURIOUS) return 19; if (style == Temperament.PREDATORY || style == Temperament.RESTLESS) return 25; return 16; }

    /**
     * CURIOUS and calm CALCULATING scores are zeroed before the stress term, so high stress can
     * still raise them. For example, PREDATORY, ANGRY, health 80, stress 80, trust, respect and
     * bond 50: 8+16+25/5 = 29.
     */
    public static int combatTakeoverChance(Temperament style, String mood, int health, int trust, int respect, int bond, int stress) {
        String m = mood == null ? "" : mood.toUpperCase(Locale.ROOT); boolean fighting = m.equals("ANGRY") || m.equals("HUNTING") || m.equals("BLOODTHIRSTY");
        int value = health < 45 ? 35 : fighting ? 8 : 0;
        if (style == Temperament.PROTECTIVE && health < 75) value += 12; if (style == Temperament.PREDATORY && fighting) value += 16; if (style == Temperament.RESTLESS && fighting) value += 9; if (style == Temperament.CURIOUS && health >= 45) value = 0; if (style == Temperament.CALCULATING && health >= 45 && !fighting) value = 0;
        value += Math.max(0, stress - 55) / 5; value -= Math.max(0, trust + respect + bond - 150) / 14;
        return clamp(value, 0, 90);
    }

    /**
     * Uses integer division and clamps to 5..95, so the result is never zero or certain. For
     * example, PROTECTIVE with trust 60, respect 40, bond 40 and stress 50: 20+10+10-10+30 = 60.
     */
    public static int returnWillingness(Temperament style, String mood, int trust, int respect, int bond, int stress) { int value = trust / 3 + respect / 4 + bond / 4 - stress / 5; value += switch (style) { case PROTECTIVE -> 30; case CURIOUS -> 10; case CALCULATING -> respect >= 60 ? 15 : -10; case RESTLESS -> -12; case PREDATORY -> -22; }; if ("ANGRY".equalsIgnoreCase(mood) || "BLOODTHIRSTY".equalsIgnoreCase(mood)) value -= 18; return clamp(value, 5, 95); }
    /**
     * Each failed attempt lowers resistance by 20. For example, calm PREDATORY with stress 40,
     * trust 50, respect 50, bond 60 and one failure: 65+10-10-10-10-20 = 25.
     */
    public static int resistance(Temperament style, String mood, int trust, int respect, int bond, int stress, int failedAttempts) { int base = switch (style) { case PROTECTIVE -> 15; case CURIOUS -> 25; case CALCULATING -> 42; case RESTLESS -> 50; case PREDATORY -> 65; }; if ("ANGRY".equalsIgnoreCase(mood) || "BLOODTHIRSTY".equalsIgnoreCase(mood)) base += 18; return clamp(base + stress / 4 - trust / 5 - respect / 5 - bond / 6 - failedAttempts * 20, 0, 100); }

    private static int clamp(int v, int low, int high) { return Math.max(low, Math.min(high, v)); }
}
