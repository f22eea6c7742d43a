/*
 * Tracks whether a server player has the Vespera form, using a boolean in the player's persistent
 * data together with a bonded, non-dormant symbiote profile, and switches the form on or off.
 * Turning it on clears the other forms' flags and registry marks, sets the profile to the guardian
 * strain (asking the tracker to bond one if needed) and resets its stats. Turning it off drops the
 * runtime timer keys, unmarks the profile and aborts any running seizure.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class VesperaState {
    private VesperaState() {}

    public static final String NBT_KEY = "vespera_active";

    public static final String GUARD_STRAIN = "vespera_guard_strain";
    public static final String LAST_GUARD_HIT = "vespera_last_guard_hit";
    public static final String GUARD_UNTIL = "vespera_guard_until";
    public static final String EXHAUSTED_UNTIL = "vespera_exhausted_until";

    public static final String EVADE_UNTIL = "vespera_evade_until";
    public static final String EVADE_FROM = "vespera_evade_from";
    public static final String LAST_CHATTER = "vespera_last_chatter";
    public static final String LAST_ALLY_PROTECT = "vespera_last_ally_protect";

    /**
     * Stricter than isMarked: a profile must also exist, be bonded and not be dormant at the
     * current game time, so a marked player whose symbiote is dormant reads false here.
     */
    public static boolean isVespera(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128471_(NBT_KEY)) {
            return false;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() && !profile.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(NBT_KEY);
    }

    /**
     * Compares a stored game-time deadline with the level's current time; an absent key reads as
     * zero, so a player who never had this key written is not exhausted.
     */
    public static boolean isExhausted(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128454_(EXHAUSTED_UNTIL) > player.m_284548_().m_46467_();
    }

    public static void set(ServerPlayer player, boolean active) {
        if (player == null) {
            return;
        }
        // The flag is written before the profile lookup, so it changes even when the player has no
        // profile.
        player.getPersistentData().m_128379_(NBT_KEY, active);

        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            // Every other listed form's flag is forced false so none of them stays flagged
            // alongside Vespera.
            player.getPersistentData().m_128379_("symbiotesunleashed_active", false);
            player.getPersistentData().m_128379_("plasma_active", false);
            player.getPersistentData().m_128379_("kiko_active", false);
            player.getPersistentData().m_128379_("viridian_active", false);
            player.getPersistentData().m_128379_("maeve_active", false);
            player.getPersistentData().m_128379_("vexren_active", false);
            player.getPersistentData().m_128379_("tenacity_active", false);
            player.getPersistentData().m_128379_("rayquaza_active", false);
            player.getPersistentData().m_128379_("reaper_active", false);
            player.getPersistentData().m_128379_("rook_active", false);
            player.getPersistentData().m_128379_("nexus_active", false);
            player.getPersistentData().m_128379_("juggernaut_active", false);
            player.getPersistentData().m_128379_("biohazard_active", false);
            player.getPersistentData().m_128379_("noctyra_active", false);
            player.getPersistentData().m_128379_("nyctus_active", false);
            clearRuntimeFlags(player);
            ApexProfileRegistry.mark(profile, false);
            PlasmaProfileRegistry.mark(profile, false);
            KikoProfileRegistry.mark(profile, false);
            ViridianProfileRegistry.mark(profile, false);
            MaeveProfileRegistry.mark(profile, false);
            VexrenProfileRegistry.mark(profile, false);
            TenacityProfileRegistry.mark(profile, false);
            RayquazaProfileRegistry.mark(profile, false);
            ReaperProfileRegistry.mark(profile, false);
            RookProfileRegistry.mark(profile, false);
            NexusProfileRegistry.mark(profile, false);
            JuggernautProfileRegistry.mark(profile, false);
            BiohazardProfileRegistry.mark(profile, false);
            NoctyraProfileRegistry.mark(profile, false);
            NyctusProfileRegistry.mark(profile, false);
            // A bonded profile only has its strain switched and saved; otherwise onBond is called
            // with the guardian strain and the profile is fetched again, because the earlier
            // reference was null or unbonded.
            if (profile != null && profile.stage.isBonded()) {
                profile.strain = SymbioteStrain.GUARDIAN;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.GUARDIAN);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            VesperaProfileRegistry.mark(profile, true);
            if (profile != null) {
                // Bond is set to 600 and then passed through clampBond, so the stored value is
                // whatever the clamp allows. Stamina is only lowered to the maximum, never raised.
                profile.bond = 600;
                SymbioteCompatibility.clampBond(profile);
                profile.trust = 100;
                profile.hunger = 100;
                if (profile.stamina > profile.staminaMax()) {
                    profile.stamina = profile.staminaMax();
                }
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
        } else {
            // Deactivation leaves the strain and stats as they are. Walk and deep seizures are
            // aborted with the reason "vespera_disabled", but only when a profile was found.
            clearRuntimeFlags(player);
            VesperaProfileRegistry.mark(profile, false);
            if (profile != null) {
                if (WalkSeizure.isActive(player.m_20148_())) {
                    WalkSeizure.abort(
                            player, player.m_284548_(), profile, "vespera_disabled");
                }
                if (DeepSeizure.isActive(player.m_20148_())) {
                    DeepSeizure.abort(
                            player, player.m_284548_(), profile, "vespera_disabled");
                }
            }
        }
    }

    /**
     * Runs on both activation and deactivation, so no guard, evade, chatter or ally-protect
     * timestamp carries over from one switch to the next.
     */
    public static void clearRuntimeFlags(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128473_(GUARD_STRAIN);
        player.getPersistentData().m_128473_(LAST_GUARD_HIT);
        player.getPersistentData().m_128473_(GUARD_UNTIL);
        player.getPersistentData().m_128473_(EXHAUSTED_UNTIL);
        player.getPersistentData().m_128473_(EVADE_UNTIL);
        player.getPersistentData().m_128473_(EVADE_FROM);
        player.getPersistentData().m_128473_(LAST_CHATTER);
        player.getPersistentData().m_128473_(LAST_ALLY_PROTECT);
    }
}
