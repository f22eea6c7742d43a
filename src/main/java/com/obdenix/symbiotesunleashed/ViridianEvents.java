/*
 * Forge event handlers that drive Viridian players each server tick and adjust the damage they
 * deal. The end-of-tick handler marks the profile in the Viridian registry and unmarks it in each
 * other listed registry. It then forces living armor on at low health and, at a configured
 * interval, runs the automatic tendril helper. That helper picks the nearest qualifying hostile
 * and either finishes it through TendrilMantle or strikes and deals damage itself, with a
 * thread-local flag set around the hit. The hurt handler runs at lowest priority, reads that flag
 * to choose the damage amount, and poisons the target.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Forge handlers for Viridian players: emergency armor, automatic tendril help and poison on hit. */
public final class ViridianEvents {
    private static final String LAST_TENDRIL = "viridian_last_tendril";
    /**
     * COMBAT_ENGAGED and COMBAT_HELP form a per-engagement latch. The help roll is made when
     * engagement starts and holds until more than 100 ticks pass without a hostile.
     */
    private static final String COMBAT_ENGAGED = "viridian_combat_engaged";
    private static final String COMBAT_HELP = "viridian_combat_help";
    private static final String LAST_THREAT = "viridian_last_threat";
    // Set while the automatic tendril strike deals its damage, so the hurt handler can recognise it.
    private static final ThreadLocal<Boolean> VIRIDIAN_TENDRIL_DAMAGE = ThreadLocal.withInitial(() -> false);

    private ViridianEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase for server players is handled, so the work runs once per player per
        // tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!ViridianState.isViridian(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) return;

        // The Viridian mark is re-applied on every tick, and the profile is removed from each
        // other listed registry.
        ViridianProfileRegistry.mark(profile, true);
        ApexProfileRegistry.mark(profile, false);
        MaeveProfileRegistry.mark(profile, false);
        PlasmaProfileRegistry.mark(profile, false);
        KikoProfileRegistry.mark(profile, false);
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

        // Armor is forced only when it is not already active, so it does not re-trigger every tick
        // while health stays low.
        if (player.m_21223_() <= ApexConfig.f("viridian.emergencyArmorHealth") && !profile.livingArmorActive) {
            LivingArmor.forceOn(player, level, profile);
        }

        // Combat help runs only on ticks that are multiples of the configured interval. With an
        // interval of 10, ticks 1000 and 1010 run it but 1005 does not.
        if (now % ApexConfig.interval("viridian.autoTendrilCheck") != 0L) return;
        tickCombatHelp(player, level, profile, now);
    }

    /**
     * Runs after listeners of higher priority, so the amount it sets replaces theirs instead of
     * scaling it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        if (!(source.m_7639_() instanceof ServerPlayer player) || !ViridianState.isViridian(player)) return;
        LivingEntity target = event.getEntity();
        if (target == player) return;

        // The flag is true only during tickCombatHelp's damage call on this thread, so that hit
        // gets the tendril amount. Otherwise, when the direct source is the player and the
        // held-stack check passes, the unarmed amount is used. Any other hit keeps its amount, and
        // poison is applied in every case.
        if (VIRIDIAN_TENDRIL_DAMAGE.get()) {
            event.setAmount(ApexConfig.f("viridian.autoTendrilDamage"));
        } else if (source.m_7640_() == player && player.m_21205_().m_41619_()) {
            event.setAmount(ApexConfig.f("viridian.unarmedDamage"));
        }
        target.m_147207_(new MobEffectInstance(MobEffects.f_19614_,
                ApexConfig.i("viridian.poisonTicks"),
                ApexConfig.i("viridian.poisonAmplifier"), false, true, true), player);
    }

    private static void tickCombatHelp(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        List<LivingEntity> hostiles = hostileTargets(player, level, ApexConfig.d("viridian.autoTendrilRange"));
        boolean engaged = player.getPersistentData().m_128471_(COMBAT_ENGAGED);
        // With no hostiles, the latch is released only after more than 100 ticks since the last
        // threat. A brief gap therefore does not re-roll help.
        if (hostiles.isEmpty()) {
            long lastThreat = player.getPersistentData().m_128454_(LAST_THREAT);
            if (engaged && now - lastThreat > 100L) {
                player.getPersistentData().m_128379_(COMBAT_ENGAGED, false);
                player.getPersistentData().m_128379_(COMBAT_HELP, false);
            }
            return;
        }

        player.getPersistentData().m_128356_(LAST_THREAT, now);
        // Whether the symbiote helps is rolled once per engagement.
        if (!engaged) {
            player.getPersistentData().m_128379_(COMBAT_ENGAGED, true);
            // A random draw is compared with the configured chance. At 0.4, help is on in roughly
            // four engagements in ten and stays fixed for the rest of each one.
            player.getPersistentData().m_128379_(COMBAT_HELP,
                    player.m_217043_().m_188500_() < ApexConfig.d("viridian.autoCombatChance"));
        }
        if (!player.getPersistentData().m_128471_(COMBAT_HELP)) return;

        long last = player.getPersistentData().m_128454_(LAST_TENDRIL);
        // The cooldown is measured from the last successful finisher or strike.
        if (now - last < ApexConfig.i("viridian.autoTendrilCooldown")) return;

        // hostiles is sorted nearest-first, so index 0 is the closest qualifying target.
        LivingEntity target = hostiles.get(0);
        float passiveDamage = ApexConfig.f("viridian.autoTendrilDamage");
        // A successful finisher records the cooldown and skips both the strike and the damage
        // call.
        if (TendrilMantle.tryPassiveFinisher(player, profile, target, passiveDamage)) {
            player.getPersistentData().m_128356_(LAST_TENDRIL, now);
            return;
        }
        // A null strike result records no cooldown, so the next interval tries again.
        if (TendrilMantle.passiveStrike(player, level, target, 3, 3) == null) return;
        player.getPersistentData().m_128356_(LAST_TENDRIL, now);

        // The flag is set only around this call and reset in finally, so an exception cannot leave
        // later hits treated as tendril damage. onOutgoingDamage then replaces this amount with
        // the same configured value.
        VIRIDIAN_TENDRIL_DAMAGE.set(true);
        try {
            target.m_6469_(level.m_269111_().m_269075_(player), passiveDamage);
        } finally {
            VIRIDIAN_TENDRIL_DAMAGE.set(false);
        }
    }

    private static List<LivingEntity> hostileTargets(ServerPlayer player, ServerLevel level, double range) {
        AABB box = player.m_20191_().m_82400_(range);
        // Candidates must be alive, not players, and in direct line of sight. Each must also be an
        // Enemy or be tied to the player by the m_21188_ check in either direction.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e ->
                e != player && e.m_6084_() && !(e instanceof ServerPlayer)
                        && TendrilPathing.hasDirectLineOfSight(player, e)
                        && (e instanceof Enemy || e.m_21188_() == player || player.m_21188_() == e));
        targets.sort(Comparator.comparingDouble(player::m_20280_));
        return targets;
    }
}
