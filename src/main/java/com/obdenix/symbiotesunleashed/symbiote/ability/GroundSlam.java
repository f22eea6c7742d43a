/*
 * Starts a stomp when an on-ground player is off cooldown and has living, non-allied entities
 * nearby, hitting each one in range during the same call. ACTIVE_UNTIL holds a 12-tick active
 * window and LAST_START holds start times for the cooldown. The per-level tick expires both maps
 * and runs once per level per game time.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.ApexState;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Melee stomp that damages and knocks back nearby living entities. Apex
 * hosts use the configured cooldown and range.
 */
public final class GroundSlam {

    private static final Map<UUID, Long> ACTIVE_UNTIL = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Long> LAST_LEVEL_TICK = Collections
            .synchronizedMap(new WeakHashMap<>());
    /**
     * Start times used for the cooldown; tick prunes entries older than 24000 ticks.
     */
    private static final Map<UUID, Long> LAST_START = new ConcurrentHashMap<>();

    private GroundSlam() {
    }

    public static boolean isActive(UUID hostId) {
        return ACTIVE_UNTIL.containsKey(hostId);
    }

    public static void clear(UUID hostId) {
        if (hostId == null)
            return;
        ACTIVE_UNTIL.remove(hostId);
        LAST_START.remove(hostId);
    }

    /**
     * Does nothing while a slam is active or the player is off the ground.
     */
    public static void maybeStart(ServerPlayer player,
            ServerLevel level,
            SymbioteProfile profile,
            long now) {
        if (isActive(player.m_20148_()) || !player.m_20096_())
            return;
        long cooldown = ApexState.isApex(player)
                ? Math.max(1L, ApexConfig.l("faesaral.groundSlamCooldown"))
                : 200L;
        // A player with no recorded start gets a default far below any game time, so the first
        // slam always passes this check.
        if (now - LAST_START.getOrDefault(player.m_20148_(), -2305843009213693952L) < cooldown)
            return;
        double range = ApexState.isApex(player)
                ? Math.max(1.0D, ApexConfig.d("faesaral.groundSlamRange"))
                : 6.0D;

        // Vertical reach is 30% of range, capped at 3: range 6 gives 1.8 and range 12 gives 3.
        AABB area = player.m_20191_().m_82377_(range,
                Math.min(3.0D, range * 0.30D),
                range);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                entity -> entity != player && entity.m_6084_()
                        && !entity.m_7307_(player));
        // The cooldown and active window are recorded only when the box holds a target, so an
        // empty stomp costs no cooldown.
        if (targets.isEmpty())
            return;

        LAST_START.put(player.m_20148_(), now);
        ACTIVE_UNTIL.put(player.m_20148_(), now + 12L);
        for (LivingEntity target : targets) {
            // The box is square, so its corners reach past range; this limits hits to a true
            // radius, e.g. range 6 allows a squared distance up to 36.
            if (target.m_20280_(player) > range * range)
                continue;
            target.m_6469_(level.m_269111_().m_269075_(player), 8.0f);
            Vec3 push = target.m_20182_().m_82546_(player.m_20182_());
            // A target at the player's exact position takes damage but is not pushed.
            if (push.m_82556_() > 0.001D) {
                push = push.m_82541_().m_82490_(0.7D);
                target.m_5997_(push.f_82479_, 0.35D, push.f_82481_);
            }
        }
    }

    public static void tick(ServerLevel level) {
        if (level == null)
            return;
        long gameTime = level.m_46467_();
        Long lastTick = LAST_LEVEL_TICK.put(level, gameTime);
        if (lastTick != null && lastTick == gameTime)
            return;
        long now = level.m_46467_();
        ACTIVE_UNTIL.entrySet().removeIf(entry -> entry.getValue() <= now);
        LAST_START.entrySet().removeIf(entry -> now - entry.getValue() > 24_000L);
    }
}
