/*
 * Tracks whether a player carries the Vexren symbiote, using a flag in the player's persistent
 * data together with the bonded profile held by SymbioteTracker. The query methods build on each
 * other: isMarked reads only the flag, isVexren also needs a bonded, non-dormant profile, and
 * isPredatorMode further needs control not to be disrupted and a predator-mode deadline still in
 * the future. set(true) clears every other strain's flag and registry mark, bonds or re-strains
 * the profile as PREDATOR, and registers it in VexrenProfileRegistry. set(false) removes the
 * timing keys and unregisters the profile.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;

import net.minecraft.server.level.ServerPlayer;

public final class VexrenState {
    public static final String NBT_KEY = "vexren_active";
    public static final String PREDATOR_MODE_UNTIL = "vexren_predator_mode_until";
    public static final String LAST_CONTROL = "vexren_last_control";
    public static final String LAST_AGGRESSION = "vexren_last_aggression";
    public static final String CONTROL_DISRUPTED_UNTIL = "vexren_control_disrupted_until";

    private VexrenState() {}

    public static boolean isVexren(ServerPlayer player) {
        // A player without the flag returns early, so the tracker lookup only runs for marked
        // players.
        if (!player.getPersistentData().m_128471_(NBT_KEY)) return false;
        com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile profile =
                com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Dormancy is judged against the level's current game tick, so a bonded profile can stop
        // counting as Vexren without the flag being cleared.
        return profile != null && profile.stage.isBonded() && !profile.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) { return player.getPersistentData().m_128471_(NBT_KEY); }

    public static boolean isPredatorMode(ServerPlayer player) {
        // The deadline is exclusive: with PREDATOR_MODE_UNTIL at 1200, the mode is on at tick 1199
        // and off at tick 1200. A missing key reads as 0, which is never greater than a running
        // game tick.
        return isVexren(player) && !isControlDisrupted(player) && player.getPersistentData().m_128454_(PREDATOR_MODE_UNTIL) > player.m_284548_().m_46467_();
    }

    public static boolean isControlDisrupted(ServerPlayer player) {
        // This is the only query here that accepts a null player, returning false in that case.
        return player != null && player.getPersistentData().m_128454_(CONTROL_DISRUPTED_UNTIL) > player.m_284548_().m_46467_();
    }

    /**
     * The flag is written first, whatever the branch, so isMarked reflects the new value even if
     * the later profile work finds no profile.
     */
    public static void set(ServerPlayer player, boolean active) {
        player.getPersistentData().m_128379_(NBT_KEY, active);
        com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile profile =
                com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            // Turning Vexren on clears each other strain's flag so that a single strain flag stays
            // set on the player.
            player.getPersistentData().m_128379_("symbiotesunleashed_active", false);
            player.getPersistentData().m_128379_("plasma_active", false);
            player.getPersistentData().m_128379_("kiko_active", false);
            player.getPersistentData().m_128379_("viridian_active", false);
            player.getPersistentData().m_128379_("maeve_active", false);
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
            // Each strain registry is told to drop this profile. profile may still be null here,
            // because bonding only happens further down.
            NyctusProfileRegistry.mark(profile, false);
            VesperaProfileRegistry.mark(profile, false);
            // Stale predator-mode, control and disruption timers from an earlier activation are
            // removed before the new bond takes effect.
            clearRuntimeFlags(player);
            ApexProfileRegistry.mark(profile, false);
            NoctyraProfileRegistry.mark(profile, false);
            PlasmaProfileRegistry.mark(profile, false);
            KikoProfileRegistry.mark(profile, false);
            ViridianProfileRegistry.mark(profile, false);
            MaeveProfileRegistry.mark(profile, false);

            TenacityProfileRegistry.mark(profile, false);
            RayquazaProfileRegistry.mark(profile, false);

            ReaperProfileRegistry.mark(profile, false);

            RookProfileRegistry.mark(profile, false);


            NexusProfileRegistry.mark(profile, false);


            JuggernautProfileRegistry.mark(profile, false);

            BiohazardProfileRegistry.mark(profile, false);

            // An already bonded profile only has its strain switched and saved. Otherwise onBond
            // creates the bond and the profile is looked up again, since the earlier reference may
            // be null or out of date.
            if (profile != null && profile.stage.isBonded()) {
                profile.strain = SymbioteStrain.PREDATOR;
                com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
                profile = com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            // The profile is registered only after the bond step, so the registry receives the
            // profile that now holds the PREDATOR strain.
            VexrenProfileRegistry.mark(profile, true);
            // Stamina is clamped to the maximum reported after the strain change. For example, a
            // stamina of 150 with a maximum of 100 becomes 100.
            if (profile != null && profile.stamina > profile.staminaMax()) profile.stamina = profile.staminaMax();
        } else {
            // Deactivation clears only Vexren's own timers and registry mark; the other strains'
            // flags stay as they are.
            clearRuntimeFlags(player);
            VexrenProfileRegistry.mark(profile, false);
        }
    }

    /**
     * Removes every Vexren timing key, including the "vexren_last_mode_attack" literal, which has
     * no constant. Removed long keys read back as 0 afterwards.
     */
    public static void clearRuntimeFlags(ServerPlayer player) {
        player.getPersistentData().m_128473_(PREDATOR_MODE_UNTIL);
        player.getPersistentData().m_128473_(LAST_CONTROL);
        player.getPersistentData().m_128473_(LAST_AGGRESSION);
        player.getPersistentData().m_128473_("vexren_last_mode_attack");
        player.getPersistentData().m_128473_(CONTROL_DISRUPTED_UNTIL);
    }
}
