/*
 * Switches a player into or out of the Juggernaut strain and reports whether it is in effect, with
 * the persistent flag under NBT_KEY as the marker. isJuggernaut also needs a bonded, non-dormant
 * profile from SymbioteTracker, while isMarked reads the flag alone. Activation clears the other
 * strains' flags and registries, forces the PREDATOR strain and registers the profile.
 * Deactivation unmarks it, resets the runtime keys and calls JuggernautEvents.removeNaturalArmor.
 * The remaining key constants name per-player runtime entries that clearRuntimeFlags resets as one
 * group.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

public final class JuggernautState {
    /**
     * KikoState.set writes false under this same literal when Kiko is activated, so turning Kiko
     * on drops the Juggernaut marker.
     */
    public static final String NBT_KEY = "juggernaut_active";
    /**
     * Every key from here down is runtime state handled by clearRuntimeFlags, so a new key added
     * here needs a matching line there to be reset with the others.
     */
    public static final String LAST_AUTO_TENDRIL = "juggernaut_last_auto_tendril";
    public static final String RESCUE_TARGET = "juggernaut_rescue_target";
    public static final String RESCUE_THREAT = "juggernaut_rescue_threat";
    public static final String RESCUE_UNTIL = "juggernaut_rescue_until";
    public static final String LAST_RESCUE = "juggernaut_last_rescue";
    public static final String LAST_PET = "juggernaut_last_pet";
    public static final String NEXT_CHATTER = "juggernaut_next_chatter";
    public static final String LAST_SLEEP_REMINDER = "juggernaut_last_sleep_reminder";
    public static final String LAST_RIVAL_STRESS = "juggernaut_last_rival_stress";
    public static final String SOUND_OVERLOAD_UNTIL = "juggernaut_sound_overload_until";
    public static final String RAGE_UNTIL = "juggernaut_rage_until";
    public static final String LAST_RAGE_ATTACK = "juggernaut_last_rage_attack";
    public static final String LAST_RAGE_END = "juggernaut_last_rage_end";
    public static final String LAST_HUNGER = "juggernaut_last_hunger";
    public static final String LAST_WEAPON_WARNING = "juggernaut_last_weapon_warning";
    public static final String LAST_ARMOR_WARNING = "juggernaut_last_armor_warning";
    public static final String LAST_RIVAL_WARNING = "juggernaut_last_rival_warning";

    private JuggernautState() {}

    public static boolean isJuggernaut(ServerPlayer player) {
        // A null player or an unset flag returns false before any tracker lookup. The flag alone
        // is not enough: a missing, unbonded or dormant profile also yields false.
        if (player == null || !player.getPersistentData().m_128471_(NBT_KEY)) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null
                && profile.stage.isBonded()
                && !profile.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) {
        // Unlike isJuggernaut, this ignores the profile, so it stays true while the profile is
        // dormant, unbonded or absent.
        return player != null && player.getPersistentData().m_128471_(NBT_KEY);
    }

    public static void set(ServerPlayer player, boolean active) {
        if (player == null) return;
        // The flag is written first, so it takes the new value even when the profile lookup below
        // returns null.
        player.getPersistentData().m_128379_(NBT_KEY, active);

        // The profile is peeked once up front. The registry unmark calls below accept null and
        // then do nothing.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            // The "kiko_active" literal equals KikoState.NBT_KEY, so KikoState.isKiko turns false
            // and KikoEvents.onPlayerTick stops re-marking this profile as Kiko.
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
            player.getPersistentData().m_128379_("biohazard_active", false);
            player.getPersistentData().m_128379_("noctyra_active", false);
            player.getPersistentData().m_128379_("nyctus_active", false);
            player.getPersistentData().m_128379_("vespera_active", false);
            NyctusProfileRegistry.mark(profile, false);
            VesperaProfileRegistry.mark(profile, false);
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
            BiohazardProfileRegistry.mark(profile, false);

            // A bonded profile only has its strain replaced and is then persisted. Otherwise
            // onBond creates the bond and the profile is peeked again, because the reference taken
            // earlier may be null.
            if (profile != null && profile.stage.isBonded()) {
                profile.strain = SymbioteStrain.PREDATOR;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.PREDATOR);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            // The profile is marked after the re-peek, so the registry holds the profile that
            // exists now. If onBond still left none, mark ignores the null.
            JuggernautProfileRegistry.mark(profile, true);
            // Stamina is clamped to the cap. For example, stamina 120 with staminaMax() 100
            // becomes 100, while values at or below the cap are left as they are.
            if (profile != null && profile.stamina > profile.staminaMax()) {
                profile.stamina = profile.staminaMax();
            }
        } else {
            // Unlike activation, deactivation leaves the other strains' flags alone, unmarks only
            // the Juggernaut and Biohazard registries, and does not change profile.strain.
            clearRuntimeFlags(player);
            JuggernautProfileRegistry.mark(profile, false);
            BiohazardProfileRegistry.mark(profile, false);
            JuggernautEvents.removeNaturalArmor(player);
        }
    }

    /**
     * Applies m_128473_ to every key constant above except NBT_KEY, so the marker itself is
     * untouched. A null player is ignored.
     */
    public static void clearRuntimeFlags(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_(LAST_AUTO_TENDRIL);
        player.getPersistentData().m_128473_(RESCUE_TARGET);
        player.getPersistentData().m_128473_(RESCUE_THREAT);
        player.getPersistentData().m_128473_(RESCUE_UNTIL);
        player.getPersistentData().m_128473_(LAST_RESCUE);
        player.getPersistentData().m_128473_(LAST_PET);
        player.getPersistentData().m_128473_(NEXT_CHATTER);
        player.getPersistentData().m_128473_(LAST_SLEEP_REMINDER);
        player.getPersistentData().m_128473_(LAST_RIVAL_STRESS);
        player.getPersistentData().m_128473_(SOUND_OVERLOAD_UNTIL);
        player.getPersistentData().m_128473_(RAGE_UNTIL);
        player.getPersistentData().m_128473_(LAST_RAGE_ATTACK);
        player.getPersistentData().m_128473_(LAST_RAGE_END);
        player.getPersistentData().m_128473_(LAST_HUNGER);
        player.getPersistentData().m_128473_(LAST_WEAPON_WARNING);
        player.getPersistentData().m_128473_(LAST_ARMOR_WARNING);
        player.getPersistentData().m_128473_(LAST_RIVAL_WARNING);
    }
}
