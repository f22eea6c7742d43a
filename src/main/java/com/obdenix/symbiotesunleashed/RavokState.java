/*
 * Stores the Ravok mark in persistent data and links it to a bonded GUARDIAN profile. isRavok
 * needs the flag plus a bonded, non-dormant profile and does not check variantId; RavokEvents
 * rewrites the variant each tick. set(true) bonds the player if needed, stamps the strain and
 * variant, caps stamina and persists. set(false) clears the three cooldown keys that RavokEvents
 * writes and aborts any active walk seizure.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

/** Player-marked Ravok state. */
public final class RavokState {
    public static final String NBT_KEY = "ravok_active";
    /**
     * RavokEvents uses these same key strings as literals, so renaming a key on only one side
     * stops set from resetting it.
     */
    public static final String LAST_ATTACK = "ravok_last_attack";
    public static final String LAST_CHATTER = "ravok_last_chatter";
    public static final String LAST_CONTROL = "ravok_last_control";

    private RavokState() {}

    public static boolean isMarked(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(NBT_KEY);
    }

    public static boolean isRavok(ServerPlayer player) {
        if (!isMarked(player)) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded()
            && !profile.isDormant(player.m_284548_().m_46467_());
    }

    public static void set(ServerPlayer player, boolean active) {
        if (player == null) return;
        player.getPersistentData().m_128379_(NBT_KEY, active);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            if (profile == null || !profile.stage.isBonded()) {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.GUARDIAN);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            if (profile != null) {
                profile.strain = SymbioteStrain.GUARDIAN;
                profile.variantId = "ravok";
                // Stamina is only capped down to staminaMax here, never raised.
                if (profile.stamina > profile.staminaMax()) profile.stamina = profile.staminaMax();
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
        } else {
            player.getPersistentData().m_128473_(LAST_ATTACK);
            player.getPersistentData().m_128473_(LAST_CHATTER);
            player.getPersistentData().m_128473_(LAST_CONTROL);
            // abort needs a profile, so the abort is skipped when no profile exists.
            if (WalkSeizure.isActive(player.m_20148_()) && profile != null) {
                WalkSeizure.abort(player, player.m_284548_(), profile, "ravok_disabled");
            }
        }
    }
}
