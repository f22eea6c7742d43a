/*
 * Stores Maeve activation as a boolean in the player's persistent data. isMarked reads only that
 * flag, while isMaeve also needs a bonded profile that is not dormant at the current game time.
 * isInDanger flags low health or heat conditions. Switching on clears the other strains' flags and
 * marks listed, clears the emergency latch, gives the profile the ROYAL strain (bonding first if
 * not yet bonded) and marks it as Maeve.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

public final class MaeveState {
    public static final String NBT_KEY = "maeve_active";
    public static final String EMERGENCY_LATCH = "maeve_emergency_latch";

    private MaeveState() {}

    public static boolean isMaeve(ServerPlayer player) {
        // The flag test comes first, so unmarked players never cause a tracker lookup.
        if (!player.getPersistentData().m_128471_(NBT_KEY)) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_())
                .peek(player.m_20148_());
        return profile != null && profile.stage.isBonded()
                && !profile.isDormant(player.m_284548_().m_46467_());
    }

    public static boolean isMarked(ServerPlayer player) {
        return player.getPersistentData().m_128471_(NBT_KEY);
    }

    public static boolean isInDanger(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) return false;
        // Health at or below 6.0 counts as danger: 6.0 is in danger, while 6.5 is not unless a
        // heat test also holds.
        return player.m_21223_() <= 6.0f
                || player.m_6060_()
                || player.m_20077_()
                || level.m_8055_(player.m_20183_().m_7495_()).m_60713_(Blocks.f_50450_)
                || level.m_8055_(player.m_20183_()).m_60713_(Blocks.f_50083_)
                || level.m_8055_(player.m_20183_()).m_60713_(Blocks.f_50084_)
                || level.m_8055_(player.m_20183_()).m_60713_(Blocks.f_49991_);
    }

    public static void set(ServerPlayer player, boolean active) {
        player.getPersistentData().m_128379_(NBT_KEY, active);
        // The profile is fetched before any change and may be null; the registry mark calls ignore
        // null.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (active) {
            player.getPersistentData().m_128379_("symbiotesunleashed_active", false);
            player.getPersistentData().m_128379_("plasma_active", false);
            player.getPersistentData().m_128379_("kiko_active", false);
            player.getPersistentData().m_128379_("viridian_active", false);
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
            player.getPersistentData().m_128473_(EMERGENCY_LATCH);
            ApexProfileRegistry.mark(profile, false);
            NoctyraProfileRegistry.mark(profile, false);
            PlasmaProfileRegistry.mark(profile, false);
            KikoProfileRegistry.mark(profile, false);
            ViridianProfileRegistry.mark(profile, false);
            VexrenProfileRegistry.mark(profile, false);
            TenacityProfileRegistry.mark(profile, false);
            RayquazaProfileRegistry.mark(profile, false);
            ReaperProfileRegistry.mark(profile, false);
            RookProfileRegistry.mark(profile, false);
            NexusProfileRegistry.mark(profile, false);
            JuggernautProfileRegistry.mark(profile, false);
            BiohazardProfileRegistry.mark(profile, false);
            // A bonded profile only has its strain switched and saved. Otherwise onBond bonds with
            // ROYAL and the profile is fetched again, because the earlier lookup may have returned
            // null.
            if (profile != null && profile.stage.isBonded()) {
                profile.strain = SymbioteStrain.ROYAL;
                SymbioteTracker.get(player.m_284548_()).persist(player);
            } else {
                SymbioteTracker.onBond(player.m_284548_(), player, SymbioteStrain.ROYAL);
                profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            }
            MaeveProfileRegistry.mark(profile, true);
            // Capping keeps stamina within staminaMax; for example, 120 against a maximum of 100
            // becomes 100.
            if (profile != null && profile.stamina > profile.staminaMax()) {
                profile.stamina = profile.staminaMax();
            }
        } else {
            // Turning off clears only the latch and the Maeve and Vexren marks. The other strains'
            // flags that were set false on activation stay false.
            player.getPersistentData().m_128473_(EMERGENCY_LATCH);
            MaeveProfileRegistry.mark(profile, false);
            VexrenProfileRegistry.mark(profile, false);
        }
    }
}
