/*
 * Keeps a per-player Noctyra mode in the player's persistent data: one boolean marker plus a set
 * of runtime timer and target keys. isNoctyra requires both the marker and a bonded, non-dormant
 * profile from SymbioteTracker, while isMarked checks only the marker. Enabling clears the listed
 * other strain flags and registry marks, wipes the runtime keys, then bonds the player as PREDATOR
 * or switches an existing bonded profile to it. Disabling wipes the keys, unmarks the registry,
 * removes attributes and aborts any active seizure.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class NoctyraState {

    /**
     * The only key that set writes; every other key here is cleared together by clearRuntimeFlags.
     */
    public static final String NBT_KEY = "noctyra_active";
    public static final String LAST_CURIOSITY_ROLL = "noctyra_last_curiosity_roll";
    public static final String CURIOSITY_UNTIL = "noctyra_curiosity_until";
    public static final String CURIOSITY_TARGET = "noctyra_curiosity_target";
    public static final String DANGER_UNTIL = "noctyra_danger_until";
    public static final String DANGER_TARGET = "noctyra_danger_target";
    public static final String DANGER_FLEE = "noctyra_danger_flee";
    public static final String LAST_DANGER_ROLL = "noctyra_last_danger_roll";
    public static final String LAST_ATTACK = "noctyra_last_attack";
    public static final String LAST_TENDRIL = "noctyra_last_tendril";
    public static final String SENSES_DISRUPTED_UNTIL = "noctyra_senses_disrupted_until";
    public static final String LAST_LIGHT_STRESS = "noctyra_last_light_stress";

    private NoctyraState() {}

    /**
     * The stored marker alone is not enough: a missing profile, an unbonded stage or a profile
     * dormant at the level's current time all give false.
     */
    public static boolean isNoctyra(ServerPlayer player) {
        if (player == null) return false;
        if (!player.getPersistentData().m_128471_(NBT_KEY)) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() && !profile.isDormant(
            player.m_284548_().m_46467_());
    }

    /**
     * Unlike isNoctyra, this skips the profile checks, so it stays true while the symbiote is
     * dormant or unbonded.
     */
    public static boolean isMarked(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(NBT_KEY);
    }

    /**
     * True only while the stored end time is strictly later than the level's current time; with a
     * stored 1200, time 1199 gives true and time 1200 gives false.
     */
    public static boolean sensesDisrupted(ServerPlayer player) {
        if (player == null) return false;
        return player.getPersistentData().m_128454_(SENSES_DISRUPTED_UNTIL)
            > player.m_284548_().m_46467_();
    }

    public static void set(ServerPlayer player, boolean active) {
        if (player == null) return;
        player.getPersistentData().m_128379_(NBT_KEY, active);
        // Looked up before any change and may be null; the registry mark calls below receive it as
        // is.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            // Turns off each listed strain flag before Noctyra takes over.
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
            player.getPersistentData().m_128379_("nyctus_active", false);
            player.getPersistentData().m_128379_("vespera_active", false);
            NyctusProfileRegistry.mark(profile, false);
            VesperaProfileRegistry.mark(profile, false);
            // Drops stale curiosity, danger and cooldown timers so none carry over into the new
            // mode.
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
            // With no bonded profile, bond as PREDATOR and read the profile again, since the
            // earlier reference is null or predates the bond; otherwise switch the strain in place
            // and persist it.
            if (profile == null || !profile.stage.isBonded()) {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            } else {
                profile.strain = SymbioteStrain.PREDATOR;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
            NoctyraProfileRegistry.mark(profile, true);
            // Caps stamina at staminaMax() after the strain switch.
            if (profile != null && profile.stamina > profile.staminaMax()) {
                profile.stamina = profile.staminaMax();
            }
        } else {
            // The marker was already written false above, so only runtime keys, registry mark and
            // attributes remain to undo.
            clearRuntimeFlags(player);
            NoctyraProfileRegistry.mark(profile, false);
            NoctyraEvents.removeAttributes(player);
            // Seizures are aborted only when a profile exists, each with the reason
            // "noctyra_disabled".
            if (profile != null) {
                if (WalkSeizure.isActive(player.m_20148_())) WalkSeizure.abort(player, player.m_284548_(), profile, "noctyra_disabled");
                if (DeepSeizure.isActive(player.m_20148_())) DeepSeizure.abort(player, player.m_284548_(), profile, "noctyra_disabled");
            }
        }
    }

    /**
     * Clears eleven keys, every constant except NBT_KEY, so isMarked is unchanged by this call.
     */
    public static void clearRuntimeFlags(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_(LAST_CURIOSITY_ROLL);
        player.getPersistentData().m_128473_(CURIOSITY_UNTIL);
        player.getPersistentData().m_128473_(CURIOSITY_TARGET);
        player.getPersistentData().m_128473_(DANGER_UNTIL);
        player.getPersistentData().m_128473_(DANGER_TARGET);
        player.getPersistentData().m_128473_(DANGER_FLEE);
        player.getPersistentData().m_128473_(LAST_DANGER_ROLL);
        player.getPersistentData().m_128473_(LAST_ATTACK);
        player.getPersistentData().m_128473_(LAST_TENDRIL);
        player.getPersistentData().m_128473_(SENSES_DISRUPTED_UNTIL);
        player.getPersistentData().m_128473_(LAST_LIGHT_STRESS);
    }
}
