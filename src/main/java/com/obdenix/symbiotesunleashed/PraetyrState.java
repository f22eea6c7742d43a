/*
 * Keeps the Praetyr mark as flags in each player's persistent data and ties it to the player's
 * symbiote tracker profile. set writes NBT_KEY. When turning the mark on, it bonds the player with
 * the PREDATOR strain if no bonded profile exists, then stamps the strain, variant and stamina and
 * persists. When turning it off, it removes the camouflage, ambush and sense keys and calls
 * PraetyrEvents.cleanup. isPraetyr needs both the flag and a bonded, non-dormant profile whose
 * variantId is praetyr, and isCamouflaged adds the camouflage flag on top.
 * purgeRemovedExpansionState clears a fixed key list once per player.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class PraetyrState {
    public static final String NBT_KEY = "praetyr_active";
    public static final String CAMOUFLAGE_ACTIVE = "praetyr_camouflage_active";
    public static final String AMBUSH_UNTIL = "praetyr_ambush_until";
    public static final String AMBUSH_COOLDOWN = "praetyr_ambush_cooldown";
    public static final String LAST_SENSE_MESSAGE = "praetyr_last_sense_message";
    /**
     * Guard flag written after the purge, so the key list is cleared at most once for each
     * player's persistent data.
     */
    private static final String REMOVED_EXPANSION_PURGED = "praetyr_v0358_expansion_purged";
    /**
     * Keys removed by purgeRemovedExpansionState; nothing else in this class reads them.
     */
    private static final String[] REMOVED_EXPANSION_KEYS = new String[] {
        "praetyr_camouflage_forming_until", "praetyr_rooted", "praetyr_rooted_since",
        "praetyr_emergency_root_until", "praetyr_bloom_until", "praetyr_snare_pos",
        "praetyr_snare_until", "praetyr_bridge_a", "praetyr_bridge_b", "praetyr_bridge_until",
        "praetyr_seed_mark_target", "praetyr_seed_mark_until", "praetyr_ambush_lock_target",
        "praetyr_ambush_lock_ticks", "praetyr_ambush_lock_candidate", "praetyr_still_ticks",
        "praetyr_last_x", "praetyr_last_y", "praetyr_last_z", "praetyr_camo_familiarity",
        "praetyr_familiar_biome", "praetyr_territory_pos", "praetyr_territory_ticks",
        "praetyr_assimilation_type", "praetyr_assimilation_until", "praetyr_vine_grapple_cooldown",
        "praetyr_thorn_impale_cooldown", "praetyr_snare_cooldown", "praetyr_bridge_cooldown",
        "praetyr_emergency_root_cooldown", "praetyr_flytrap_target", "praetyr_flytrap_until",
        "praetyr_flytrap_cooldown"
    };

    private PraetyrState() {}

    public static boolean isMarked(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(NBT_KEY);
    }

    /**
     * The flag alone is not enough: a marked player whose profile is missing, unbonded, of another
     * variant or dormant at the current game time is not treated as Praetyr.
     */
    public static boolean isPraetyr(ServerPlayer player) {
        if (!isMarked(player)) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null
            && profile.stage.isBonded()
            && "praetyr".equals(profile.variantId)
            && !profile.isDormant(player.m_284548_().m_46467_());
    }

    /**
     * Goes through isPraetyr, so a leftover camouflage flag counts only while the full Praetyr
     * check passes.
     */
    public static boolean isCamouflaged(ServerPlayer player) {
        return isPraetyr(player) && player.getPersistentData().m_128471_(CAMOUFLAGE_ACTIVE);
    }

    public static void set(ServerPlayer player, boolean active) {
        if (player == null) return;
        player.getPersistentData().m_128379_(NBT_KEY, active);
        // Disabling removes the ambush, camouflage and sense keys, but NBT_KEY itself stays
        // written as false rather than removed.
        if (!active) {
            player.getPersistentData().m_128473_(CAMOUFLAGE_ACTIVE);
            player.getPersistentData().m_128473_(AMBUSH_UNTIL);
            player.getPersistentData().m_128473_(AMBUSH_COOLDOWN);
            player.getPersistentData().m_128473_(LAST_SENSE_MESSAGE);
            PraetyrEvents.cleanup(player);
            return;
        }
        // onBond runs only when no bonded profile exists, and the profile is then looked up again;
        // if it is still null, the strain fields are left alone and nothing is persisted.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
            profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        }
        if (profile != null) {
            profile.strain = SymbioteStrain.PREDATOR;
            profile.variantId = "praetyr";
            // Stamina is reset to 400 every time the mark is turned on, even for a profile that
            // was already bonded.
            profile.stamina = 400;
            SymbioteTracker.get(player.m_284548_()).persist(player);
        }
    }

    public static void purgeRemovedExpansionState(ServerPlayer player) {
        // Returns early for a null player or one already purged, so repeated calls cost one flag
        // check.
        if (player == null || player.getPersistentData().m_128471_(REMOVED_EXPANSION_PURGED)) return;
        for (String key : REMOVED_EXPANSION_KEYS) player.getPersistentData().m_128473_(key);
        player.getPersistentData().m_128379_(REMOVED_EXPANSION_PURGED, true);
    }
}
