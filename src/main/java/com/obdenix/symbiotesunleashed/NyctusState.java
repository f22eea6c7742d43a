/*
 * Keeps a per-player Nyctus flag and its run-time timer and target keys in the player's persistent
 * data, and switches a player into or out of that state. The read methods check those entries: the
 * "until" keys count as set only while their stored value is later than the level's current time.
 * set writes the flag first. Turning it on clears the other variant flags and registry marks,
 * bonds or re-strains the profile as PREDATOR, and then marks it. Turning it off clears the
 * runtime keys and ends any running seizure.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class NyctusState {
    /**
     * Only set writes this marker; clearRuntimeFlags removes every other key listed below and
     * leaves this one in place.
     */
    public static final String NBT_KEY = "nyctus_active";
    public static final String AUTO_CONTROL_UNTIL = "nyctus_auto_control_until";
    public static final String CONTROL_TARGET = "nyctus_control_target";
    public static final String LAST_CONTROL = "nyctus_last_control";
    public static final String LAST_TENDRIL = "nyctus_last_tendril";
    public static final String LAST_MELEE = "nyctus_last_melee";
    public static final String APEX_UNTIL = "nyctus_apex_until";
    public static final String APEX_COOLDOWN_UNTIL = "nyctus_apex_cooldown_until";
    public static final String APEX_NO_THREAT_SINCE = "nyctus_apex_no_threat_since";
    public static final String SENSES_DISRUPTED_UNTIL = "nyctus_senses_disrupted_until";
    public static final String LAST_CHATTER = "nyctus_last_chatter";

    private NyctusState() {
    }

    /**
     * This check is stricter than isMarked. Besides the flag, the tracked profile must exist, be
     * in a bonded stage and not be dormant at the current level time. A marked player whose
     * profile has gone dormant gets false here but true from isMarked.
     */
    public static boolean isNyctus(ServerPlayer player) {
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
     * Active only while the stored expiry is later than the current level time; when the two are
     * equal the state has already ended. isApexMode and sensesDisrupted follow the same rule with
     * their own keys.
     */
    public static boolean isAutoControlling(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128454_(AUTO_CONTROL_UNTIL) > player.m_284548_().m_46467_();
    }

    public static boolean isApexMode(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128454_(APEX_UNTIL) > player.m_284548_().m_46467_();
    }

    public static boolean sensesDisrupted(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128454_(SENSES_DISRUPTED_UNTIL) > player.m_284548_().m_46467_();
    }

    /**
     * The flag is written before the profile is looked up, so it changes even when no profile is
     * tracked. The registry mark calls below then receive that possibly null profile.
     */
    public static void set(ServerPlayer player, boolean active) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128379_(NBT_KEY, active);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Turning on makes this variant exclusive: each listed variant flag and each matching
        // registry mark is cleared, so only the Nyctus mark stays set.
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
            player.getPersistentData().m_128379_("nexus_active", false);
            player.getPersistentData().m_128379_("juggernaut_active", false);
            player.getPersistentData().m_128379_("biohazard_active", false);
            player.getPersistentData().m_128379_("noctyra_active", false);
            player.getPersistentData().m_128379_("vespera_active", false);
            // Clears leftover expiries and timestamps so cooldowns and modes do not carry over
            // from an earlier activation.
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
            NoctyraProfileRegistry.mark(profile, false);
            VesperaProfileRegistry.mark(profile, false);
            // A missing or unbonded profile is created through onBond and looked up again, because
            // the earlier lookup is null or stale. An already bonded profile only has its strain
            // switched and is then persisted.
            if (profile == null || !profile.stage.isBonded()) {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            } else {
                profile.strain = SymbioteStrain.PREDATOR;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
            // The mark comes after the bond step, so it lands on the re-read profile rather than
            // the one looked up earlier.
            NyctusProfileRegistry.mark(profile, true);
            // After the strain change, stamina above staminaMax is cut down to it.
            if (profile != null && profile.stamina > profile.staminaMax()) {
                profile.stamina = profile.staminaMax();
            }
        } else {
            clearRuntimeFlags(player);
            NyctusProfileRegistry.mark(profile, false);
            // Seizures are aborted only when a profile exists, because abort takes it. Each
            // seizure is checked on its own, so both can be ended in one call.
            if (profile != null) {
                if (WalkSeizure.isActive(player.m_20148_())) {
                    WalkSeizure.abort(player, player.m_284548_(), profile, "nyctus_disabled");
                }
                if (DeepSeizure.isActive(player.m_20148_())) {
                    DeepSeizure.abort(player, player.m_284548_(), profile, "nyctus_disabled");
                }
            }
        }
    }

    /**
     * Removes all ten timer and target keys but not NBT_KEY, so a marked player stays marked.
     */
    public static void clearRuntimeFlags(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128473_(AUTO_CONTROL_UNTIL);
        player.getPersistentData().m_128473_(CONTROL_TARGET);
        player.getPersistentData().m_128473_(LAST_CONTROL);
        player.getPersistentData().m_128473_(LAST_TENDRIL);
        player.getPersistentData().m_128473_(LAST_MELEE);
        player.getPersistentData().m_128473_(APEX_UNTIL);
        player.getPersistentData().m_128473_(APEX_COOLDOWN_UNTIL);
        player.getPersistentData().m_128473_(APEX_NO_THREAT_SINCE);
        player.getPersistentData().m_128473_(SENSES_DISRUPTED_UNTIL);
        player.getPersistentData().m_128473_(LAST_CHATTER);
    }
}
