/*
 * Runs the server side of the Predator phenotype, in which bonded predator players consume nearby
 * symbiote masses to gain max health and a damage floor. Each player tick clears state and the
 * health bonus for non-predators and unbonded players. For bonded predators it first syncs health,
 * then either advances an active consumption or, every fifth tick, looks for the nearest eligible
 * mass. Once the same mass has been nearest for 60 counted ticks, a 60-tick consumption pulls it
 * in and then raises the profile counter, up to 10. Two in-memory maps keyed by player UUID hold
 * the pending encounter and the active consumption, and grab-arm tendrils are spawned at the start
 * and then periodically.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side Predator consumption of nearby symbiote masses, grab-arm effects, and host health scaling.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class PredatorGrowthEvents {
    /**
     * Persistent-data flag set while the predator runtime is on. When it is set, the first tick
     * after the player stops being a predator clears everything at once instead of waiting for the
     * staggered sweep.
     */
    private static final String RUNTIME_ACTIVE = "su_predator_growth_runtime_active";
    /**
     * Cap on the consumption count and divisor for profileGrowthScale.
     */
    public static final int MAX_CONSUMED = 10;
    /**
     * A fixed id lets updateHealth find and replace its own modifier instead of stacking new ones.
     */
    private static final UUID HEALTH_UUID = UUID.fromString("64d70442-8460-4eed-a159-c7112e3c5aa8");
    /**
     * Measured in scan steps of 5 ticks, so it takes 12 consecutive scans on the same mass.
     */
    private static final int ENCOUNTER_WAIT_TICKS = 60;
    private static final int CONSUME_TICKS = 60;
    private static final double ENCOUNTER_RANGE = 6.0;

    /**
     * Player UUID to the mass being watched and the ticks it has been watched.
     */
    private static final Map<UUID, Encounter> ENCOUNTERS = new HashMap<>();
    /**
     * Player UUID to the mass being consumed and the ticks elapsed.
     */
    private static final Map<UUID, Consumption> ACTIVE = new HashMap<>();

    private PredatorGrowthEvents() {}

    public static boolean isPredator(ServerPlayer player) {
        return player != null && SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR;
    }

    /**
     * Drops the pending encounter and active consumption only when they target the given mass, or
     * whatever they target when the target is null. If the mass still exists in the player's
     * level, its progress is reset and its lock released.
     */
    public static void cancelForContest(ServerPlayer player, SymbioteMassEntity target) {
        if (player == null) return;
        Encounter encounter = ENCOUNTERS.get(player.m_20148_());
        if (encounter != null && (target == null || encounter.targetId.equals(target.m_20148_()))) {
            ENCOUNTERS.remove(player.m_20148_());
        }
        Consumption active = ACTIVE.get(player.m_20148_());
        if (active != null && (target == null || active.targetId.equals(target.m_20148_()))) {
            Entity raw = player.m_284548_().m_8791_(active.targetId);
            if (raw instanceof SymbioteMassEntity mass) {
                mass.setConsumptionProgress(0f);
                mass.setBondContestLocked(false);
            }
            ACTIVE.remove(player.m_20148_());
        }
    }

    public static boolean isConsuming(ServerPlayer player) {
        return player != null && ACTIVE.containsKey(player.m_20148_());
    }

    /**
     * Checked both when scanning and on every consumption tick, so a variant change during
     * consumption aborts it.
     */
    public static boolean canConsume(ServerPlayer player, SymbioteMassEntity victim) {
        return player != null && victim != null && victim.m_6084_()
                && isPredator(player)
                && SymbioteVariant.forPlayer(player) != SymbioteVariant.VAELTHORN
                && victim.getVariant() != SymbioteVariant.ALL_BLACK
                && victim.getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            updateHealth(player, SymbioteTracker.get(player.m_284548_()).getOrLoad(player));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelForContest(player, null);
            ENCOUNTERS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        ServerLevel level = player.m_284548_();
        if (!isPredator(player)) {
            boolean wasActive = player.getPersistentData().m_128471_(RUNTIME_ACTIVE);
            // Without the flag, cleanup runs once every 100 ticks, staggered by entity id. For
            // example, tickCount 95 and id 5 sum to 100, which triggers it.
            if (wasActive || Math.floorMod(player.f_19797_ + player.m_19879_(), 100) == 0) {
                ENCOUNTERS.remove(player.m_20148_());
                cancelForContest(player, null);
                removeHealth(player);
            }
            if (wasActive) player.getPersistentData().m_128473_(RUNTIME_ACTIVE);
            return;
        }
        if (!player.getPersistentData().m_128471_(RUNTIME_ACTIVE)) {
            player.getPersistentData().m_128379_(RUNTIME_ACTIVE, true);
        }
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        // With no profile, or when not bonded, pending work is dropped and the health bonus
        // removed.
        if (profile == null || !profile.stage.isBonded()) {
            ENCOUNTERS.remove(player.m_20148_());
            cancelForContest(player, null);
            removeHealth(player);
            return;
        }
        updateHealth(player, profile);
        // During a bond contest, health is still synced but consumption and scanning pause.
        if (SymbioteBondContest.isBusy(player)) return;

        Consumption active = ACTIVE.get(player.m_20148_());
        if (active != null) {
            tickConsumption(player, level, profile, active);
            return;
        }

        // Scanning stops at the cap and otherwise runs every fifth game tick, offset per player by
        // entity id.
        if (profile.predatorConsumedSymbiotes >= MAX_CONSUMED || Math.floorMod(level.m_46467_() + player.m_19879_(), 5L) != 0L) return;
        SymbioteMassEntity nearest = EntityQueryUtil.nearestTo(player,
                level.m_6443_(SymbioteMassEntity.class,
                        player.m_20191_().m_82400_(ENCOUNTER_RANGE), mass ->
                                canConsume(player, mass) && !mass.isFormerPlayerDrop()
                                        && !mass.isBondContestLocked() && !mass.isHosting()));
        if (nearest == null) {
            ENCOUNTERS.remove(player.m_20148_());
            return;
        }
        Encounter prior = ENCOUNTERS.get(player.m_20148_());
        // The same nearest mass adds 5 and a different one restarts at 5. Twelve scans on one mass
        // reach 60, and switching targets resets the count.
        int seen = prior != null && prior.targetId.equals(nearest.m_20148_()) ? prior.seenTicks + 5 : 5;
        ENCOUNTERS.put(player.m_20148_(), new Encounter(nearest.m_20148_(), seen));
        // Consumption starts once the same mass has stayed in range long enough.
        if (seen >= ENCOUNTER_WAIT_TICKS) beginConsumption(player, nearest);
    }

    /**
     * Rechecks eligibility because the mass may have changed since the last scan. The first arms
     * get 80 ticks of life so they outlast the 60-tick consumption.
     */
    private static void beginConsumption(ServerPlayer player, SymbioteMassEntity victim) {
        ENCOUNTERS.remove(player.m_20148_());
        if (!canConsume(player, victim)) return;
        victim.prepareForExternalConsumption();
        ACTIVE.put(player.m_20148_(), new Consumption(victim.m_20148_(), 0));
        spawnGrabArms(player, victim, CONSUME_TICKS + 20);
        ModNetwork.sendGuiMessage(player, "I am hungry. Consuming this one will make us stronger.");
    }

    private static void tickConsumption(ServerPlayer player, ServerLevel level,
                                        SymbioteProfile profile, Consumption state) {
        Entity raw = level.m_8791_(state.targetId);
        // Aborts on a missing or ineligible mass, or one more than 14 blocks away, compared as a
        // squared distance of 196.
        if (!(raw instanceof SymbioteMassEntity victim) || !canConsume(player, victim)
                || player.m_20280_(victim) > 14.0 * 14.0) {
            if (raw instanceof SymbioteMassEntity mass) {
                mass.setConsumptionProgress(0f);
                mass.setBondContestLocked(false);
            }
            ACTIVE.remove(player.m_20148_());
            return;
        }
        int ticks = state.ticks + 1;
        // The records are immutable, so each tick stores a new one with the incremented count.
        ACTIVE.put(player.m_20148_(), new Consumption(state.targetId, ticks));
        // Re-locked every tick; locked masses are excluded from other players' scans.
        victim.setBondContestLocked(true);
        // Progress is ticks over 60, clamped, so tick 30 gives 0.5.
        float phase = Mth.m_14036_(ticks / (float) CONSUME_TICKS, 0f, 1f);
        victim.setConsumptionProgress(phase);
        // Pulls the mass toward a point at 55% of the player's height. Speed runs from 0.035 at
        // the start to 0.135 at the end, and near-zero offsets skip normalisation.
        Vec3 pull = player.m_20182_().m_82520_(0, player.m_20206_() * 0.55, 0).m_82546_(victim.m_20182_());
        if (pull.m_82556_() > 0.01) {
            victim.m_20256_(pull.m_82541_().m_82490_(0.035 + phase * 0.10));
            victim.f_19864_ = true;
        }
        // Arms refresh every 18 ticks with 28-tick lives, so each new set overlaps the previous
        // one.
        if (ticks % 18 == 0) spawnGrabArms(player, victim, 28);

        if (ticks < CONSUME_TICKS) return;
        TendrilFxEntity.clearTransientForOwner(level, player);
        victim.finishExternalConsumption(level);
        ACTIVE.remove(player.m_20148_());
        // Completion clears transient tendrils and finishes the mass. It then raises the count
        // within 0..10 and persists and syncs the profile before recomputing health.
        profile.predatorConsumedSymbiotes = Mth.m_14045_(profile.predatorConsumedSymbiotes + 1, 0, MAX_CONSUMED);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
        updateHealth(player, profile);
        ModNetwork.sendGuiMessage(player, "We are stronger now. " + profile.predatorConsumedSymbiotes
                + "/" + MAX_CONSUMED + " consumed.");
    }

    /**
     * Arm lifetimes are staggered by (i%4)*2, adding 0, 2, 4 or 6 ticks. Girth grows from 1.0 to
     * 1.16 at full growth. Arc sizes step from 0.30 to 0.48, and angles are spread evenly around
     * the circle, with Math.max guarding a count of zero.
     */
    static void spawnGrabArms(ServerPlayer player, SymbioteMassEntity target, int lifetime) {
        if (player == null || target == null) return;
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        int count = TendrilMantle.primaryArmCount(player);
        for (int i = 0; i < count; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(
                    player.m_9236_(), player, target, lifetime + i % 4 * 2, variant.parentStrain());
            arm.setVisualVariantOrdinal(variant.ordinal());
            arm.setReachTicksOverride(5);
            arm.setGirth((float) (1.0 + profileGrowthScale(player) * 0.16));
            arm.setArc(0.30f + (i % 5) * 0.045f, (float) (Math.PI * 2.0 * i / Math.max(1, count)));
        }
    }

    /**
     * Returns the fraction of the cap reached, so 5 consumed gives 0.5.
     */
    public static double profileGrowthScale(ServerPlayer player) {
        if (player == null) return 0.0;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        return Mth.m_14008_(p.predatorConsumedSymbiotes / (double) MAX_CONSUMED, 0.0, 1.0);
    }

    /**
     * The bonus is 4 health per consumed mass, up to 40. The modifier is replaced only when its
     * amount differs, so it is not re-added every tick. When the bonus is zero, current health is
     * clamped down to the new maximum.
     */
    private static void updateHealth(ServerPlayer player, SymbioteProfile profile) {
        AttributeInstance max = player.m_21051_(Attributes.f_22276_);
        if (max == null) return;
        double amount = !isPredator(player) || !profile.stage.isBonded() ? 0.0
                : Mth.m_14045_(profile.predatorConsumedSymbiotes, 0, MAX_CONSUMED) * 4.0;
        AttributeModifier existing = max.m_22111_(HEALTH_UUID);
        if (amount <= 0.0) {
            if (existing != null) max.m_22130_(existing);
            if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
            return;
        }
        if (existing == null || Math.abs(existing.m_22218_() - amount) > 1.0E-6) {
            if (existing != null) max.m_22130_(existing);
            max.m_22125_(new AttributeModifier(HEALTH_UUID,
                    "Predator consumed biomass", amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Same removal and clamp as the zero case of updateHealth, but without looking at the profile.
     */
    private static void removeHealth(ServerPlayer player) {
        AttributeInstance max = player.m_21051_(Attributes.f_22276_);
        if (max == null) return;
        AttributeModifier existing = max.m_22111_(HEALTH_UUID);
        if (existing != null) max.m_22130_(existing);
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    /**
     * Raises a bonded Predator's direct damage to a floor that grows with the number of consumed symbiotes,
     * capped at 36.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void outgoingDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || !isPredator(player)
                || profile.predatorConsumedSymbiotes <= 0) return;
        // The floor is 8 + 2.8 per consumed mass: 1 gives 10.8 and 10 reaches exactly 36. It only
        // raises damage and never lowers it. Only hits where the player is also the direct source
        // count, and running at lowest priority lets it act after other listeners.
        float target = (float) Math.min(36.0, 8.0 + profile.predatorConsumedSymbiotes * 2.8);
        if (event.getAmount() < target) event.setAmount(target);
    }

    private record Encounter(UUID targetId, int seenTicks) {}
    private record Consumption(UUID targetId, int ticks) {}
}
