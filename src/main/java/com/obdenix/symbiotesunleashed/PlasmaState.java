/*
 * Holds the Plasma form's on/off flag in the player's persistent NBT and applies the side effects
 * of switching it. isPlasma also needs a tracked, bonded, non-dormant profile, while isMarked
 * reads the flag alone. Turning the form on sets the other forms' flags false and unmarks them,
 * bonds the player or switches the strain to royal, and resets Plasma's timer and latch keys.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

/**
 * Plasma form state.
 *
 * Stored as a player NBT flag; it only takes effect while the player's profile is
 * bonded and not dormant. Enabling it clears the other forms' flags and forces the
 * profile to the royal strain.
 */
public final class PlasmaState {
    public static final String NBT_KEY = "plasma_active";

    private PlasmaState() {}

    public static boolean isPlasma(ServerPlayer player) {
        // The cheap NBT check runs first, so the tracker is consulted only for flagged players.
        if (!player.getPersistentData().m_128471_(NBT_KEY)) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Dormancy is judged at the current game time.
        return profile != null && profile.stage.isBonded() && !profile.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) {
        return player.getPersistentData().m_128471_(NBT_KEY);
    }

    /**
     * The flag is written before the profile lookup, and the profile may be null here.
     */
    public static void set(ServerPlayer player, boolean active) {
        player.getPersistentData().m_128379_(NBT_KEY, active);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            // Plasma supersedes the other forms, so clear their active flags.
            // Reset transient runtime latches that are player scoped, not profile scoped.
            player.getPersistentData().m_128473_(EMERGENCY_LATCH_KEY);
            player.getPersistentData().m_128473_(LAST_TENDRIL_KEY);
            player.getPersistentData().m_128473_(LAST_HUNGER_KEY);
            // Each other form's flag is written as false rather than removed. Its registry mark on
            // the same profile is cleared below.
            player.getPersistentData().m_128379_("symbiotesunleashed_active", false);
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
            player.getPersistentData().m_128473_("maeve_emergency_latch");
            ApexProfileRegistry.mark(profile, false);
            NoctyraProfileRegistry.mark(profile, false);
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
            // With no bonded profile, onBond bonds the player with the royal strain. The profile
            // is then peeked again so the mark and stamina clamp below use the bonded one. If it
            // is still null, mark does nothing.
            if (profile == null || !profile.stage.isBonded()) {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.ROYAL);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            } else {
                // Already bonded: just switch the strain and save.
                profile.strain = SymbioteStrain.ROYAL;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
            PlasmaProfileRegistry.mark(profile, true);
            if (profile != null && profile.stamina > profile.staminaMax()) profile.stamina = profile.staminaMax();
        } else {
            // Turning off removes the same three keys, so a later re-enable starts with no latch
            // and fresh timers. Other forms' flags are left untouched.
            player.getPersistentData().m_128473_(EMERGENCY_LATCH_KEY);
            player.getPersistentData().m_128473_(LAST_TENDRIL_KEY);
            player.getPersistentData().m_128473_(LAST_HUNGER_KEY);
            PlasmaProfileRegistry.mark(profile, false);
        }
    }

    /**
     * These strings must equal the keys PlasmaEvents uses, or clearing them here would not reset
     * its latch and timers.
     */
    private static final String EMERGENCY_LATCH_KEY = "plasma_emergency_latch";
    private static final String LAST_TENDRIL_KEY = "plasma_last_tendril";
    private static final String LAST_HUNGER_KEY = "plasma_last_hunger_drain";
}
