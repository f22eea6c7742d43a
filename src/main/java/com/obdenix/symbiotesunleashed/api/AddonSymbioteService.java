/*
 * Lets addon code check and create bonds with registered addon species and trigger the selected
 * ability. Profile state goes through SymbioteTracker and changes reach the client through
 * ModNetwork. Both changing paths end by persisting the player's profile and then syncing it.
 */
package com.obdenix.symbiotesunleashed.api;

import com.obdenix.symbiotesunleashed.compat.MermaidSymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondStage;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Service used by addon code to bond players and run abilities. */
public final class AddonSymbioteService {
    private AddonSymbioteService() {}

    public static boolean isBondedTo(
        ServerPlayer player,
        ResourceLocation id
    ) {
        // Null inputs answer false; the match compares the full namespaced ID string against the
        // stored variantId.
        if (player == null || id == null) return false;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_())
            .peek(player.m_20148_());
        return p != null
            && p.stage.isBonded()
            && id.toString().equals(p.variantId);
    }

    public static boolean bond(
        ServerPlayer player,
        ResourceLocation id
    ) {
        return bond(player, id, null);
    }

    public static boolean bond(
        ServerPlayer player,
        ResourceLocation id,
        UUID symbioteIdentity
    ) {
        if (player == null || id == null) return false;
        AddonSymbioteDefinition species = AddonSymbioteRegistry.find(
            id
        );
        // Unknown species IDs and players that MermaidSymbioteCompatibility reports as mermaids
        // are refused before any profile is touched.
        if (species == null
            || MermaidSymbioteCompatibility.isMermaid(player)) return false;
        SymbioteProfile existing = SymbioteTracker.get(player.m_284548_())
            .getOrLoad(player);
        // An already bonded player is never rebonded; the call returns false with no changes.
        if (existing.stage.isBonded()) return false;
        // The generic bond runs first with the species' parent strain. The profile is then fetched
        // again and overwritten with the addon variant ID, the optional identity and at least the
        // ATTACHED stage.
        SymbioteTracker.onBond(
            player.m_284548_(),
            player,
            species.parentStrain()
        );
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.getOrLoad(player);
        profile.variantId = species.persistentId();
        if (symbioteIdentity != null)
            profile.symbioteId = symbioteIdentity;
        // Raises the stage only if the generic bond left it unbonded, so any bonded stage it set
        // is kept.
        if (!profile.stage.isBonded())
            profile.stage = BondStage.ATTACHED;
        // The behaviour hook sees the finished profile before it is persisted and synced.
        species.behavior().onBond(player, profile);
        tracker.persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        return true;
    }

    public static boolean useSelectedAbility(
        ServerPlayer player,
        SymbioteProfile profile
    ) {
        if (player == null || profile == null) return false;
        AddonSymbioteDefinition species = AddonSymbioteRegistry.find(
            profile.variantId
        );
        if (species == null) return false;
        // An out-of-range index (negative, or at least the ability count) does nothing but still
        // returns true; only a null input or an unknown species yields false.
        int i = profile.selectedAbility;
        if (i >= 0 && i < species.abilities().size()) {
            species.abilities()
                .get(i)
                .action()
                .use(player, profile);
            species.behavior().onAbilityUsed(player, profile, i);
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
        }
        return true;
    }
}
