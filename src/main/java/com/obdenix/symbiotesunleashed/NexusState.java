/*
 * Stores the Nexus flag in the player's persistent data and switches it on or off. isMarked reads
 * only the flag, while isNexus also requires a bonded profile that is not dormant at the current
 * game time. Turning Nexus on clears the other variant flags and registry marks and the runtime
 * keys, then sets the profile strain to ROYAL or bonds a new ROYAL profile before marking it in
 * the Nexus registry. Turning it off clears the runtime keys and three registry marks.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class NexusState {
    /**
     * Key of the persistent boolean that isNexus, isMarked and set read or write; those methods
     * use the literal string rather than this constant.
     */
    public static final String NBT_KEY = "nexus_active";
    // Runtime state keys, removed by clearRuntimeFlags.
    public static final String LAST_CURIOSITY_CONTROL = "nexus_last_curiosity_control";
    public static final String CURIOSITY_UNTIL = "nexus_curiosity_until";
    public static final String PROTECT_TARGET = "nexus_protect_target";
    public static final String PROTECT_UNTIL = "nexus_protect_until";
    public static final String LAST_PROTECT_ATTACK = "nexus_last_protect_attack";
    public static final String LAST_NETHER_STRESS = "nexus_last_nether_stress";

    private NexusState() {
    }

    /**
     * Returns false for a null player, an unset flag, a missing profile, an unbonded stage or a
     * dormant profile, so a flagged player loses Nexus behaviour while dormant without the flag
     * being cleared.
     */
    public static boolean isNexus(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128471_("nexus_active"))
            return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return (profile != null && profile.stage.isBonded() && !profile.isDormant(player.m_284548_().m_46467_()));
    }

    public static boolean isMarked(ServerPlayer player) {
        return (player != null && player.getPersistentData().m_128471_("nexus_active"));
    }

    public static void set(ServerPlayer player, boolean active) {
        if (player == null)
            return;
        // The flag is written before any profile work, so it is stored even when no profile
        // exists.
        player.getPersistentData().m_128379_("nexus_active", active);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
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
            player.getPersistentData().m_128379_("juggernaut_active", false);
            player.getPersistentData().m_128379_("biohazard_active", false);
            player.getPersistentData().m_128379_("noctyra_active", false);
            player.getPersistentData().m_128379_("nyctus_active", false);
            player.getPersistentData().m_128379_("vespera_active", false);
            NyctusProfileRegistry.mark(profile, false);
            VesperaProfileRegistry.mark(profile, false);
            // Runtime keys are also cleared on activation, so timers left from an earlier Nexus
            // period can't resume protection or curiosity.
            clearRuntimeFlags(player);
            ApexProfileRegistry.mark(profile, false);
            NoctyraProfileRegistry.mark(profile, false);
            PlasmaProfileRegistry.mark(profile, false);
            KikoProfileRegistry.mark(profile, false);
            ViridianProfileRegistry.mark(profile, false);
            MaeveProfileRegistry.mark(profile, false);
            VexrenProfileRegistry.mark(profile, false);
            TenacityProfileRegistry.mark(profile, false);
            RayquazaProfileRegistry.mark(profile, false);
            ReaperProfileRegistry.mark(profile, false);
            RookProfileRegistry.mark(profile, false);
            JuggernautProfileRegistry.mark(profile, false);
            BiohazardProfileRegistry.mark(profile, false);
            // An already bonded profile only changes strain and is then persisted. Otherwise
            // onBond creates the bond and the profile is looked up again, because the earlier
            // lookup came before the bond.
            if (profile != null && profile.stage.isBonded()) {
                profile.strain = SymbioteStrain.ROYAL;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.ROYAL);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            NexusProfileRegistry.mark(profile, true);
            // Stamina is clamped immediately instead of waiting for the next tick in NexusEvents.
            if (profile != null && profile.stamina > profile.staminaMax())
                profile.stamina = profile.staminaMax();
        } else {
            // Deactivation unmarks only the Nexus, Juggernaut and Biohazard registries; the other
            // variant flags and marks are left as they are.
            clearRuntimeFlags(player);
            NexusProfileRegistry.mark(profile, false);
            JuggernautProfileRegistry.mark(profile, false);
            BiohazardProfileRegistry.mark(profile, false);
        }
    }

    /**
     * Removes the six runtime keys named by the constants above and leaves nexus_active untouched.
     */
    public static void clearRuntimeFlags(ServerPlayer player) {
        if (player == null)
            return;
        for (String key : new String[]{LAST_CURIOSITY_CONTROL, CURIOSITY_UNTIL, PROTECT_TARGET, PROTECT_UNTIL, LAST_PROTECT_ATTACK, LAST_NETHER_STRESS})
            player.getPersistentData().m_128473_(key);
    }
}
