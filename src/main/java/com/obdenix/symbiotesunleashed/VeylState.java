/*
 * Marks a player as Veyl through a persistent-data flag and reports derived state from it.
 * isMarked reads only the flag, while isVeyl also needs a bonded, non-dormant tracker profile.
 * set(true) either bonds a new profile with the ROYAL strain or re-strains the existing bonded
 * one. It then sets the variant id to "veyl", registers the profile in VeylProfileRegistry, clamps
 * stamina and saves. set(false) unregisters the profile and removes the timing keys that
 * VeylEvents uses.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class VeylState {
    public static final String NBT_KEY = "veyl_active";
    public static final String PUNISH_UNTIL = "veyl_punish_until";
    public static final String LAST_PUNISH_HIT = "veyl_last_punish_hit";
    public static final String AUTHORITY_FEEDBACK_COOLDOWN = "veyl_authority_feedback_cooldown";
    public static final String SONIC_SEPARATED_UNTIL = "veyl_sonic_separated_until";

    private VeylState() {}

    public static boolean isVeyl(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128471_(NBT_KEY)) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() && !profile.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) { return player != null && player.getPersistentData().m_128471_(NBT_KEY); }

    public static void set(ServerPlayer player, boolean active) {
        if (player == null) return;
        player.getPersistentData().m_128379_(NBT_KEY, active);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            // When there is no bonded profile, onBond creates one and it is looked up again,
            // because the earlier reference may be null.
            if (profile == null || !profile.stage.isBonded()) {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.ROYAL);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            } else {
                profile.strain = SymbioteStrain.ROYAL;
                profile.variantId = "veyl";
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
            VeylProfileRegistry.mark(profile, true);
            // The variant id is set again here so that a freshly bonded profile also carries
            // "veyl". Stamina is then capped at the maximum for the new strain, and the profile is
            // saved a second time.
            if (profile != null) {
                profile.variantId = "veyl";
                if (profile.stamina > profile.staminaMax()) profile.stamina = profile.staminaMax();
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
        } else {
            VeylProfileRegistry.mark(profile, false);
            // Clearing the punishment, cooldown and sonic keys here means a later reactivation
            // starts with no leftover windows.
            clearRuntimeFlags(player);
        }
    }

    public static void clearRuntimeFlags(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_(PUNISH_UNTIL);
        player.getPersistentData().m_128473_(LAST_PUNISH_HIT);
        player.getPersistentData().m_128473_(AUTHORITY_FEEDBACK_COOLDOWN);
        player.getPersistentData().m_128473_(SONIC_SEPARATED_UNTIL);
    }
}
