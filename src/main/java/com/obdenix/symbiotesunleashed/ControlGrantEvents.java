/*
 * Lets a bonded player hand control of their body to the symbiote, and keeps that control going.
 * toggle flips the granted flag and starts or revokes autonomous control. While control is
 * granted, the end-of-tick handler periodically starts a WalkSeizure toward the nearest hostile
 * entity in sight or, failing that, toward an open-sky spot. Granted state, autonomous control and
 * both seizure types live in their own classes, and the tick steps aside whenever one of them is
 * already running.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.autonomy.AutonomousHostControl;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ControlGrantEvents {

    private ControlGrantEvents() {
    }

    /**
     * Acts only for a bonded profile that is not dormant at the current game time; otherwise the
     * call is ignored and the flag keeps its value.
     */
    public static void toggle(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || profile.isDormant(level.m_46467_())) {
            return;
        }
        boolean enabled = !ControlGrantState.isGranted(player);
        ControlGrantState.setGranted(player, enabled);
        // Mirrors the new flag into persistent data only for players that RayquazaState marks.
        if (RayquazaState.isMarked(player)) {
            player.getPersistentData().m_128379_("rayquaza_control_given", enabled);
        }
        // The returned name is discarded.
        displayName(player, profile);
        if (enabled) {
            AutonomousHostControl.startGranted(player, profile);
            // If autonomous control did not actually start, the grant is rolled back, so the flag
            // never claims control that is not running.
            if (!AutonomousHostControl.isActive(player.m_20148_())) {
                ControlGrantState.setGranted(player, false);
                if (RayquazaState.isMarked(player)) {
                    player.getPersistentData().m_128379_("rayquaza_control_given", false);
                }
            }
        } else {
            AutonomousHostControl.revokeGranted(player);
            // Revoking control also stops any seizure in progress, tagging it with the reason
            // string.
            if (WalkSeizure.isActive(player.m_20148_())) {
                WalkSeizure.abort(player, level, profile, "player_revoked_control");
            }
            if (DeepSeizure.isActive(player.m_20148_())) {
                DeepSeizure.abort(player, level, profile, "player_revoked_control");
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only for server players, once per tick in the END phase.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!ControlGrantState.isGranted(player)) {
            return;
        }
        if (AutonomousHostControl.isActive(player.m_20148_())) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        // Revalidates every tick: losing the bond or going dormant clears the grant, without
        // calling revokeGranted.
        if (profile == null || !profile.stage.isBonded() || profile.isDormant(level.m_46467_())) {
            ControlGrantState.setGranted(player, false);
            return;
        }
        // Players in these special forms keep the grant but never get general control from here.
        if (RayquazaState.isRayquaza(player) || BiohazardState.isBiohazard(player)
                || NoctyraState.isNoctyra(player) || NyctusState.isNyctus(player)
                || VesperaState.isVespera(player)) {
            return;
        }
        // Re-assert general control only every configured number of ticks
        long now = level.m_46467_();
        // The interval must be nonzero. With 40, control is re-asserted only on game ticks 0, 40,
        // 80 and so on, and skipped while a seizure is still running.
        if (now % ApexConfig.interval("control.reassertInterval") != 0L) {
            return;
        }
        if (WalkSeizure.isActive(player.m_20148_()) || DeepSeizure.isActive(player.m_20148_())) {
            return;
        }
        startGeneralControl(player, level, profile);
    }

    private static void startGeneralControl(ServerPlayer player, ServerLevel level,
            SymbioteProfile profile) {
        BlockPos destination = nearestThreat(player, level);
        if (destination == null) {
            // Fallback when no threat qualifies; if this also yields null, nothing starts until
            // the next interval.
            destination = WalkSeizure.findOpenSkySpot(player, level, ApexConfig.i("control.roamRange"));
        }
        if (destination != null) {
            WalkSeizure.start(player, level, profile, destination, false);
        }
    }

    private static BlockPos nearestThreat(ServerPlayer player, ServerLevel level) {
        AABB box = player.m_20191_().m_82400_(ApexConfig.d("control.threatRange"));
        // Candidates are living entities other than the host and other server players, in direct
        // line of sight. Each must be an Enemy, have the host as its m_21188_, or be the entity
        // returned by the host's m_21214_.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                entity -> entity != player
                        && entity.m_6084_()
                        && !(entity instanceof ServerPlayer)
                        && TendrilPathing.hasDirectLineOfSight(player, entity)
                        && (entity instanceof Enemy || entity.m_21188_() == player
                        || player.m_21214_() == entity));
        if (targets.isEmpty()) {
            return null;
        }
        // Sorted ascending by the host's m_20280_ to each candidate, so the first entry is the
        // nearest; its block position becomes the destination.
        targets.sort(Comparator.comparingDouble(player::m_20280_));
        return targets.get(0).m_20183_();
    }

    /**
     * An addon symbiote takes precedence. Otherwise the strain picks the label, and a null profile
     * or strain gives "Symbiote".
     */
    public static String displayName(ServerPlayer player, SymbioteProfile profile) {
        if (AddonSymbioteUtil.hasAddonSymbiote(player)) {
            return AddonSymbioteUtil.displayName(player);
        }
        SymbioteStrain strain = profile == null ? null : profile.strain;
        if (strain == null) {
            return "Symbiote";
        }
        // With no default branch, adding a SymbioteStrain constant fails compilation until it gets
        // a case here.
        return switch (strain) {
            case PREDATOR -> "Predator";
            case GUARDIAN -> "Guardian";
            case ROYAL -> "Royal";
            case RESERVED_A, RESERVED_B -> "Symbiote";
        };
    }

}
