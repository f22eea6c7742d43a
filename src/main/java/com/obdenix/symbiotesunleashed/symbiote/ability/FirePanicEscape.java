/*
 * Tracks a 60-tick active window per host UUID after a fire-panic push. A per-level tick expires
 * those windows and runs at most once per level per game time.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Short panic response: pushes the host away from a fire source and keeps
 * a brief active window.
 */
public final class FirePanicEscape {

    private static final Map<UUID, Long> ACTIVE_UNTIL = new ConcurrentHashMap<>();
    /**
     * Weakly keyed by level; it records the game time at which each level last ran tick.
     */
    private static final Map<ServerLevel, Long> LAST_LEVEL_TICK = Collections
            .synchronizedMap(new WeakHashMap<>());

    private FirePanicEscape() {
    }

    public static boolean isActive(UUID hostId) {
        return ACTIVE_UNTIL.containsKey(hostId);
    }

    public static void clear(UUID hostId) {
        if (hostId != null)
            ACTIVE_UNTIL.remove(hostId);
    }

    /**
     * Launches the player directly away from awayFrom at horizontal speed 0.75 and upward speed at
     * least 0.28. A null awayFrom gives (0, 0, -1) before scaling, and a player standing on the
     * source falls back to +z.
     */
    public static void start(ServerPlayer player,
            ServerLevel level,
            SymbioteProfile profile,
            Vec3 awayFrom) {
        ACTIVE_UNTIL.put(player.m_20148_(), level.m_46467_() + 60L);
        Vec3 push = player.m_20182_().m_82546_(
                awayFrom == null ? player.m_20182_().m_82520_(0D, 0D, 1D) : awayFrom);
        if (push.m_82556_() < 0.001D)
            push = new Vec3(0D, 0D, 1D);
        push = push.m_82541_().m_82490_(0.75D);
        player.m_20334_(push.f_82479_,
                Math.max(0.28D, player.m_20184_().f_82480_),
                push.f_82481_);
        // Flags the entity so the changed velocity is sent to the client.
        player.f_19864_ = true;
    }

    public static void tick(ServerLevel level) {
        if (level == null)
            return;
        long gameTime = level.m_46467_();
        Long lastTick = LAST_LEVEL_TICK.put(level, gameTime);
        // Further calls for the same level in the same game time return here.
        if (lastTick != null && lastTick == gameTime)
            return;
        // Windows for every host are compared against this level's game time.
        ACTIVE_UNTIL.entrySet().removeIf(entry -> entry.getValue() <= level.m_46467_());
    }
}
