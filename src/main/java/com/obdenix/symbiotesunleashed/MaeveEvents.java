/*
 * Drives Maeve's server-side behaviour for players that MaeveState.isMaeve accepts. At each end
 * tick it marks the profile in MaeveProfileRegistry, clears its marks in the other listed strain
 * registries, and caps stamina. On ticks that fall on the configured interval, it runs the danger
 * response: it starts a fire escape or a walk seizure, adds stress, and sets a persistent latch so
 * each emergency triggers once. A lowest-priority hurt handler scales tagged incoming damage and
 * adds stress.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.FirePanicEscape;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MaeveEvents {

    private MaeveEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || !MaeveState.isMaeve(player)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return;
        }

        // This runs every end tick, so a mark for one of the listed strains set elsewhere is
        // undone on the next tick.
        MaeveProfileRegistry.mark(profile, true);
        ApexProfileRegistry.mark(profile, false);
        PlasmaProfileRegistry.mark(profile, false);
        KikoProfileRegistry.mark(profile, false);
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
        if (profile.stamina > profile.staminaMax()) {
            profile.stamina = profile.staminaMax();
        }
        // The interval must be positive. With an interval of 20, game time 40 runs the check and
        // 41 returns early.
        if (level.m_46467_() % ApexConfig.interval("maeve.dangerCheck") != 0L) {
            return;
        }
        tickDangerResponse(player, level, profile);
    }

    /**
     * Lowest priority runs this after higher-priority handlers, so the multiplier scales the
     * amount they already set. For example, 1.5 turns 4 damage into 6.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !MaeveState.isMaeve(player)) {
            return;
        }
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            event.setAmount(event.getAmount() * ApexConfig.f("maeve.heatDamageMultiplier"));
            SymbioteTracker.adjustStress(player.m_284548_(), player, ApexConfig.i("maeve.heatHitStress"),
                    "maeve_heat_weakness");
        }
    }

    private static void tickDangerResponse(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        boolean danger = MaeveState.isInDanger(player, level);
        boolean latched = player.getPersistentData().m_128471_(MaeveState.EMERGENCY_LATCH);
        // The latch resets only out of danger and above the configured health. A player who leaves
        // danger at low health stays latched, and no new response starts until health recovers.
        if (!danger) {
            if (latched && player.m_21223_() > ApexConfig.f("maeve.resetHealth")) {
                player.getPersistentData().m_128379_(MaeveState.EMERGENCY_LATCH, false);
            }
            return;
        }
        if (latched) {
            return;
        }

        // These are the same heat tests as isInDanger without the health check, so danger without
        // heat here means the low-health case.
        boolean heatDanger = player.m_6060_() || player.m_20077_()
                || level.m_8055_(player.m_20183_().m_7495_()).m_60713_(Blocks.f_50450_)
                || level.m_8055_(player.m_20183_()).m_60713_(Blocks.f_50083_)
                || level.m_8055_(player.m_20183_()).m_60713_(Blocks.f_50084_)
                || level.m_8055_(player.m_20183_()).m_60713_(Blocks.f_49991_);
        // If heat danger is present but a fire escape is already running, control falls to the
        // else branch and a walk seizure may still start.
        if (heatDanger && !FirePanicEscape.isActive(player.m_20148_())) {
            FirePanicEscape.start(player, level, profile, player.m_20182_());
        } else if (!WalkSeizure.isActive(player.m_20148_())) {
            BlockPos destination = protectiveDestination(player, level);
            if (destination != null) {
                WalkSeizure.start(player, level, profile, destination, false);
            }
        }
        // Stress and the latch are applied even when no escape started, for instance when no
        // destination was found.
        SymbioteTracker.adjustStress(level, player,
                heatDanger ? ApexConfig.i("maeve.heatDangerStress")
                        : ApexConfig.i("maeve.normalDangerStress"),
                heatDanger ? "maeve_heat_danger" : "maeve_low_health_danger");
        player.getPersistentData().m_128379_(MaeveState.EMERGENCY_LATCH, true);
    }

    private static BlockPos protectiveDestination(ServerPlayer player, ServerLevel level) {
        List<LivingEntity> hostiles = hostileTargets(player, level, ApexConfig.d("maeve.threatRange"));
        if (!hostiles.isEmpty()) {
            LivingEntity nearest = hostiles.get(0);
            Vec3 away = player.m_20182_().m_82546_(nearest.m_20182_());
            // Below the 0.01 threshold no direction is used and the open-sky search runs instead.
            // Example: a player at (10,64,10) and a hostile at (7,64,6) give (3,0,4), which is
            // length 5. A retreat distance of 8 scales that to (4.8,0,6.4), and the result is the
            // block containing (14.8,64,16.4) at the player's height.
            if (away.m_82556_() > 0.01D) {
                away = away.m_82541_().m_82490_(ApexConfig.d("maeve.retreatDistance"));
                return BlockPos.m_274561_(player.m_20185_() + away.f_82479_,
                        player.m_20186_(), player.m_20189_() + away.f_82481_);
            }
        }
        return WalkSeizure.findOpenSkySpot(player, level, ApexConfig.i("maeve.escapeSearchRange"));
    }

    private static List<LivingEntity> hostileTargets(ServerPlayer player, ServerLevel level, double range) {
        AABB box = player.m_20191_().m_82400_(range);
        // Candidates must be alive, must not be this player or any server player, must be in
        // direct line of sight, and must either be an Enemy or be linked to the player through
        // m_21188_ in either direction.
        List<LivingEntity> hostile = level.m_6443_(LivingEntity.class, box,
                entity -> entity != player
                        && entity.m_6084_()
                        && !(entity instanceof ServerPlayer)
                        && TendrilPathing.hasDirectLineOfSight(player, entity)
                        && (entity instanceof Enemy
                        || entity.m_21188_() == player
                        || player.m_21188_() == entity));
        // Sorting by the player's distance measure puts the nearest first, which
        // protectiveDestination relies on when it takes index 0.
        hostile.sort(Comparator.comparingDouble(player::m_20280_));
        return hostile;
    }
}
