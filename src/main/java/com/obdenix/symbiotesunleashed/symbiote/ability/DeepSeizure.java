/*
 * Keeps a concurrent set of UUIDs for player hosts whose bodies are seized, and mirrors it into
 * each profile's bodySeized flag. start and abort change both the set and the flag, then persist
 * the profile and sync it to the player; clear only edits the set.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Runtime deep-seizure state for bonded player hosts whose body has been
 * seized by the symbiote.
 */
public final class DeepSeizure {

    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    private DeepSeizure() {
    }

    public static boolean isActive(UUID hostId) {
        return ACTIVE.contains(hostId);
    }

    public static void clear(UUID hostId) {
        if (hostId != null)
            ACTIVE.remove(hostId);
    }

    /**
     * Does nothing for null input or an unbonded profile. Otherwise the player is marked seized,
     * persisted and synced; a recognized host is instead unmarked, with no persist or sync.
     */
    public static void start(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (player == null || profile == null || !profile.stage.isBonded())
            return;
        // Recognized player-data hosts never enter seizure; clear any stale flag.
        if (SymbioteCompatibility.isRecognizedPlayerDataHost(player, profile)) {
            ACTIVE.remove(player.m_20148_());
            profile.bodySeized = false;
            return;
        }
        ACTIVE.add(player.m_20148_());
        profile.bodySeized = true;
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Always unmarks the player, persists and syncs, even with a null profile; player must be
     * non-null because its UUID is read first.
     */
    public static void abort(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
            String reason) {
        ACTIVE.remove(player.m_20148_());
        if (profile != null)
            profile.bodySeized = false;
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }
}
