/*
 * Keeps the Vharaxis predator mode for a server player as keys in the player's persistent NBT
 * data. The active flag feeds isVharaxis, which also needs a bonded, non-dormant profile from
 * SymbioteTracker. Timed states are stored as absolute game ticks and count as active while the
 * stored tick is later than the level's current game time. set turns the mode on or off, and both
 * directions call clearRuntimeFlags so no timer, target or cooldown carries over a toggle. Turning
 * it on clears the other variants' flags and bonds the PREDATOR strain if needed; turning it off
 * stops any running seizure and sends a hunt update to the client.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class VharaxisState {
    /**
     * Mode flag read by isMarked. Every key below it is listed in clearRuntimeFlags, so a new
     * runtime key must also be added there to be reset on toggle.
     */
    public static final String NBT_KEY = "vharaxis_active";
    /**
     * Compared against the level's game time by isAutoControlling. An absent key reads as 0, so
     * the state stays off until a future tick is written.
     */
    public static final String CONTROL_UNTIL = "vharaxis_control_until";
    public static final String CONTROL_TARGET = "vharaxis_control_target";
    public static final String LAST_CONTROL = "vharaxis_last_control";
    public static final String LAST_MELEE = "vharaxis_last_melee";
    public static final String LAST_WHISPER = "vharaxis_last_whisper";
    public static final String LAST_FLEE_TARGET = "vharaxis_last_flee_target";
    public static final String LAST_FLEE_DISTANCE = "vharaxis_last_flee_distance";
    public static final String FLEE_STREAK = "vharaxis_flee_streak";
    public static final String LAST_FLEE_PENALTY = "vharaxis_last_flee_penalty";
    public static final String LAST_RECKLESS_PENALTY = "vharaxis_last_reckless_penalty";
    public static final String LAST_STARVE_PENALTY = "vharaxis_last_starve_penalty";
    public static final String STUDY_TARGET = "vharaxis_study_target";
    public static final String STUDY_STARTED = "vharaxis_study_started";
    public static final String MARK_TARGET = "vharaxis_mark_target";
    public static final String MARK_LAST_SEEN = "vharaxis_mark_last_seen";
    public static final String MARK_HOLD_UNTIL = "vharaxis_mark_hold_until";
    public static final String MARK_LAST_HIT = "vharaxis_mark_last_hit";
    public static final String MARK_LAST_X = "vharaxis_mark_last_x";
    public static final String MARK_LAST_Y = "vharaxis_mark_last_y";
    public static final String MARK_LAST_Z = "vharaxis_mark_last_z";
    public static final String SELECTED_ABILITY = "vharaxis_selected_ability";
    public static final String PURSUIT_UNTIL = "vharaxis_pursuit_until";
    public static final String PURSUIT_COOLDOWN = "vharaxis_pursuit_cooldown";
    public static final String POUNCE_TARGET = "vharaxis_pounce_target";
    public static final String POUNCE_UNTIL = "vharaxis_pounce_until";
    public static final String POUNCE_COOLDOWN = "vharaxis_pounce_cooldown";
    public static final String EXECUTION_COOLDOWN = "vharaxis_execution_cooldown";
    public static final String EXECUTION_FRENZY_UNTIL = "vharaxis_execution_frenzy_until";
    public static final String CAMOUFLAGE_TICKS = "vharaxis_camouflage_ticks";
    public static final String CAMOUFLAGE_STAGE = "vharaxis_camouflage_stage";
    public static final String LAST_ATTACK_TICK = "vharaxis_last_attack_tick";
    public static final String PATIENCE_TICKS = "vharaxis_patience_ticks";
    public static final String INSTINCT_UNTIL = "vharaxis_instinct_until";
    public static final String INSTINCT_COOLDOWN = "vharaxis_instinct_cooldown";
    public static final String HUNT_UNTIL = "vharaxis_hunt_until";
    public static final String HUNT_COOLDOWN = "vharaxis_hunt_cooldown";

    private VharaxisState() {
    }

    /**
     * Checks only the raw flag; use isVharaxis when the symbiote must also be bonded and awake. A
     * null player gives false.
     */
    public static boolean isMarked(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(NBT_KEY);
    }

    /**
     * The flag alone is not enough. A tracker profile must exist for the player's UUID, be at a
     * bonded stage, and not be dormant at the current game time.
     */
    public static boolean isVharaxis(ServerPlayer player) {
        if (!isMarked(player)) {
            return false;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() && !profile.isDormant(player.m_284548_().m_46467_());
    }

    /**
     * True only while the stored tick is strictly after the current one; for example, 1200 stored
     * at game time 1200 is already over. isPursuing, isInstinctActive and isHuntActive follow the
     * same pattern with their own keys.
     */
    public static boolean isAutoControlling(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128454_(CONTROL_UNTIL) > player.m_284548_().m_46467_();
    }

    public static boolean isPursuing(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128454_(PURSUIT_UNTIL) > player.m_284548_().m_46467_();
    }

    public static boolean isInstinctActive(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128454_(INSTINCT_UNTIL) > player.m_284548_().m_46467_();
    }

    public static boolean isHuntActive(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128454_(HUNT_UNTIL) > player.m_284548_().m_46467_();
    }

    /**
     * Returns the stored stage unclamped, or 0 for a null player or an absent key.
     */
    public static int camouflageStage(ServerPlayer player) {
        return player == null ? 0 : player.getPersistentData().m_128451_(CAMOUFLAGE_STAGE);
    }

    /**
     * Clamps to 0..3 on read as well as on write, so a stored 7 reads as 3 and -2 reads as 0.
     */
    public static int selectedAbility(ServerPlayer player) {
        return player == null ? 0 : Math.max(0, Math.min(3, player.getPersistentData().m_128451_(SELECTED_ABILITY)));
    }

    public static void setSelectedAbility(ServerPlayer player, int index) {
        if (player != null) {
            player.getPersistentData().m_128405_(SELECTED_ABILITY, Math.max(0, Math.min(3, index)));
        }
    }

    /**
     * Enabling and disabling both reset every runtime key. Enabling may bond a new profile, while
     * disabling also tears down the modifiers, the seizures and the client hunt display.
     */
    public static void set(ServerPlayer player, boolean enabled) {
        if (player == null) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (enabled) {
            // Switches off the active flags of the other variants named here before setting
            // NBT_KEY, so these modes are not marked alongside Vharaxis. Only the listed flags are
            // cleared.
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
            player.getPersistentData().m_128379_("nyctus_active", false);
            player.getPersistentData().m_128379_("vespera_active", false);
            player.getPersistentData().m_128379_("veyl_active", false);
            player.getPersistentData().m_128379_("virelle_active", false);
            player.getPersistentData().m_128379_("praetyr_active", false);
            player.getPersistentData().m_128379_(NBT_KEY, true);
            // Runs before bonding, so a re-enable starts with no stale cooldowns, marks or targets
            // from an earlier session.
            clearRuntimeFlags(player);
            // Bonds as PREDATOR only when no bonded profile exists, then reads the profile again,
            // since the earlier reference may be null or no longer current.
            if (profile == null || !profile.stage.isBonded()) {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            // Forces the predator strain, the vharaxis variant id, a furled mantle and passive
            // attack, and refills stamina to its maximum. It then calls persist so the tracker
            // holds the change.
            if (profile != null) {
                profile.strain = SymbioteStrain.PREDATOR;
                profile.variantId = "vharaxis";
                profile.mantleFurled = true;
                profile.passiveAttackEnabled = true;
                profile.stamina = profile.staminaMax();
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
        } else {
            player.getPersistentData().m_128379_(NBT_KEY, false);
            clearRuntimeFlags(player);
            // Drops the modifiers kept by VharaxisEvents. Seizures are aborted, with the reason
            // vharaxis_disabled, only when a profile exists, because abort takes it as an
            // argument.
            VharaxisEvents.clearModifiers(player);
            if (profile != null) {
                if (WalkSeizure.isActive(player.m_20148_())) {
                    WalkSeizure.abort(player, player.m_284548_(), profile, "vharaxis_disabled");
                }
                if (DeepSeizure.isActive(player.m_20148_())) {
                    DeepSeizure.abort(player, player.m_284548_(), profile, "vharaxis_disabled");
                }
            }
            // Sends a hunt update made of -1, zeros and false. It is sent on every disable, even
            // when the player has no profile.
            ModNetwork.sendVharaxisHunt(player, -1, 0, false, 0, 0.0, 0.0, 0.0, false);
        }
    }

    /**
     * NBT_KEY is not in the list, so the mode flag itself is left to the caller. SELECTED_ABILITY
     * is included, so the chosen ability reads as 0 after any toggle.
     */
    public static void clearRuntimeFlags(ServerPlayer player) {
        if (player == null) {
            return;
        }
        String[] keys = new String[]{
                CONTROL_UNTIL, CONTROL_TARGET, LAST_CONTROL, LAST_MELEE, LAST_WHISPER,
                LAST_FLEE_TARGET, LAST_FLEE_DISTANCE, FLEE_STREAK, LAST_FLEE_PENALTY,
                LAST_RECKLESS_PENALTY, LAST_STARVE_PENALTY, STUDY_TARGET, STUDY_STARTED,
                MARK_TARGET, MARK_LAST_SEEN, MARK_HOLD_UNTIL, MARK_LAST_HIT,
                MARK_LAST_X, MARK_LAST_Y, MARK_LAST_Z, SELECTED_ABILITY,
                PURSUIT_UNTIL, PURSUIT_COOLDOWN, POUNCE_TARGET, POUNCE_UNTIL, POUNCE_COOLDOWN,
                EXECUTION_COOLDOWN, EXECUTION_FRENZY_UNTIL,
                CAMOUFLAGE_TICKS, CAMOUFLAGE_STAGE, LAST_ATTACK_TICK, PATIENCE_TICKS,
                INSTINCT_UNTIL, INSTINCT_COOLDOWN, HUNT_UNTIL, HUNT_COOLDOWN
        };
        for (String key : keys) {
            player.getPersistentData().m_128473_(key);
        }
    }
}
