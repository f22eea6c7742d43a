/*
 * Keeps a player's Rayquaza mode flag in persistent data in step with the profile marks in the
 * mode registries. Switching on clears the other listed mode flags and marks, bonds the player as
 * PREDATOR if needed and marks the profile. Switching off revokes granted control, aborts any
 * running seizure and drops a subset of marks.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class RayquazaState {
    public static final String NBT_KEY = "rayquaza_active";
    public static final String CONTROL_GIVEN_KEY = "rayquaza_control_given";

    private RayquazaState() {}

    /**
     * True only when the flag is set and the tracked profile exists, is bonded and is not dormant
     * at the level's m_46467_ time. isMarked checks the flag alone, so a dormant player can be
     * marked without counting here.
     */
    public static boolean isRayquaza(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128471_(NBT_KEY)) return false;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return p != null && p.stage.isBonded() && !p.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(NBT_KEY);
    }

    /**
     * Needs both the flag and a grant in ControlGrantState; the CONTROL_GIVEN_KEY copy is not read
     * here.
     */
    public static boolean isControlGiven(ServerPlayer player) {
        return player != null && isMarked(player) && ControlGrantState.isGranted(player);
    }

    /**
     * Writes the grant to ControlGrantState and mirrors it under CONTROL_GIVEN_KEY.
     */
    public static void setControlGiven(ServerPlayer player, boolean given) {
        if (player == null) return;
        ControlGrantState.setGranted(player, given);
        player.getPersistentData().m_128379_(CONTROL_GIVEN_KEY, given);
    }

    /**
     * Unlike the queries, player must be non-null. The profile is peeked before any change, so on
     * activation it may be null or unbonded and is refreshed below.
     */
    public static void set(ServerPlayer player, boolean active) {
        player.getPersistentData().m_128379_(NBT_KEY, active);
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            player.getPersistentData().m_128379_("symbiotesunleashed_active", false);
            player.getPersistentData().m_128379_("plasma_active", false);
            player.getPersistentData().m_128379_("kiko_active", false);
            player.getPersistentData().m_128379_("viridian_active", false);
            player.getPersistentData().m_128379_("maeve_active", false);
            player.getPersistentData().m_128379_("vexren_active", false);
            player.getPersistentData().m_128379_("tenacity_active", false);
            player.getPersistentData().m_128379_("reaper_active", false);
            player.getPersistentData().m_128379_("rook_active", false);
            player.getPersistentData().m_128379_("nexus_active", false);
            player.getPersistentData().m_128379_("juggernaut_active", false);
            player.getPersistentData().m_128379_("biohazard_active", false);
            player.getPersistentData().m_128379_("noctyra_active", false);
            player.getPersistentData().m_128379_("nyctus_active", false);
            player.getPersistentData().m_128379_("vespera_active", false);
            // The other registry marks and any granted control are dropped before bonding.
            NyctusProfileRegistry.mark(p, false);
            VesperaProfileRegistry.mark(p, false);
            setControlGiven(player, false);
            ApexProfileRegistry.mark(p, false);
            NoctyraProfileRegistry.mark(p, false);
            PlasmaProfileRegistry.mark(p, false);
            KikoProfileRegistry.mark(p, false);
            ViridianProfileRegistry.mark(p, false);
            MaeveProfileRegistry.mark(p, false);
            VexrenProfileRegistry.mark(p, false);
            TenacityProfileRegistry.mark(p, false);
            ReaperProfileRegistry.mark(p, false);
            RookProfileRegistry.mark(p, false);
            NexusProfileRegistry.mark(p, false);
            JuggernautProfileRegistry.mark(p, false);
            BiohazardProfileRegistry.mark(p, false);
            // A bonded profile only gets its strain switched and is persisted; otherwise onBond
            // bonds the player as PREDATOR and the profile is peeked again, since p may have been
            // null.
            if (p != null && p.stage.isBonded()) {
                p.strain = SymbioteStrain.PREDATOR;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
                p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            RayquazaProfileRegistry.mark(p, true);
            // The clamp comes after the mark, so staminaMax is read with the Rayquaza mark in
            // place.
            if (p != null && p.stamina > p.staminaMax()) p.stamina = p.staminaMax();
        } else {
            setControlGiven(player, false);
            // The aborts need a profile, so they are skipped when p is null; both use the reason
            // rayquaza_disabled.
            if (p != null) {
                if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, player.m_284548_(), p, "rayquaza_disabled");
                if (DeepSeizure.isActive(player.m_20148_())) DeepSeizure.abort(player, player.m_284548_(), p, "rayquaza_disabled");
            }
            // Only these six marks are cleared; the other registries are left as they are.
            RayquazaProfileRegistry.mark(p, false);
            ReaperProfileRegistry.mark(p, false);
            RookProfileRegistry.mark(p, false);
            NexusProfileRegistry.mark(p, false);
            JuggernautProfileRegistry.mark(p, false);
            BiohazardProfileRegistry.mark(p, false);
        }
    }
}
