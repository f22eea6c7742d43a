/*
 * Switches a player into or out of the Kiko strain and reports whether it is in effect, with the
 * persistent flag under NBT_KEY as the marker. isKiko also requires a bonded, non-dormant profile,
 * while isMarked reads the flag alone. Activation clears the other strains' flags, four Plasma and
 * Maeve keys and the other registries, forces the GUARDIAN strain and registers the profile.
 * Deactivation only unmarks the registry.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class KikoState {
    public static final String NBT_KEY = "kiko_active";

    private KikoState() {
    }

    public static boolean isKiko(ServerPlayer player) {
        // The player must be non-null, since the flag is read before any check. A missing,
        // unbonded or dormant profile yields false.
        if (!player.getPersistentData().m_128471_(NBT_KEY)) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() && !profile.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) {
        return player.getPersistentData().m_128471_(NBT_KEY);
    }

    public static void set(ServerPlayer player, boolean active) {
        player.getPersistentData().m_128379_(NBT_KEY, active);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            player.getPersistentData().m_128379_("symbiotesunleashed_active", false);
            player.getPersistentData().m_128379_("plasma_active", false);
            player.getPersistentData().m_128379_("viridian_active", false);
            player.getPersistentData().m_128379_("maeve_active", false);
            player.getPersistentData().m_128379_("vexren_active", false);
            player.getPersistentData().m_128379_("tenacity_active", false);
            player.getPersistentData().m_128379_("rayquaza_active", false);
            player.getPersistentData().m_128379_("reaper_active", false);
            player.getPersistentData().m_128379_("rook_active", false);
            player.getPersistentData().m_128379_("nexus_active", false);
            // "juggernaut_active" equals JuggernautState.NBT_KEY, so activating Kiko makes
            // JuggernautState.isMarked and isJuggernaut false.
            player.getPersistentData().m_128379_("juggernaut_active", false);
            player.getPersistentData().m_128379_("biohazard_active", false);
            player.getPersistentData().m_128379_("noctyra_active", false);
            player.getPersistentData().m_128379_("nyctus_active", false);
            player.getPersistentData().m_128379_("vespera_active", false);
            NyctusProfileRegistry.mark(profile, false);
            VesperaProfileRegistry.mark(profile, false);
            // Along with the strain flags, these four Plasma and Maeve keys are passed to
            // m_128473_ when Kiko is switched on.
            player.getPersistentData().m_128473_("plasma_emergency_latch");
            player.getPersistentData().m_128473_("plasma_last_tendril");
            player.getPersistentData().m_128473_("plasma_last_hunger_drain");
            player.getPersistentData().m_128473_("maeve_emergency_latch");

            ApexProfileRegistry.mark(profile, false);
            NoctyraProfileRegistry.mark(profile, false);
            PlasmaProfileRegistry.mark(profile, false);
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
            // A bonded profile keeps its bond and only switches to GUARDIAN before being
            // persisted. Otherwise onBond bonds with GUARDIAN and the profile is peeked again,
            // since the first peek may have returned null.
            if (profile != null && profile.stage.isBonded()) {
                profile.strain = SymbioteStrain.GUARDIAN;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.GUARDIAN);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            // Uses the re-peeked profile, and mark ignores it if it is still null.
            KikoProfileRegistry.mark(profile, true);
            if (profile != null && profile.stamina > profile.staminaMax()) {
                profile.stamina = profile.staminaMax();
            }
        } else {
            // Deactivation resets no other flags or keys and leaves profile.strain unchanged. Only
            // the registry entry is removed.
            KikoProfileRegistry.mark(profile, false);
        }
    }
}
