package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.AllBlackEvents;
import com.obdenix.symbiotesunleashed.BiohazardWaterInfection;
import com.obdenix.symbiotesunleashed.PlayerDataPackage;
import com.obdenix.symbiotesunleashed.SymbioteAffinityEvents;
import com.obdenix.symbiotesunleashed.compat.SporeCompatibility;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.item.EmptySymbioteVialItem;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.item.SymbioteVialItem;
import com.obdenix.symbiotesunleashed.symbiote.LostSymbioteRecovery;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Wild symbiote mob. On the server its tick is a priority chain: the first branch that claims the
 * tick returns, so moving a branch changes which state wins.
 */
public final class SymbioteMassEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> DATA_BOND_TARGET = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);

    @Nullable
    private UUID bondTargetUuid;
    private int bondProgress;
    private int sonicDisruptionTicks;
    private int attackCooldown;
    private int supportCooldown;
    private int interactionCooldown;
    /**
     * Start true so the first ticks, before the proximity refresh, behave as if a player is near.
     */
    private boolean perfPlayerWithin48 = true;
    private boolean perfPlayerWithin128 = true;
    private int perfNoNearbyPlayerTicks;
    @Nullable
    private UUID hostUuid;
    @Nullable
    private UUID hostAttemptUuid;
    private int hostDecisionCooldown;

    @Nullable
    private UUID negativeHealingPlayerUuid;
    private int negativePlayerScanCooldown;

    @Nullable
    private UUID negativeVictimUuid;

    private boolean formerPlayerDrop;

    @Nullable
    private UUID formerHostPlayerUuid;
    private boolean bondContestLocked;

    @Nullable
    private UUID genericConsumeVictimUuid;

    private boolean allBlackFollower;
    @Nullable
    private UUID allBlackOwnerUuid;

    private boolean separationAssist;
    @Nullable
    private UUID separationOwnerUuid;
    @Nullable
    private UUID fragmentTransferTargetUuid;
    private long fragmentRecoveryUntil;
    private int formerPlayerDropNoDespawnTicks;

    @Nullable
    private UUID refusedHostPlayerUuid;
    private int refusedHostNoDespawnTicks;

    private long removalWeakUntil;
    @Nullable
    private BlockPos glassContainmentOrigin;

    // Keeps a point inside the 2x3x2 containment cell, with a small inset from its walls.
    public Vec3 clampGlassContainmentPoint(Vec3 point) {
        BlockPos origin = getGlassContainmentOrigin();
        if (origin != null && point != null) {
            // Worked example: with origin x = 10, x is held within 10.065..11.935. Y spans 2.935
            // above the origin for the three-block height.
            double minX = origin.m_123341_() + 0.065;
            double maxX = origin.m_123341_() + 1.935;
            double minY = origin.m_123342_() + 0.065;
            double maxY = origin.m_123342_() + 2.935;
            double minZ = origin.m_123343_() + 0.065;
            double maxZ = origin.m_123343_() + 1.935;
            return new Vec3(Mth.m_14008_(point.f_82479_, minX, maxX), Mth.m_14008_(point.f_82480_, minY, maxY),
                    Mth.m_14008_(point.f_82481_, minZ, maxZ));
        }
        // With no containment origin or a null point, the point comes back unchanged.
        return point;
    }

    public boolean isAllBlackFollower() {
        return allBlackFollower;
    }

    public boolean isAllBlackFollowerOf(ServerPlayer player) {
        // False for a null player, when not a follower, or when no owner is recorded.
        return player != null && allBlackFollower && allBlackOwnerUuid != null && allBlackOwnerUuid.equals(player.m_20148_());
    }

    @Nullable
    public UUID getAllBlackOwnerUuid() {
        return allBlackOwnerUuid;
    }

    public boolean isVaelServant() {
        // Servant ownership lives in the entity's persistent data under this key, so it is kept
        // with the entity's saved data.
        return getPersistentData().m_128403_("SU_VaelServantOwner");
    }

    public boolean isVaelServantOf(ServerPlayer player) {
        return player != null && isVaelServant() && player.m_20148_().equals(getPersistentData().m_128342_("SU_VaelServantOwner"));
    }
    public boolean isVaelServantAbsorbing() {
        return getPersistentData().m_128403_("SU_VaelServantAbsorbOwner");
    }

    public boolean isVaelServantAbsorbingFor(ServerPlayer player) {
        return player != null && isVaelServantAbsorbing()
                && player.m_20148_().equals(getPersistentData().m_128342_("SU_VaelServantAbsorbOwner"));
    }

    /**
     * Does nothing unless the owner is set, the variant is the owner's servant variant and capture
     * is allowed. Clears bond, host and victim state so no later tick branch resumes them.
     */
    public void beginVaelServantAbsorption(ServerPlayer owner) {
        if (owner == null || !PlayerDataPackage.isServantVariantForOwner(owner, getVariant()) || !canBeCaptured()) return;
        getPersistentData().m_128362_("SU_VaelServantAbsorbOwner", owner.m_20148_());
        getPersistentData().m_128405_("SU_VaelServantAbsorbTicks", 0);
        bondTargetUuid = null;
        f_19804_.m_135381_(DATA_BOND_TARGET, 0);
        bondProgress = 0;
        hostAttemptUuid = null;
        hostUuid = null;
        negativeVictimUuid = null;
        genericConsumeVictimUuid = null;
        setBondContestLocked(false);
        setConsumptionProgress(0.0F);
        m_6710_(null);
        m_21573_().m_26573_();
    }
    /**
     * Only the current servant of this owner, not already absorbing, can be recalled. The owner
     * key is dropped before absorption starts.
     */
    public boolean beginVaelServantRecall(ServerPlayer owner) {
        if (owner == null || !PlayerDataPackage.isServantVariantForOwner(owner, getVariant()) || !isVaelServantOf(owner) || isVaelServantAbsorbing()) return false;
        getPersistentData().m_128473_("SU_VaelServantOwner");
        getPersistentData().m_128362_("SU_VaelServantAbsorbOwner", owner.m_20148_());
        getPersistentData().m_128405_("SU_VaelServantAbsorbTicks", 0);
        bondTargetUuid = null;
        f_19804_.m_135381_(DATA_BOND_TARGET, 0);
        bondProgress = 0;
        hostAttemptUuid = null;
        hostUuid = null;
        negativeVictimUuid = null;
        genericConsumeVictimUuid = null;
        setBondContestLocked(false);
        setConsumptionProgress(0.0F);
        m_6710_(null);
        m_21573_().m_26573_();
        return true;
    }

    public void makeVaelServant(ServerPlayer owner) {
        if (owner == null) return;
        if (!PlayerDataPackage.isServantVariantForOwner(owner, getVariant())) return;
        getPersistentData().m_128362_("SU_VaelServantOwner", owner.m_20148_());
        // Absorption is checked before servant status in the tick, so leftover absorb keys would
        // override servant behaviour.
        clearVaelServantAbsorption();
        bondTargetUuid = null;
        f_19804_.m_135381_(DATA_BOND_TARGET, 0);
        bondProgress = 0;
        hostAttemptUuid = null;
        hostUuid = null;
        negativeVictimUuid = null;
        genericConsumeVictimUuid = null;
        setBondContestLocked(false);
        setConsumptionProgress(0.0F);
        setVoidCorruptionProgress(0.0F);
        m_6710_(null);
        m_21573_().m_26573_();
        // A new servant starts at full health.
        m_21153_(m_21233_());
    }

    private void clearVaelServantAbsorption() {
        getPersistentData().m_128473_("SU_VaelServantAbsorbOwner");
        getPersistentData().m_128473_("SU_VaelServantAbsorbTicks");
    }


    public void makeAllBlackFollower(ServerPlayer owner) {
        bindAllBlackFollower(owner, false);
    }

    public void makeAllBlackFollowerPreserveVariant(ServerPlayer owner) {
        bindAllBlackFollower(owner, true);
    }

    private void bindAllBlackFollower(ServerPlayer owner, boolean preserveVariant) {
        if (owner == null) return;
        // Captured before the resets so the preserving path can re-apply the same variant.
        SymbioteVariant before = getVariant();
        allBlackFollower = true;
        allBlackOwnerUuid = owner.m_20148_();
        bondTargetUuid = null;
        bondProgress = 0;
        hostAttemptUuid = null;
        hostUuid = null;
        setBondContestLocked(false);
        setConsumptionProgress(0.0F);
        setVoidCorruptionProgress(0.0F);
        if (!preserveVariant) setVariant(SymbioteVariant.ROYAL);
        else setVariant(before);
        m_6710_(null);
        m_21573_().m_26573_();
        m_21153_(m_21233_());
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Vial items pass so the item's own use handles the mass.
        if (player.m_21120_(hand).m_41720_() instanceof EmptySymbioteVialItem
                || player.m_21120_(hand).m_41720_() instanceof SymbioteVialItem
                || player.m_21120_(hand).m_41720_() instanceof ExpansionContent.ReinforcedEmptyVialItem
                || player.m_21120_(hand).m_41720_() instanceof ExpansionContent.ReinforcedSymbioteVialItem) {
            return InteractionResult.PASS;
        }
        // The client reports success at once; all bonding logic runs on the server.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.CONSUME;
        // Busy states consume the click silently. Refusal checks below run in order, and the first
        // match picks the message shown.
        if (getVaelDecay() > 0.0F || isAbsorbing() || isHosting() || hostAttemptUuid != null) return InteractionResult.CONSUME;
        if (isGlassContained()) {
            serverPlayer.m_5661_(Component.m_237113_("The symbiote is sealed inside the Glass Containment Center."), true);
            return InteractionResult.CONSUME;
        }
        if (isRemovalWeakened()) {
            // Whole seconds rounded down, at least 1: 39 ticks shows 1s, 60 ticks shows 3s.
            long seconds = Math.max(1L, removalWeakTicksRemaining() / 20L);
            serverPlayer.m_5661_(Component.m_237113_("The symbiote is too weak to bond (" + seconds + "s)."), true);
            return InteractionResult.CONSUME;
        }
        if (allBlackFollower) {
            serverPlayer.m_5661_(Component.m_237113_("This void-bound symbiote refuses every host. It belongs to All Black."), true);
            return InteractionResult.CONSUME;
        }
        if (isVaelServant()) {
            serverPlayer.m_5661_(Component.m_237113_("This Vael serves Quillmarrow and refuses another host."), true);
            return InteractionResult.CONSUME;
        }
        if (refusedHostPlayerUuid != null && refusedHostPlayerUuid.equals(serverPlayer.m_20148_())) {
            serverPlayer.m_5661_(Component.m_237113_("The symbiote remembers the gunfire and refuses you as a host."), true);
            return InteractionResult.CONSUME;
        }
        // A dropped former-host mass only accepts that former host.
        if (formerPlayerDrop && formerHostPlayerUuid != null && !formerHostPlayerUuid.equals(serverPlayer.m_20148_())) {
            serverPlayer.m_5661_(Component.m_237113_("The symbiote refuses another host."), true);
            return InteractionResult.CONSUME;
        }
        if (AllBlackEvents.isAllBlack(serverPlayer) && getVariant() != SymbioteVariant.ALL_BLACK) {
            serverPlayer.m_5661_(Component.m_237113_("We cannot control our king"), true);
            return InteractionResult.CONSUME;
        }
        SymbioteProfile targetProfile = SymbioteTracker.get(serverPlayer.m_284548_()).getOrLoad(serverPlayer);
        // Already-bonded players go to the bond contest. A former-host drop skips it, since only
        // its former host gets this far.
        if (targetProfile.stage.isBonded() && !formerPlayerDrop) {
            if (SymbioteVariant.forPlayer(serverPlayer) == SymbioteVariant.VAELTHORN) {
                serverPlayer.m_5661_(Component.m_237113_("Vael refuses to consume another symbiote."), true);
                return InteractionResult.CONSUME;
            }
            SymbioteBondContest.interact(serverPlayer, this);
            return InteractionResult.CONSUME;
        }
        startPlayerBond(serverPlayer);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        if (formerPlayerDrop && formerPlayerDropNoDespawnTicks > 0) formerPlayerDropNoDespawnTicks--;
        if (refusedHostNoDespawnTicks > 0) refusedHostNoDespawnTicks--;
        // Once a second, refreshes the recovery marker for the former host while that player is
        // online.
        if (formerPlayerDrop && formerHostPlayerUuid != null && f_19797_ % 20 == 0
                && m_9236_() instanceof ServerLevel markerLevel) {
            ServerPlayer owner = markerLevel.m_7654_().m_6846_()
                    .m_11259_(formerHostPlayerUuid);
            if (owner != null) LostSymbioteRecovery.updateMarker(owner, this);
        }
        if (m_9236_() instanceof ServerLevel serverLevel) {
            // Guarding the former host's corpse pre-empts every other behaviour.
            if (tryGuardFormerHostCorpse(serverLevel)) return;
            // Affinity variants drop targets they are fond of.
            if (SymbioteAffinityEvents.isAffinityVariant(getVariant())
                    && m_5448_() != null && SymbioteAffinityEvents.isFondTarget(getVariant(), m_5448_())) {
                m_6710_(null);
                m_21573_().m_26573_();
            }

            // Staggered by entity id so masses don't all rescan on the same tick; id 7 refreshes
            // when the tick count mod 20 is 13.
            if (Math.floorMod((this.f_19797_ + m_19879_()), 20) == 0) refreshPerformanceProximity(serverLevel);
            // Natural wild spawns vanish in the overworld outside daytime unless contained,
            // hosting or Praetyr.
            if (getPersistentData().m_128471_("SU_NaturalWildSpawn") && !isGlassContained()
                    && serverLevel.m_46472_().equals(Level.f_46428_)
                    && !serverLevel.m_46461_() && getVariant() != SymbioteVariant.PRAETYR && !isHosting()) {
                m_146870_();
                return;
            }
            // Ends the assist once the owner's profile no longer names this mass. Checked once a
            // second, and only while the owner is online.
            if (separationAssist && separationOwnerUuid != null && f_19797_ % 20 == 0) {
                ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(separationOwnerUuid);
                if (owner != null) {
                    SymbioteProfile profile = SymbioteTracker.get(serverLevel).peek(separationOwnerUuid);
                    if (profile != null
                            && (profile.separationMassUuid == null
                            || !m_20148_().equals(profile.separationMassUuid))) {
                        finishSeparationAssist(owner);
                        return;
                    }
                }
            }
            // An active fragment transfer takes precedence over loose fragment recovery.
            if (separationAssist && !isHosting() && fragmentTransferTargetUuid != null) {
                tickLivingFragmentTransfer(serverLevel);
                return;
            }
            if (separationAssist && !isHosting() && fragmentRecoveryUntil > 0L) {
                tickLooseFragmentRecovery(serverLevel);
                return;
            }
            if (glassContainmentOrigin != null && tickGlassContainment(serverLevel)) return;
            // Restores gravity and collision whenever the mass is neither absorbing nor hosting.
            if (!isAbsorbing() && !isHosting()) {
                if (m_20068_()) m_20242_(false);
                if (f_19794_) f_19794_ = false;
            }
            if (isRemovalWeakened()) {
                AttributeInstance speed = m_21051_(Attributes.f_22279_);
                // Speed is forced to 0.01 only when above 0.011, so the value isn't rewritten
                // every tick.
                if (speed != null && speed.m_22115_() > 0.011D) speed.m_22100_(0.01D);
                m_6710_(null); bondTargetUuid = null; f_19804_.m_135381_(DATA_BOND_TARGET, 0); bondProgress = 0;
                if (hostAttemptUuid != null) cancelHostAttempt(serverLevel);
                m_21573_().m_26573_();
                if (f_19797_ % 10 == 0) clearMovementSupports(serverLevel);
                Vec3 pushback = m_20184_();
                // Horizontal velocity is damped to 8% each tick; vertical motion is kept.
                m_20334_(pushback.f_82479_ * 0.08D, pushback.f_82480_, pushback.f_82481_ * 0.08D);
                return;
            }
            // First tick after weakness ends: zeroing the deadline makes the attribute restore run
            // once.
            if (removalWeakUntil > 0L) {
                removalWeakUntil = 0L;
                applyGrowthAttributes();
            }
            // Staggered once a second; All Black is exempt from fire fear.
            if (getVariant() != SymbioteVariant.ALL_BLACK
                    && Math.floorMod((this.f_19797_ + m_19879_()), 20) == 0) tickUniversalFireFear(serverLevel);
            if (sonicDisruptionTicks > 0) {
                sonicDisruptionTicks--;
                m_21573_().m_26573_();
                m_6710_(null);
                if (sonicDisruptionTicks % 10 == 0) clearMovementSupports(serverLevel);
                // When disruption ends, at least 20 ticks pass before a host decision.
                if (sonicDisruptionTicks == 0) hostDecisionCooldown = Math.max(hostDecisionCooldown, 20);
                return;
            }
            if (isAbsorbing()) { tickAbsorption(serverLevel); return; }
            if (tickVaelServantAbsorption(serverLevel)) {
                // Post-decrement refresh: after a reset to 3 the check fails at 3, 2 and 1 and
                // passes at 0, so supports update every 4th tick.
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            if (isVaelServant()) {
                tickVaelServant(serverLevel);
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            if (tickNanoSuitRejectionAggro(serverLevel)) {
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            // Rival bond seeking needs a player within 128 blocks; attraction below needs one
            // within 48.
            if (perfPlayerWithin128 && tickRivalBondSeeking(serverLevel)) {
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            if (perfPlayerWithin48 && tickHighCompatibilityPlayerAttraction(serverLevel)) {
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            // Spore behaviour runs only with no target and no pending host attempt.
            if (m_5448_() == null && hostAttemptUuid == null
                    && SporeCompatibility.tickWildMass(this, serverLevel)) {
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }

            // Wild behaviour does not return; the branches below still run this tick.
            if (perfPlayerWithin48) WildSymbioteBehavior.tick(this, serverLevel);
            if (allBlackFollower) { tickAllBlackFollower(serverLevel); if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); } return; }
            // Water infection is touched every 5 ticks while the Biohazard mass is in water.
            if (getVariant() == SymbioteVariant.BIOHAZARD && f_19797_ % 5 == 0 && m_20072_()) BiohazardWaterInfection.touch(serverLevel, m_20183_());
            if (genericConsumeVictimUuid != null) { tickGenericConsumption(serverLevel); return; }
            if (bondContestLocked) {
                m_21573_().m_26573_();
                m_6710_(null);
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }
            if (tryAutoRecoverFormerHost(serverLevel)) {
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
                return;
            }

            // These cooldowns only count down when no earlier branch returned, so any of those
            // states pauses them.
            if (attackCooldown > 0) attackCooldown--;
            if (hostDecisionCooldown > 0) hostDecisionCooldown--;
            // Hosting, exorcism and host attempt are exclusive, in this priority order.
            if (isHosting()) { tickHosting(serverLevel); return; }
            if (negativeVictimUuid != null) { tickNegativeExorcism(serverLevel); return; }
            if (hostAttemptUuid != null) { tickHostAttempt(serverLevel); return; }
            if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
                ensureNegativeVillageAnchor(serverLevel);
                enforceNegativeVillageBoundary(serverLevel);
                if (negativeHealingPlayerUuid != null) {
                    tickNegativePlayerHeal(serverLevel);
                    return;
                }
                // Reset to 10 and checked before decrementing, so scans run every 11th tick; a
                // cooldown of 0 scans at once.
                if (negativePlayerScanCooldown-- <= 0) {
                    negativePlayerScanCooldown = 10;
                    tickNegativePlayerInteractions(serverLevel);
                    // A scan that started a heal ends this tick so the heal branch takes over next
                    // tick.
                    if (negativeHealingPlayerUuid != null) return;
                }
            }

            LivingEntity scanTarget = m_5448_();
            boolean targetingHost = scanTarget != null && canHostTarget(scanTarget);
            // Against a wall with no host target, it climbs: fall distance resets and upward speed
            // is at least 0.2.
            if (f_19862_ && !targetingHost) {
                f_19789_ = 0.0F;
                Vec3 motion = m_20184_();
                if (motion.f_82480_ < 0.20D) m_20334_(motion.f_82479_, 0.20D, motion.f_82481_);
            } else if (targetingHost && !m_20072_()) {
                Vec3 motion = m_20184_();
                if (motion.f_82480_ > 0.0D) m_20334_(motion.f_82479_, 0.0D, motion.f_82481_);
            }
            // Link tentacles are cleared only when no bond, host attempt or victim link remains.
            if (hostAttemptUuid == null && bondTargetUuid == null && negativeVictimUuid == null) {
                clearHostLinkTentacles(serverLevel);
            }

            // Movement supports refresh only while a player is within 48 blocks.
            if (perfPlayerWithin48) {
                perfNoNearbyPlayerTicks = 0;
                if (supportCooldown-- <= 0) { supportCooldown = 3; updateMovementSupports(serverLevel); }
            } else {
                perfNoNearbyPlayerTicks++;
                // Equality fires the clear once, after 100 ticks (5 s) with no player within 48
                // blocks, not on every later tick.
                if (perfNoNearbyPlayerTicks == 100) clearMovementSupports(serverLevel);
                // Keeps at least 10 ticks of delay so supports don't rebuild the moment a player
                // comes back.
                supportCooldown = Math.max(supportCooldown, 10);
            }
            LivingEntity hostTarget = m_5448_();
            // Re-applies the no-rise rule after movement supports have updated this tick.
            if (hostTarget != null && canHostTarget(hostTarget) && !m_20072_()) {
                Vec3 motion = m_20184_();
                if (motion.f_82480_ > 0.0D) m_20334_(motion.f_82479_, 0.0D, motion.f_82481_);
            }

            if (perfPlayerWithin48 && interactionCooldown-- <= 0 && m_5448_() == null) {
                // Random wait of 90 to 219 ticks between world interactions.
                interactionCooldown = 90 + m_217043_().m_188503_(130);
                tryWorldInteraction(serverLevel);
            } else if (!perfPlayerWithin48 && interactionCooldown < 40) {
                interactionCooldown = 40;
            }
        }
    }

}
