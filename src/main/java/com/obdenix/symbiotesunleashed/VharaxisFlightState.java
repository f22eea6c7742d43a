/*
 * Manages gliding for Vharaxis players through a GLIDING flag in persistent data. It also strips
 * the LEGACY_* powered-flight keys, restoring the saved flight abilities if they were snapshotted.
 * requestGlide starts fall-flying only when the player is airborne, not riding, not in water and
 * not climbing. tick then keeps the glide alive while the player descends and ends it on landing,
 * riding, entering water, climbing, death or loss of Vharaxis status. Every entry point runs the
 * legacy cleanup before touching the glide.
 */
package com.obdenix.symbiotesunleashed;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;

public final class VharaxisFlightState {
    private static final String LEGACY_ACTIVE = "su_vharaxis_powered_flight";
    private static final String LEGACY_ACTIVE_UNTIL = "su_vharaxis_powered_flight_until";
    private static final String LEGACY_COOLDOWN_UNTIL = "su_vharaxis_powered_flight_cooldown_until";
    private static final String LEGACY_SNAPSHOT = "su_vharaxis_flight_snapshot";
    private static final String LEGACY_ORIGINAL_MAYFLY = "su_vharaxis_original_mayfly";
    private static final String LEGACY_ORIGINAL_FLYING = "su_vharaxis_original_flying";
    private static final String GLIDING = "su_vharaxis_gliding";

    private VharaxisFlightState() {}

    public static boolean handleDoubleJump(ServerPlayer player) {
        // Powered flight is not granted; always reports the jump as unhandled.
        return false;
    }

    public static void requestGlide(ServerPlayer player) {
        if (player == null || !VharaxisState.isVharaxis(player)) return;
        // A glide cannot start while the player is on the ground, riding or in water; tick ends an
        // existing glide in the same three cases.
        if (player.m_20096_() || player.m_20159_() || player.m_20072_()) return;
        if (ClimbingState.isEnabled(player) || ClimbingState.isRequested(player)) return;

        cleanupLegacyPoweredFlight(player);
        // The flag is set before fall-flying starts, so the next tick treats the glide as
        // requested.
        player.getPersistentData().m_128379_(GLIDING, true);
        player.m_36320_();
    }

    public static void tick(ServerPlayer player) {
        if (player == null) return;
        cleanupLegacyPoweredFlight(player);

        // Any loss of eligibility clears the glide right away, and the legacy keys have already
        // been cleaned at this point.
        if (!VharaxisState.isVharaxis(player) || !player.m_6084_()
                || ClimbingState.isEnabled(player) || ClimbingState.isRequested(player)) {
            clearGlide(player);
            return;
        }

        if (!player.getPersistentData().m_128471_(GLIDING)) return;
        if (player.m_20096_() || player.m_20159_() || player.m_20072_()) {
            clearGlide(player);
            return;
        }

        // Resume fall-flying whenever the player is descending without it.
        if (!player.m_21255_() && player.m_20184_().f_82480_ < 0.0D) {
            // Fall-flying is restarted only while vertical speed is negative, so rising or
            // hovering does not re-trigger it.
            player.m_36320_();
        }
    }

    public static void stopForClimbing(ServerPlayer player) {
        if (player == null) return;
        clearGlide(player);
    }

    /**
     * The boolean argument is not read; clearing is the same whatever its value.
     */
    public static void clearAll(ServerPlayer player, boolean ignoredStartCooldown) {
        if (player == null) return;
        cleanupLegacyPoweredFlight(player);
        clearGlide(player);
    }

    private static void clearGlide(ServerPlayer player) {
        // Without the flag, fall-flying is left alone, so a glide that this class did not start is
        // never stopped here.
        if (!player.getPersistentData().m_128471_(GLIDING)) return;
        player.getPersistentData().m_128473_(GLIDING);
        if (player.m_21255_()) player.m_36321_();
    }

    private static void cleanupLegacyPoweredFlight(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // The active and snapshot keys count only when they are true, while the other four count
        // as soon as they are present. Any one of these is enough to run the cleanup.
        boolean hadLegacyState = tag.m_128471_(LEGACY_ACTIVE)
                || tag.m_128471_(LEGACY_SNAPSHOT)
                || tag.m_128441_(LEGACY_ACTIVE_UNTIL)
                || tag.m_128441_(LEGACY_COOLDOWN_UNTIL)
                || tag.m_128441_(LEGACY_ORIGINAL_MAYFLY)
                || tag.m_128441_(LEGACY_ORIGINAL_FLYING);
        if (!hadLegacyState) return;

        // The saved abilities are restored only when a snapshot was taken, and the player is
        // resynced only if one of the values actually differs.
        if (tag.m_128471_(LEGACY_SNAPSHOT)) {
            Abilities abilities = player.m_150110_();
            boolean mayfly = tag.m_128471_(LEGACY_ORIGINAL_MAYFLY);
            boolean flying = tag.m_128471_(LEGACY_ORIGINAL_FLYING);
            if (abilities.f_35936_ != mayfly || abilities.f_35935_ != flying) {
                abilities.f_35936_ = mayfly;
                abilities.f_35935_ = flying;
                player.m_6885_();
            }
        }

        // All six keys are removed whether or not anything was restored, so this cleanup runs at
        // most once per player.
        tag.m_128473_(LEGACY_ACTIVE);
        tag.m_128473_(LEGACY_ACTIVE_UNTIL);
        tag.m_128473_(LEGACY_COOLDOWN_UNTIL);
        tag.m_128473_(LEGACY_SNAPSHOT);
        tag.m_128473_(LEGACY_ORIGINAL_MAYFLY);
        tag.m_128473_(LEGACY_ORIGINAL_FLYING);
    }
}
