package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * When a bonded, non-Agent player with a deployed mantle attacks a living target, a mantle
 * tendril job is started at the target and passive mantle damage is dealt on top of the swing.
 */
public final class MantleCombatEvents {

    private MantleCombatEvents() {
    }

    /**
     * Self-hits and targets that are not alive are ignored.
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof LivingEntity target)
                || target == player || !target.m_6084_()) {
            return;
        }

        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        // Needs a bonded profile that is not dormant at the current game time.
        if (profile == null || !profile.stage.isBonded() || profile.isDormant(level.m_46467_())) {
            return;
        }

        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        if (variant == SymbioteVariant.AGENT) {
            return;
        }

        if (!TendrilMantle.isDeployed(level, player.m_20148_())) {
            return;
        }
        // The tendril aims at half the target's height. If no job started, the null return also
        // skips the passive damage.
        if (TendrilMantle.beginRandomPrimaryJob(player, level,
                target.m_20182_().m_82520_(0, target.m_20206_() * 0.5D, 0)) == null) {
            return;
        }
        // Passive damage is attributed to the player through the damage source. The target's hurt
        // immunity is put back afterwards, so the swing that follows lands as it would alone.
        int immunity = target.f_19802_;
        target.m_6469_(level.m_269111_().m_269075_(player),
                TendrilMantle.passiveDamage(profile));
        target.f_19802_ = immunity;
    }
}
