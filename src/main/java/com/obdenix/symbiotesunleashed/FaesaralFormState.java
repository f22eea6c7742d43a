/*
 * Decides whether a bonded Faesaral symbiote is in beast form: isBeast needs living armor active
 * plus either the manual or the forced flag. tick sets the forced flag once the m_21223_/m_21233_
 * ratio falls to the critical ratio and clears it only when the ratio climbs back to the recovery
 * ratio; toggleManual flips the manual flag but refuses while forced. Each change is persisted
 * through SymbioteTracker and pushed out with ApexNetwork and ModNetwork before the player is
 * messaged.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Faesaral has a normal mode, a manually toggled beast mode, and a beast mode
 * forced while the player is critically injured. The forced mode starts at the
 * configured critical health ratio and persists until the configured recovery ratio.
 */
public final class FaesaralFormState {

    public static final double CRITICAL_HEALTH_RATIO = 0.25D;

    public static final double RECOVERY_HEALTH_RATIO = 0.50D;

    /** Config-overridable combat-critical threshold. */
    private static double criticalRatio() {
        // The config value is clamped to 0.01..0.90, so no entry can disable the forced form or
        // make it permanent.
        return Math.max(0.01, Math.min(0.90, ApexConfig.d("faesaral.beastHealthThreshold")));
    }

    /** Config-overridable recovery threshold; must stay above critical to ever exit. */
    private static double recoveryRatio() {
        double c = criticalRatio();
        // Raising the floor to critical+0.01 keeps a hysteresis gap: with critical 0.90 and a
        // configured recovery of 0.5, recovery becomes 0.91.
        return Math.max(c + 0.01, Math.min(1.0, ApexConfig.d("faesaral.beastRecoveryThreshold")));
    }

    private FaesaralFormState() {
    }

    public static boolean isFaesaral(ServerPlayer player, SymbioteProfile p) {
        return player != null
                && p != null
                && p.stage.isBonded()
                && SymbioteVariant.forPlayer(player) == SymbioteVariant.FAESARAL;
    }

    public static boolean critical(ServerPlayer player) {
        return player != null
                && player.m_6084_()
                && player.m_21233_() > 0.0F
                && player.m_21223_() / player.m_21233_() <= criticalRatio();
    }

    public static boolean isBeast(SymbioteProfile p) {
        return p != null
                && p.livingArmorActive
                && (p.faesaralBeastManual || p.faesaralBeastForced);
    }

    public static void toggleManual(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile p = SymbioteTracker.get(level).getOrLoad(player);
        // Does nothing unless bonded to Faesaral with living armor active, since isBeast ignores
        // the flags otherwise.
        if (!isFaesaral(player, p) || !p.livingArmorActive) {
            return;
        }
        if (p.fullHiding) {
            ModNetwork.sendGuiMessageRaw(
                    player,
                    "Disable Full Hiding before switching Faesaral forms."
            );
            return;
        }
        // While forced, the manual flag cannot change, so recovery later reveals the manual choice
        // made before.
        if (critical(player) || p.faesaralBeastForced) {
            ModNetwork.sendGuiMessageRaw(
                    player,
                    "Faesaral refuses to leave Beast Mode while you're critically injured."
            );
            return;
        }

        p.faesaralBeastManual = !p.faesaralBeastManual;
        SymbioteTracker.get(level).persist(player);
        ApexNetwork.syncAround(player);
        ModNetwork.sendGuiMessageRaw(
                player,
                p.faesaralBeastManual
                        ? "Faesaral: Beast Mode."
                        : "Faesaral: Normal Mode."
        );
    }

    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile p) {
        if (!isFaesaral(player, p)) {
            return;
        }
        boolean critical = critical(player);
        // Dividing by at least 1 avoids a zero denominator, whereas critical returns false in that
        // case.
        double healthRatio = player.m_21223_() / Math.max(1.0F, player.m_21233_());
        // Forced-mode hysteresis: enter at or below the critical threshold,
        // stay forced until health reaches the recovery threshold.
        boolean needsForcedForm = critical || (p.faesaralBeastForced && healthRatio < recoveryRatio());

        // Example with ratios 0.25 and 0.5: falling to 0.2 sets the flag, 0.4 keeps it, and
        // reaching 0.5 clears it in the branch below.
        if (needsForcedForm) {
            if (!p.livingArmorActive) {
                // Armor is turned on first because isBeast is false without it; if it still fails,
                // the flag stays unset and the next tick retries.
                LivingArmor.forceOn(player, level, p);
            }
            if (!p.livingArmorActive) {
                // Living armor could not be activated; leave the forced flag unset.
                return;
            }
            // Only the first tick of a forced stretch persists, syncs and messages; later ticks
            // change nothing.
            if (!p.faesaralBeastForced) {
                p.faesaralBeastForced = true;
                // Clearing fullHiding matches toggleManual, which refuses form changes while it is
                // set.
                p.fullHiding = false;
                SymbioteTracker.get(level).persist(player);
                ModNetwork.syncToPlayer(level, player);
                ApexNetwork.syncAround(player);
                ModNetwork.sendGuiMessageRaw(
                        player,
                        "Faesaral is forcing Beast Mode to protect you!"
                );
            }
        } else if (p.faesaralBeastForced && healthRatio >= recoveryRatio()) {
            // Only the forced flag is cleared; a manual flag left on keeps isBeast true, as the
            // message reports.
            p.faesaralBeastForced = false;
            SymbioteTracker.get(level).persist(player);
            ApexNetwork.syncAround(player);
            ModNetwork.sendGuiMessageRaw(
                    player,
                    p.faesaralBeastManual
                            ? "Faesaral has recovered and remains in Beast Mode."
                            : "Faesaral has recovered. Normal Mode restored."
            );
        }
    }
}
