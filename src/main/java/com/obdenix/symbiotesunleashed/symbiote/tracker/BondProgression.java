/*
 * Applies bond changes to a SymbioteProfile. Gains pass through separation, compatibility,
 * Catalyst and a per-day budget before being added and then refresh the stage. Losses are
 * subtracted directly.
 */
package com.obdenix.symbiotesunleashed.symbiote.tracker;

import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/** Central host-first bond progression and regression rules. */
public final class BondProgression {
    /** Maximum positive bond that can be gained per Minecraft day. */
    public static final int NORMAL_DAILY_CAP = 19;

    private BondProgression() {}

    /** Adds regulated, host-centred bond. Returns the amount actually applied after
     *  Catalyst, compatibility and daily limits. */
    public static int addPositive(ServerPlayer player, SymbioteProfile profile, int requested) {
        // Nothing is applied when the player or profile is missing, when the request is not
        // positive, or while a separation with a tracked mass is active.
        if (player == null || profile == null || requested <= 0) return 0;
        if (profile.separationUntil > 0 && profile.separationMassUuid != null) return 0;
        long day = player.m_284548_().m_46468_() / 24000L;
        // World time divided by 24000 is the budget key; when it moves on, the daily tally resets
        // before the cap is checked.
        if (profile.bondBudgetDay != day) { profile.bondBudgetDay = day; profile.bondGainedToday = 0; }
        int cap = NORMAL_DAILY_CAP;
            if (!SymbioteCompatibility.canGainPositiveBond(profile)) return 0;
            int compatibilityRemaining = Math.max(0, SymbioteCompatibility.maxBondInternal(profile) - profile.bond);
        // Catalyst doubles the request but not the cap. For example, with 15 already gained today,
        // a request of 3 becomes 6, only 4 remain, so 4 is applied if compatibility allows.
        if (ExpansionContent.catalystActive(player)) requested *= 2;
        int remaining = Math.max(0, cap - profile.bondGainedToday);
        // The smallest of request, daily remainder and compatibility headroom wins. Math.max(0,
        // ...) stops a doubled value that wrapped negative from passing.
        int applied = Math.min(Math.min(Math.max(0, requested), remaining), compatibilityRemaining);
        if (applied <= 0) return 0;
        profile.bond = Mth.m_14045_(profile.bond + applied, 0, SymbioteCompatibility.maxBondInternal(profile));
        profile.bondGainedToday += applied;
        profile.refreshStage();
        return applied;
    }

    public static void addSigned(ServerPlayer player, SymbioteProfile profile, int amount) {
        if (profile == null || amount == 0) return;
        // Gains go through addPositive with all its limits, and the applied amount is dropped.
        // Losses bypass every limit, floor at zero and then go to clampBond, without a stage
        // refresh.
        if (amount > 0) addPositive(player, profile, amount);
        else { profile.bond = Math.max(0, profile.bond + amount); SymbioteCompatibility.clampBond(profile); }
    }
}
