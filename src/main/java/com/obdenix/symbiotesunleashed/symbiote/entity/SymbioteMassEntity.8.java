package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.compat.MermaidSymbioteCompatibility;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wild symbiote mass that first bonds to a living target over a timed host attempt, then rides it
 * by pinning its own position to the host every tick.
 */
public final class SymbioteMassEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> DATA_HOST_ID =
            SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GUARDIAN_VILLAGER_ARMOR =
            SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_AGENT_GOLEM_ARMOR =
            SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Counts down once per host-attempt tick; movement supports are refreshed only when it has run
     * out.
     */
    private int supportCooldown;
    @Nullable private UUID hostUuid;
    private int hostTicks;
    private int hostMissingTicks;
    /**
     * -1 means no host visual; anything at or below 0 is treated as missing and makes
     * ensureHostVisual run again.
     */
    private int hostVisualId = -1;
    private long guardianVillagerArmorUntil;
    /**
     * Integer.MIN_VALUE marks "not recorded"; attachToHost only stores a real m_21213_ value for
     * the host kinds that use it.
     */
    private int guardianVillagerLastHurtTimestamp = Integer.MIN_VALUE;
    private long nextGuardianVillagerDefenseTick;
    private int agentGolemLastHurtTimestamp = Integer.MIN_VALUE;
    private long nextAgentGolemTendrilAttackTick;
    @Nullable private UUID hostAttemptUuid;
    private int hostAttemptTicks;
    private int hostAttemptDurationTicks;
    private boolean forcedHostAttempt;
    @Nullable private BlockPos negativeVillageAnchor;
    @Nullable private UUID negativeRejectedHostUuid;
    private long negativeRejectedUntil;
    private boolean negativeHostWillReject;
    private boolean separationAssist;
    @Nullable private UUID separationOwnerUuid;
    private long separationReturnTime;
    private int parrotArmorStage;
    private int fragmentDogArmorStage;

    /**
     * Cancels as soon as the target is gone, fails m_6084_, goes over the ALL_BLACK health cap, or
     * (unless forced) fails canHostTarget.
     */
    private void tickHostAttempt(ServerLevel level) {
        Entity target = hostAttemptUuid == null ? null : level.m_8791_(hostAttemptUuid);
        boolean invalidAllBlackHost = target instanceof LivingEntity living
                && getVariant() == SymbioteVariant.ALL_BLACK
                && living.m_21223_() > ApexConfig.d("wildMass.allBlackMaxHostHealth");
        if (!(target instanceof LivingEntity livingTarget) || !livingTarget.m_6084_()
                || invalidAllBlackHost
                || (!forcedHostAttempt && !canHostTarget(livingTarget))) {
            cancelHostAttempt(level);
            return;
        }
        this.m_21563_().m_24960_(livingTarget, 45.0F, 45.0F);
        this.m_21573_().m_26573_();
        applyBondingSlowness(livingTarget);
        Vec3 slowDelta = this.m_20184_();
        // Horizontal motion is dropped and vertical motion may only point down, so the mass can
        // fall while bonding but never drifts or rises.
        this.m_20334_(0.0D, Math.min(0.0D, slowDelta.f_82480_), 0.0D);
        maintainHostLinkTentacles(level, livingTarget);
        // Post-decrement gives one refresh every 4 calls: 3, 2, 1, 0 pass, and the fourth call
        // sees 0 and resets to 3.
        if (supportCooldown-- <= 0) {
            supportCooldown = 3;
            updateMovementSupports(level);
        }
        Vec3 afterSupport = this.m_20184_();
        // Clamped again because the supports update may have changed the motion.
        this.m_20334_(0.0D, Math.min(0.0D, afterSupport.f_82480_), 0.0D);
        this.f_19789_ = 0.0F;
        this.f_19864_ = true;
        // The first tick only fixes the duration and starts the count. A duration preset before
        // the attempt is kept. With a duration of 40, bonding happens on the 40th call.
        if (hostAttemptTicks == 0) {
            if (hostAttemptDurationTicks <= 0) {
                hostAttemptDurationTicks = calculateHostEntryDurationTicks(livingTarget);
            }
            hostAttemptTicks = 1;
            return;
        }
        hostAttemptTicks++;
        if (hostAttemptTicks >= hostAttemptDurationTicks) {
            attachToHost(level, livingTarget);
        }
    }

    /**
     * Resets every attempt field so a later attempt starts from tick 0 with a freshly computed
     * duration.
     */
    private void cancelHostAttempt(ServerLevel level) {
        hostAttemptUuid = null;
        hostAttemptTicks = 0;
        hostAttemptDurationTicks = 0;
        forcedHostAttempt = false;
        this.m_21573_().m_26573_();
        this.f_19794_ = false;
        this.m_20242_(false);
        clearHostLinkTentacles(level);
    }

    /**
     * Keeps exactly hostGrabTentacleCount() arm kind 5 tendrils owned by this mass on the current
     * target. Tendrils that are retracting or aimed at another target are discarded, not reused.
     */
    private void maintainHostLinkTentacles(ServerLevel level, LivingEntity target) {
        if (level == null || target == null || !target.m_6084_()) return;
        int wanted = hostGrabTentacleCount();
        AABB searchBox = this.m_20191_().m_82400_(14.0D);
        List<TendrilFxEntity> existing = new ArrayList<>();
        for (TendrilFxEntity entity : level.m_6443_(TendrilFxEntity.class, searchBox,
                candidate -> candidate.m_6084_()
                        && candidate.getArmKind() == 5
                        && candidate.getOwner() == this)) {
            if (!entity.isRetracting() && entity.getTargetId() == target.m_19879_()) {
                entity.setTargetId(target.m_19879_());
                entity.setTargetPos(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_());
                existing.add(entity);
            } else {
                entity.m_146870_();
            }
        }
        // Trims surplus from the end of the list, so the earliest found tendrils stay.
        while (existing.size() > wanted) {
            TendrilFxEntity removed = existing.remove(existing.size() - 1);
            removed.m_146870_();
        }
        for (TendrilFxEntity entity : existing) {
            entity.setVisualVariantOrdinal(getVariant().ordinal());
        }
        for (int i = existing.size(); i < wanted; i++) {
            // Outlives the attempt by at least 40 ticks. With a duration of 60 and i = 2 the
            // lifetime is 60 + 40 + 4 = 104, and it is never under 80.
            int lifetime = Math.max(80, (hostAttemptDurationTicks > 0 ? hostAttemptDurationTicks : bondTicks()) + 40 + (i % 4) * 2);
            // Length multiplier cycles 0.72, 0.80, 0.88, and the girth is floored at 0.38.
            float length = (float) (Math.max(0.38D, getVariant().walkingLegGirth()) * (0.72D + (i % 3) * 0.08D));
            float arc = 0.32F + (i % 5) * 0.065F;
            // Spreads the arms evenly around the target. With 4 wanted, slots 0 to 3 get 0, π/2, π
            // and 3π/2. New arms take the slots after those already present.
            float baseAngle = (6.2831855F * i) / Math.max(1, wanted);
            TendrilFxEntity tendril = TendrilFxEntity.spawnHostLink(
                    level, this, target, getVariant().parentStrain(), getVariant().ordinal(), length, arc, baseAngle);
            // Stops spawning for this tick once a returned tendril reports m_213877_, and leaves
            // its lifetime unset.
            if (tendril.m_213877_()) break;
            tendril.setLifetime(lifetime);
        }
    }

    private void clearHostLinkTentacles(ServerLevel level) {
        if (level == null) return;
        AABB searchBox = this.m_20191_().m_82400_(14.0D);
        for (TendrilFxEntity entity : level.m_6443_(TendrilFxEntity.class, searchBox,
                candidate -> candidate.m_6084_()
                        && candidate.getArmKind() == 5
                        && candidate.getOwner() == this)) {
            entity.m_146870_();
        }
    }

    /**
     * Horizontal-only standoff with a dead band. For a desired distance of 4 it retreats to 4.35
     * when closer than 3.75, closes to 4.2 when farther than 4.85, and otherwise stops.
     */
    private void maintainStandoffFrom(LivingEntity threat, double desiredDistance) {
        if (threat == null) return;
        Vec3 away = this.m_20182_().m_82546_(threat.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        // When standing on the threat the away vector is near zero, so the mass's own facing is
        // used as the retreat direction.
        if (away.m_82556_() < 0.0001D) {
            double yaw = Math.toRadians(this.m_146908_());
            away = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        }
        double distance = away.m_82553_();
        Vec3 direction = away.m_82541_();
        if (distance < desiredDistance - 0.25D) {
            Vec3 retreat = threat.m_20182_().m_82549_(direction.m_82490_(desiredDistance + 0.35D));
            this.m_21573_().m_26519_(retreat.f_82479_, this.m_20186_(), retreat.f_82481_, 1.2D);
        } else if (distance > desiredDistance + 0.85D) {
            Vec3 approach = threat.m_20182_().m_82549_(direction.m_82490_(desiredDistance + 0.2D));
            this.m_21573_().m_26519_(approach.f_82479_, threat.m_20186_(), approach.f_82481_, 1.12D);
        } else {
            this.m_21573_().m_26573_();
        }
    }

    /**
     * Mermaid players and chickens are never bonded. The attempt is dropped at the last step even
     * after the full duration.
     */
    private void attachToHost(ServerLevel level, LivingEntity target) {
        if (target instanceof ServerPlayer hostPlayer && MermaidSymbioteCompatibility.isMermaid(hostPlayer)) {
            cancelHostAttempt(level);
            return;
        }
        if (target instanceof Chicken) {
            cancelHostAttempt(level);
            return;
        }
        // The ALL_BLACK health cap is checked again here because the target's health may have
        // risen during the attempt. Only the attempt state is reset on this path.
        if (getVariant() == SymbioteVariant.ALL_BLACK
                && (target == null
                || target.m_21223_() > ApexConfig.d("wildMass.allBlackMaxHostHealth"))) {
            hostAttemptUuid = null;
            hostAttemptTicks = 0;
            hostAttemptDurationTicks = 0;
            forcedHostAttempt = false;
            return;
        }

        hostAttemptUuid = null;
        hostAttemptTicks = 0;
        hostAttemptDurationTicks = 0;
        forcedHostAttempt = false;

        this.hostUuid = target.m_20148_();
        this.f_19804_.m_135381_(DATA_HOST_ID, target.m_19879_());
        this.hostTicks = 0;
        this.hostMissingTicks = 0;
        this.guardianVillagerArmorUntil = 0L;
        this.guardianVillagerLastHurtTimestamp = ((getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
                || getVariant() == SymbioteVariant.AGENT) && target instanceof Villager)
                ? target.m_21213_()
                : Integer.MIN_VALUE;
        this.nextGuardianVillagerDefenseTick = 0L;
        this.f_19804_.m_135381_(DATA_GUARDIAN_VILLAGER_ARMOR, false);
        this.agentGolemLastHurtTimestamp = target instanceof IronGolem ? target.m_21213_() : Integer.MIN_VALUE;
        this.nextAgentGolemTendrilAttackTick = 0L;
        this.f_19804_.m_135381_(DATA_AGENT_GOLEM_ARMOR, false);

        // Clears its own target and movement before taking the host's position, so the mass no
        // longer pathfinds on its own.
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        clearMovementSupports(level);
        this.m_6842_(true);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        // Living fragment assists give only a 40-tick sickness, all others 2400.
        int sicknessDuration = isLivingFragmentAssist() ? 40 : 2400;
        // Guardian or Agent on a villager, and Agent on an iron golem, get no sickness when
        // bonding or while hosted.
        boolean deferredDefensiveHost = ((getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
                || getVariant() == SymbioteVariant.AGENT) && target instanceof Villager)
                || (getVariant() == SymbioteVariant.AGENT && target instanceof IronGolem);
        if (!deferredDefensiveHost) {
            target.m_7292_(new MobEffectInstance(ModEffects.SYMBIOTE_SICKNESS.get(),
                    sicknessDuration, 0, false, false, true));
        }
        if (getVariant() == SymbioteVariant.AGENT && target instanceof IronGolem ironGolem) {
            ensureAgentGolemAttributes(ironGolem, true);
        }
        ensureHostVisual(level, target);
        if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE && target instanceof Villager) {
            // A NEGATIVE mass on a villager decides at bonding time, with a 75% chance, that it
            // will reject this host.
            negativeHostWillReject = this.m_217043_().m_188500_() < 0.75D;
        } else {
            negativeHostWillReject = false;
        }
    }

    // ── Hosting ──

    private void tickHosting(ServerLevel level) {
        LivingEntity host = getHostedEntity();
        // The host must stay unresolved for more than 100 consecutive ticks before release. A
        // single tick with the host found resets the count.
        if (host == null) {
            hostMissingTicks++;
            if (hostMissingTicks > 100) {
                releaseHost(level, false);
            }
            return;
        }
        // Order matters for a dead host. A living fragment recovers first, then a separation
        // assist tries to jump to a new host, then the assist ends. Only masses outside an assist
        // are simply released.
        if (!host.m_6084_()) {
            if (separationAssist && isLivingFragmentAssist()) {
                beginFragmentRecovery(level, host.m_20182_());
                return;
            }
            if (separationAssist && tryJumpSeparationToNewHost(level, host.m_20182_())) {
                return;
            }
            if (separationAssist) {
                ServerPlayer owner = separationOwnerUuid == null
                        ? null
                        : level.m_7654_().m_6846_().m_11259_(separationOwnerUuid);
                finishSeparationAssist(owner);
                return;
            }
            releaseHost(level, false);
            return;
        }
        hostMissingTicks = 0;
        hostTicks++;
        this.m_6842_(true);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(host.m_20185_(), host.m_20186_(), host.m_20189_());
        this.f_19804_.m_135381_(DATA_HOST_ID, host.m_19879_());
        int sicknessDuration = isLivingFragmentAssist() ? 40 : 2400;
        boolean deferredDefensiveHost = ((getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
                || getVariant() == SymbioteVariant.AGENT) && host instanceof Villager)
                || (getVariant() == SymbioteVariant.AGENT && host instanceof IronGolem);
        // Re-applies sickness only for the time left in the window. At hostTicks 400 that is 2000
        // ticks, and the 1-tick floor covers the last tick.
        if (!deferredDefensiveHost && hostTicks <= sicknessDuration && !host.m_21023_(ModEffects.SYMBIOTE_SICKNESS.get())) {
            host.m_7292_(new MobEffectInstance(ModEffects.SYMBIOTE_SICKNESS.get(),
                    Math.max(1, sicknessDuration - hostTicks), 0, false, false, true));
        }
        if (hostVisualId <= 0 || level.m_6815_(hostVisualId) == null) {
            ensureHostVisual(level, host);
        }

        if (isLivingFragmentAssist() && host instanceof TamableAnimal animal
                && (animal instanceof Wolf || animal instanceof Cat)) {
            tickFragmentDogArmor(level, animal);
        } else if (fragmentDogArmorStage != 0) {
            fragmentDogArmorStage = 0;
        }

        if (host instanceof Parrot) {
            // Grows one step per hosted tick up to 100, and restarts from 0 as soon as the host is
            // not a parrot.
            parrotArmorStage = Math.min(100, parrotArmorStage + 1);
        } else {
            parrotArmorStage = 0;
        }

        // A true result means the separation orders handled this tick, so no phenotype behaviour
        // runs.
        if (separationAssist && tickSeparatedHostOrders(level, host)) {
            return;
        }
        // Living fragments and tamed parrot hosts skip the phenotype behaviour and only run hosted combat.
        if (isLivingFragmentAssist() || (host instanceof Parrot parrotHost && parrotHost.m_21824_())) {
            HostedSymbioteCombat.tick(this, host, level, level.m_46467_());
            return;
        }
        SymbioteVariant.MobPhenotype phenotype = getVariant().mobPhenotype();
        // Agent hosts that are golems or villagers return here, so the timed releases, prey
        // selection and hosted combat below never apply to them.
        if (getVariant() == SymbioteVariant.AGENT && host instanceof IronGolem ironGolem) {
            tickAgentGolemHost(level, ironGolem);
            return;
        }
        if (getVariant() == SymbioteVariant.AGENT && host instanceof Villager villager) {
            tickGuardianVillagerDefense(level, villager);
            return;
        }
        if (phenotype == SymbioteVariant.MobPhenotype.NEGATIVE) {
            ensureNegativeVillageAnchor(level);
            if (host instanceof Villager && negativeVillageAnchor != null
                    && !isWithinNegativeVillage(host.m_20183_())) {
                // A villager host carried out of the village is healed and released.
                host.m_5634_(host.m_21233_());
                negativeHostWillReject = false;
                releaseHost(level, false);
                this.m_21573_().m_26519_(negativeVillageAnchor.m_123341_() + 0.5D, negativeVillageAnchor.m_123342_(),
                        negativeVillageAnchor.m_123343_() + 0.5D, 1.18D);
                return;
            }
            tickNegativeHostedBehavior(level, host);
            // After 40 hosted ticks a rejecting villager is healed, barred for 6000 ticks through
            // negativeRejectedHostUuid, and the mass turns to the next village target.
            if (negativeHostWillReject && hostTicks >= 40) {
                UUID rejectedHost = host.m_20148_();
                host.m_5634_(host.m_21233_());
                negativeRejectedHostUuid = rejectedHost;
                negativeRejectedUntil = level.m_46467_() + 6000L;
                negativeHostWillReject = false;
                releaseHost(level, false);
                LivingEntity nextTarget = findNextNegativeVillager(level);
                if (nextTarget != null) {
                    this.m_6710_(nextTarget);
                }
                return;
            }
        }
        // PREDATOR leaves its host after 6000 ticks, and ANOMALIES leaves after 300 ticks when the
        // host's m_21233_ is under 20.
        if (phenotype == SymbioteVariant.MobPhenotype.PREDATOR && hostTicks >= 6000) {
            releaseHost(level, true);
            return;
        }
        if (phenotype == SymbioteVariant.MobPhenotype.ANOMALIES
                && host.m_21233_() < 20.0F && hostTicks >= 300) {
            releaseHost(level, true);
            return;
        }
        if (phenotype == SymbioteVariant.MobPhenotype.GUARDIAN && host instanceof Villager villager) {
            tickGuardianVillagerDefense(level, villager);
            return;
        }
        if (host instanceof Mob mobHost) {
            // Prey is picked once every 20 hosted ticks, within 14 blocks, for PREDATOR, ANOMALIES
            // and ROYAL only.
            if (hostTicks % 20 == 0) {
                if (phenotype == SymbioteVariant.MobPhenotype.PREDATOR
                        || phenotype == SymbioteVariant.MobPhenotype.ANOMALIES
                        || phenotype == SymbioteVariant.MobPhenotype.ROYAL) {
                    LivingEntity prey = findPhenotypeTarget(level, host, 14.0, true);
                    if (prey != null && prey != host) {
                        mobHost.m_6710_(prey);
                    }
                }
            }
        }

        // NEGATIVE masses never run hosted combat.
        if (phenotype != SymbioteVariant.MobPhenotype.NEGATIVE) {
            HostedSymbioteCombat.tick(this, host, level, level.m_46467_());
        }
    }

    /**
     * Returns true when the caller should stop for this tick. A plain assist ends when the owner
     * is gone, fails m_6084_, or the return time has passed. Living fragments keep going with no
     * owner.
     */
    private boolean tickSeparatedHostOrders(ServerLevel level, LivingEntity host) {
        ServerPlayer owner = separationOwnerUuid == null
                ? null
                : level.m_7654_().m_6846_().m_11259_(separationOwnerUuid);
        boolean livingFragment = isLivingFragmentAssist();
        if ((!livingFragment) && (owner == null || !owner.m_6084_() || level.m_46467_() >= separationReturnTime)) {
            finishSeparationAssist(owner);
            return true;
        }
        if (host instanceof Mob mobHost) {
            // 60-tick effects refreshed every 20 ticks overlap, so they never lapse while the host
            // stays a fragment.
            if (livingFragment && level.m_46467_() % 20L == 0L) {
                applyLivingFragmentBuffs(host);
            }
            if (owner != null && owner.m_6084_() && owner.m_9236_() == host.m_9236_()) {
                double distanceToOwner = host.m_20280_(owner);
                // Distances are squared. A host more than 32 blocks from the owner is moved next
                // to them, and one more than 18 blocks away paths back.
                if (distanceToOwner > 32.0D * 32.0D) {
                    host.m_6021_(owner.m_20185_() + 1.2D, owner.m_20186_(), owner.m_20189_() + 1.2D);
                    mobHost.m_21573_().m_26573_();
                } else if (distanceToOwner > 18.0D * 18.0D) {
                    mobHost.m_21573_().m_5624_(owner, 1.35D);
                }

                if ((host instanceof TamableAnimal animal && animal.m_21827_()) || owner.m_6047_()) {
                    mobHost.m_21573_().m_26573_();
                    mobHost.m_6710_(null);
                    return true;
                }

                // Prefers the owner's m_21214_ target and falls back to m_21188_ when that target
                // is invalid or out of sight. Either choice must be within 24 blocks of the owner.
                LivingEntity ownerTarget = owner.m_21214_();
                if (ownerTarget == null || !validFragmentTarget(owner, host, ownerTarget)
                        || !TendrilPathing.hasDirectLineOfSight(host, ownerTarget)) {
                    ownerTarget = owner.m_21188_();
                }
                if (ownerTarget != null
                        && validFragmentTarget(owner, host, ownerTarget)
                        && owner.m_20280_(ownerTarget) <= 24.0D * 24.0D
                        && TendrilPathing.hasDirectLineOfSight(host, ownerTarget)) {
                    mobHost.m_6710_(ownerTarget);
                    mobHost.m_21563_().m_24960_(ownerTarget, 55.0F, 55.0F);
                    // 8.0 is compared with a squared distance, so the host closes in only when
                    // more than about 2.83 blocks away.
                    if (host.m_20280_(ownerTarget) > 8.0D) {
                        mobHost.m_21573_().m_5624_(ownerTarget, 1.3D);
                    }
                } else {
                    LivingEntity currentTarget = mobHost.m_5448_();
                    if (currentTarget != null && !validFragmentTarget(owner, host, currentTarget)) {
                        mobHost.m_6710_(null);
                    }
                    if (mobHost.m_5448_() == null && distanceToOwner > 8.0D * 8.0D) {
                        mobHost.m_21573_().m_5624_(owner, 1.15D);
                    }
                }
                return false;
            }
            // Owner absent or in another level: the host stands still with no target.
            mobHost.m_21573_().m_26573_();
            mobHost.m_6710_(null);
            return true;
        }
        return false;
    }

    /**
     * Rejects dead candidates, the host itself, the owner, and tamable animals for which both
     * m_21824_ and m_21830_(owner) hold.
     */
    private static boolean validFragmentTarget(ServerPlayer owner, LivingEntity host, LivingEntity candidate) {
        if (candidate == null || !candidate.m_6084_() || candidate == host || candidate == owner) {
            return false;
        }
        if (candidate instanceof TamableAnimal animal && animal.m_21824_() && animal.m_21830_(owner)) {
            return false;
        }
        return true;
    }

    private void applyLivingFragmentBuffs(LivingEntity host) {
        // Amplifier 1 is level II: GUARDIAN gets stronger f_19606_ and PREDATOR stronger f_19596_.
        int resistance = getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN ? 1 : 0;
        int speed = getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? 1 : 0;
        host.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 60, 1, false, false));
        host.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, resistance, false, false));
        host.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, speed, false, false));
        if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
            host.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, false, false));
        }
        if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR
                || getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL
                || getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.ANOMALIES) {
            host.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, false, false));
        }
    }

    private boolean tryJumpSeparationToNewHost(ServerLevel level, Vec3 deathPos) {
        ServerPlayer owner = separationOwnerUuid == null
                ? null
                : level.m_7654_().m_6846_().m_11259_(separationOwnerUuid);
        // The jump keeps the original separationReturnTime, so changing hosts never extends the
        // assist.
        if (owner == null || !owner.m_6084_() || level.m_46467_() >= separationReturnTime) {
            return false;
        }
        // Looks within 12 blocks of the death spot for a mob other than the old host or another
        // mass, in direct line of sight.
        Mob newHost = (Mob) EntityQueryUtil.nearestTo(deathPos,
                level.m_6443_(Mob.class, new AABB(deathPos, deathPos).m_82400_(12.0D), e ->
                        e.m_6084_() && e != getHostedEntity() && !(e instanceof SymbioteMassEntity)
                                && TendrilPathing.hasDirectLineOfSight(this, e)));
        if (newHost == null) {
            return false;
        }
        releaseHost(level, false);
        this.m_6034_(deathPos.f_82479_, deathPos.f_82480_ + 0.2D, deathPos.f_82481_);
        level.m_8767_(ParticleTypes.f_123789_, deathPos.f_82479_, deathPos.f_82480_ + 0.6D, deathPos.f_82481_,
                18, 0.35D, 0.45D, 0.35D, 0.025D);
        beginSeparationAssist(owner, newHost, separationReturnTime);
        return true;
    }

}
