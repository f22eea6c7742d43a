/*
 * Keeps a player's Tenacity state as a boolean under NBT_KEY in persistent data, next to a set of
 * runtime keys in the same tag. isTenacity needs both that flag and a SymbioteTracker profile that
 * is bonded and not dormant at the level's m_46467_, while isMarked reads the flag alone. set
 * turns the state on or off, keeping the flag, TenacityProfileRegistry and the profile's strain in
 * step and turning off the flags and registry marks of other strains. clearRuntimeFlags is shared
 * by both paths of set.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class TenacityState {
    public static final String NBT_KEY = "tenacity_active";
    public static final String LAST_CONTROL = "tenacity_last_control";
    public static final String LAST_WATER_STRESS = "tenacity_last_water_stress";
    public static final String CONTROL_DISRUPTED_UNTIL = "tenacity_control_disrupted_until";
    public static final String HUNT_TARGET = "tenacity_hunt_target";
    public static final String HUNT_TARGET_MISSING_SINCE = "tenacity_hunt_target_missing_since";
    public static final String HUNT_STARTED = "tenacity_hunt_started";
    public static final String LAST_HUNT_HIT = "tenacity_last_hunt_hit";
    public static final String ADAPT_STACKS = "tenacity_adapt_stacks";
    public static final String LAST_ADAPT_TICK = "tenacity_last_adapt_tick";
    public static final String LAST_TENDRIL = "tenacity_last_tendril";
    public static final String WATER_TICKS = "tenacity_water_ticks";
    public static final String CRITICAL_LATCH = "tenacity_critical_latch";
    public static final String HOST_DOMINANT_ACK = "tenacity_host_dominant_ack";
    public static final String LAST_RIVAL_SCAN = "tenacity_last_rival_scan";

    private TenacityState() {}

    /**
     * The flag alone isn't enough: a missing, unbonded or dormant profile makes this false,
     * whereas isMarked ignores the profile.
     */
    public static boolean isTenacity(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(NBT_KEY)) return false;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return p != null && p.stage.isBonded() && !p.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) {
        return player.getPersistentData().m_128471_(NBT_KEY);
    }

    /**
     * Disruption lasts while the stored value is greater than the level's m_46467_; a null player
     * gives false.
     */
    public static boolean isControlDisrupted(ServerPlayer player) {
        return player != null && player.getPersistentData()
                .m_128454_(CONTROL_DISRUPTED_UNTIL) > player.m_284548_().m_46467_();
    }

    /**
     * Turning on makes the player a PREDATOR-strain Tenacity bearer; turning off clears only this
     * strain's runtime keys and registry mark, leaving other strains' flags as they are.
     */
    public static void set(ServerPlayer player, boolean on) {
        player.getPersistentData().m_128379_(NBT_KEY, on);
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // p was peeked before any change, so for an unbonded player it may be null or a profile
        // that onBond replaces below.
        if (on) {
            // Clear every other strain's flags and registry marks.
            player.getPersistentData().m_128379_("symbiotesunleashed_active", false);
            player.getPersistentData().m_128379_("plasma_active", false);
            player.getPersistentData().m_128379_("kiko_active", false);
            player.getPersistentData().m_128379_("viridian_active", false);
            player.getPersistentData().m_128379_("maeve_active", false);
            player.getPersistentData().m_128379_("vexren_active", false);
            player.getPersistentData().m_128379_("rayquaza_active", false);
            player.getPersistentData().m_128379_("reaper_active", false);
            player.getPersistentData().m_128379_("rook_active", false);
            player.getPersistentData().m_128379_("nexus_active", false);
            player.getPersistentData().m_128379_("juggernaut_active", false);
            player.getPersistentData().m_128379_("biohazard_active", false);
            player.getPersistentData().m_128379_("noctyra_active", false);
            player.getPersistentData().m_128379_("nyctus_active", false);
            player.getPersistentData().m_128379_("vespera_active", false);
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
            RayquazaProfileRegistry.mark(p, false);
            ReaperProfileRegistry.mark(p, false);
            RookProfileRegistry.mark(p, false);
            NexusProfileRegistry.mark(p, false);
            JuggernautProfileRegistry.mark(p, false);
            BiohazardProfileRegistry.mark(p, false);
            // A bonded profile is switched to PREDATOR and persisted in place; otherwise onBond
            // creates the bond and p is peeked again so the registry receives the current profile
            // rather than a stale one or null.
            if (p != null && p.stage.isBonded()) {
                p.strain = SymbioteStrain.PREDATOR;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
                p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            // Marking comes after the re-peek; with a null profile TenacityProfileRegistry.mark
            // does nothing, so isTenacity on the registry stays false.
            TenacityProfileRegistry.mark(p, true);
            // Stamina is capped at staminaMax for the new strain, e.g. stamina 120 with a maximum
            // of 100 becomes 100.
            if (p != null && p.stamina > p.staminaMax()) p.stamina = p.staminaMax();
        } else {
            clearRuntimeFlags(player);
            TenacityProfileRegistry.mark(p, false);
        }
    }

    /**
     * Passes every key constant except NBT_KEY to m_128473_, so the activation flag itself stays
     * as set decided.
     */
    public static void clearRuntimeFlags(ServerPlayer player) {
        player.getPersistentData().m_128473_(LAST_CONTROL);
        player.getPersistentData().m_128473_(LAST_WATER_STRESS);
        player.getPersistentData().m_128473_(CONTROL_DISRUPTED_UNTIL);
        player.getPersistentData().m_128473_(HUNT_TARGET);
        player.getPersistentData().m_128473_(HUNT_TARGET_MISSING_SINCE);
        player.getPersistentData().m_128473_(HUNT_STARTED);
        player.getPersistentData().m_128473_(LAST_HUNT_HIT);
        player.getPersistentData().m_128473_(ADAPT_STACKS);
        player.getPersistentData().m_128473_(LAST_ADAPT_TICK);
        player.getPersistentData().m_128473_(LAST_TENDRIL);
        player.getPersistentData().m_128473_(WATER_TICKS);
        player.getPersistentData().m_128473_(CRITICAL_LATCH);
        player.getPersistentData().m_128473_(HOST_DOMINANT_ACK);
        player.getPersistentData().m_128473_(LAST_RIVAL_SCAN);
    }
}
