/*
 * Runs the Plasma form on the server at each player tick and on each outgoing hit. onPlayerTick
 * needs PlasmaState.isPlasma and a tracked profile. It keeps the per-form registries in step,
 * refreshes a speed effect and clamps stamina. Then it runs three helpers: a one-shot emergency
 * rescue at low health, an extra hunger drain, and automatic tendril strikes on nearby hostiles.
 * Timers and the emergency latch live in the player's persistent NBT, under the same key strings
 * that PlasmaState.set clears. onOutgoingDamage replaces bare-handed damage, and the static
 * dealingTendrilDamage flag keeps the tendril's own hurt call out of that rule.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class PlasmaEvents {

    /**
     * Set once the emergency rescue has fired, and cleared only after health climbs above the
     * reset threshold, so one dip triggers one rescue.
     */
    private static final String EMERGENCY_LATCH = "plasma_emergency_latch";
    /**
     * Game time of the last tendril strike or finisher. An absent key reads as 0, so the first
     * strike is not held back by the cooldown.
     */
    private static final String LAST_TENDRIL = "plasma_last_tendril";
    /**
     * Game time of the last extra hunger drain. A value of 0 means it has not been stamped yet,
     * and the first eligible tick only records the time.
     */
    private static final String LAST_HUNGER = "plasma_last_hunger_drain";
    /**
     * True only inside the tendril hurt call. onOutgoingDamage fires from within that call, so it
     * leaves the tendril damage unchanged.
     */
    private static boolean dealingTendrilDamage;

    private PlasmaEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, in the end phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!PlasmaState.isPlasma(player)) {
            return;
        }
        // peek can return null, and without a tracked profile nothing below runs.
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return;
        }
        // These registries are in-memory caches, and they are re-marked every tick so that Plasma
        // is the only form cached for this profile.
        PlasmaProfileRegistry.mark(profile, true);
        ApexProfileRegistry.mark(profile, false);
        MaeveProfileRegistry.mark(profile, false);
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

        // Refresh the speed buff once per second.
        if (level.m_46467_() % 20 == 0) {
            // Duration and amplifier come from config. The flags make the effect ambient, with no
            // particles and no icon.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ApexConfig.i("plasma.speedRefreshTicks"), ApexConfig.i("plasma.speedAmplifier"), true, false, false));
        }
        // Stamina is clamped down to staminaMax every tick but is never raised here.
        if (profile.stamina > profile.staminaMax()) {
            profile.stamina = profile.staminaMax();
        }

        tickEmergencyProtection(player, level, profile);
        tickExtraHunger(player, level, profile);
        tickAggressiveTendrils(player, level, profile);
    }

    /**
     * LOWEST priority runs this after the other listeners, so the amount it sets is the one that
     * stays among them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        // Only damage credited to a server player counts. A source with no entity, or with a
        // non-player entity, is ignored.
        if (!(source.m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        if (!PlasmaState.isPlasma(player) || event.getEntity() == player) {
            return;
        }
        // Direct bare-handed hits deal the configured Plasma damage.
        if (!dealingTendrilDamage && source.m_7640_() == player && player.m_21205_().m_41619_()) {
            // The direct entity must be the player, so projectiles keep their own damage. The
            // amount is replaced, not added to.
            event.setAmount(ApexConfig.f("plasma.unarmedDamage"));
        }
    }

    /**
     * Uses two health thresholds. Example with emergencyHealth 6 and emergencyResetHealth 12:
     * health falls to 5, so regeneration is applied, an escape walk starts and the latch is set.
     * At 8 nothing happens because the latch is set. Above 12 the latch clears, so a later fall to
     * 6 or below fires again.
     */
    private static void tickEmergencyProtection(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        boolean wasBelowTrigger = player.getPersistentData().m_128471_(EMERGENCY_LATCH);
        if (player.m_21223_() > ApexConfig.f("plasma.emergencyResetHealth")) {
            if (wasBelowTrigger) {
                player.getPersistentData().m_128379_(EMERGENCY_LATCH, false);
            }
            return;
        }
        if (player.m_21223_() > ApexConfig.f("plasma.emergencyHealth") || wasBelowTrigger) {
            return;
        }

        // This regeneration is visible and shows an icon, unlike the ambient speed effect.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, ApexConfig.i("plasma.emergencyRegenTicks"), ApexConfig.i("plasma.emergencyRegenAmplifier"), false, true, true));
        // An escape walk that is already under way is not replaced.
        if (!WalkSeizure.isActive(player.m_20148_())) {
            BlockPos escape = protectiveDestination(player, level);
            // protectiveDestination may already have returned an open-sky spot, so a failed start
            // leads to a second search with the same range.
            boolean started = escape != null && WalkSeizure.start(player, level, profile, escape, false);
            if (!started) {
                BlockPos fallback = WalkSeizure.findOpenSkySpot(player, level, ApexConfig.i("plasma.escapeSearchRange"));
                if (fallback != null) {
                    WalkSeizure.start(player, level, profile, fallback, false);
                }
            }
        }
        // The latch is set even when no walk could start, so regeneration is not reapplied every
        // tick while health stays low.
        player.getPersistentData().m_128379_(EMERGENCY_LATCH, true);
    }

    /**
     * Picks where to flee: a point retreatDistance away from the nearest hostile. It falls back to
     * an open-sky spot when there is no hostile, no usable direction, or no surface.
     */
    private static BlockPos protectiveDestination(ServerPlayer player, ServerLevel level) {
        List<LivingEntity> threats = hostileTargets(player, level, ApexConfig.d("plasma.emergencyThreatRange"));
        if (!threats.isEmpty()) {
            LivingEntity nearest = threats.get(0);
            // This is the vector from the nearest threat to the player, pointing away from the
            // threat.
            Vec3 away = player.m_20182_().m_82546_(nearest.m_20182_());
            // A squared length of 0.01 or less means the threat is within about 0.1 blocks of the
            // player, where normalising gives no usable direction.
            if (away.m_82556_() > 0.01) {
                away = away.m_82541_().m_82490_(ApexConfig.d("plasma.retreatDistance"));
                // Only X and Z are offset, and the column is then snapped to the surface. Example:
                // player at (0, 64, 0), threat at (3, 64, 4), retreat 10. The vector away is (-3,
                // 0, -4), normalised (-0.6, 0, -0.8), scaled (-6, 0, -8), giving column (-6, 64,
                // -8).
                BlockPos horizontal = BlockPos.m_274561_(player.m_20185_() + away.f_82479_, player.m_20186_(), player.m_20189_() + away.f_82481_);
                // Moves that column to the top motion-blocking block, ignoring leaves.
                BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, horizontal);
                if (surface != null) {
                    return surface;
                }
            }
        }
        return WalkSeizure.findOpenSkySpot(player, level, ApexConfig.i("plasma.escapeSearchRange"));
    }

    /**
     * Removes hunger at intervals, but only while the profile's hunger multiplier is above 1 and
     * hunger is above zero.
     */
    private static void tickExtraHunger(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        double mult = ApexConfig.forProfile(profile).hungerDrainMultiplier().get();
        if (mult <= 1.0 || profile.hunger <= 0) {
            return;
        }
        long now = level.m_46467_();
        long last = player.getPersistentData().m_128454_(LAST_HUNGER);
        if (last == 0L) {
            player.getPersistentData().m_128356_(LAST_HUNGER, now);
            return;
        }
        // Extra drain gets more frequent as the multiplier rises above 1.
        int interval = Math.max(ApexConfig.i("plasma.hungerExtraMinInterval"), (int) Math.round((double) ApexConfig.d("plasma.hungerExtraBaseInterval") / Math.max(0.1, mult - 1.0)));
        if (now - last < interval) {
            return;
        }
        player.getPersistentData().m_128356_(LAST_HUNGER, now);
        // The profile is persisted and synced to this player after each drain.
        profile.addHunger(-ApexConfig.i("plasma.hungerExtraAmount"));
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    private static void tickAggressiveTendrils(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        long now = level.m_46467_();
        long last = player.getPersistentData().m_128454_(LAST_TENDRIL);
        // The base cooldown is scaled by the profile multiplier, rounded, and floored at 10.
        // Example: base 40 × 0.5 gives 20 ticks, while base 15 × 0.5 gives 7.5, rounded to 8, then
        // raised to 10.
        int cooldown = Math.max(10, (int) Math.round((double) ApexConfig.i("plasma.baseTendrilCooldown") * ApexConfig.forProfile(profile).tendrilCooldownMultiplier().get()));
        if (now - last < cooldown) {
            return;
        }

        List<LivingEntity> hostiles = hostileTargets(player, level, ApexConfig.d("plasma.autoAttackRange"));
        // A failed chance roll does not restart the cooldown, so after the cooldown the roll is
        // retried every tick.
        if (hostiles.isEmpty() || player.m_217043_().m_188500_() > ApexConfig.d("plasma.autoAttackChance")) {
            return;
        }

        LivingEntity target = hostiles.get(0);
        float passiveDamage = ApexConfig.f("plasma.autoTendrilDamage");
        // A successful finisher counts as the strike and restarts the cooldown without spawning a
        // tendril here.
        if (TendrilMantle.tryPassiveFinisher(player, profile, target, passiveDamage)) {
            player.getPersistentData().m_128356_(LAST_TENDRIL, now);
            return;
        }
        // If no tendril could be spawned, no damage is dealt and the cooldown is not restarted, so
        // the next tick tries again.
        TendrilFxEntity tip = TendrilMantle.passiveStrike(player, level, target, 3, 3);
        if (tip == null) {
            return;
        }
        player.getPersistentData().m_128356_(LAST_TENDRIL, now);
        // The flag is reset in finally even if hurt throws, so later bare-handed hits are not left
        // unchanged.
        dealingTendrilDamage = true;
        try {
            target.m_6469_(level.m_269111_().m_269075_(player), passiveDamage);
        } finally {
            dealingTendrilDamage = false;
        }
    }

    /**
     * Keeps living entities in line of sight that are not players. It includes monsters, entities
     * the player last hurt, and the entity that last hurt the player.
     */
    private static List<LivingEntity> hostileTargets(ServerPlayer player, ServerLevel level, double range) {
        AABB box = player.m_20191_().m_82400_(range);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e ->
                e != player
                        && e.m_6084_()
                        && TendrilPathing.hasDirectLineOfSight(player, e)
                        && (!(e instanceof ServerPlayer)) && ((e instanceof Enemy) || e.m_21188_() == player || player.m_21188_() == e));
        // Sorted by squared distance from the player, nearest first, which is why callers take
        // index 0.
        targets.sort(Comparator.comparingDouble(player::m_20280_));
        return targets;
    }
}
