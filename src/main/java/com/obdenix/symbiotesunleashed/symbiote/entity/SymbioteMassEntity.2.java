package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.compat.MermaidSymbioteCompatibility;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.visual.TentacleMorphology;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class SymbioteMassEntity extends PathfinderMob {

    private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_BOND_TARGET = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HOST_ID = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_GROWTH = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_BLEACH = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_VAEL_DECAY = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CONSUME_SHRINK = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_VOID_CORRUPTION = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GENETIC_SCALE = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_HYBRID_COLOR0 = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HYBRID_COLOR1 = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HYBRID_COLOR2 = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HYBRID_COLOR3 = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HYBRID_PATTERN = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_GLASS_CONTAINMENT_ORIGIN = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135039_);
    private static final EntityDataAccessor<Boolean> DATA_GUARDIAN_VILLAGER_ARMOR = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_AGENT_GOLEM_ARMOR = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135035_);

    private CompoundTag hybridGenome = new CompoundTag();
    @Nullable private UUID bondTargetUuid;
    @Nullable private UUID symbioteIdentity;
    private int bondProgress;
    private int sonicDisruptionTicks;

    @Nullable private UUID hostUuid;
    @Nullable private UUID hostAttemptUuid;
    private int hostAttemptTicks;
    private int hostAttemptDurationTicks;
    private boolean forcedHostAttempt;
    private int hostDecisionCooldown;
    @Nullable private BlockPos negativeVillageAnchor;

    private boolean formerPlayerDrop;
    private boolean bondContestLocked;
    private boolean allBlackFollower;
    private long removalWeakUntil;
    @Nullable private BlockPos glassContainmentOrigin;
    private int glassContainmentWanderCooldown;
    private int glassContainmentTendrilCooldown;

    /**
     * This returns early during a host bond or approach, and also while neither hosting nor
     * absorbing with an Enemy from m_21188_.
     */
    @Override public void m_147240_(double amount, double x, double z) {
        if (isHostBondingOrApproach()) return;
        LivingEntity target = this.m_21188_();
        if (!this.isHosting() && !this.isAbsorbing() && target instanceof Enemy) {
            return;
        }
        super.m_147240_(amount, x, z);
    }

    @Override public void m_7334_(Entity entity) {
        // The same Enemy rule as in m_147240_ applies here, checked against the entity itself.
        if (isBondingProtectedTarget(entity) || isHostBondingOrApproach()) return;
        if (!this.isHosting() && !this.isAbsorbing() && entity instanceof Enemy) {
            return;
        }
        super.m_7334_(entity);
    }

    @Override public void m_5997_(double x, double y, double z) {
        if (isHostBondingOrApproach()) return;
        super.m_5997_(x, y, z);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        if (super.m_7307_(entity)) return true;
        if (entity == null || !isVaelServant()) return false;
        // Servants sharing the same stored owner UUID count as allied with that owner and with
        // each other.
        UUID owner = this.getPersistentData().m_128342_("SU_VaelServantOwner");
        if (owner.equals(entity.m_20148_())) return true;
        return entity instanceof SymbioteMassEntity other && other.isVaelServant()
                && owner.equals(other.getPersistentData().m_128342_("SU_VaelServantOwner"));
    }

    public SymbioteVariant getVariant() {
        SymbioteVariant[] values = SymbioteVariant.values();
        // The stored ordinal is clamped into the enum range, so an out-of-range value reads as the
        // first or last variant instead of throwing. For example, with 10 variants, 12 reads as
        // index 9 and -1 reads as index 0.
        return values[Mth.m_14045_(this.f_19804_.m_135370_(DATA_VARIANT), 0, values.length - 1)];
    }

    @Override
    public Component m_7755_() {
        Component name = this.m_7770_();
        return name != null ? name : Component.m_237113_(getVariant().displayName());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> data) {
        super.m_7350_(data);
        // A DATA_VARIANT change arriving here runs m_6210_, matching the call that setVariant
        // makes directly.
        if (DATA_VARIANT.equals(data)) this.m_6210_();
    }

    public UUID getSymbioteIdentity() {
        // The identity is created lazily and stays fixed until setSymbioteIdentity replaces it.
        // This keeps the tentacle style stable.
        if (symbioteIdentity == null) symbioteIdentity = UUID.randomUUID();
        return symbioteIdentity;
    }

    public SymbioteVariant getVisualVariant() {
        // allBlackFollower changes only the visual variant. getVariant still returns the real one.
        return allBlackFollower ? SymbioteVariant.ALL_BLACK : getVariant();
    }

    public int getTentacleMorphologyStyle() {
        return TentacleMorphology.styleFor(getVariant(), getSymbioteIdentity());
    }

    public int getVisualTentacleMorphologyStyle() {
        return TentacleMorphology.styleFor(getVisualVariant(), getSymbioteIdentity());
    }

    public void setSymbioteIdentity(@Nullable UUID uuid) {
        // A null argument gets a fresh UUID, so the identity is never null afterwards.
        symbioteIdentity = uuid == null ? UUID.randomUUID() : uuid;
    }

    public CompoundTag getHybridGenome() {
        return hybridGenome == null ? new CompoundTag() : hybridGenome.m_6426_();
    }

    public void setHybridGenome(CompoundTag tag) {
        hybridGenome = tag == null ? new CompoundTag() : tag.m_6426_();
        // When m_128456_ holds, the synced colour and pattern entries keep their previous values
        // and the hybrid stats are not touched.
        if (hybridGenome.m_128456_()) return;
        this.f_19804_.m_135381_(DATA_HYBRID_COLOR0, hybridGenome.m_128451_("Color0"));
        this.f_19804_.m_135381_(DATA_HYBRID_COLOR1, hybridGenome.m_128451_("Color1"));
        this.f_19804_.m_135381_(DATA_HYBRID_COLOR2, hybridGenome.m_128451_("Color2"));
        this.f_19804_.m_135381_(DATA_HYBRID_COLOR3, hybridGenome.m_128451_("Color3"));
        this.f_19804_.m_135381_(DATA_HYBRID_PATTERN, hybridGenome.m_128451_("Pattern"));
        // Stats change only when f_46443_ is false and the variant is HYBRID. The colour entries
        // above are written in every case.
        if (!this.m_9236_().f_46443_ && getVariant() == SymbioteVariant.HYBRID) {
            double[] a = hybridPhenotypeStats(hybridGenome.m_128461_("ParentA"));
            double[] b = hybridPhenotypeStats(hybridGenome.m_128461_("ParentB"));
            AttributeInstance health = this.m_21051_(Attributes.f_22276_);
            AttributeInstance damage = this.m_21051_(Attributes.f_22281_);
            AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
            // Each stat is the two parents' row summed and scaled. For example, PREDATOR +
            // GUARDIAN gives (22+26)*0.55 = 26.4 for health, (13+8)*0.55 = 11.55 for damage and
            // (0.34+0.28)*0.50 = 0.31 for speed.
            if (health != null) health.m_22100_((a[0] + b[0]) * 0.55D);
            if (damage != null) damage.m_22100_((a[1] + b[1]) * 0.55D);
            if (speed != null) speed.m_22100_((a[2] + b[2]) * 0.50D);
            // The current value of m_21223_ is kept but capped at m_21233_. A value at or below
            // zero is replaced by m_21233_.
            this.m_21153_(Math.min(this.m_21223_() <= 0.0F ? this.m_21233_() : this.m_21223_(), this.m_21233_()));
        }
    }

    public int hybridColor(int index) {
        // Any index other than 1 to 3, including a negative one, reads colour 0.
        return switch (index) {
            case 1 -> this.f_19804_.m_135370_(DATA_HYBRID_COLOR1);
            case 2 -> this.f_19804_.m_135370_(DATA_HYBRID_COLOR2);
            case 3 -> this.f_19804_.m_135370_(DATA_HYBRID_COLOR3);
            default -> this.f_19804_.m_135370_(DATA_HYBRID_COLOR0);
        };
    }

    public int hybridPattern() {
        return this.f_19804_.m_135370_(DATA_HYBRID_PATTERN);
    }

    private static double[] hybridPhenotypeStats(String parent) {
        // A null or unrecognised parent falls back to the default row. Each row is {health,
        // damage, speed}, in the order setHybridGenome reads it.
        return switch (parent == null ? "" : parent) {
            case "PREDATOR" -> new double[]{22.0D, 13.0D, 0.34D};
            case "GUARDIAN" -> new double[]{26.0D, 8.0D, 0.28D};
            case "ROYAL" -> new double[]{40.0D, 11.0D, 0.30D};
            case "NEGATIVE" -> new double[]{30.0D, 9.0D, 0.29D};
            case "ANOMALIES" -> new double[]{48.0D, 14.0D, 0.31D};
            default -> new double[]{28.0D, 10.0D, 0.29D};
        };
    }

    public void setHostDecisionCooldownTicks(int ticks) {
        // The cooldown can only be extended. For example, with a current value of 40, ticks of 10
        // leaves 40; a negative value also changes nothing.
        hostDecisionCooldown = Math.max(hostDecisionCooldown, Math.max(0, ticks));
    }

    public void setVariant(SymbioteVariant variant) {
        if (variant == null) return;
        // getVariant decodes this value by ordinal, so the order of SymbioteVariant is part of its
        // meaning.
        this.f_19804_.m_135381_(DATA_VARIANT, variant.ordinal());
        this.m_20225_(variant == SymbioteVariant.VIRELLE);
        this.m_6210_();
        if (!this.m_9236_().f_46443_) applyGrowthAttributes();
    }

    public void setNegativeVillageAnchor(BlockPos pos) {
        // Only masses with the NEGATIVE phenotype keep an anchor. Any other variant, or a null
        // pos, is ignored.
        if (getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE || pos == null) return;
        negativeVillageAnchor = pos.m_7949_();
    }

    public boolean isHosting() {
        // Either marker counts, so both must be cleared for this to return false.
        return this.f_19804_.m_135370_(DATA_HOST_ID) > 0 || hostUuid != null;
    }

    public int getHostEntityId() {
        return this.f_19804_.m_135370_(DATA_HOST_ID);
    }

    public boolean isGuardianVillagerArmorActive() {
        return this.f_19804_.m_135370_(DATA_GUARDIAN_VILLAGER_ARMOR);
    }

    public boolean isAgentGolemArmorActive() {
        return this.f_19804_.m_135370_(DATA_AGENT_GOLEM_ARMOR);
    }

    public int getConsumedSymbiotes() {
        return this.f_19804_.m_135370_(DATA_GROWTH);
    }

    public double getGrowthScale() {
        // Each consumed symbiote adds 12%. For example, 5 consumed gives 1.6.
        return 1.0D + getConsumedSymbiotes() * 0.12D;
    }

    public float getGeneticVisualScale() {
        // The value is clamped on read and on write to within 8% of 1.0.
        return Mth.m_14036_(this.f_19804_.m_135370_(DATA_GENETIC_SCALE), 0.92F, 1.08F);
    }

    public void setGeneticVisualScale(float scale) {
        this.f_19804_.m_135381_(DATA_GENETIC_SCALE, Mth.m_14036_(scale, 0.92F, 1.08F));
    }

    public void setConsumedSymbiotesForContainment(int amount) {
        this.f_19804_.m_135381_(DATA_GROWTH, Math.max(0, amount));
        applyGrowthAttributes();
        // Unlike addConsumedSymbioteGrowth, health is only lowered to the new maximum here, never
        // refilled.
        if (this.m_21223_() > this.m_21233_()) this.m_21153_(this.m_21233_());
    }

    public void addConsumedSymbioteGrowth(int amount) {
        if (amount <= 0) return;
        // If a large sum overflows to a negative int, it is clamped to 0.
        this.f_19804_.m_135381_(DATA_GROWTH, Math.max(0, this.f_19804_.m_135370_(DATA_GROWTH) + amount));
        applyGrowthAttributes();
        // Growth refills health to the new maximum.
        this.m_21153_(this.m_21233_());
    }

    public void beginBondWithPlayer(ServerPlayer player) {
        // The checks run in order: mermaid, then weakened, then refused. Each refusal messages the
        // player and returns without starting a bond.
        if (MermaidSymbioteCompatibility.isMermaid(player)) {
            if (player != null) player.m_5661_(Component.m_237113_("Mermaids cannot bond with symbiotes."), true);
            return;
        }
        if (isRemovalWeakened()) {
            if (player != null) player.m_5661_(Component.m_237113_("The symbiote is too weak to bond."), true);
            return;
        }
        // A null player skips the refusal check and goes on to startPlayerBond.
        if (player != null && refusesHost(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("The symbiote remembers the gunfire and refuses you as a host."), true);
            return;
        }
        startPlayerBond(player);
    }

    public void beginForcedHostAttempt(LivingEntity target) {
        if (isRemovalWeakened()) return;
        // Players and chickens are never taken as targets here.
        if (target == null || !target.m_6084_() || target instanceof Player || target instanceof Chicken) return;
        if (getVariant() == SymbioteVariant.ALL_BLACK && !canHostTarget(target)) return;
        // The forced flag is set only for variants other than ALL_BLACK whose phenotype is not
        // NEGATIVE. ALL_BLACK has to pass canHostTarget before reaching this line.
        forcedHostAttempt = getVariant() != SymbioteVariant.ALL_BLACK && getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE;
        startHostAttempt(target);
    }

    public void applySonicDisruption(int ticks) {
        if (getVariant() == SymbioteVariant.VIRELLE || getVariant() == SymbioteVariant.THALASEL) return;
        // The longer of the running and the new duration is kept, with a minimum of 1 tick.
        sonicDisruptionTicks = Math.max(sonicDisruptionTicks, Math.max(1, ticks));
        this.m_6710_(null);
        // Host decisions stay blocked for the whole disruption.
        hostDecisionCooldown = sonicDisruptionTicks;
        if (this.m_9236_() instanceof ServerLevel sl) {
            if (isAbsorbing()) cancelAbsorption();
            cancelHostAttempt(sl);
            if (getVariant() == SymbioteVariant.VEYL && isHosting()) releaseHost(sl, false);
            clearMovementSupports(sl);
        } else {
            hostAttemptUuid = null;
            hostAttemptTicks = 0;
            hostAttemptDurationTicks = 0;
            forcedHostAttempt = false;
        }
        this.m_21573_().m_26573_();
    }

    public void panicAwayFrom(Vec3 source, int ticks) {
        applySonicDisruption(Math.max(1, ticks));
        // The push direction runs from the source to this mass. A null source is treated as one
        // block toward +Z, so the push then goes toward -Z.
        Vec3 away = this.m_20182_().m_82546_(source == null ? this.m_20182_().m_82520_(0.0D, 0.0D, 1.0D) : source);
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        // The vector is flattened first. If the source is straight above or below, this falls back
        // to +Z rather than normalising a zero vector.
        if (away.m_82556_() < 0.001D) away = new Vec3(0.0D, 0.0D, 1.0D);
        // Horizontal speed is 0.72. Vertical speed is at least 0.22, and a larger existing upward
        // speed is kept.
        away = away.m_82541_().m_82490_(0.72D);
        this.m_20334_(away.f_82479_, Math.max(0.22D, this.m_20184_().f_82480_), away.f_82481_);
        this.f_19812_ = true;
    }

    public void setRemovalWeaknessTicks(int ticks) {
        // This stores an absolute m_46467_ value, so weakness ends by clock comparison, with no
        // countdown, and lasts at least 1 tick.
        removalWeakUntil = this.m_9236_().m_46467_() + Math.max(1, ticks);
        AttributeInstance attr = this.m_21051_(Attributes.f_22279_);
        if (attr != null) attr.m_22100_(0.01D);
        this.m_6710_(null);
        this.m_21573_().m_26573_();
    }

    public boolean isRemovalWeakened() {
        return removalWeakUntil > this.m_9236_().m_46467_();
    }

    public long removalWeakTicksRemaining() {
        return Math.max(0L, removalWeakUntil - this.m_9236_().m_46467_());
    }

    public float getBleachProgress() {
        return Mth.m_14036_(this.f_19804_.m_135370_(DATA_BLEACH), 0.0F, 1.0F);
    }

    public void setBleachProgress(float progress) {
        this.f_19804_.m_135381_(DATA_BLEACH, Mth.m_14036_(progress, 0.0F, 1.0F));
    }

    public float getVaelDecay() {
        return Mth.m_14036_(this.f_19804_.m_135370_(DATA_VAEL_DECAY), 0.0F, 1.0F);
    }

    public void setVaelDecay(float progress) {
        this.f_19804_.m_135381_(DATA_VAEL_DECAY, Mth.m_14036_(progress, 0.0F, 1.0F));
    }

    public void beginVaelDecay() {
        // A mass that is hosting never starts decay.
        if (isHosting()) return;
        prepareForExternalConsumption();
        // This small non-zero value marks the decay as started, distinct from the 0 that
        // endVaelDecay writes.
        setVaelDecay(0.001F);
    }

    public void endVaelDecay() {
        setVaelDecay(0.0F);
        setBondContestLocked(false);
        setConsumptionProgress(0.0F);
    }

    public float getConsumptionProgress() {
        return Mth.m_14036_(this.f_19804_.m_135370_(DATA_CONSUME_SHRINK), 0.0F, 1.0F);
    }

    public void setConsumptionProgress(float progress) {
        this.f_19804_.m_135381_(DATA_CONSUME_SHRINK, Mth.m_14036_(progress, 0.0F, 1.0F));
    }

    public double getConsumptionScale() {
        // Progress 0 gives 1.0, 0.5 gives 0.53, and 1 gives 0.06, the floor.
        return Math.max(0.06D, 1.0D - getConsumptionProgress() * 0.94D);
    }

    public float getVoidCorruptionProgress() {
        return Mth.m_14036_(this.f_19804_.m_135370_(DATA_VOID_CORRUPTION), 0.0F, 1.0F);
    }

    public void setVoidCorruptionProgress(float progress) {
        this.f_19804_.m_135381_(DATA_VOID_CORRUPTION, Mth.m_14036_(progress, 0.0F, 1.0F));
    }

    public void setBondContestLocked(boolean locked) {
        bondContestLocked = locked;
        if (locked) {
            this.m_21573_().m_26573_();
            this.m_6710_(null);
        }
    }

    public boolean isBondContestLocked() {
        return bondContestLocked;
    }

    public void prepareForExternalConsumption() {
        // The host is released only on a ServerLevel. Everywhere else the host markers stay as
        // they are.
        if (this.m_9236_() instanceof ServerLevel sl && isHosting()) {
            releaseHost(sl, false);
        }
        hostAttemptUuid = null;
        hostAttemptTicks = 0;
        hostAttemptDurationTicks = 0;
        bondTargetUuid = null;
        this.f_19804_.m_135381_(DATA_BOND_TARGET, 0);
        bondProgress = 0;
        setConsumptionProgress(0.0F);
        // Locking comes last, and it also stops navigation and clears the target.
        setBondContestLocked(true);
    }

    public void finishExternalConsumption(ServerLevel level) {
        if (level == null) return;
        // Items are dropped and the marker is cleared before m_146870_ runs.
        dropFormerHostItemsToWorld();
        clearFormerHostMarker(level);
        this.m_146870_();
    }

    @Nullable
    public LivingEntity getHostedEntity() {
        // The synced id is looked up first. The UUID is used only on a ServerLevel, or when the
        // entity found by id is not a LivingEntity.
        Entity entity = this.f_19804_.m_135370_(DATA_HOST_ID) > 0 ? this.m_9236_().m_6815_(this.f_19804_.m_135370_(DATA_HOST_ID)) : null;
        if (entity instanceof LivingEntity living) return living;
        if (hostUuid != null && this.m_9236_() instanceof ServerLevel sl) {
            Entity byUuid = sl.m_8791_(hostUuid);
            if (byUuid instanceof LivingEntity living) return living;
        }
        return null;
    }

    public boolean isAbsorbing() {
        return this.f_19804_.m_135370_(DATA_BOND_TARGET) > 0 || bondTargetUuid != null;
    }

    public boolean canBeCaptured() {
        return this.m_6084_() && glassContainmentOrigin == null && !allBlackFollower && !isVaelServant() && !isVaelServantAbsorbing() && !formerPlayerDrop
                && !isAbsorbing() && !isHosting() && hostAttemptUuid == null;
    }

    public void setGlassContainmentOrigin(@Nullable BlockPos origin) {
        BlockPos safeOrigin = origin == null ? null : origin.m_7949_();
        // If the origin is unchanged (both null, or equal after m_7949_), only the synced entry is
        // rewritten. The reset below runs only when the origin actually changes, so repeated calls
        // do not restart the cooldowns.
        if (safeOrigin == null && glassContainmentOrigin == null) {
            this.f_19804_.m_135381_(DATA_GLASS_CONTAINMENT_ORIGIN, Optional.empty());
            return;
        }
        if (safeOrigin != null && safeOrigin.equals(glassContainmentOrigin)) {
            this.f_19804_.m_135381_(DATA_GLASS_CONTAINMENT_ORIGIN, Optional.of(safeOrigin));
            return;
        }
        glassContainmentOrigin = safeOrigin;
        this.f_19804_.m_135381_(DATA_GLASS_CONTAINMENT_ORIGIN, Optional.ofNullable(safeOrigin));
        // Entering containment drops any absorption, host attempt, target, path and owned
        // tendrils, and restarts the cooldowns at 1 and 8. Clearing the origin to null skips all
        // of this.
        if (glassContainmentOrigin != null) {
            bondTargetUuid = null;
            this.f_19804_.m_135381_(DATA_BOND_TARGET, 0);
            bondProgress = 0;
            hostAttemptUuid = null;
            hostAttemptTicks = 0;
            hostAttemptDurationTicks = 0;
            forcedHostAttempt = false;
            this.m_6710_(null);
            this.m_21573_().m_26573_();
            if (this.m_9236_() instanceof ServerLevel sl) clearAllOwnedTendrils(sl);
            glassContainmentWanderCooldown = 1;
            glassContainmentTendrilCooldown = 8;
        }
    }

    @Nullable
    public BlockPos getGlassContainmentOrigin() {
        Optional<BlockPos> tracked = this.f_19804_.m_135370_(DATA_GLASS_CONTAINMENT_ORIGIN);
        // The synced value takes priority. The field is used only when the synced entry is empty.
        return tracked.orElse(glassContainmentOrigin);
    }

    public boolean isGlassContained() {
        return getGlassContainmentOrigin() != null;
    }
}
