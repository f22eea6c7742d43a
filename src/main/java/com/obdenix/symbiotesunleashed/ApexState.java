/*
 * Keeps the Apex form's flags in the player's persistent data and keeps them consistent with the
 * player's symbiote profile and the in-memory registries. Turning Apex on clears every competing
 * exceptional form, bonds or re-strains the profile as PREDATOR, registers it in
 * ApexProfileRegistry and clamps stamina; turning it off unhides the mantle and unregisters it.
 * isApex needs both the stored flag and a live bonded profile, while isMarked reads the flag
 * alone.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

/** Apex activation and mantle visibility flags kept in the player's persistent data. */
public final class ApexState {
    /**
     * Persistent-data flag for Apex activation; it outlives profile changes, so isApex checks the
     * profile again as well.
     */
    private static final String NBT_KEY = "symbiotesunleashed_active";
    private static final String MANTLE_HIDDEN_KEY = "symbiotesunleashed_mantle_hidden";

    private ApexState() {}

    /**
     * True only when the flag is set and the player has a bonded profile that is not dormant at
     * the current world time; a marked player whose symbiote is dormant or gone reports false.
     */
    public static boolean isApex(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(NBT_KEY)) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded()
            && !profile.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) {
        return player.getPersistentData().m_128471_(NBT_KEY);
    }

    /**
     * A null player reads as not hidden.
     */
    public static boolean isMantleHidden(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(MANTLE_HIDDEN_KEY);
    }

    public static void setMantleHidden(ServerPlayer player, boolean hidden) {
        if (player != null) player.getPersistentData().m_128379_(MANTLE_HIDDEN_KEY, hidden);
    }

    /**
     * The flag is written before any profile work, so it is stored even if no profile exists yet.
     */
    public static void set(ServerPlayer player, boolean active) {
        player.getPersistentData().m_128379_(NBT_KEY, active);
        // The profile may be null here; it is still passed to every registry before the bond step
        // below fills it in.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            // Clear competing exceptional forms so only this one stays active.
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
            player.getPersistentData().m_128379_("vespera_active", false);
            NyctusProfileRegistry.mark(profile, false);
            VesperaProfileRegistry.mark(profile, false);
            // Removes four leftover latch and timestamp keys of the Plasma and Maeve forms so they
            // do not carry state back when those forms are used again.
            player.getPersistentData().m_128473_("plasma_emergency_latch");
            player.getPersistentData().m_128473_("plasma_last_tendril");
            player.getPersistentData().m_128473_("plasma_last_hunger_drain");
            player.getPersistentData().m_128473_("maeve_emergency_latch");
            // Activating Apex always starts with the mantle visible.
            setMantleHidden(player, false);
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

            // A bonded profile just has its strain switched to PREDATOR and is saved; any other
            // case bonds the player fresh as PREDATOR.
            if (profile != null && profile.stage.isBonded()) {
                profile.strain = SymbioteStrain.PREDATOR;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
                // Looks the profile up again because the earlier reference was null or not bonded,
                // and the Apex mark and stamina clamp must apply to the profile the bond left in
                // place.
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            ApexProfileRegistry.mark(profile, true);
            // Stamina above the new maximum is cut down to it, for example 120 against a maximum
            // of 100 becomes 100; a lower value is left as is.
            if (profile != null && profile.stamina > profile.staminaMax()) {
                profile.stamina = profile.staminaMax();
            }
        } else {
            // Deactivation only unhides the mantle and removes the registry mark; it leaves the
            // strain and the other forms' flags untouched.
            setMantleHidden(player, false);
            ApexProfileRegistry.mark(profile, false);
        }
    }
}
