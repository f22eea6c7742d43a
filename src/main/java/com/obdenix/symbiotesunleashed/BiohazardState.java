/*
 * Tracks whether a server player is in the biohazard state, using the NBT_KEY flag in the player's
 * persistent data together with the player's SymbioteProfile entry in BiohazardProfileRegistry.
 * Turning the state on clears every other strain's flag and registry mark, then bonds the player
 * to the PREDATOR strain or switches an existing bond to it. Turning it off clears the runtime
 * keys, unmarks the profile and calls BiohazardEvents.removeAttributes. isMarked looks only at the
 * flag, while isBiohazard also needs a bonded profile that is not dormant.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class BiohazardState {
    /**
     * NBT_KEY is the lasting on/off flag; the other five keys are per-session runtime data that
     * clearRuntimeFlags removes.
     */
    public static final String NBT_KEY = "biohazard_active";
    public static final String TAKEOVER_ACTIVE = "biohazard_takeover_active";
    public static final String TAKEOVER_TARGET = "biohazard_takeover_target";
    public static final String LAST_ATTACK = "biohazard_last_attack";
    public static final String LAST_TENDRIL = "biohazard_last_tendril";
    public static final String LAST_TAKEOVER_LINE = "biohazard_last_takeover_line";

    private BiohazardState() {}

    /**
     * Null or unmarked players return false before the tracker is queried. A marked player whose
     * profile is missing, unbonded or dormant also gets false, so the flag alone is not enough.
     */
    public static boolean isBiohazard(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128471_(NBT_KEY)) {
            return false;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() && !profile.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(NBT_KEY);
    }

    /**
     * Does nothing for null. The flag is written first, and the profile is looked up before any
     * bonding, so it can still be null at this point.
     */
    public static void set(ServerPlayer player, boolean active) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128379_(NBT_KEY, active);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            // Activating switches off every other strain's flag so that only the biohazard state
            // stays set.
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
            player.getPersistentData().m_128379_("noctyra_active", false);
            player.getPersistentData().m_128379_("nyctus_active", false);
            player.getPersistentData().m_128379_("vespera_active", false);
            NyctusProfileRegistry.mark(profile, false);
            VesperaProfileRegistry.mark(profile, false);
            // Any takeover or timing keys left from an earlier biohazard session are reset before
            // the bond starts again.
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
            NexusProfileRegistry.mark(profile, false);
            JuggernautProfileRegistry.mark(profile, false);
            // With no profile or an unbonded one, onBond creates a PREDATOR bond and the profile
            // is fetched again. An already bonded profile only has its strain changed, and then it
            // is persisted.
            if (profile == null || !profile.stage.isBonded()) {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            } else {
                profile.strain = SymbioteStrain.PREDATOR;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
            // If the second lookup still yields null, mark ignores it and the profile stays
            // unregistered.
            BiohazardProfileRegistry.mark(profile, true);
            // Stamina is clamped so it never exceeds staminaMax after the strain switch; for
            // example, stamina 120 with staminaMax 100 becomes 100.
            if (profile != null && profile.stamina > profile.staminaMax()) {
                profile.stamina = profile.staminaMax();
            }
        } else {
            // Deactivating leaves the strain and bond as they are; it only drops the runtime keys,
            // the registry mark and the added attributes.
            clearRuntimeFlags(player);
            BiohazardProfileRegistry.mark(profile, false);
            BiohazardEvents.removeAttributes(player);
        }
    }

    /**
     * Removes only the takeover and last-* keys. NBT_KEY is left alone, so set must be used to
     * change the flag itself.
     */
    public static void clearRuntimeFlags(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128473_(TAKEOVER_ACTIVE);
        player.getPersistentData().m_128473_(TAKEOVER_TARGET);
        player.getPersistentData().m_128473_(LAST_ATTACK);
        player.getPersistentData().m_128473_(LAST_TENDRIL);
        player.getPersistentData().m_128473_(LAST_TAKEOVER_LINE);
    }
}
