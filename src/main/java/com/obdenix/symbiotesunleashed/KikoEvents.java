/*
 * Runs the Kiko strain's server-side behaviour: per-tick registry upkeep, periodic enemy tracking
 * and fire aversion, an on-demand tracking burst, and a fixed unarmed damage amount. onPlayerTick
 * gates all of it on KikoState.isKiko, then schedules tickTracker and tickFireAversion on separate
 * intervals read from ApexConfig. Tracking results leave the server as entity id lists through
 * ModNetwork.sendTrackingGlow. Fire aversion feeds SymbioteTracker.adjustStress and can start
 * FirePanicEscape.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.FirePanicEscape;
import com.obdenix.symbiotesunleashed.symbiote.command.PlayerCommandDispatcher;
import com.obdenix.symbiotesunleashed.symbiote.config.SymbioteConfig;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class KikoEvents {
    private KikoEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase for a server player continues, so each player is handled once per
        // tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!KikoState.isKiko(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) return;
        // The profile is re-marked every tick, so Kiko registry membership follows the active flag
        // even after other code unmarks it, and each registry listed below is unmarked each tick.
        KikoProfileRegistry.mark(profile, true);
        ApexProfileRegistry.mark(profile, false);
        MaeveProfileRegistry.mark(profile, false);
        PlasmaProfileRegistry.mark(profile, false);
        ViridianProfileRegistry.mark(profile, false);
        VexrenProfileRegistry.mark(profile, false);
        TenacityProfileRegistry.mark(profile, false);
        ReaperProfileRegistry.mark(profile, false);
        RookProfileRegistry.mark(profile, false);
        NexusProfileRegistry.mark(profile, false);
        JuggernautProfileRegistry.mark(profile, false);
        BiohazardProfileRegistry.mark(profile, false);
        NoctyraProfileRegistry.mark(profile, false);
        NyctusProfileRegistry.mark(profile, false);
        VesperaProfileRegistry.mark(profile, false);

        long now = level.m_46467_();
        // Each task runs when now is a multiple of its interval; an interval of 20 fires at 0, 20,
        // 40 and so on. An interval of zero would make the long remainder throw
        // ArithmeticException.
        if (now % ApexConfig.interval("kiko.trackInterval") == 0L) {
            tickTracker(player, level, profile);
        }
        if (now % ApexConfig.interval("kiko.fireCheckInterval") == 0L) {
            tickFireAversion(player, level, profile);
        }
    }

    public static void activateTracking(ServerPlayer player) {
        if (player == null || !KikoState.isKiko(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || profile.isDormant(level.m_46467_())) return;
        // Unlike tickTracker, this burst uses kiko.kikiTrackingRange, keeps any mob passing
        // m_6084_ whether or not it is an Enemy, and ignores the HIDE command mode.
        AABB box = player.m_20191_().m_82400_(ApexConfig.d("kiko.kikiTrackingRange"));
        List<Mob> tracked = level.m_6443_(Mob.class, box, mob -> mob.m_6084_());
        // No packet is sent when nothing is in range.
        if (tracked.isEmpty()) return;
        List<Integer> ids = tracked.stream().map(Entity::m_19879_).toList();
        ModNetwork.sendTrackingGlow(player, ids, ApexConfig.i("kiko.kikiTrackingDuration"));
    }

    /**
     * LOWEST priority makes this run after higher-priority handlers, so its setAmount replaces
     * whatever amount they computed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        if (!(source.m_7639_() instanceof ServerPlayer player)) return;
        if (!KikoState.isKiko(player) || event.getEntity() == player) return;
        // The amount is replaced only when source.m_7640_() is this same player and
        // m_21205_().m_41619_() holds. Other hits from this player keep their amount.
        if (source.m_7640_() == player && player.m_21205_().m_41619_()) {
            event.setAmount(ApexConfig.f("kiko.kikoUnarmedDamage"));
        }
    }

    private static void tickTracker(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (profile.isDormant(level.m_46467_())) return;
        // A dormant profile or the HIDE command mode suppresses the periodic scan.
        if (PlayerCommandDispatcher.getMode(player.m_20148_()) == PlayerCommandDispatcher.CommandMode.HIDE) return;

        // Range is (PREDATOR_SENSE_RANGE + 8) times the profile's ability range multiplier, with a
        // floor of 1. For example, 16 and 1.5 give 36, and a multiplier of 0 gives 1.
        double baseRange = SymbioteConfig.PREDATOR_SENSE_RANGE.get() + 8.0D;
        double range = Math.max(1.0D, baseRange * ApexConfig.forProfile(profile).abilityRangeMultiplier().get());
        AABB box = player.m_20191_().m_82400_(range);
        // Keeps only Enemy mobs that pass m_6084_ and either have m_20184_().m_82556_() above
        // 0.0025 or have a positive f_20916_.
        List<Mob> tracked = level.m_6443_(Mob.class, box,
                mob -> mob instanceof Enemy && mob.m_6084_() && (mob.m_20184_().m_82556_() > 0.0025D || mob.f_20916_ > 0));
        if (tracked.isEmpty()) return;
        List<Integer> ids = tracked.stream().map(Entity::m_19879_).toList();
        ModNetwork.sendTrackingGlow(player, ids, ApexConfig.i("kiko.trackDuration"));
    }

    private static void tickFireAversion(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        boolean lava = player.m_20077_();
        boolean fire = player.m_6060_();
        // The block scan runs only when the player is in neither state, which avoids searching on
        // ticks that already have a stronger reason.
        boolean nearbyHazard = !lava && !fire && hasNearbyFireOrLava(player, level, 4);
        if (!lava && !fire && !nearbyHazard) return;
        // Lava is checked first, so a player both in lava and on fire gets 8 stress and the lava
        // reason. Fire alone gives 4, and a nearby hazard alone gives 1.
        int stress = lava ? 8 : fire ? 4 : 1;
        String reason = lava ? "kiko_lava_aversion" : fire ? "kiko_fire_aversion" : "kiko_near_fire_aversion";
        SymbioteTracker.adjustStress(level, player, stress, reason);
        // Only direct contact starts FirePanicEscape, and only when none is already active for
        // this player's m_20148_().
        if ((lava || fire) && !FirePanicEscape.isActive(player.m_20148_())) {
            FirePanicEscape.start(player, level, profile, player.m_20182_());
        }
    }

    private static boolean hasNearbyFireOrLava(ServerPlayer player, ServerLevel level, int radius) {
        BlockPos center = player.m_20183_();
        // The box spans radius blocks on each horizontal axis and 2 blocks vertically around the
        // player's block. With radius 4 that is 9 by 5 by 9, or 405 positions, and the scan
        // returns at the first of the three listed block types.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -2, -radius), center.m_7918_(radius, 2, radius))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_) || state.m_60713_(Blocks.f_49991_)) {
                return true;
            }
        }
        return false;
    }
}
