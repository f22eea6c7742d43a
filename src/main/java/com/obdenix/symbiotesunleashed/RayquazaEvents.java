/*
 * At the end of each server player tick, keeps a Rayquaza host's profile marked in
 * RayquazaProfileRegistry and unmarked in the other profile registries listed. While control is
 * withheld, it aborts any walk or deep seizure. While control is granted, every
 * rayquaza.repathInterval ticks with no seizure running, it starts a walk toward a point a set
 * distance from the nearest living entity in sight. If nothing is in sight, it walks toward an
 * open-sky spot instead. Control is toggled through ControlGrantEvents.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Keeps the Rayquaza profile marked and, while control is given, walks the host toward a stalking position. */
public final class RayquazaEvents {
    private RayquazaEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!RayquazaState.isRayquaza(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) return;
        // Runs on every tick, so the Rayquaza mark is reasserted and the registries below are
        // cleared, leaving the profile in this set alone among them.
        RayquazaProfileRegistry.mark(profile, true);
        ApexProfileRegistry.mark(profile, false);
        PlasmaProfileRegistry.mark(profile, false);
        KikoProfileRegistry.mark(profile, false);
        ViridianProfileRegistry.mark(profile, false);
        MaeveProfileRegistry.mark(profile, false);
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
        // Revoking control stops both kinds of seizure on the first tick it is seen.
        if (!RayquazaState.isControlGiven(player)) {
            if (WalkSeizure.isActive(player.m_20148_())) {
                WalkSeizure.abort(player, level, profile, "rayquaza_control_revoked");
            }
            if (DeepSeizure.isActive(player.m_20148_())) {
                DeepSeizure.abort(player, level, profile, "rayquaza_control_revoked");
            }
            return;
        }
        // Repaths only on ticks that are a multiple of the configured interval and only when no
        // seizure is running, so an ongoing walk is not replaced.
        if (now % ApexConfig.interval("rayquaza.repathInterval") == 0L
            && !WalkSeizure.isActive(player.m_20148_())
            && !DeepSeizure.isActive(player.m_20148_())) {
            BlockPos target = stalkingDestination(player, level);
            if (target == null) {
                // Fallback used when no candidate is in direct line of sight.
                target = WalkSeizure.findOpenSkySpot(player, level, 14);
            }
            if (target != null) WalkSeizure.start(player, level, profile, target, false);
        }
    }

    public static void toggleControl(ServerPlayer player) {
        ControlGrantEvents.toggle(player);
    }

    private static BlockPos stalkingDestination(ServerPlayer player, ServerLevel level) {
        AABB box = player.m_20191_().m_82400_(ApexConfig.d("rayquaza.stalkScanRange"));
        // Candidates are other living entities that pass both flag checks and have a direct line
        // of sight from the player.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, box,
            e -> e != player && e.m_6084_() && !e.m_5833_()
                && TendrilPathing.hasDirectLineOfSight(player, e));
        if (candidates.isEmpty()) return null;
        candidates.sort(Comparator.comparingDouble(player::m_20280_));
        LivingEntity observed = candidates.get(0);
        Vec3 fromTargetToHost = player.m_20182_().m_82546_(observed.m_20182_());
        // If host and target share a position, the direction would have zero length, so +X is used
        // instead to keep the normalisation defined.
        if (fromTargetToHost.m_82556_() < 0.01D) {
            fromTargetToHost = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // The destination lies on the line from the target toward the host, stalkDistance from the
        // target. A host 10 blocks east with a distance of 6 gives a point 6 blocks east of the
        // target, at the target's Y.
        Vec3 offset = fromTargetToHost.m_82541_().m_82490_(ApexConfig.d("rayquaza.stalkDistance"));
        Vec3 destination = observed.m_20182_().m_82549_(offset);
        return BlockPos.m_274561_(destination.f_82479_, observed.m_20186_(), destination.f_82481_);
    }
}
