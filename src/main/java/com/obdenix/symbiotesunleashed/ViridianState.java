package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks whether a player is the <em>Viridian Overmind</em>.
 *
 * <p>The state is a single persistent flag. {@link #set} promotes or demotes
 * the player and clears every other strain flag on promotion.
 */
public final class ViridianState {
    /** Persistent NBT boolean: {@code true} while the player is the Overmind. */
    public static final String NBT_KEY = "viridian_active";

    private ViridianState() {}

    /**
     * Whether the player is currently the Viridian Overmind — marked AND bonded,
     * and the profile is not dormant.
     */
    public static boolean isViridian(ServerPlayer player) {
        // The flag alone is not enough: a marked player whose profile is missing, unbonded or
        // dormant is not the Overmind. An unmarked player returns here without any tracker lookup.
        if (!player.getPersistentData().m_128471_(NBT_KEY)) return false;
        // The tracker may hold no profile for this player yet, so a null result has to be handled.
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return p != null && p.stage.isBonded() && !p.isDormant(player.m_284548_().m_46467_());
    }

    /**
     * True if Viridian is set, regardless of bond.
     */
    public static boolean isMarked(ServerPlayer player) {
        // No profile lookup, so this stays true while unbonded or dormant. It differs from
        // isViridian only in that respect.
        return player.getPersistentData().m_128471_(NBT_KEY);
    }

    /**
     * Promote or demote the Overmind. On promotion the profile is bonded (or
     * re-strained) as {@link SymbioteStrain#GUARDIAN}; the Viridian identity
     * itself lives on the persistent flag and the Viridian profile mark.
     */
    public static void set(ServerPlayer player, boolean active) {
        // The flag is written before the profile is read, so it changes even if the bonding below
        // leaves no profile.
        player.getPersistentData().m_128379_(NBT_KEY, active);
        // This may be null. Every mark call below receives it as is, until a bond re-reads it.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            // The Overmind sheds every other strain flag and mark.
            player.getPersistentData().m_128379_("symbiotesunleashed_active", false);
            player.getPersistentData().m_128379_("plasma_active", false);
            player.getPersistentData().m_128379_("kiko_active", false);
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
            NyctusProfileRegistry.mark(profile, false);
            VesperaProfileRegistry.mark(profile, false);
            // These keys are removed rather than set to false, so later reads find them absent.
            player.getPersistentData().m_128473_("plasma_emergency_latch");
            player.getPersistentData().m_128473_("plasma_last_tendril");
            player.getPersistentData().m_128473_("plasma_last_hunger_drain");
            player.getPersistentData().m_128473_("viridian_last_tendril");
            player.getPersistentData().m_128473_("viridian_combat_engaged");
            player.getPersistentData().m_128473_("viridian_combat_help");
            player.getPersistentData().m_128473_("viridian_last_threat");
            player.getPersistentData().m_128473_("maeve_emergency_latch");
            ApexProfileRegistry.mark(profile, false);
            NoctyraProfileRegistry.mark(profile, false);
            PlasmaProfileRegistry.mark(profile, false);
            KikoProfileRegistry.mark(profile, false);
            MaeveProfileRegistry.mark(profile, false);
            VexrenProfileRegistry.mark(profile, false);
            TenacityProfileRegistry.mark(profile, false);
            RayquazaProfileRegistry.mark(profile, false);
            ReaperProfileRegistry.mark(profile, false);
            RookProfileRegistry.mark(profile, false);
            NexusProfileRegistry.mark(profile, false);
            JuggernautProfileRegistry.mark(profile, false);
            BiohazardProfileRegistry.mark(profile, false);
            // This branch covers both a missing profile and an unbonded one.
            if (profile == null || !profile.stage.isBonded()) {
                // Not yet bonded: run the normal bond as Guardian, then re-read the profile.
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.GUARDIAN);
                // The reference read above is null or predates the bond, so it is read again. The
                // result can still be null, which the stamina check below allows for.
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            } else {
                // Already bonded: switch the strain to Guardian and persist it.
                profile.strain = SymbioteStrain.GUARDIAN;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
            // This must come after the bond branch so the mark lands on the re-read profile.
            ViridianProfileRegistry.mark(profile, true);
            // Clamps stamina to the cap after the strain switch. For example, 120 stamina against
            // a cap of 100 becomes 100.
            if (profile != null && profile.stamina > profile.staminaMax()) {
                profile.stamina = profile.staminaMax();
            }
        } else {
            // Demotion: the Guardian strain is left bonded — only the Viridian
            // state and its related marks are cleared.
            player.getPersistentData().m_128473_("viridian_last_tendril");
            player.getPersistentData().m_128473_("viridian_combat_engaged");
            player.getPersistentData().m_128473_("viridian_combat_help");
            player.getPersistentData().m_128473_("viridian_last_threat");
            ViridianProfileRegistry.mark(profile, false);
            // Also clear the Maeve and Vexren marks.
            MaeveProfileRegistry.mark(profile, false);
            VexrenProfileRegistry.mark(profile, false);
        }
    }

}
