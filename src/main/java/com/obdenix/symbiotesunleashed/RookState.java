/*
 * Holds the Rook marker and its runtime keys in a player's persistent data and keeps them in step
 * with the symbiote tracker and the form registries. isRook needs the marker plus a bonded profile
 * that is not dormant at the current game time, while isMarked reads the marker alone. set turns
 * the form on or off, and both branches wipe the runtime keys through clearRuntimeFlags.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

/**
 * Player-NBT marker for ROOK form.
 */
public final class RookState {
    public static final String NBT_KEY = "rook_active";
    /**
     * clearRuntimeFlags removes all seven runtime keys, so a switch through set resets cooldowns,
     * any pending urge and the stress-kill latch.
     */
    public static final String LAST_ASSASSIN_ROLL = "rook_last_assassin_roll";
    public static final String LAST_ASSASSIN_CONTROL = "rook_last_assassin_control";
    public static final String ASSASSIN_TARGET = "rook_assassin_target";
    public static final String ASSASSIN_UNTIL = "rook_assassin_until";
    public static final String LAST_ASSASSIN_ATTACK = "rook_last_assassin_attack";
    public static final String LAST_NEGLECT_STRESS = "rook_last_neglect_stress";
    public static final String STRESS_KILL_LATCH = "rook_stress_kill_latch";

    private RookState() {}

    public static boolean isRook(ServerPlayer player) {
        if (player == null) return false;
        if (!player.getPersistentData().m_128471_(NBT_KEY)) return false;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return p != null && p.stage.isBonded() && !p.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) {
        if (player == null) return false;
        return player.getPersistentData().m_128471_(NBT_KEY);
    }

    public static void set(ServerPlayer player, boolean on) {
        if (player == null) return;
        // Written before the bond logic, so a failed bond still leaves the marker set with isRook
        // false.
        player.getPersistentData().m_128379_(NBT_KEY, on);
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (on) {
            // Switching on sets the other markers listed here to false, reaper_active included,
            // then removes the profile from each other form registry.
            player.getPersistentData().m_128379_("symbiotesunleashed_active", false);
            player.getPersistentData().m_128379_("plasma_active", false);
            player.getPersistentData().m_128379_("kiko_active", false);
            player.getPersistentData().m_128379_("viridian_active", false);
            player.getPersistentData().m_128379_("maeve_active", false);
            player.getPersistentData().m_128379_("vexren_active", false);
            player.getPersistentData().m_128379_("tenacity_active", false);
            player.getPersistentData().m_128379_("rayquaza_active", false);
            player.getPersistentData().m_128379_("reaper_active", false);
            player.getPersistentData().m_128379_("nexus_active", false);
            player.getPersistentData().m_128379_("juggernaut_active", false);
            player.getPersistentData().m_128379_("biohazard_active", false);
            player.getPersistentData().m_128379_("noctyra_active", false);
            player.getPersistentData().m_128379_("nyctus_active", false);
            player.getPersistentData().m_128379_("vespera_active", false);
            NyctusProfileRegistry.mark(p, false);
            VesperaProfileRegistry.mark(p, false);
            // Clearing on this branch too means re-enabling Rook starts with no assassin cooldown
            // and an open stress-kill latch.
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
            ReaperProfileRegistry.mark(p, false);
            NexusProfileRegistry.mark(p, false);
            JuggernautProfileRegistry.mark(p, false);
            BiohazardProfileRegistry.mark(p, false);
            // An existing bond only changes strain and persists. Without one, onBond bonds as
            // PREDATOR and p is re-read, since the earlier peek came before the bond.
            if (p != null && p.stage.isBonded()) {
                p.strain = SymbioteStrain.PREDATOR;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
                p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            RookProfileRegistry.mark(p, true);
            // Caps stamina at the new maximum; for example, 120 against a maximum of 100 becomes
            // 100.
            if (p != null && p.stamina > p.staminaMax()) p.stamina = p.staminaMax();
        } else {
            // Switching off leaves the strain and the other markers untouched and runs no extra
            // cleanup; it only unmarks Rook, Nexus, Juggernaut and Biohazard.
            clearRuntimeFlags(player);
            RookProfileRegistry.mark(p, false);
            NexusProfileRegistry.mark(p, false);
            JuggernautProfileRegistry.mark(p, false);
            BiohazardProfileRegistry.mark(p, false);
        }
    }

    public static void clearRuntimeFlags(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_(LAST_ASSASSIN_ROLL);
        player.getPersistentData().m_128473_(LAST_ASSASSIN_CONTROL);
        player.getPersistentData().m_128473_(ASSASSIN_TARGET);
        player.getPersistentData().m_128473_(ASSASSIN_UNTIL);
        player.getPersistentData().m_128473_(LAST_ASSASSIN_ATTACK);
        player.getPersistentData().m_128473_(LAST_NEGLECT_STRESS);
        player.getPersistentData().m_128473_(STRESS_KILL_LATCH);
    }
}
