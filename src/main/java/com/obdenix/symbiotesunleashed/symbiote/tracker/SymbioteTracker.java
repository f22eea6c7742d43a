/*
 * Keeps one tracker per running server, caching each player's SymbioteProfile by UUID and
 * mirroring it into the player's persistent NBT under PLAYER_NBT. Profiles load lazily through
 * getOrLoad and are changed in place by the static helpers. Each helper follows its change with
 * persist and a client sync through ModNetwork. A profile changed without persist leaves the NBT
 * stale until setDirty or another write runs.
 */
package com.obdenix.symbiotesunleashed.symbiote.tracker;

import com.obdenix.symbiotesunleashed.compat.MermaidSymbioteCompatibility;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public final class SymbioteTracker {
    public static final String PLAYER_NBT = "symbiotesunleashed_profile";

    /**
     * The map is weakly keyed, so a tracker is dropped once its server is unreachable, and access
     * goes only through the synchronized get.
     */
    private static final Map<MinecraftServer, SymbioteTracker> BY_SERVER = new WeakHashMap<>();

    /**
     * The server is held weakly because a WeakHashMap value that strongly referenced its own key
     * would keep that entry alive.
     */
    private final WeakReference<MinecraftServer> server;
    private final Map<UUID, SymbioteProfile> profiles = new ConcurrentHashMap<>();

    private SymbioteTracker(MinecraftServer server) {
        this.server = new WeakReference<>(server);
    }

    public static synchronized SymbioteTracker get(ServerLevel level) {
        if (level == null) throw new IllegalArgumentException("ServerLevel cannot be null");
        MinecraftServer server = level.m_7654_();
        // Every level of the same server yields the same tracker, so calling get twice within one
        // method is harmless.
        return BY_SERVER.computeIfAbsent(server, SymbioteTracker::new);
    }

    /**
     * Returns the currently loaded profile without creating a default profile as a side effect.
     */
    public SymbioteProfile peek(UUID playerId) {
        return profiles.get(playerId);
    }

    /**
     * Returns the cached profile, loading it from the player's persistent data or creating a
     * fresh one when none is stored.
     */
    public SymbioteProfile getOrLoad(ServerPlayer player) {
        // computeIfAbsent runs the loader at most once per cached UUID, and a fresh profile is not
        // written to NBT until something persists it.
        return profiles.computeIfAbsent(player.m_20148_(), id -> {
            CompoundTag persistent = player.getPersistentData();
            if (persistent.m_128425_(PLAYER_NBT, 10)) {
                return SymbioteProfile.load(persistent.m_128469_(PLAYER_NBT));
            }
            return new SymbioteProfile();
        });
    }

    /**
     * The id goes straight to ConcurrentHashMap, which throws on a null key; invalidate is the
     * variant that ignores null.
     */
    public void remove(UUID id) {
        profiles.remove(id);
    }

    public void invalidate(UUID id) {
        if (id != null) profiles.remove(id);
    }

    /**
     * Replaces the in-memory profile, writes it to the player's persistent data and syncs it to
     * the client.
     */
    public void replace(ServerPlayer player, SymbioteProfile profile) {
        if (player == null) return;
        // A null profile is swapped for a fresh one, so the cache never holds null.
        SymbioteProfile safe = profile == null ? new SymbioteProfile() : profile;
        profiles.put(player.m_20148_(), safe);
        persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
    }

    /** Restores a profile snapshot without invoking bond/stage heuristics. */
    public void restore(ServerPlayer player, CompoundTag saved) {
        // A null snapshot resets the player to a fresh profile, and replace persists and syncs the
        // result.
        replace(player, saved == null ? new SymbioteProfile() : SymbioteProfile.load(saved));
    }

    /**
     * Writes the cached profile into the player's persistent data.
     */
    public void persist(ServerPlayer player) {
        SymbioteProfile profile = profiles.get(player.m_20148_());
        // With no cached profile nothing is written, so persist never creates a profile and leaves
        // older NBT untouched.
        if (profile != null) {
            player.getPersistentData().m_128365_(PLAYER_NBT, profile.save());
        }
    }

    public void setDirty() {
        MinecraftServer currentServer = server.get();
        // This quietly does nothing once the server is collected; otherwise it rewrites every
        // online player's cached profile.
        if (currentServer == null) return;
        for (ServerPlayer player : currentServer.m_6846_().m_11314_()) {
            persist(player);
        }
    }

    public static void onBond(ServerLevel level, ServerPlayer player, SymbioteStrain strain) {
        // A player for whom isMermaid returns true gets no profile change at all.
        if (MermaidSymbioteCompatibility.isMermaid(player)) return;
        SymbioteTracker tracker = get(level);
        SymbioteProfile profile = tracker.getOrLoad(player);
        profile.strain = strain == null ? SymbioteStrain.PREDATOR : strain;
        // Only a DORMANT stage is lifted to ATTACHED, and a higher stage is kept.
        if (!profile.stage.isBonded()) profile.stage = BondStage.ATTACHED;
        // These floors set values directly and bypass the daily cap, so a bond of 10 becomes 25
        // while 40 stays 40.
        profile.bond = Math.max(25, profile.bond);
        profile.trust = Math.max(25, profile.trust);
        profile.hunger = Math.max(60, profile.hunger);
        profile.stamina = profile.staminaMax();
        profile.grievingUntil = 0L;
        tracker.persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
    }

    public static void adjustBond(ServerLevel level, ServerPlayer player, int amount, String reason) {
        SymbioteProfile profile = get(level).getOrLoad(player);
        // Routing through addSigned makes gains here obey the daily and compatibility limits,
        // while losses do not.
        BondProgression.addSigned(player, profile, amount);
        get(level).persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
    }

    public static void adjustTrust(ServerLevel level, ServerPlayer player, int amount, String reason) {
        SymbioteProfile profile = get(level).getOrLoad(player);
        // Catalyst doubles only gains. With trust 90 and +8 under Catalyst, the sum is 106 before
        // it passes through Mth.m_14045_ with bounds 0 and 100.
        if (amount > 0 && ExpansionContent.catalystActive(player)) amount *= 2;
        profile.trust = Mth.m_14045_(profile.trust + amount, 0, 100);
        get(level).persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
    }

    public static void adjustStress(ServerLevel level, ServerPlayer player, int amount, String reason) {
        SymbioteProfile profile = get(level).getOrLoad(player);
        // Unlike trust, stress has no Catalyst scaling, and negative amounts lower it.
        profile.stress = Mth.m_14045_(profile.stress + amount, 0, 100);
        get(level).persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
    }
}
