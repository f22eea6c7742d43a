/*
 * Keeps per-player Mirra state in the player's persistent data: an on/off marker, a bloodlust
 * score held in 0..100, and timestamp and target keys that MirraEvents reads and writes under the
 * same strings. isMirra combines the marker with the symbiote profile, so the marker alone is not
 * enough while the profile is missing, unbonded or dormant. set(true) forces a ROYAL bond with the
 * mirra variant. set(false) clears the marker, deletes bloodlust and every timestamp and target
 * key, and aborts an active WalkSeizure.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

/**
 * Shared state for the player-only <b>Mirra</b> apex path.
 */
public final class MirraState {
    /**
     * Keys under which the Mirra state is stored in persistent data. The LAST_ timestamps are
     * compared against the level's now value.
     */
    public static final String NBT_KEY = "mirra_active";
    public static final String BLOODLUST = "mirra_bloodlust";
    public static final String LAST_CONTROL = "mirra_last_control";
    public static final String CONTROL_TARGET = "mirra_control_target";
    public static final String LAST_COMBAT = "mirra_last_combat";
    public static final String LAST_KILL = "mirra_last_kill";
    public static final String LAST_ATTACK = "mirra_last_attack";
    public static final String LAST_HUNGER = "mirra_last_hunger_drain";
    public static final String LAST_FOOD_LINE = "mirra_last_food_line";

    private MirraState() {}

    /** Raw marker only. Prefer {@link #isMirra(ServerPlayer)} before applying Mirra behaviour. */
    public static boolean isMarked(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(NBT_KEY);
    }

    /** True only for a marked player whose symbiote is bonded and not dormant. */
    public static boolean isMirra(ServerPlayer player) {
        if (!isMarked(player)) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Dormancy is checked against the current tick, so a bonded player can stop counting as
        // Mirra without the marker changing.
        return profile != null && profile.stage.isBonded() && !profile.isDormant(player.m_284548_().m_46467_());
    }

    public static int bloodlust(ServerPlayer player) {
        if (player == null) return 0;
        // Reads are clamped as well as writes, so a value stored out of range by other code still
        // reads within 0..100.
        return Math.max(0, Math.min(100, player.getPersistentData().m_128451_(BLOODLUST)));
    }

    public static void setBloodlust(ServerPlayer player, int value) {
        if (player != null) {
            player.getPersistentData().m_128405_(BLOODLUST, Math.max(0, Math.min(100, value)));
        }
    }

    public static void addBloodlust(ServerPlayer player, int delta) {
        // A read-modify-write through the clamped pair: at 5, adding -30 stores 0, and at 95,
        // adding 10 stores 100.
        setBloodlust(player, bloodlust(player) + delta);
    }

    public static void set(ServerPlayer player, boolean active) {
        if (player == null) return;
        player.getPersistentData().m_128379_(NBT_KEY, active);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            // A bond is created only when no bonded profile exists. The profile is then looked up
            // again because the first lookup may have been null.
            if (profile == null || !profile.stage.isBonded()) {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.ROYAL);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            if (profile != null) {
                profile.strain = SymbioteStrain.ROYAL;
                profile.variantId = "mirra";
                if (profile.stamina > profile.staminaMax()) profile.stamina = profile.staminaMax();
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
            // Starting bloodlust of 40 is written only when the key is absent, so repeated
            // set(true) calls keep the current value.
            if (!player.getPersistentData().m_128441_(BLOODLUST)) {
                setBloodlust(player, 40);
            }
        } else {
            // Removing bloodlust and every timestamp and target key means a later re-enable starts
            // again at 40, with stamps absent rather than left over from the previous run.
            player.getPersistentData().m_128473_(BLOODLUST);
            player.getPersistentData().m_128473_(CONTROL_TARGET);
            player.getPersistentData().m_128473_(LAST_CONTROL);
            player.getPersistentData().m_128473_(LAST_COMBAT);
            player.getPersistentData().m_128473_(LAST_KILL);
            player.getPersistentData().m_128473_(LAST_ATTACK);
            player.getPersistentData().m_128473_(LAST_HUNGER);
            player.getPersistentData().m_128473_(LAST_FOOD_LINE);
            // An active seizure is aborted only when a profile exists, because abort takes the
            // profile as an argument.
            if (WalkSeizure.isActive(player.m_20148_()) && profile != null) {
                WalkSeizure.abort(player, player.m_284548_(), profile, "mirra_disabled");
            }
        }
    }
}
