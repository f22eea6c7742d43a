package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.HybridGenome;
import com.obdenix.symbiotesunleashed.LuxumbraEvents;
import com.obdenix.symbiotesunleashed.compat.CorpseCompatibility;
import com.obdenix.symbiotesunleashed.compat.MermaidSymbioteCompatibility;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.LostSymbioteRecovery;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.LivingSymbioteMind;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SymbioteMassEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> DATA_BOND_TARGET =
            SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);

    private CompoundTag hybridGenome = new CompoundTag();
    @Nullable
    private UUID bondTargetUuid;
    @Nullable
    private UUID nanoSuitRejectedPlayerUuid;
    private int nanoSuitAggroTicks;
    private int nanoSuitAggroAttackCooldown;
    private int bondProgress;
    private int supportCooldown;
    @Nullable
    private UUID hostAttemptUuid;
    private int hostDecisionCooldown;
    private boolean formerPlayerDrop;
    @Nullable private UUID formerHostPlayerUuid;
    private CompoundTag formerHostProfile = new CompoundTag();
    @Nullable
    private UUID formerHostCorpseUuid;
    private int formerHostCorpseSearchCooldown;
    /**
     * Slots are indexed by leg. Only the first walkingLegCount() entries hold live arms, so that
     * count must not exceed 15. Only positive ids are looked up, so -1 or 0 marks an empty slot.
     */
    private final int[] movementSupportIds = new int[15];
    private final Vec3[] movementSupportTargets = new Vec3[15];
    private CompoundTag bondedMindSnapshot = new CompoundTag();
    private int formerPlayerDropNoDespawnTicks;

    /**
     * Returns true only while chasing the rejected player. A missing, dead or other-level target,
     * or one beyond 24 blocks (compared as 576), ends aggro and clears both fields.
     */
    private boolean tickNanoSuitRejectionAggro(ServerLevel sl) {
        if (nanoSuitAggroTicks <= 0 || nanoSuitRejectedPlayerUuid == null) {
            nanoSuitAggroTicks = 0;
            nanoSuitRejectedPlayerUuid = null;
            return false;
        }
        nanoSuitAggroTicks--;
        if (nanoSuitAggroAttackCooldown > 0) {
            nanoSuitAggroAttackCooldown--;
        }
        ServerPlayer target = sl.m_7654_().m_6846_().m_11259_(nanoSuitRejectedPlayerUuid);
        if (target == null || !target.m_6084_() || target.m_284548_() != sl
                || m_20280_(target) > 24.0D * 24.0D) {
            nanoSuitAggroTicks = 0;
            nanoSuitRejectedPlayerUuid = null;
            m_6710_(null);
            return false;
        }

        m_6710_(target);
        m_21563_().m_24960_(target, 50.0F, 50.0F);
        // This is half the summed sizes plus 0.85, never below 1.65. With 0.6 and 0.6 the sum
        // gives 1.45, so 1.65 is used.
        double attackRange = Math.max(1.65D, (m_20205_() + target.m_20205_()) * 0.5D + 0.85D);
        if (m_20280_(target) > attackRange * attackRange) {
            m_21573_().m_5624_(target, 1.35D);
        } else {
            m_21573_().m_26573_();
            if (nanoSuitAggroAttackCooldown <= 0) {
                // There is an 18-tick gap between hits, and it only counts down while aggro ticks
                // remain.
                nanoSuitAggroAttackCooldown = 18;
                m_7327_(target);
            }
        }
        return true;
    }

    private void tickAbsorption(ServerLevel sl) {
        ServerPlayer target = null;
        if (bondTargetUuid != null) {
            target = sl.m_7654_().m_6846_().m_11259_(bondTargetUuid);
        }
        if (target == null) {
            // Falls back to the synced entity id. cancelAbsorption writes 0 there, so a cancelled
            // bond finds no target.
            Entity e = sl.m_6815_(m_20088_().m_135370_(DATA_BOND_TARGET));
            if (e instanceof ServerPlayer sp) {
                target = sp;
            }
        }
        if (target == null || !target.m_6084_()) {
            cancelAbsorption();
            return;
        }
        if (SymbioteHunterContent.hasHunterChestplate(target)) {
            rejectNanoSuitHost(target);
            return;
        }

        m_20242_(false);
        f_19794_ = false;
        m_21563_().m_24960_(target, 45.0F, 45.0F);
        maintainHostLinkTentacles(sl, target);

        double dx = m_20185_() - target.m_20185_();
        double dz = m_20189_() - target.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double absorbRange = Math.max(1.05D, (m_20205_() + target.m_20205_()) * 0.5D + 0.30D);
        // The range is capped at 10 but never falls below absorbRange, which itself is at least
        // 1.05.
        double followRange = Math.max(absorbRange, Math.min(10.0D, Math.max(hostStandoff(), tentacleReach())));
        if (horizontal > followRange) {
            m_21573_().m_5624_(target, 1.2D);
            // The check reads the value before decrementing it. From 3 the call fails three times
            // and then runs, so supports update on every fourth call.
            if (supportCooldown-- <= 0) {
                supportCooldown = 3;
                updateMovementSupports(sl);
            }
            return;
        }

        m_21573_().m_26573_();
        Vec3 v = m_20184_();
        // Horizontal motion is cleared, and vertical motion is kept only when it points down, so
        // the mass cannot rise while bonding.
        m_20334_(0.0D, Math.min(0.0D, v.f_82480_), 0.0D);
        if (supportCooldown-- <= 0) {
            supportCooldown = 3;
            updateMovementSupports(sl);
            // updateMovementSupports can add velocity, so the clamp is repeated after it.
            Vec3 grounded = m_20184_();
            m_20334_(0.0D, Math.min(0.0D, grounded.f_82480_), 0.0D);
        }
        f_19789_ = 0.0F;
        f_19864_ = true;

        // Progress only counts inside follow range. Falling behind pauses it without resetting it;
        // only cancelAbsorption resets it.
        bondProgress++;
        if (bondProgress < bondTicks()) {
            return;
        }

        boolean formerHostRecovery = formerPlayerDrop
                && formerHostPlayerUuid != null
                && formerHostPlayerUuid.equals(target.m_20148_());
        // There is a 45% chance on each attempt that reaches full progress, and it is skipped for
        // the former host. A rejection resets progress and blocks host decisions for 200 ticks.
        if (getVariant() == SymbioteVariant.VEYL && !formerHostRecovery && m_217043_().m_188500_() < 0.45D) {
            target.m_5661_(Component.m_237113_("Veyl rejects you as an unworthy host."), true);
            // The vertical speed is captured before damage and knockback so the Math.min below
            // keeps the knockback from adding upward motion.
            double rejectFallVelocityY = target.m_20184_().f_82480_;
            target.m_6469_(sl.m_269111_().m_269333_(this), 6.0F);
            target.m_147240_(0.85D, m_20185_() - target.m_20185_(), m_20189_() - target.m_20189_());
            Vec3 rejectMotion = target.m_20184_();
            target.m_20334_(rejectMotion.f_82479_, Math.min(rejectMotion.f_82480_, rejectFallVelocityY), rejectMotion.f_82481_);
            target.f_19864_ = true;
            cancelAbsorption();
            hostDecisionCooldown = 200;
            return;
        }

        SymbioteVariant bondedVariant = getVariant();
        // Tendrils are cleared before applyTo, so none outlive the mass.
        clearAllOwnedTendrils(sl);
        bondedVariant.applyTo(target, getSymbioteIdentity());
        SymbioteProfile bonded = SymbioteTracker.get(sl).getOrLoad(target);
        // The tracker must report a bonded stage with this variant's id. Otherwise the bond is
        // cancelled and the mass stays in the world.
        if (!bonded.stage.isBonded() || !bondedVariant.id().equals(bonded.variantId)) {
            target.m_5661_(Component.m_237113_("The bond failed to stabilize. The symbiote remained outside your body."), true);
            cancelAbsorption();
            return;
        }
        if (bondedVariant == SymbioteVariant.HYBRID && hybridGenome != null && !hybridGenome.m_128456_()) {
            SymbioteProfile hp = SymbioteTracker.get(sl).getOrLoad(target);
            hp.variantId = HybridGenome.profileId(hybridGenome);
            // A missing or unknown Dominant value maps to PREDATOR.
            hp.strain = switch (hybridGenome.m_128461_("Dominant")) {
                case "GUARDIAN", "NEGATIVE" -> SymbioteStrain.GUARDIAN;
                case "ROYAL" -> SymbioteStrain.ROYAL;
                default -> SymbioteStrain.PREDATOR;
            };
            SymbioteTracker.get(sl).persist(target);
            ModNetwork.syncToPlayer(sl, target);
        }
        LostSymbioteRecovery.clear(target);
        // The stored former profile replaces the fresh one. Stress rises by 18 but is capped at
        // 100, and the mantle starts furled.
        if (formerHostRecovery) {
            SymbioteTracker tracker = SymbioteTracker.get(sl);
            tracker.restore(target, formerHostProfile.m_6426_());
            SymbioteProfile profile = tracker.getOrLoad(target);
            if (profile.symbioteId != null) {
                SymbioteCompatibility.restoreStoredCompatibility(target, profile.symbioteId, profile.compatibility);
            }
            LivingSymbioteMind.restoreSnapshot(target, bondedMindSnapshot);
            profile.stress = Math.min(100, profile.stress + 18);
            profile.mantleFurled = true;
            TendrilMantle.hardClear(target, sl);
            tracker.persist(target);
            ApexConfig.forPlayer(target);
            returnFormerHostItems(target);
            LostSymbioteRecovery.clear(target);
            if (getVariant() == SymbioteVariant.LUXUMBRA) {
                LuxumbraEvents.markTaxDue(target);
            }
            // These fields are cleared so the recovery branch cannot run twice.
            formerPlayerDrop = false;
            formerPlayerDropNoDespawnTicks = 0;
            formerHostPlayerUuid = null;
            formerHostProfile = new CompoundTag();
            formerHostCorpseUuid = null;
            formerHostCorpseSearchCooldown = 0;
        }
        sl.m_5594_(null, target.m_20183_(), SoundEvents.f_11871_, SoundSource.NEUTRAL, 0.9F, 0.55F);
        // Removal comes last, after the profile is saved and the sound is played.
        m_146870_();
    }

    /**
     * Each guard returns without touching bond state. Only a target that passes all of them resets
     * progress to 0.
     */
    private void startPlayerBond(ServerPlayer target) {
        if (MermaidSymbioteCompatibility.isMermaid(target)) {
            return;
        }
        if (target == null || !target.m_6084_()) {
            return;
        }
        if (SymbioteHunterContent.hasHunterChestplate(target)) {
            rejectNanoSuitHost(target);
            return;
        }
        if (isRemovalWeakened()) {
            target.m_5661_(Component.m_237113_("The symbiote is too weak to bond."), true);
            return;
        }
        if (refusesHost(target.m_20148_())) {
            target.m_5661_(Component.m_237113_("The symbiote remembers the gunfire and refuses you as a host."), true);
            return;
        }
        // The UUID and the synced entity id are set together, and cancelAbsorption clears both.
        bondTargetUuid = target.m_20148_();
        m_20088_().m_135381_(DATA_BOND_TARGET, target.m_19879_());
        bondProgress = 0;
        m_6710_(null);
        if (m_9236_() instanceof ServerLevel sl) {
            maintainHostLinkTentacles(sl, target);
        }
    }

    /**
     * Returns true when it takes over this tick. This only happens for a former-player drop while
     * the host is offline or dead, and only with the corpse compat loaded.
     */
    private boolean tryGuardFormerHostCorpse(ServerLevel sl) {
        if (!formerPlayerDrop
                || formerHostPlayerUuid == null
                || !CorpseCompatibility.isLoaded()) {
            return false;
        }
        ServerPlayer host = sl.m_7654_().m_6846_().m_11259_(formerHostPlayerUuid);
        if (host != null && host.m_6084_()) {
            formerHostCorpseUuid = null;
            formerHostCorpseSearchCooldown = 0;
            return false;
        }
        Entity corpse = formerHostCorpseUuid == null ? null : sl.m_8791_(formerHostCorpseUuid);
        if (!CorpseCompatibility.isCorpseFor(corpse, formerHostPlayerUuid)) {
            corpse = null;
            // A failed lookup retries after 20 skipped calls, on every 21st call.
            if (formerHostCorpseSearchCooldown-- <= 0) {
                formerHostCorpseSearchCooldown = 20;
                corpse = CorpseCompatibility.resolveOwnedCorpse(sl, formerHostPlayerUuid, formerHostCorpseUuid, m_20182_());
                formerHostCorpseUuid = corpse == null ? null : corpse.m_20148_();
            }
        }

        if (isHosting()) {
            releaseHost(sl, false);
        }
        if (hostAttemptUuid != null) {
            cancelHostAttempt(sl);
        }
        if (isAbsorbing()) {
            cancelAbsorption();
        }
        m_6710_(null);
        // The cooldown is raised to at least 20 but never lowered.
        hostDecisionCooldown = Math.max(hostDecisionCooldown, 20);
        if (corpse == null) {
            m_21573_().m_26573_();
        } else {
            m_21563_().m_24960_(corpse, 45.0F, 45.0F);
            double distSq = m_20280_(corpse);
            // Stops within 3.5 blocks of the corpse.
            if (distSq > 3.5D * 3.5D) {
                m_21573_().m_5624_(corpse, 1.05D);
            } else {
                m_21573_().m_26573_();
            }
        }
        if (supportCooldown-- <= 0) {
            supportCooldown = 4;
            updateMovementSupports(sl);
        }
        return true;
    }

    /**
     * Returns true when steering toward or bonding with the living former host in this level. An
     * absorption already in progress is left alone.
     */
    private boolean tryAutoRecoverFormerHost(ServerLevel sl) {
        if (!formerPlayerDrop || formerHostPlayerUuid == null || isAbsorbing()) {
            return false;
        }
        ServerPlayer host = sl.m_7654_().m_6846_().m_11259_(formerHostPlayerUuid);
        if (host == null || !host.m_6084_() || host.m_284548_() != sl) {
            return false;
        }
        double distSq = m_20280_(host);
        if (distSq > formerHostRecoveryRange() * formerHostRecoveryRange()) {
            return false;
        }

        if (isHosting()) {
            releaseHost(sl, false);
        }
        if (hostAttemptUuid != null) {
            cancelHostAttempt(sl);
        }
        // The cooldown is reset so recovery is not held back by an earlier rejection.
        hostDecisionCooldown = 0;
        m_6710_(null);
        m_21563_().m_24960_(host, 45.0F, 45.0F);
        if (distSq > formerHostBondRange() * formerHostBondRange()) {
            m_21573_().m_5624_(host, 1.38D);
        } else {
            m_21573_().m_26573_();
            startPlayerBond(host);
        }
        return true;
    }

    private void cancelAbsorption() {
        bondTargetUuid = null;
        m_20088_().m_135381_(DATA_BOND_TARGET, 0);
        bondProgress = 0;
        f_19794_ = false;
        m_20242_(false);
        if (m_9236_() instanceof ServerLevel sl) {
            clearHostLinkTentacles(sl);
        }
    }

    private void updateMovementSupports(ServerLevel sl) {
        Vec3 vel = m_20184_();
        Vec3 horizontal = new Vec3(vel.f_82479_, 0.0D, vel.f_82481_);
        // Moving means more than 0.05 of horizontal speed (0.0025 squared) or f_19862_ being set.
        boolean moving = horizontal.m_82556_() > 0.0025D || f_19862_;
        // Heading falls back from velocity to look direction, then to +Z, so the side vector is
        // never zero.
        if (horizontal.m_82556_() < 1.0E-5D) {
            Vec3 look = m_20154_();
            horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        }
        if (horizontal.m_82556_() < 1.0E-5D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        horizontal = horizontal.m_82541_();
        Vec3 side = new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_);

        SymbioteVariant variant = getVariant();
        int legCount = variant.walkingLegCount();
        double scale = variant.walkingReachScale() * getGrowthScale();
        boolean hasEstablishedSupport = legCount == 0 || movementSupportIds[0] > 0;
        boolean stableGrounded = !moving && !f_19862_ && hasEstablishedSupport;
        // A full re-plant still happens on every tick divisible by 20 and whenever an arm had to
        // be dropped.
        if (stableGrounded && (f_19797_ % 20) != 0) {
            // A grounded symbiote should not recalculate every foot every tick.
            // Only drop arms that are missing or planted too far away.
            boolean repairedMissingArm = false;
            for (int i = 0; i < legCount; i++) {
                Entity entity = movementSupportIds[i] > 0 ? sl.m_6815_(movementSupportIds[i]) : null;
                Vec3 target = movementSupportTargets[i];
                // 16.0 is 4 squared, the same reach limit as maxReach below.
                if (target != null && target.m_82557_(m_20182_()) > 16.0D) {
                    if (entity instanceof TendrilFxEntity tendril) {
                        tendril.m_146870_();
                    }
                    movementSupportIds[i] = -1;
                    movementSupportTargets[i] = null;
                    repairedMissingArm = true;
                    continue;
                }
                if (entity instanceof TendrilFxEntity tendril
                        && !tendril.m_213877_()) {
                    tendril.setVisualVariantOrdinal(variant.ordinal());
                    tendril.setHoverBaseAngle(i);
                } else {
                    movementSupportIds[i] = -1;
                    movementSupportTargets[i] = null;
                    repairedMissingArm = true;
                }
            }
            if (!repairedMissingArm) {
                return;
            }
        }
        // Slots past the current leg count are freed on every full pass, so a variant with fewer
        // legs drops its extra arms.
        for (int i = legCount; i < movementSupportIds.length; i++) {
            Entity entity = movementSupportIds[i] > 0 ? sl.m_6815_(movementSupportIds[i]) : null;
            if (entity instanceof TendrilFxEntity tendril) {
                tendril.m_146870_();
            }
            movementSupportIds[i] = -1;
            movementSupportTargets[i] = null;
        }

        double forwardBase = moving ? 0.68D : 0.0D;
        forwardBase *= scale;
        // The step cycles 0, 1, 2 every 7 ticks. Legs with i % 3 equal to the step may re-plant,
        // so each leg gets a turn every 21 ticks.
        int step = (f_19797_ / 7) % 3;
        for (int i = 0; i < legCount; i++) {
            // Leg 0 sits a quarter turn from the heading and the rest are evenly spaced; with 6
            // legs they are 60 degrees apart.
            double angle = ((float) Math.PI * 2.0F * i / legCount) - Math.PI * 0.5D;
            Vec3 ring = horizontal.m_82490_(Math.cos(angle)).m_82549_(side.m_82490_(Math.sin(angle))).m_82541_();
            // Before scaling, the radius alternates 1.00, 1.08 and 1.16 by leg index.
            double radial = 1.08D + ((i % 3) - 1) * 0.08D;
            radial *= scale;
            Vec3 sample = m_20182_()
                    .m_82549_(ring.m_82490_(radial))
                    .m_82549_(horizontal.m_82490_(forwardBase))
                    .m_82520_(0.0D, 0.18D, 0.0D);
            TendrilFxEntity tendril = null;
            Entity oldEntity = movementSupportIds[i] > 0 ? sl.m_6815_(movementSupportIds[i]) : null;
            if (oldEntity instanceof TendrilFxEntity existing && !existing.m_213877_()) {
                tendril = existing;
            }

            boolean driving = (i % 3) == step;
            Vec3 oldTarget = tendril == null
                    ? null
                    : (movementSupportTargets[i] == null ? tendril.getTargetPos() : movementSupportTargets[i]);
            double maxReach = 4.0D;
            // A live arm with no recorded target counts as overstretched and is replaced.
            boolean overstretched = oldTarget == null || oldTarget.m_82557_(m_20182_()) > maxReach * maxReach;
            if (tendril != null && overstretched) {
                tendril.m_146870_();
                movementSupportIds[i] = -1;
                movementSupportTargets[i] = null;
                tendril = null;
                oldTarget = null;
            }

            if (tendril != null && !driving && !f_19862_ && !overstretched) {
                tendril.setVisualVariantOrdinal(getVariant().ordinal());
                tendril.setHoverBaseAngle(i);
                continue;
            }

            // The wider radius-2 search is tried only when no arm exists, so a planted arm is
            // never moved far in one step.
            Vec3 ground = findForwardGroundPoint(sample, 1);
            if (ground == null && tendril == null) {
                ground = findForwardGroundPoint(sample, 2);
            }
            if (ground == null) {
                if (tendril != null) {
                    tendril.setVisualVariantOrdinal(getVariant().ordinal());
                    tendril.setHoverBaseAngle(i);
                }
                continue;
            }

            if (tendril == null) {
                tendril = TendrilFxEntity.spawnArm(
                        sl, this, ground, 536870911, variant.parentStrain(), 4, 6,
                        (float) (variant.walkingLegGirth() * Math.sqrt(getGrowthScale())));
                if (tendril.m_213877_() || tendril.m_19879_() <= 0) {
                    movementSupportIds[i] = -1;
                    movementSupportTargets[i] = null;
                    continue;
                }
                tendril.setVisualVariantOrdinal(getVariant().ordinal());
                tendril.setHoverBaseAngle(i);
                tendril.setArc(0.24F, m_217043_().m_188501_() * ((float) Math.PI * 2.0F));
                movementSupportIds[i] = tendril.m_19879_();
                movementSupportTargets[i] = ground;
            } else {
                double ownTargetMovement = oldTarget.m_82557_(ground);
                // 6.25 is 2.5 squared, so a target more than 2.5 blocks away moves off-stride.
                boolean mustRelocate = ownTargetMovement > 6.25D;
                // A planted foot only moves on its stride, when the new point is far off,
                // or while the symbiote stands still.
                double relocationThreshold = moving ? 0.42D : 0.18D;
                if (ownTargetMovement > relocationThreshold && (driving || mustRelocate || !moving)) {
                    tendril.setTransitionFrom(oldTarget, tendril.f_19797_);
                    tendril.setTargetPos(ground);
                    tendril.setReachTicksOverride(6);
                    movementSupportTargets[i] = ground;
                }
                tendril.setVisualVariantOrdinal(getVariant().ordinal());
                tendril.setHoverBaseAngle(i);
            }
        }

        // Moving is nudged toward the mean of the planted feet at 0.022 per update, but only when
        // that mean is more than 0.2 away (0.04 squared). While f_19862_ is set, 0.04 is added on
        // Y.
        if (moving && hostAttemptUuid == null) {
            Vec3 planted = Vec3.f_82478_;
            int count = 0;
            for (int i = 0; i < legCount; i++) {
                Vec3 target = movementSupportTargets[i];
                if (target != null) {
                    planted = planted.m_82549_(target);
                    count++;
                }
            }
            if (count > 0) {
                planted = planted.m_82490_(1.0D / count);
                Vec3 assist = planted.m_82546_(m_20182_());
                assist = new Vec3(assist.f_82479_, 0.0D, assist.f_82481_);
                if (assist.m_82556_() > 0.04D) {
                    Vec3 cur = m_20184_();
                    Vec3 forwardBoost = assist.m_82541_().m_82490_(0.022D);
                    m_20256_(cur.m_82520_(forwardBoost.f_82479_, f_19862_ ? 0.04D : 0.0D, forwardBoost.f_82481_));
                }
            }
        }
    }

    /**
     * Scans (2 * radius + 1) squared columns around the sample, each from dy = 2 down to -3: 54
     * probes at radius 1 and 150 at radius 2. Returns null when no column has a usable top.
     */
    @Nullable
    private Vec3 findForwardGroundPoint(Vec3 sample, int radius) {
        BlockPos center = BlockPos.m_274446_(sample);
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = 2; dy >= -3; dy--) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    BlockState state = m_9236_().m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    VoxelShape shape = state.m_60812_(m_9236_(), pos);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    // Tops more than 1.25 above m_20186_() are skipped and the scan keeps going
                    // down the column, so a low floor under an overhang can still be picked.
                    double topY = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                    if (topY > m_20186_() + 1.25D) {
                        continue;
                    }
                    Vec3 candidate = new Vec3(pos.m_123341_() + 0.5D, topY + 0.0125D, pos.m_123343_() + 0.5D);
                    // Only tops above m_20186_() + 0.75 * m_20206_() are penalised. The penalty
                    // grows with the square of that excess times 2.5, so a top 0.4 too high adds
                    // 0.4.
                    double drop = Math.max(0.0D, candidate.f_82480_ - (m_20186_() + m_20206_() * 0.75D));
                    double score = candidate.m_82557_(sample) + drop * drop * 2.5D;
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                    // The first usable top ends this column, so blocks below it are never scored.
                    break;
                }
            }
        }
        return best;
    }

}
