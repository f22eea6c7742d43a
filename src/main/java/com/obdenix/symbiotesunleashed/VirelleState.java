/*
 * Tracks whether a player currently counts as Virelle and names the persistent-data keys that the
 * Virelle utilities use for their timers. Identity is read from the symbiote tracker's profile on
 * every call, so set writes the active flag but isVirelle never reads it. Turning the state on
 * goes through the tracker to bond or convert the profile and then persists it. Turning it off
 * only removes the amplifier-6 blindness and clears the runtime keys listed here.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Small persistent markers for Virelle's identity, vision, cultivation, and fishing timers. */
public final class VirelleState {
    /**
     * set writes this flag on every call, but isVirelle does not consult it.
     */
    public static final String NBT_KEY = "virelle_active";
    /**
     * clearRuntimeFlags removes each of these keys. VirelleUtility reads and writes the
     * cultivation and fishing keys as absolute tick values.
     */
    public static final String LAST_WEAPON_WARNING = "virelle_last_weapon_warning";
    public static final String LAST_ARMOR_WARNING = "virelle_last_armor_warning";
    public static final String LAST_PROTECTIVE_CONTROL = "virelle_last_protective_control";
    public static final String SENSORY_VISION = "virelle_sensory_vision";
    public static final String LAST_CULTIVATION = "virelle_last_cultivation";
    /**
     * Holds the absolute tick at which the current cast ends. When the stored value reads as zero
     * or below, tick skips all fishing work.
     */
    public static final String FISHING_FINISH = "virelle_fishing_finish";
    /**
     * Holds the tick until which a new cast is refused. beginFishing sets it past the finish tick,
     * so the cooldown runs on after the catch.
     */
    public static final String FISHING_COOLDOWN = "virelle_fishing_cooldown";
    /**
     * Holds the water block position packed into one long, which VirelleUtility.tick unpacks
     * again.
     */
    public static final String FISHING_TARGET = "virelle_fishing_target";

    private VirelleState() {
    }

    /** Virelle identity is derived from the bonded, non-dormant profile variant, not a stored flag. */
    public static boolean isVirelle(ServerPlayer player) {
        if (player == null) return false;
        // The result is false if there is no profile, the stage is not bonded, the variant is
        // anything other than "virelle", or the profile is dormant at the current tick.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null
                && profile.stage.isBonded()
                && "virelle".equals(profile.variantId)
                && !profile.isDormant(player.m_284548_().m_46467_());
    }

    /** Alias of isVirelle. */
    public static boolean isMarked(ServerPlayer player) {
        return isVirelle(player);
    }

    /**
     * Stores the active flag. Passing true converts or bonds the player's symbiote as the Virelle
     * variant; passing false removes the leftover blindness and clears runtime flags without demoting
     * the bonded symbiote.
     */
    public static void set(ServerPlayer player, boolean active) {
        if (player == null) return;
        // The flag is written before any profile work, so it is stored even when bonding later
        // leaves no profile.
        player.getPersistentData().m_128379_(NBT_KEY, active);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            // A bonded profile is converted in place and saved. Otherwise onBond creates the bond,
            // and the profile is looked up again because the earlier lookup was null or stale.
            if (profile != null && profile.stage.isBonded()) {
                profile.strain = SymbioteStrain.GUARDIAN;
                profile.variantId = "virelle";
                SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.GUARDIAN);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            // Both branches reach this step. Stamina is clamped to staminaMax after the variant
            // change: 120 against a cap of 100 becomes 100.
            if (profile != null) {
                profile.variantId = "virelle";
                if (profile.stamina > profile.staminaMax()) profile.stamina = profile.staminaMax();
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
        } else {
            // Blindness at amplifier 6 is the old sensory vision effect.
            MobEffectInstance blindness = player.m_21124_(MobEffects.f_19610_);
            // Only blindness at exactly amplifier 6 is removed; blindness at any other amplifier
            // is left in place.
            if (blindness != null && blindness.m_19564_() == 6) player.m_21195_(MobEffects.f_19610_);
            clearRuntimeFlags(player);
        }
    }

    /**
     * Vision cannot be switched separately, so this is just the identity check.
     */
    public static boolean sensoryVisionActive(ServerPlayer player) {
        return isVirelle(player);
    }

    /**
     * Changes nothing and only reports identity.
     */
    public static boolean toggleSensoryVision(ServerPlayer player) {
        return isVirelle(player);
    }

    /**
     * Removes every timer and target key declared here except NBT_KEY. A later activation
     * therefore starts with no pending cast and no cooldown.
     */
    public static void clearRuntimeFlags(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_(LAST_WEAPON_WARNING);
        player.getPersistentData().m_128473_(LAST_ARMOR_WARNING);
        player.getPersistentData().m_128473_(LAST_PROTECTIVE_CONTROL);
        player.getPersistentData().m_128473_(SENSORY_VISION);
        player.getPersistentData().m_128473_(LAST_CULTIVATION);
        player.getPersistentData().m_128473_(FISHING_FINISH);
        player.getPersistentData().m_128473_(FISHING_COOLDOWN);
        player.getPersistentData().m_128473_(FISHING_TARGET);
    }
}
