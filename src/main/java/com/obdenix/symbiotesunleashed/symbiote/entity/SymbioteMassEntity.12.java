package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.compat.CorpseCompatibility;
import com.obdenix.symbiotesunleashed.compat.ExternalInventoryCompatibility;
import com.obdenix.symbiotesunleashed.item.SymbioteDnaItem;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.LostSymbioteRecovery;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.LivingSymbioteMind;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side mob holding symbiote mass state. Only growth, glass containment origin and the two
 * armor flags are synced data; every other field is server-only and travels through the save tag
 * and item bond history.
 */
public final class SymbioteMassEntity extends PathfinderMob {
    /**
     * The accessors are registered against this class when it loads. Append new ones after these
     * so the order stays the same on client and server.
     */
    private static final EntityDataAccessor<Integer> DATA_GROWTH =
            SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_GLASS_CONTAINMENT_ORIGIN =
            SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135039_);
    private static final EntityDataAccessor<Boolean> DATA_GUARDIAN_VILLAGER_ARMOR =
            SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_AGENT_GOLEM_ARMOR =
            SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135035_);

    @Nullable private UUID bondTargetUuid;
    @Nullable private UUID rivalPlayerUuid;
    private String rivalResidentVariantId = "";
    private int rivalCompatibility;
    private int rivalObserveTicks;
    private long rivalSetbackUntil;
    private long rivalMemoryUntil;
    @Nullable private UUID symbioteIdentity;
    private int bondProgress;
    @Nullable private UUID hostUuid;
    private int hostTicks;
    private long guardianVillagerArmorUntil;

    /**
     * Integer.MIN_VALUE means no recorded hurt time. Loading sets it back to this, so golem
     * tendril timing starts fresh after every reload.
     */
    private int agentGolemLastHurtTimestamp = Integer.MIN_VALUE;
    private long nextAgentGolemTendrilAttackTick;
    @Nullable private UUID agentGolemTendrilTargetUuid;
    private long agentGolemTendrilImpactTick;

    @Nullable private UUID hostAttemptUuid;
    private int hostAttemptTicks;
    private int hostAttemptDurationTicks;
    private boolean forcedHostAttempt;
    @Nullable private BlockPos negativeVillageAnchor;
    @Nullable private UUID negativeRejectedHostUuid;
    private long negativeRejectedUntil;
    private boolean negativeHostWillReject;
    private boolean formerPlayerDrop;
    @Nullable private UUID formerHostPlayerUuid;
    private CompoundTag formerHostProfile = new CompoundTag();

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
    private long fragmentDogCombatUntil;
    private int formerPlayerDropNoDespawnTicks;

    @Nullable private UUID refusedHostPlayerUuid;
    private int refusedHostNoDespawnTicks;
    private long removalWeakUntil;
    @Nullable private BlockPos glassContainmentOrigin;

    /**
     * Clears any fragment transfer and releases the host before the recovery window opens. If the
     * owner is offline or the UUID is null, the fragment still enters recovery and no message is
     * sent.
     */
    private void beginFragmentRecovery(ServerLevel level, Vec3 origin) {
        ServerPlayer owner = separationOwnerUuid == null ? null : level.m_7654_().m_6846_().m_11259_(separationOwnerUuid);
        fragmentTransferTargetUuid = null;
        fragmentTransferTicks = 0;
        releaseHost(level, false);
        // 1200 ticks is the 60 seconds in the owner message, at 20 ticks per second. Keep the two
        // in step.
        fragmentRecoveryUntil = level.m_46467_() + 1200L;
        m_6034_(origin.f_82479_, origin.f_82480_ + 0.15D, origin.f_82481_);
        // Health becomes 20% of the value from m_21233_, never below 1.0. For example, 40 gives 8,
        // and 3 gives 1.0 instead of 0.6.
        m_21153_(Math.max(1.0F, m_21233_() * 0.20F));
        m_6710_(null);
        m_21573_().m_26573_();
        level.m_8767_(ParticleTypes.f_123789_, origin.f_82479_, origin.f_82480_ + 0.45D, origin.f_82481_,
                24, 0.35D, 0.35D, 0.35D, 0.035D);
        if (owner != null) {
            ModNetwork.sendGuiMessageRaw(owner, "Your symbiote companion died. The injured fragment has 60 seconds to return before it is lost.");
        }
    }

    public void markPreviouslyBonded() { previouslyBonded = true; }

    /**
     * A null owner leaves the previous owner and mind snapshot in place. A null profile leaves the
     * previous profile snapshot in place.
     */
    public void markPreviouslyBonded(ServerPlayer owner, SymbioteProfile profile) {
        previouslyBonded = true;
        if (owner != null) {
            bondedOwnerUuid = owner.m_20148_();
            bondedMindSnapshot = LivingSymbioteMind.snapshot(owner);
        }
        if (profile != null) bondedProfileSnapshot = profile.save();
    }

    public boolean wasPreviouslyBonded() { return previouslyBonded; }

    public void setRevivalMindSnapshot(@Nullable CompoundTag memory) {
        // Null is stored as an empty tag, so this field is never null afterwards.
        bondedMindSnapshot = memory == null ? new CompoundTag() : memory.m_6426_();
    }

    /**
     * Empty stacks and never-bonded masses get nothing. The former host player and former host
     * profile take priority over the bonded ones. Empty profile and mind tags are left out, and an
     * existing BondHistory entry on the stack is replaced.
     */
    public void writeBondHistory(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !previouslyBonded) return;
        CompoundTag h = new CompoundTag();
        h.m_128379_("PreviouslyBonded", true);
        UUID owner = formerHostPlayerUuid != null ? formerHostPlayerUuid : bondedOwnerUuid;
        if (owner != null) {
            h.m_128362_("Owner", owner);
        }
        CompoundTag profile = formerHostProfile != null && !formerHostProfile.m_128456_() ? formerHostProfile : bondedProfileSnapshot;
        if (profile != null && !profile.m_128456_()) h.m_128365_("Profile", profile.m_6426_());
        if (bondedMindSnapshot != null && !bondedMindSnapshot.m_128456_()) h.m_128365_("Mind", bondedMindSnapshot.m_6426_());
        stack.m_41784_().m_128365_("BondHistory", h);
    }

    /**
     * The 10 is the NBT compound tag type. A missing owner, profile or mind resets that field to
     * null or empty, so reading fully replaces the earlier bond state. The hybrid genome is
     * applied only when the variant is already HYBRID.
     */
    public void readBondHistory(ItemStack stack) {
        if (stack == null || !stack.m_41782_() || !stack.m_41783_().m_128425_("BondHistory", 10)) return;
        CompoundTag h = stack.m_41783_().m_128469_("BondHistory");
        previouslyBonded = h.m_128471_("PreviouslyBonded");
        bondedOwnerUuid = h.m_128403_("Owner") ? h.m_128342_("Owner") : null;
        bondedProfileSnapshot = h.m_128425_("Profile", 10) ? h.m_128469_("Profile").m_6426_() : new CompoundTag();
        bondedMindSnapshot = h.m_128425_("Mind", 10) ? h.m_128469_("Mind").m_6426_() : new CompoundTag();
        if (getVariant() == SymbioteVariant.HYBRID && h.m_128425_("HybridGenome", 10)) setHybridGenome(h.m_128469_("HybridGenome"));
    }

    /**
     * On a non-server level the mass is only removed. In every path the entity is removed at the
     * end.
     */
    public void finishSeparationAssist(ServerPlayer owner) {
        if (!(m_9236_() instanceof ServerLevel level)) { m_146870_(); return; }
        fragmentTransferTargetUuid = null;
        fragmentTransferTicks = 0;
        fragmentRecoveryUntil = 0L;
        LivingEntity host = getHostedEntity();
        // The origin is taken before releaseHost, at half the host's height. Without a host it
        // falls back to this entity's position.
        Vec3 origin = host != null
                ? host.m_20182_().m_82520_(0.0D, host.m_20206_() * 0.5D, 0.0D)
                : m_20182_();
        if (host != null) releaseHost(level, false);
        // Arms and owner particles need a living owner in this same level. Otherwise only the
        // origin particles play.
        if (owner != null && owner.m_6084_() && owner.m_9236_() == level) {
            for (int i = 0; i < 4; i++) {
                // The four arms get the argument values 14, 16, 18 and 20.
                TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, owner, origin, 14 + i * 2,
                        getVariant().parentStrain(), 0, 3, 0.78F);
                arm.setVisualVariantOrdinal(getVariant().ordinal());
            }
            level.m_8767_(ParticleTypes.f_123789_, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.55D,
                    owner.m_20189_(), 20, 0.35D, 0.45D, 0.35D, 0.03D);
        }
        level.m_8767_(ParticleTypes.f_123762_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 16, 0.35D, 0.45D, 0.35D, 0.01D);
        m_146870_();
    }

    /**
     * If the corpse integration owns the death inventory, or the game rule is on, nothing is
     * taken. Earlier captured items are discarded in that case so they cannot be given twice.
     */
    public void captureFormerHostInventory(ServerPlayer player) {
        if (player == null) return;
        if (CorpseCompatibility.corpseOwnsDeathInventory(player)) {
            formerHostItems.clear();
            formerHostExternalInventory = new CompoundTag();
            return;
        }
        if (player.m_284548_().m_46469_().m_46207_(GameRules.f_46133_)) {
            formerHostItems.clear();
            formerHostExternalInventory = new CompoundTag();
            return;
        }
        // The external inventory is captured before the main slots and the carried stack are
        // stored and emptied. After this the items exist only in this entity until they are
        // returned or dropped.
        formerHostExternalInventory = ExternalInventoryCompatibility.capture(player);
        formerHostItems.clear();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                formerHostItems.add(stack.m_41777_());
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }
        ItemStack carried = player.f_36096_.m_142621_();
        if (!carried.m_41619_()) {
            formerHostItems.add(carried.m_41777_());
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    /**
     * Each stack goes to the inventory first, and any part that does not fit goes to m_36176_.
     * Both stores are emptied afterwards, so a second call gives nothing.
     */
    private void returnFormerHostItems(ServerPlayer player) {
        if (player == null) return;
        for (ItemStack stored : new ArrayList<>(formerHostItems)) {
            if (stored.m_41619_()) continue;
            ItemStack remainder = stored.m_41777_();
            player.m_150109_().m_36054_(remainder);
            if (!remainder.m_41619_()) player.m_36176_(remainder, false);
        }
        formerHostItems.clear();

        for (ItemStack stored : ExternalInventoryCompatibility.restore(player, formerHostExternalInventory)) {
            if (stored.m_41619_()) continue;
            ItemStack remainder = stored.m_41777_();
            player.m_150109_().m_36054_(remainder);
            if (!remainder.m_41619_()) {
                player.m_36176_(remainder, false);
            }
        }
        formerHostExternalInventory = new CompoundTag();
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    /**
     * Returns early when both stores are empty. Clearing them after the drop means a later call
     * cannot duplicate items.
     */
    void dropFormerHostItemsToWorld() {
        if (formerHostItems.isEmpty() && (formerHostExternalInventory == null || formerHostExternalInventory.m_128456_())) return;
        for (ItemStack stored : new ArrayList<>(formerHostItems)) {
            if (!stored.m_41619_()) this.m_19983_(stored.m_41777_());
        }
        formerHostItems.clear();
        for (ItemStack stored : ExternalInventoryCompatibility.allStoredItems(formerHostExternalInventory)) {
            if (!stored.m_41619_()) this.m_19983_(stored.m_41777_());
        }
        formerHostExternalInventory = new CompoundTag();
    }

    private void clearFormerHostMarker(ServerLevel level) {
        if (formerPlayerDrop && formerHostPlayerUuid != null) LostSymbioteRecovery.clearForOwner(level, formerHostPlayerUuid, m_20148_());
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (m_9236_() instanceof ServerLevel server) {
            if (isHosting()) releaseHost(server, false);
            if (formerPlayerDrop && formerHostPlayerUuid != null) LostSymbioteRecovery.clearForOwner(server, formerHostPlayerUuid, m_20148_());
        }
        super.m_6667_(source);
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        if (!separationAssist && (previouslyBonded || formerPlayerDrop)) {
            UUID owner = formerHostPlayerUuid != null ? formerHostPlayerUuid : bondedOwnerUuid;
            CompoundTag saved = formerHostProfile != null && !formerHostProfile.m_128456_() ? formerHostProfile : bondedProfileSnapshot;
            SymbioteProfile profile = saved != null && !saved.m_128456_() ? SymbioteProfile.load(saved) : null;
            CompoundTag memory = bondedMindSnapshot == null ? new CompoundTag() : bondedMindSnapshot.m_6426_();
            int integrity = 100;
            if (source != null && source.m_269533_(DamageTypeTags.f_268745_)) integrity = 72;
            else if (source != null && source.m_269533_(DamageTypeTags.f_268415_)) integrity = 82;
            m_19983_(SymbioteDnaItem.sample(getVariant(), getSymbioteIdentity(), owner, profile, memory, integrity));
        }
        dropFormerHostItemsToWorld();
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setVariant(SymbioteVariant.byId(tag.m_128461_("Variant")) == null ? SymbioteVariant.PREDATOR : SymbioteVariant.byId(tag.m_128461_("Variant")));
        setHybridGenome(tag.m_128425_("HybridGenome", 10) ? tag.m_128469_("HybridGenome") : new CompoundTag());
        symbioteIdentity = tag.m_128403_("SymbioteIdentity") ? tag.m_128342_("SymbioteIdentity") : UUID.randomUUID();
        if (tag.m_128403_("BondTarget")) bondTargetUuid = tag.m_128342_("BondTarget");
        bondProgress = tag.m_128451_("BondProgress");
        rivalPlayerUuid = tag.m_128403_("RivalPlayer") ? tag.m_128342_("RivalPlayer") : null;
        rivalResidentVariantId = tag.m_128441_("RivalResidentVariant") ? tag.m_128461_("RivalResidentVariant") : "";
        // Compatibility is clamped to 0..100, and tick counts and times are floored at 0.
        rivalCompatibility = Mth.m_14045_(tag.m_128451_("RivalCompatibility"), 0, 100);
        rivalObserveTicks = Math.max(0, tag.m_128451_("RivalObserveTicks"));
        rivalSetbackUntil = Math.max(0L, tag.m_128454_("RivalSetbackUntil"));
        rivalMemoryUntil = Math.max(0L, tag.m_128454_("RivalMemoryUntil"));
        hostAttemptUuid = tag.m_128403_("HostAttempt") ? tag.m_128342_("HostAttempt") : null;
        hostAttemptTicks = Math.max(0, tag.m_128451_("HostAttemptTicks"));
        hostAttemptDurationTicks = Math.max(0, tag.m_128451_("HostAttemptDuration"));
        forcedHostAttempt = tag.m_128471_("ForcedHostAttempt");
        if (tag.m_128403_("Host")) hostUuid = tag.m_128342_("Host");
        hostTicks = tag.m_128451_("HostTicks");
        guardianVillagerArmorUntil = Math.max(0L, tag.m_128454_("GuardianVillagerArmorUntil"));
        // The armor flag is true only while the stored end time is later than the level's current
        // time.
        f_19804_.m_135381_(DATA_GUARDIAN_VILLAGER_ARMOR, guardianVillagerArmorUntil > m_9236_().m_46467_());
        f_19804_.m_135381_(DATA_AGENT_GOLEM_ARMOR, tag.m_128471_("AgentGolemArmorActive"));
        // Golem tendril state is not saved and always restarts on load.
        agentGolemLastHurtTimestamp = Integer.MIN_VALUE;
        nextAgentGolemTendrilAttackTick = 0L;
        agentGolemTendrilTargetUuid = null;
        agentGolemTendrilImpactTick = 0L;
        if (tag.m_128441_("NegativeVillageAnchor")) negativeVillageAnchor = BlockPos.m_122022_(tag.m_128454_("NegativeVillageAnchor"));
        if (tag.m_128403_("NegativeRejectedHost")) negativeRejectedHostUuid = tag.m_128342_("NegativeRejectedHost");
        negativeRejectedUntil = tag.m_128454_("NegativeRejectedUntil");
        negativeHostWillReject = tag.m_128471_("NegativeHostWillReject");
        previouslyBonded = tag.m_128471_("PreviouslyBonded");
        setGeneticVisualScale(tag.m_128441_("GeneticVisualScale") ? tag.m_128457_("GeneticVisualScale") : 1.0F);
        bondedOwnerUuid = tag.m_128403_("BondedOwner") ? tag.m_128342_("BondedOwner") : null;
        bondedProfileSnapshot = tag.m_128425_("BondedProfile", 10) ? tag.m_128469_("BondedProfile").m_6426_() : new CompoundTag();
        bondedMindSnapshot = tag.m_128425_("BondedMind", 10) ? tag.m_128469_("BondedMind").m_6426_() : new CompoundTag();
        separationAssist = tag.m_128471_("SeparationAssist");
        if (tag.m_128403_("SeparationOwner")) separationOwnerUuid = tag.m_128342_("SeparationOwner");
        separationReturnTime = Math.max(0L, tag.m_128454_("SeparationReturnTime"));
        fragmentTransferTargetUuid = tag.m_128403_("FragmentTransferTarget") ? tag.m_128342_("FragmentTransferTarget") : null;
        fragmentTransferTicks = Math.max(0, tag.m_128451_("FragmentTransferTicks"));
        fragmentRecoveryUntil = Math.max(0L, tag.m_128454_("FragmentRecoveryUntil"));
        // Dog mode is clamped to 0 or 1, and both armor stages to 0..100.
        fragmentDogMode = Mth.m_14045_(tag.m_128451_("FragmentDogMode"), 0, 1);
        parrotArmorStage = Mth.m_14045_(tag.m_128451_("ParrotArmorStage"), 0, 100);
        fragmentDogArmorStage = Mth.m_14045_(tag.m_128451_("FragmentDogArmorStage"), 0, 100);
        fragmentDogCombatUntil = 0L;
        formerPlayerDrop = tag.m_128471_("FormerPlayerDrop");
        formerHostCorpseUuid = tag.m_128403_("FormerHostCorpse") ? tag.m_128342_("FormerHostCorpse") : null;
        // When the key is missing, a former-player drop takes the configured no-despawn ticks,
        // floored at 0. Otherwise it is 0.
        formerPlayerDropNoDespawnTicks = tag.m_128441_("FormerPlayerDropNoDespawnTicks")
                ? Math.max(0, tag.m_128451_("FormerPlayerDropNoDespawnTicks"))
                : formerPlayerDrop ? Math.max(0, ApexConfig.i("recovery.playerDropNoDespawnTicks")) : 0;
        if (tag.m_128403_("FormerHostPlayer")) formerHostPlayerUuid = tag.m_128342_("FormerHostPlayer");
        if (tag.m_128403_("RefusedHostPlayer")) refusedHostPlayerUuid = tag.m_128342_("RefusedHostPlayer");
        refusedHostNoDespawnTicks = Math.max(0, tag.m_128451_("RefusedHostNoDespawnTicks"));
        removalWeakUntil = Math.max(0L, tag.m_128454_("RemovalWeakUntil"));
        glassContainmentOrigin = tag.m_128441_("GlassContainmentOrigin") ? BlockPos.m_122022_(tag.m_128454_("GlassContainmentOrigin")) : null;
        f_19804_.m_135381_(DATA_GLASS_CONTAINMENT_ORIGIN, Optional.ofNullable(glassContainmentOrigin));
        // While removal-weakened, the speed base value is set to 0.01.
        if (isRemovalWeakened()) {
            AttributeInstance weakSpeed = m_21051_(Attributes.f_22279_);
            if (weakSpeed != null) weakSpeed.m_22100_(0.01D);
        }
        allBlackFollower = tag.m_128471_("AllBlackFollower");
        // This must come after the variant read above, since a follower is always ROYAL whatever
        // variant was saved.
        if (allBlackFollower) {
            setVariant(SymbioteVariant.ROYAL);
        }
        if (tag.m_128403_("AllBlackOwner")) allBlackOwnerUuid = tag.m_128342_("AllBlackOwner");
        formerHostProfile = tag.m_128425_("FormerHostProfile", 10) ? tag.m_128469_("FormerHostProfile").m_6426_() : new CompoundTag();
        formerHostItems.clear();
        ListTag storedItems = tag.m_128437_("FormerHostItems", 10);
        for (int i = 0; i < storedItems.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(storedItems.m_128728_(i));
            if (!stack.m_41619_()) formerHostItems.add(stack);
        }
        formerHostExternalInventory = tag.m_128425_("FormerHostExternalInventory", 10)
                ? tag.m_128469_("FormerHostExternalInventory").m_6426_()
                : new CompoundTag();
        // Older saves stored growth under a legacy key
        int savedGrowth = tag.m_128441_("ConsumedSymbiotes")
                ? tag.m_128451_("ConsumedSymbiotes")
                : tag.m_128451_("__LEGACY_ANOMALIES_GROWTH_KEY__");
        // Negative growth becomes 0. Attributes are applied only after growth is set, because they
        // depend on it.
        f_19804_.m_135381_(DATA_GROWTH, Math.max(0, savedGrowth));
        applyGrowthAttributes();
        // Runs after the growth attributes so health cannot exceed a maximum that growth may have
        // lowered.
        if (formerPlayerDrop) {
            m_21153_(Math.min(m_21223_(), m_21233_()));
        }
    }

}
