package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class SymbioteMassEntity extends PathfinderMob {
    /**
     * This synced flag is also written to save data as AgentGolemArmorActive.
     */
    private static final EntityDataAccessor<Boolean> DATA_AGENT_GOLEM_ARMOR =
            SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135035_);

    private CompoundTag hybridGenome = new CompoundTag();
    @Nullable private UUID bondTargetUuid;
    @Nullable private UUID rivalPlayerUuid;
    /**
     * A blank id is not written to the tag.
     */
    private String rivalResidentVariantId = "";
    private int rivalCompatibility;
    private int rivalObserveTicks;
    private long rivalSetbackUntil;
    private long rivalMemoryUntil;
    private int bondProgress;
    @Nullable private UUID hostUuid;
    private int hostTicks;
    private long guardianVillagerArmorUntil;
    @Nullable private UUID hostAttemptUuid;
    private int hostAttemptTicks;
    private int hostAttemptDurationTicks;
    private boolean forcedHostAttempt;
    private int hostDecisionCooldown;
    @Nullable private BlockPos negativeVillageAnchor;
    @Nullable private UUID negativeRejectedHostUuid;
    private long negativeRejectedUntil;
    private boolean negativeHostWillReject;
    @Nullable private UUID negativeVictimUuid;
    private boolean formerPlayerDrop;
    @Nullable private UUID formerHostPlayerUuid;
    private CompoundTag formerHostProfile = new CompoundTag();
    /**
     * Only stacks that pass the save loop's emptiness check are written.
     */
    private final List<ItemStack> formerHostItems = new ArrayList<>();
    private CompoundTag formerHostExternalInventory = new CompoundTag();
    @Nullable private UUID formerHostCorpseUuid;
    private boolean allBlackFollower;
    @Nullable private UUID allBlackOwnerUuid;
    private boolean separationAssist;
    @Nullable private UUID separationOwnerUuid;
    private boolean previouslyBonded;
    @Nullable private UUID bondedOwnerUuid;
    private CompoundTag bondedProfileSnapshot = new CompoundTag();
    private CompoundTag bondedMindSnapshot = new CompoundTag();
    private long separationReturnTime;
    @Nullable private UUID fragmentTransferTargetUuid;
    private int fragmentTransferTicks;
    private long fragmentRecoveryUntil;
    private int fragmentDogMode;
    private int parrotArmorStage;
    private int fragmentDogArmorStage;
    private int formerPlayerDropNoDespawnTicks;
    @Nullable private UUID refusedHostPlayerUuid;
    private int refusedHostNoDespawnTicks;
    private long removalWeakUntil;
    @Nullable private BlockPos glassContainmentOrigin;

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Variant", getVariant().id());
        if (hybridGenome != null && !hybridGenome.m_128456_()) tag.m_128365_("HybridGenome", hybridGenome.m_6426_());
        tag.m_128362_("SymbioteIdentity", getSymbioteIdentity());
        if (bondTargetUuid != null) tag.m_128362_("BondTarget", bondTargetUuid);
        tag.m_128405_("BondProgress", bondProgress);
        if (rivalPlayerUuid != null) tag.m_128362_("RivalPlayer", rivalPlayerUuid);
        if (rivalResidentVariantId != null && !rivalResidentVariantId.isBlank()) tag.m_128359_("RivalResidentVariant", rivalResidentVariantId);
        // Compatibility is clamped to 0–100 before writing, so an out-of-range field is saved in
        // range: 130 is written as 100 and -5 as 0.
        tag.m_128405_("RivalCompatibility", Mth.m_14045_(rivalCompatibility, 0, 100));
        tag.m_128405_("RivalObserveTicks", Math.max(0, rivalObserveTicks));
        if (rivalSetbackUntil > 0L) tag.m_128356_("RivalSetbackUntil", rivalSetbackUntil);
        if (rivalMemoryUntil > 0L) tag.m_128356_("RivalMemoryUntil", rivalMemoryUntil);
        if (hostAttemptUuid != null) tag.m_128362_("HostAttempt", hostAttemptUuid);
        tag.m_128405_("HostAttemptTicks", Math.max(0, hostAttemptTicks));
        tag.m_128405_("HostAttemptDuration", Math.max(0, hostAttemptDurationTicks));
        tag.m_128379_("ForcedHostAttempt", forcedHostAttempt);
        if (hostUuid != null) tag.m_128362_("Host", hostUuid);
        tag.m_128405_("HostTicks", hostTicks);
        // The armor expiry is only written while it is still later than m_46467_() of the level. A
        // value at or before that time is dropped instead of saved.
        if (guardianVillagerArmorUntil > m_9236_().m_46467_()) tag.m_128356_("GuardianVillagerArmorUntil", guardianVillagerArmorUntil);
        tag.m_128379_("AgentGolemArmorActive", f_19804_.m_135370_(DATA_AGENT_GOLEM_ARMOR));
        if (negativeVillageAnchor != null) tag.m_128356_("NegativeVillageAnchor", negativeVillageAnchor.m_121878_());
        if (negativeRejectedHostUuid != null) tag.m_128362_("NegativeRejectedHost", negativeRejectedHostUuid);
        // Unlike the other time stamps, this one is written even when it is zero.
        tag.m_128356_("NegativeRejectedUntil", negativeRejectedUntil);
        tag.m_128379_("NegativeHostWillReject", negativeHostWillReject);
        tag.m_128379_("PreviouslyBonded", previouslyBonded);
        tag.m_128350_("GeneticVisualScale", getGeneticVisualScale());
        if (bondedOwnerUuid != null) tag.m_128362_("BondedOwner", bondedOwnerUuid);
        if (bondedProfileSnapshot != null && !bondedProfileSnapshot.m_128456_()) {
            tag.m_128365_("BondedProfile", bondedProfileSnapshot.m_6426_());
        }
        if (bondedMindSnapshot != null && !bondedMindSnapshot.m_128456_()) {
            tag.m_128365_("BondedMind", bondedMindSnapshot.m_6426_());
        }
        tag.m_128379_("SeparationAssist", separationAssist);
        if (separationOwnerUuid != null) tag.m_128362_("SeparationOwner", separationOwnerUuid);
        if (separationReturnTime > 0L) tag.m_128356_("SeparationReturnTime", separationReturnTime);
        if (fragmentTransferTargetUuid != null) tag.m_128362_("FragmentTransferTarget", fragmentTransferTargetUuid);
        if (fragmentTransferTicks > 0) tag.m_128405_("FragmentTransferTicks", fragmentTransferTicks);
        if (fragmentRecoveryUntil > 0L) tag.m_128356_("FragmentRecoveryUntil", fragmentRecoveryUntil);
        // Dog mode is saved as 0 or 1 only; any other value is clamped to the nearer end.
        tag.m_128405_("FragmentDogMode", Mth.m_14045_(fragmentDogMode, 0, 1));
        tag.m_128405_("ParrotArmorStage", Mth.m_14045_(parrotArmorStage, 0, 100));
        tag.m_128405_("FragmentDogArmorStage", Mth.m_14045_(fragmentDogArmorStage, 0, 100));
        tag.m_128379_("FormerPlayerDrop", formerPlayerDrop);
        if (formerHostCorpseUuid != null) tag.m_128362_("FormerHostCorpse", formerHostCorpseUuid);
        else tag.m_128473_("FormerHostCorpse");
        tag.m_128405_("FormerPlayerDropNoDespawnTicks", Math.max(0, formerPlayerDropNoDespawnTicks));
        if (formerHostPlayerUuid != null) tag.m_128362_("FormerHostPlayer", formerHostPlayerUuid);
        if (refusedHostPlayerUuid != null) tag.m_128362_("RefusedHostPlayer", refusedHostPlayerUuid);
        tag.m_128405_("RefusedHostNoDespawnTicks", Math.max(0, refusedHostNoDespawnTicks));
        if (isRemovalWeakened()) tag.m_128356_("RemovalWeakUntil", removalWeakUntil);
        if (glassContainmentOrigin != null) tag.m_128356_("GlassContainmentOrigin", glassContainmentOrigin.m_121878_());
        tag.m_128379_("AllBlackFollower", allBlackFollower);
        if (allBlackOwnerUuid != null) tag.m_128362_("AllBlackOwner", allBlackOwnerUuid);
        if (formerHostProfile != null && !formerHostProfile.m_128456_()) tag.m_128365_("FormerHostProfile", formerHostProfile.m_6426_());
        // Stacks that pass the m_41619_() check are skipped. FormerHostItems is written on every
        // save, as an empty list when no stack remains.
        ListTag storedItems = new ListTag();
        for (ItemStack stack : formerHostItems) {
            if (stack.m_41619_()) continue;
            CompoundTag itemTag = new CompoundTag();
            stack.m_41739_(itemTag);
            storedItems.add(itemTag);
        }
        tag.m_128365_("FormerHostItems", storedItems);
        if (formerHostExternalInventory != null && !formerHostExternalInventory.m_128456_()) tag.m_128365_("FormerHostExternalInventory", formerHostExternalInventory.m_6426_());
        tag.m_128405_("ConsumedSymbiotes", getConsumedSymbiotes());
    }
    private static final class PhenotypeTargetGoal extends Goal {
        private final SymbioteMassEntity mob;
        private LivingEntity candidate;
        private int cooldown;

        private PhenotypeTargetGoal(SymbioteMassEntity mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            // No target is picked while any of these states holds. The return comes before the
            // cooldown decrement, so the cooldown stays frozen until the states clear.
            if (mob.isGlassContained() || mob.isRemovalWeakened() || mob.isAbsorbing() || mob.isHosting() || mob.isVaelServant() || mob.isVaelServantAbsorbing()
                    || mob.hostAttemptUuid != null || mob.negativeVictimUuid != null || mob.isHostBondingOrApproach()) return false;
            // The cooldown is tested, then decremented. After a scan the next one waits 8 plus
            // m_188503_(8) further calls.
            if (cooldown-- > 0) return false;
            cooldown = 8 + mob.m_217043_().m_188503_(8);
            if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
            // The search radius is never below 12, even when the attribute value is smaller.
            candidate = mob.findPhenotypeTarget(level, mob, Math.max(12.0D, mob.m_21133_(Attributes.f_22277_)), false);
            return candidate != null;
        }

        @Override
        public void m_8056_() {
            if (candidate != null) mob.m_6710_(candidate);
        }

        @Override
        public boolean m_8045_() {
            // Always false, so this goal never keeps itself going once started.
            return false;
        }
    }

    private static final class FleeSymbioteThreatGoal extends Goal {
        private final SymbioteMassEntity mob;
        private LivingEntity threat;
        private int rescan;

        private FleeSymbioteThreatGoal(SymbioteMassEntity mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (mob.isGlassContained() || mob.isRemovalWeakened() || mob.isHosting() || mob.isAbsorbing() || mob.isVaelServant() || mob.isVaelServantAbsorbing()
                    || mob.hostAttemptUuid != null || mob.negativeVictimUuid != null) return false;
            if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
            // Keep the current threat between rescans while it stays valid and close.
            if (rescan-- > 0 && threat != null && threat.m_6084_() && isValidThreat(threat)
                    && mob.m_20280_(threat) < 14.0D * 14.0D) return true;
            // This is reached when the cached threat is gone, invalid, too far, or the rescan
            // count has run out. It starts a full scan and resets the count.
            rescan = 8;
            List<LivingEntity> nearby = new ArrayList<>();
            nearby.addAll(level.m_6443_(SymbioteMassEntity.class, mob.m_20191_().m_82400_(14.0D),
                    other -> other != mob && other.m_6084_() && mob.shouldFleeFrom(other)));
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_20280_(mob) <= 14.0D * 14.0D && mob.shouldFleeFromApexPlayer(player)) {
                    nearby.add(player);
                }
            }
            // The nearest candidate wins, whether it is another mass or a player; distances are
            // compared squared.
            threat = nearby.stream()
                    .min(Comparator.comparingDouble(mob::m_20280_))
                    .orElse(null);
            return threat != null;
        }

        private boolean isValidThreat(LivingEntity candidate) {
            if (candidate instanceof SymbioteMassEntity mass) {
                return mob.shouldFleeFrom(mass);
            }
            if (candidate instanceof ServerPlayer player) {
                return mob.shouldFleeFromApexPlayer(player);
            }
            return false;
        }

        @Override
        public boolean m_8045_() {
            // Continuing allows up to 15 blocks while entry needs 14. The 1-block gap stops a
            // threat near the edge from switching the goal on and off every tick.
            return threat != null && threat.m_6084_() && isValidThreat(threat)
                    && mob.m_20280_(threat) < 15.0D * 15.0D;
        }

        @Override
        public void m_8037_() {
            if (threat == null) return;
            Vec3 away = mob.m_20182_().m_82546_(threat.m_20182_());
            // This gives a fixed +X direction when the two positions nearly coincide (squared gap
            // under 0.01, i.e. under 0.1 blocks). Without it the direction would be undefined.
            if (away.m_82556_() < 0.01D) away = new Vec3(1.0D, 0.0D, 0.0D);
            away = away.m_82541_().m_82490_(9.0D);
            // Only the x and z of the offset are used. The destination keeps the mob's own y.
            mob.m_21573_().m_26519_(mob.m_20185_() + away.f_82479_, mob.m_20186_(),
                    mob.m_20189_() + away.f_82481_, 1.28D);
            mob.m_21563_().m_24960_(threat, 35.0F, 35.0F);
            // The mob only strikes back while fleeing when the threat is the entity returned by
            // m_21188_() and it is within tentacle reach.
            if (mob.m_21188_() == threat
                    && mob.m_20280_(threat) <= SymbioteMassEntity.tentacleReach() * SymbioteMassEntity.tentacleReach()) {
                mob.performTentacleAttack(threat);
            }
        }

        @Override
        public void m_8041_() {
            // Clearing the threat means the cached path in m_8036_ cannot be taken next time, so a
            // fresh scan always follows.
            threat = null;
        }
    }
    private static final class TentacleAttackGoal extends Goal {
        private final SymbioteMassEntity mob;

        private TentacleAttackGoal(SymbioteMassEntity mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (mob.isGlassContained() || mob.isRemovalWeakened() || mob.isVaelServantAbsorbing()) return false;
            LivingEntity target = mob.m_5448_();
            if (target == null) return false;
            // A NEGATIVE phenotype other than RAVOK drops any target that is not a mass, villager
            // or sheep. It also clears the target itself, not just this goal.
            if (mob.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE && mob.getVariant() != SymbioteVariant.RAVOK
                    && !(target instanceof SymbioteMassEntity) && !(target instanceof Villager) && !(target instanceof Sheep)) {
                mob.m_6710_(null);
                return false;
            }
            return target.m_6084_() && !mob.isAbsorbing() && !mob.isHosting()
                    && mob.hostAttemptUuid == null && mob.negativeVictimUuid == null;
        }

        @Override
        public boolean m_8045_() {
            // Continuing reuses the entry check, so the target-dropping rule above also applies in
            // the middle of an attack.
            return m_8036_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            double targetDistSq = mob.m_20280_(target);
            // When hosting is possible and the cooldown has run out, the hosting path replaces the
            // tentacle attack entirely for this tick.
            if (!mob.isVaelServant() && mob.canHostTarget(target) && mob.hostDecisionCooldown <= 0) {
                double dx = mob.m_20185_() - target.m_20185_();
                double dz = mob.m_20189_() - target.m_20189_();
                // This is a horizontal distance only; height difference is ignored. With a
                // standoff of 1.5 the threshold is 2.25² = 5.0625.
                double hostD2 = dx * dx + dz * dz;
                if (hostD2 > (SymbioteMassEntity.hostStandoff() + 0.75D) * (SymbioteMassEntity.hostStandoff() + 0.75D)) {
                    mob.m_21573_().m_5624_(target, 1.1D);
                } else {
                    mob.m_21573_().m_26573_();
                    if (mob.tryHostOnContact(target)) {
                        return;
                    }
                }
                // This is reached whether or not contact hosting succeeded. A host-capable target
                // is never tentacle-attacked in this branch.
                return;
            }
            // Unlike the host check, this uses full 3D squared distance against reach squared.
            if (targetDistSq > SymbioteMassEntity.tentacleReach() * SymbioteMassEntity.tentacleReach()) {
                mob.m_21573_().m_5624_(target, 1.1D);
            } else {
                mob.m_21573_().m_26573_();
                mob.performTentacleAttack(target);
            }
        }
    }

}
