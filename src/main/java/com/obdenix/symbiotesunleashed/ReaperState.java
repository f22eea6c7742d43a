/*
 * Keeps the Reaper marker in a player's persistent data in step with the symbiote tracker and the
 * per-form profile registries. isReaper adds the tracker's bond and dormancy checks to the raw
 * marker, and isMarked reads the marker alone. set turns the form on or off, and both of its
 * branches wipe the runtime keys through clearRuntimeFlags.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

/**
 * Tiny static helper that reads and writes the boolean
 * {@code reaper_active} player-NBT flag. Nothing is cached here,
 * every call hits the live NBT.
 *
 * Adding Reaper clears every other form marker and sets the tracked
 * symbiote's strain to PREDATOR. Removing Reaper wipes the reaper_*
 * runtime keys and runs the Reaper cleanup.
 */
public final class ReaperState {
    /**
     * RookState.set writes this same key to false when Rook is switched on.
     */
    public static final String NBT_KEY = "reaper_active";
    /**
     * set removes these three runtime keys on both of its branches, so timing and latch state
     * start fresh after any switch made through set.
     */
    public static final String LAST_CONTROL = "reaper_last_control";
    public static final String CRITICAL_LATCH = "reaper_critical_latch";
    public static final String LAST_KILL_URGE = "reaper_last_kill_urge";

    private ReaperState() {}

    /** True iff {@code player} is bonded, alive (non-dormant), AND has the marker NBT flag. */
    public static boolean isReaper(ServerPlayer player) {
        if (player == null) return false;
        if (!player.getPersistentData().m_128471_(NBT_KEY)) return false;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Dormancy is judged at the level's current game time, so a marked, bonded player whose
        // symbiote is dormant is not Reaper here while isMarked still reports true.
        return p != null && p.stage.isBonded() && !p.isDormant(player.m_284548_().m_46467_());
    }

    /** Marker check only, without the bond or dormancy checks. */
    public static boolean isMarked(ServerPlayer player) {
        if (player == null) return false;
        return player.getPersistentData().m_128471_(NBT_KEY);
    }

    /** Set or clear the form marker, and synchronise the strain. */
    public static void set(ServerPlayer player, boolean on) {
        if (player == null) return;
        // The marker is written before the bond logic, so if no profile exists even after bonding,
        // the flag stays set: isMarked is true and isReaper is false.
        player.getPersistentData().m_128379_(NBT_KEY, on);
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (on) {
            // Switching on first sets every other form marker listed here to false, so this form's
            // flag is the only one left true among them.
            player.getPersistentData().m_128379_("symbiotesunleashed_active", false);
            player.getPersistentData().m_128379_("plasma_active", false);
            player.getPersistentData().m_128379_("kiko_active", false);
            player.getPersistentData().m_128379_("viridian_active", false);
            player.getPersistentData().m_128379_("maeve_active", false);
            player.getPersistentData().m_128379_("vexren_active", false);
            player.getPersistentData().m_128379_("tenacity_active", false);
            player.getPersistentData().m_128379_("rayquaza_active", false);
            player.getPersistentData().m_128379_("rook_active", false);
            player.getPersistentData().m_128379_("nexus_active", false);
            player.getPersistentData().m_128379_("juggernaut_active", false);
            player.getPersistentData().m_128379_("biohazard_active", false);
            player.getPersistentData().m_128379_("noctyra_active", false);
            player.getPersistentData().m_128379_("nyctus_active", false);
            player.getPersistentData().m_128379_("vespera_active", false);
            // The profile is then dropped from each other form registry; p may be null here when
            // the tracker had no profile yet.
            NyctusProfileRegistry.mark(p, false);
            VesperaProfileRegistry.mark(p, false);
            clearRuntimeFlags(player);
            ApexProfileRegistry.mark(p, false);
            NoctyraProfileRegistry.mark(p, false);
            PlasmaProfileRegistry.mark(p, false);
            KikoProfileRegistry.mark(p, false);
            ViridianProfileRegistry.mark(p, false);
            MaeveProfileRegistry.mark(p, false);
            VexrenProfileRegistry.mark(p, false);
            TenacityProfileRegistry.mark(p, false);
            RayquazaProfileRegistry.mark(p, false);
            RookProfileRegistry.mark(p, false);
            NexusProfileRegistry.mark(p, false);
            JuggernautProfileRegistry.mark(p, false);
            BiohazardProfileRegistry.mark(p, false);
            // A bonded profile only has its strain switched to PREDATOR and is persisted.
            // Otherwise onBond bonds as PREDATOR and p is peeked again, because the earlier peek
            // came before the bond existed.
            if (p != null && p.stage.isBonded()) {
                p.strain = SymbioteStrain.PREDATOR;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
                p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            ReaperProfileRegistry.mark(p, true);
            // Caps stamina at the maximum the profile reports after the change; for example,
            // stamina 120 with staminaMax 100 becomes 100.
            if (p != null && p.stamina > p.staminaMax()) p.stamina = p.staminaMax();
        } else {
            // Switching off leaves the strain and the other markers untouched. It clears the
            // runtime keys, unmarks the Reaper, Rook, Nexus, Juggernaut and Biohazard registries,
            // and runs the Reaper cleanup last.
            clearRuntimeFlags(player);
            ReaperProfileRegistry.mark(p, false);
            RookProfileRegistry.mark(p, false);
            NexusProfileRegistry.mark(p, false);
            JuggernautProfileRegistry.mark(p, false);
            BiohazardProfileRegistry.mark(p, false);
            ReaperEvents.cleanup(player);
        }
    }

    public static void clearRuntimeFlags(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_(LAST_CONTROL);
        player.getPersistentData().m_128473_(CRITICAL_LATCH);
        player.getPersistentData().m_128473_(LAST_KILL_URGE);
    }
}
