package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Single source of truth for symbiote combat/defense balance.
 *
 * Variants without specific numbers fall back to their family's stats.
 * Unknown families fall back to {@code 1.0×} damage, {@code 20}
 * health, {@code 1.0×} armour — the vanilla baseline, so a misfiled
 * variant never breaks.
 */
public final class SymbioteBalance {
    public static final double VAELTHORN_FLAT_DAMAGE_BONUS = 10.0;

    private SymbioteBalance() {}

    /**
     * All scaling numbers for one symbiote family or variant. All multipliers
     * are relative to vanilla.
     *
     * @param damageMultiplier  outgoing damage multiplier
     * @param maxHealth         absolute max HP while bonded (vanilla = 20)
     * @param armorMultiplier   incoming-damage reduction multiplier (1.0 = no reduction)
     */
    public record Stats(
        double damageMultiplier,
        double maxHealth,
        double armorMultiplier) {}

    /** Stat lookup: individual variants first, then per-family defaults. */
    public static Stats stats(SymbioteVariant variant) {
        // A null variant gets the vanilla baseline. The variant checks below run before the family
        // switch, so a listed variant keeps its own numbers whatever its family.
        if (variant == null) return new Stats(1.0, 20.0, 1.0);

        // ── Variants with unique stats, checked before their family ─────────

        if (variant == SymbioteVariant.VHARAXIS) {
            return new Stats(1.85, 52.0, 1.35);
        }
        if (variant == SymbioteVariant.VAELTHORN) {
            return new Stats(1.85, 44.0, 4.0);
        }
        if (variant == SymbioteVariant.ALL_BLACK) {
            return new Stats(1.60, 46.0, 1.45);
        }
        if (variant == SymbioteVariant.AGENT) {
            return new Stats(0.85, 20.0, 1.0);
        }
        if (variant == SymbioteVariant.NETHERRACK) {
            return new Stats(1.30, 36.0, 1.45);
        }
        if (variant == SymbioteVariant.DESICORIAN) {
            return new Stats(1.62, 40.0, 1.30);
        }
        if (variant == SymbioteVariant.ECLIPSE) {
            return new Stats(1.28, 42.0, 1.75);
        }
        if (variant == SymbioteVariant.ROSE) {
            return new Stats(1.0, 34.0, 2.0);
        }
        if (variant == SymbioteVariant.PRAETYR) {
            return new Stats(1.0, 34.0, 1.05);
        }
        if (variant == SymbioteVariant.HYBRID) {
            return new Stats(1.38, 42.0, 1.40);
        }
        if (variant == SymbioteVariant.VOIDBORN) {
            return new Stats(1.45, 44.0, 1.45);
        }

        // ── Family defaults for the remaining variants ──────────────────────
        return switch (variant.familyName()) {
            // Any family name not listed falls through to the vanilla baseline.
            case "Guardian" -> new Stats(1.15, 40.0, 1.65);
            case "Predator" -> new Stats(1.40, 30.0, 1.05);
            case "Royal"    -> new Stats(1.35, 44.0, 1.45);
            case "Anomalies" -> new Stats(1.45, 54.0, 1.25);
            case "Negative" -> new Stats(1.15, 36.0, 1.35);
            case "God"      -> new Stats(1.60, 46.0, 1.45);
            default         -> new Stats(1.0, 20.0, 1.0);
        };
    }

    /** Stats for a profile, resolving variant first and falling back to strain. */
    public static Stats stats(SymbioteProfile p) {
        if (p == null) return stats((SymbioteVariant) null);
        // An unknown or missing variant id falls back to the strain. The switch has no default, so
        // adding a strain constant fails to compile until it is mapped here.
        SymbioteVariant v = SymbioteVariant.byId(p.variantId);
        if (v == null) {
            v = switch (p.strain) {
                case GUARDIAN -> SymbioteVariant.GUARDIAN;
                case ROYAL    -> SymbioteVariant.ROYAL;
                case PREDATOR, RESERVED_A, RESERVED_B -> SymbioteVariant.PREDATOR;
            };
        }
        return stats(v);
    }

    /** Separation penalty factor: 0.5 while symbiote is away, 1.0 normally. */
    private static double separationFactor(SymbioteProfile p) {
        // Any positive separationUntil halves the bonuses. The value is not compared with the
        // current time here.
        return (p != null && p.separationUntil > 0) ? 0.5 : 1.0;
    }

    /**
     * Multiplier applied to outgoing damage.
     * Already separation-adjusted.
     */
    public static double damageMultiplier(SymbioteProfile p) {
        return stats(p).damageMultiplier() * separationFactor(p);
    }

    /** Flat damage bonus: only VAELTHORN gets one. */
    public static double flatDamageBonus(SymbioteVariant variant) {
        return variant == SymbioteVariant.VAELTHORN ? VAELTHORN_FLAT_DAMAGE_BONUS : 0.0;
    }

    public static double flatDamageBonus(SymbioteProfile p) {
        // Only the variant id is used, with no strain fallback, so an unknown id gives 0.
        // VAELTHORN gets 10, or 5 while separated.
        return p == null ? 0.0 : flatDamageBonus(SymbioteVariant.byId(p.variantId)) * separationFactor(p);
    }

    /**
     * Incoming-damage reduction multiplier.
     * Already separation-adjusted (half the bonus above 1.0 while away).
     */
    public static double armorMultiplier(SymbioteProfile p) {
        // Only the part above 1.0 is halved. For example, VAELTHORN's 4.0 becomes 2.5 while
        // separated, and ROSE's 2.0 becomes 1.5.
        return 1.0 + (stats(p).armorMultiplier() - 1.0) * separationFactor(p);
    }

    /** Absolute maximum HP while bonded. Already separation-adjusted, never below 10. */
    public static double maxHealth(SymbioteProfile p) {
        double full = stats(p).maxHealth();
        // Examples: VHARAXIS goes from 52 to 26 while separated. AGENT and the baseline go from 20
        // to 10, which the floor keeps at 10.
        return Math.max(10.0, full * separationFactor(p));
    }

    /** Stable UUID used by the attribute modifier we apply for HP scaling. */
    private static final UUID HEALTH_UUID =
        UUID.fromString("6b0e7ef0-f09d-44b5-95dc-c181f41cb6b4");

    /**
     * Apply (or remove) the health modifier based on the given profile's
     * current stats. Safe to call repeatedly — the modifier is only replaced
     * when its amount changes.
     */
    public static void applyHealth(ServerPlayer player,
                                   SymbioteProfile profile) {
        if (player == null) return;
        AttributeInstance attr =
            player.m_21051_(Attributes.f_22276_);
        if (attr == null) return;

        var existing = attr.m_22111_(HEALTH_UUID);

        boolean bonded = profile != null && profile.stage.isBonded();
        // The delta is relative to the vanilla 20. VAELTHORN gives +24. AGENT gives 0, which
        // removes the modifier, or −10 while separated, which adds a negative modifier. Unbonded
        // players always get 0.
        double delta = bonded ? maxHealth(profile) - 20.0 : 0.0;
        // The 1e-6 tolerance treats rounding noise as no change, so an equal modifier is never
        // removed and re-added.
        if (Math.abs(delta) <= 1e-6) {
            // No bonus needed: strip any existing modifier we own.
            if (existing != null) attr.m_22130_(existing);
        } else if (existing == null || Math.abs(existing.m_22218_() - delta) > 1e-6) {
            // Remove before adding, because the new modifier reuses HEALTH_UUID.
            if (existing != null) attr.m_22130_(existing);
            attr.m_22118_(new AttributeModifier(
                HEALTH_UUID, "Symbiote branch vitality", delta,
                AttributeModifier.Operation.ADDITION));
        }
        // Clamp current HP to new max so unbonding doesn't leave a sliver of
        // extra health above 20.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    /** Remove the health modifier (unbonding). */
    public static void clearHealth(ServerPlayer player) {
        if (player == null) return;
        AttributeInstance attr =
            player.m_21051_(Attributes.f_22276_);
        if (attr != null && attr.m_22111_(HEALTH_UUID) != null) {
            attr.m_22120_(HEALTH_UUID);
        }
        // Once the modifier is gone, the max drops back to 20, so a player at 44 HP is cut to 20.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }
}
