package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.AllBlackEvents;
import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.SymbioteAffinityEvents;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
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

    @Nullable
    private UUID bondTargetUuid;
    @Nullable
    private UUID highCompatibilityPlayerUuid;
    private int highCompatibilityScanCooldown;
    @Nullable
    private UUID nanoSuitRejectedPlayerUuid;
    private int nanoSuitAggroTicks;
    private int nanoSuitAggroAttackCooldown;
    @Nullable
    private UUID rivalPlayerUuid;
    private String rivalResidentVariantId = "";
    private int rivalCompatibility;
    private int rivalObserveTicks;
    private int rivalScanCooldown;
    private long rivalSetbackUntil;
    private long rivalMemoryUntil;
    private long rivalLastNoticeTick = -2305843009213693952L;
    @Nullable
    private UUID symbioteIdentity;
    private int bondProgress;
    private int sonicDisruptionTicks;
    private int attackCooldown;
    private int supportCooldown;
    private int interactionCooldown;
    private boolean perfPlayerWithin48 = true;
    private boolean perfPlayerWithin128 = true;
    private int perfNoNearbyPlayerTicks;
    @Nullable
    private UUID hostUuid;
    private int hostTicks;
    private int hostMissingTicks;
    private int hostVisualId = -1;
    private long guardianVillagerArmorUntil;
    private int guardianVillagerLastHurtTimestamp = Integer.MIN_VALUE;
    private long nextGuardianVillagerDefenseTick;
    private int agentGolemLastHurtTimestamp = Integer.MIN_VALUE;
    private long nextAgentGolemTendrilAttackTick;
    @Nullable
    private UUID agentGolemTendrilTargetUuid;
    private long agentGolemTendrilImpactTick;
    private static final UUID AGENT_GOLEM_HEALTH_MODIFIER = UUID.fromString("e9b1cd84-6e55-4c55-b8b4-78e86d1b9d7d");
    private static final UUID AGENT_GOLEM_DAMAGE_MODIFIER = UUID.fromString("6111d52e-7925-4809-9e1c-8a2261f4eec7");
    @Nullable
    private UUID hostAttemptUuid;
    private int hostAttemptTicks;
    private int hostAttemptDurationTicks;
    private boolean forcedHostAttempt;
    private int hostDecisionCooldown;
    @Nullable
    private BlockPos negativeVillageAnchor;
    @Nullable
    private UUID negativeRejectedHostUuid;
    private long negativeRejectedUntil;
    private boolean negativeHostWillReject;
    @Nullable
    private UUID negativeHealingPlayerUuid;
    private int negativeHealingTicks;
    private double negativeHealingBaseY;
    private int negativePlayerScanCooldown;
    @Nullable
    private UUID negativeVictimUuid;
    private int negativeExorcismTicks;
    private double negativeExorcismHostBaseY;
    private long nextNegativeHostStrangleTick;
    private long nextNegativeHostHelperTick;
    private long nextNegativeHostHealTick;
    private boolean formerPlayerDrop;
    @Nullable
    private UUID formerHostPlayerUuid;
    private CompoundTag formerHostProfile = new CompoundTag();
    private final List<ItemStack> formerHostItems = new ArrayList<>();
    private CompoundTag formerHostExternalInventory = new CompoundTag();
    @Nullable
    private UUID formerHostCorpseUuid;
    private int formerHostCorpseSearchCooldown;
    private static final int MAX_WALKING_TENTACLES = 15;
    private static final String NEGATIVE_HEAL_COOLDOWN_KEY = "symbiotesunleashed_negative_heal_until";
    /**
     * Both arrays hold one slot per walking tentacle, up to MAX_WALKING_TENTACLES, and share the
     * same index.
     */
    private final int[] movementSupportIds = new int[MAX_WALKING_TENTACLES];
    private final Vec3[] movementSupportTargets = new Vec3[MAX_WALKING_TENTACLES];
    private boolean bondContestLocked;
    @Nullable
    private UUID genericConsumeVictimUuid;
    private int genericConsumeTicks;
    private boolean allBlackFollower;
    @Nullable
    private UUID allBlackOwnerUuid;
    private boolean separationAssist;
    @Nullable
    private UUID separationOwnerUuid;
    private boolean previouslyBonded;
    @Nullable
    private UUID bondedOwnerUuid;
    private CompoundTag bondedProfileSnapshot = new CompoundTag();
    private CompoundTag bondedMindSnapshot = new CompoundTag();
    private long separationReturnTime;
    @Nullable
    private UUID fragmentTransferTargetUuid;
    private int fragmentTransferTicks;
    private long fragmentRecoveryUntil;
    private int fragmentDogMode;
    private int parrotBiteUntil;
    private int parrotArmorStage;
    private int fragmentDogArmorStage;
    private static final int FRAGMENT_DOG_TRANSFORM_TICKS = 100;
    private long fragmentDogCombatUntil;
    private int formerPlayerDropNoDespawnTicks;
    @Nullable
    private UUID refusedHostPlayerUuid;
    private int refusedHostNoDespawnTicks;
    private long removalWeakUntil;
    @Nullable
    private BlockPos glassContainmentOrigin;
    private int glassContainmentWanderCooldown;
    private int glassContainmentTendrilCooldown;

    private static int bondTicks() {
        // At least 1 tick, so bonding can never complete instantly even with a 0 or negative
        // config value.
        return Math.max(1, ApexConfig.i("wildMass.bondTicks"));
    }

    private static double tentacleReach() {
        // Reach stays within 0.5 to 10 blocks whatever the config holds.
        return Math.min(10.0, Math.max(0.5, ApexConfig.d("wildMass.tentacleReach")));
    }

    private static double hostStandoff() {
        return Math.max(1.0, ApexConfig.d("wildMass.hostStandoff"));
    }

    private static int defaultHostGrabTentacles() {
        return Math.max(1, ApexConfig.i("wildMass.hostGrabTentacles"));
    }

    private static double formerHostRecoveryRange() {
        return Math.max(1.0, ApexConfig.d("recovery.autoRecoveryRange"));
    }

    private static double formerHostBondRange() {
        return Math.max(0.5, ApexConfig.d("recovery.autoBondRange"));
    }

    private static int negativeExorcismTotalTicks() {
        return Math.max(1, ApexConfig.i("wildMass.negativeExorcismTotalTicks"));
    }

    private static int negativeExorcismEjectTick() {
        // The eject tick is kept between 0 and the total. For example, a total of 40 with an eject
        // tick of 60 gives 40, and -5 gives 0.
        return Math.min(negativeExorcismTotalTicks(), Math.max(0, ApexConfig.i("wildMass.negativeExorcismEjectTick")));
    }

    private static double negativeVillageRadius() {
        return Math.max(1.0, ApexConfig.d("wildMass.negativeVillageRadius"));
    }

    private static int naturalLocalCap() {
        return Math.max(0, ApexConfig.i("wildMass.naturalLocalCap"));
    }

    private static double naturalLocalCapRadius() {
        return Math.max(1.0, ApexConfig.d("wildMass.naturalLocalCapRadius"));
    }

    private static double netherrackNaturalSpawnChance() {
        return Mth.m_14008_(ApexConfig.d("wildMass.netherrackNaturalSpawnChance"), 0.0, 1.0);
    }

    private static int netherrackLocalCap() {
        return Math.max(0, ApexConfig.i("wildMass.netherrackLocalCap"));
    }

    private static double netherrackLocalCapRadius() {
        return Math.max(1.0, ApexConfig.d("wildMass.netherrackLocalCapRadius"));
    }

    private static long naturalCapCacheTicks() {
        return Math.max(1L, ApexConfig.l("wildMass.naturalCapCacheTicks"));
    }

    public SymbioteMassEntity(EntityType<? extends SymbioteMassEntity> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
        this.f_21364_ = 0;
        // Negative config values become 0, so interaction is never delayed by a negative count.
        this.interactionCooldown = Math.max(0, ApexConfig.i("wildMass.initialInteractionCooldown"));
        // Every support slot starts at -1 rather than the 0 the array would otherwise hold.
        Arrays.fill(this.movementSupportIds, -1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 18.0D)
                .m_22268_(Attributes.f_22278_, 0.25D);
    }

    /**
     * One static map shared by every level. The key includes the dimension id, so dimensions never
     * share a sample.
     */
    private static final Map<String, NaturalCapSample> NATURAL_CAP_CACHE = new HashMap<>();
    private static final String VAEL_SERVANT_OWNER = "SU_VaelServantOwner";
    private static final String VAEL_SERVANT_ABSORB_OWNER = "SU_VaelServantAbsorbOwner";
    private static final String VAEL_SERVANT_ABSORB_TICKS = "SU_VaelServantAbsorbTicks";

    public static boolean canNaturalSpawn(EntityType<SymbioteMassEntity> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        if (!Mob.m_217057_(type, level, reason, pos, random)) return false;
        // The block below the spawn position must pass this check, or the spawn fails whatever the
        // config says.
        if (!level.m_8055_(pos.m_7495_()).m_60838_(level, pos.m_7495_())) return false;
        if (level instanceof ServerLevel server) {
            // The void dimension is rejected before any random number is drawn.
            if ("symbiotesunleashed:symbiote_void".equals(server.m_46472_().m_135782_().toString())) return false;
            boolean praetyrNight = server.m_46472_().equals(Level.f_46428_) && !server.m_46461_();
            // On a praetyrNight the jungle check and praetyrNightSpawnChance replace
            // naturalSpawnChance rather than adding to it. Outside a jungle the spawn fails before
            // any roll.
            if (praetyrNight) {
                if (!SymbioteVariant.isJungleBiome(server, pos)) return false;
                if (random.m_188500_() >= Mth.m_14008_(ApexConfig.d("wildMass.praetyrNightSpawnChance"), 0.0, 1.0)) return false;
            } else if (random.m_188500_() >= Mth.m_14008_(ApexConfig.d("wildMass.naturalSpawnChance"), 0.0, 1.0)) {
                return false;
            }
            if (server.m_46472_().equals(Level.f_46430_)) {
                if (!EndShipSymbioteSpawns.canSpawn(server, pos)) return false;
                // In this dimension the ship check and a further 1-in-200 roll follow the chance
                // roll, so spawns there are much rarer.
                if (random.m_188503_(200) != 0) return false;
            }
            // This roll stacks on the chance already passed above. For example, naturalSpawnChance
            // 0.1 and netherrackNaturalSpawnChance 0.5 give 0.05 overall.
            if (server.m_46472_().equals(Level.f_46429_) && random.m_188500_() > netherrackNaturalSpawnChance()) {
                return false;
            }
        }
        if (level instanceof ServerLevel netherLevel && netherLevel.m_46472_().equals(Level.f_46429_)) {
            int cap = netherrackLocalCap();
            // The nether has its own cap on top of the shared one, and a cap of 0 turns off nether
            // natural spawning entirely.
            if (cap <= 0) {
                return false;
            }
            // The nether box reaches 48 blocks up and down, twice the 24 used for the shared cap
            // below.
            AABB netherrackArea = new AABB(pos).m_82377_(netherrackLocalCapRadius(), 48.0D, netherrackLocalCapRadius());
            // Only living NETHERRACK masses that are neither all-black followers nor hosting count
            // here. The shared count below takes every variant under the same filter.
            int nearbyNetherrack = netherLevel.m_6443_(SymbioteMassEntity.class, netherrackArea,
                    mass -> mass.m_6084_() && mass.getVariant() == SymbioteVariant.NETHERRACK
                            && !mass.isAllBlackFollower() && !mass.isHosting()).size();
            if (nearbyNetherrack >= cap) {
                return false;
            }
        }
        if (level instanceof ServerLevel naturalLevel) {
            long now = naturalLevel.m_46467_();
            String key = naturalCapKey(naturalLevel, pos);
            NaturalCapSample sample = NATURAL_CAP_CACHE.get(key);
            // A sample is reused until naturalCapCacheTicks have passed, so the cap is checked
            // against a count that may be up to that many ticks stale. Masses spawned in between
            // are not seen until the next rescan.
            if (sample == null || now - sample.tick >= naturalCapCacheTicks()) {
                AABB local = new AABB(pos).m_82377_(naturalLocalCapRadius(), 24.0D, naturalLocalCapRadius());
                int nearby = naturalLevel.m_6443_(SymbioteMassEntity.class, local,
                        mass -> mass.m_6084_() && !mass.isAllBlackFollower() && !mass.isHosting()).size();
                sample = new NaturalCapSample(now, nearby);
                NATURAL_CAP_CACHE.put(key, sample);
                // Pruning runs only when the game time is a multiple of 2048 and the cache has
                // more than 256 entries. It then drops samples older than 6000 ticks. For example,
                // at now=8192 a sample taken at tick 2000 is removed, and one from tick 3000 is
                // kept.
                if ((now & 2047L) == 0L && NATURAL_CAP_CACHE.size() > 256) {
                    NATURAL_CAP_CACHE.entrySet().removeIf(e -> now - e.getValue().tick > 6000L);
                }
            }
            // A naturalLocalCap of 0 rejects every spawn in a server level, because any count is
            // at least 0.
            if (sample.count >= naturalLocalCap()) {
                return false;
            }
        }
        return true;
    }

    private record NaturalCapSample(long tick, int count) {}

    // Cache key covers a 2x2 block of chunks per dimension.
    private static String naturalCapKey(ServerLevel server, BlockPos pos) {
        // Example: x=100 gives chunk 6 and key part 3. x=-1 gives chunk -1 and key part -1,
        // because the shift rounds toward negative infinity. Each key part therefore spans 32
        // blocks.
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        return server.m_46472_().m_135782_() + ":" + (chunkX >> 1) + ":" + (chunkZ >> 1);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // New masses start as PREDATOR with a genetic scale of 1.0. Every other progress value
        // starts at 0.
        this.f_19804_.m_135372_(DATA_VARIANT, SymbioteVariant.PREDATOR.ordinal());
        this.f_19804_.m_135372_(DATA_BOND_TARGET, 0);
        this.f_19804_.m_135372_(DATA_HOST_ID, 0);
        this.f_19804_.m_135372_(DATA_GROWTH, 0);
        this.f_19804_.m_135372_(DATA_BLEACH, 0.0F);
        this.f_19804_.m_135372_(DATA_VAEL_DECAY, 0.0F);
        this.f_19804_.m_135372_(DATA_CONSUME_SHRINK, 0.0F);
        this.f_19804_.m_135372_(DATA_VOID_CORRUPTION, 0.0F);
        this.f_19804_.m_135372_(DATA_GENETIC_SCALE, 1.0F);
        this.f_19804_.m_135372_(DATA_HYBRID_COLOR0, 0x7A2BCB);
        this.f_19804_.m_135372_(DATA_HYBRID_COLOR1, 0xD8A83D);
        this.f_19804_.m_135372_(DATA_HYBRID_COLOR2, 0x202020);
        this.f_19804_.m_135372_(DATA_HYBRID_COLOR3, 0xF0F0F0);
        this.f_19804_.m_135372_(DATA_HYBRID_PATTERN, 0);
        this.f_19804_.m_135372_(DATA_GLASS_CONTAINMENT_ORIGIN, Optional.empty());
        this.f_19804_.m_135372_(DATA_GUARDIAN_VILLAGER_ARMOR, false);
        this.f_19804_.m_135372_(DATA_AGENT_GOLEM_ARMOR, false);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence, so floating outranks fleeing, which outranks tentacle
        // attacks and then strolling.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new FleeSymbioteThreatGoal(this));
        this.f_21345_.m_25352_(2, new TentacleAttackGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(3, new PhenotypeTargetGoal(this));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new WallClimberNavigation(this, level);
    }

    @Override
    public boolean m_6147_() {
        return this.f_19862_ || super.m_6147_();
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Under glass containment any new target is refused, but null still goes through so the
        // current target can be cleared.
        if (this.glassContainmentOrigin != null && target != null) {
            return;
        }
        // Players for whom AllBlackEvents.isAllBlack holds are never kept as a target unless this
        // mass is itself ALL_BLACK. Navigation is stopped too, so the mass does not keep walking
        // toward them.
        if (target instanceof ServerPlayer king
                && (AllBlackEvents.isAllBlack(king)
                && this.getVariant() != SymbioteVariant.ALL_BLACK)) {
            super.m_6710_(null);
            this.m_21573_().m_26573_();
            return;
        }
        if (target != null && SymbioteAffinityEvents.isFondTarget(this.getVariant(), target)) {
            super.m_6710_(null);
            this.m_21573_().m_26573_();
            return;
        }
        // GUARDIAN phenotypes drop Enemy targets and stop pathing instead of engaging them.
        if (target instanceof Enemy && this.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN) {
            super.m_6710_(null);
            this.m_21573_().m_26573_();
            return;
        }
        // While the current target is a live host candidate and no absorb, host, host attempt or
        // negative victim is in progress, a different non-null target is ignored. A null target
        // still clears it.
        LivingEntity current = super.m_5448_();
        if (target != null && current != null
                && target != current
                && this.hostDecisionCooldown <= 0
                && current.m_6084_()
                && this.canHostTarget(current)
                && !this.isAbsorbing()
                && !this.isHosting()
                && this.hostAttemptUuid == null
                && this.negativeVictimUuid == null) {
            return;
        }
        super.m_6710_(target);
    }

    public boolean isAttemptingHost() {
        return this.hostAttemptUuid != null;
    }

    /**
     * Also true before any attempt starts, whenever the current target is hostable and the
     * decision cooldown has expired.
     */
    public boolean isHostBondingOrApproach() {
        if (this.isAbsorbing() || this.hostAttemptUuid != null) return true;
        LivingEntity candidate = this.m_5448_();
        return this.hostDecisionCooldown <= 0 && candidate != null && candidate.m_6084_() && this.canHostTarget(candidate);
    }

    private boolean isCurrentHostAttemptTarget(@Nullable Entity target) {
        return target != null && this.hostAttemptUuid != null && this.hostAttemptUuid.equals(target.m_20148_());
    }

    private boolean isBondingProtectedTarget(@Nullable Entity target) {
        if (this.isCurrentHostAttemptTarget(target)) {
            return true;
        }
        // Outside an active attempt, protection holds only while hostDecisionCooldown has run out
        // and the entity is the current target that canHostTarget accepts.
        return this.hostDecisionCooldown <= 0 && target instanceof LivingEntity living
                && living == this.m_5448_() && this.canHostTarget(living);
    }

    /**
     * Covers the bond target, the host attempt target and any protected target. These entities can
     * neither damage this mass nor be hit by it.
     */
    private boolean isBondingCounterpart(@Nullable Entity entity) {
        if (entity == null) return false;
        UUID id = entity.m_20148_();
        if (this.bondTargetUuid != null && this.bondTargetUuid.equals(id)) return true;
        if (this.hostAttemptUuid != null && this.hostAttemptUuid.equals(id)) return true;
        return this.isBondingProtectedTarget(entity);
    }

    /**
     * True only while the variant is ALL_BLACK, no host is held and the mass is neither a follower
     * nor a former player drop. Gaining any of these makes it killable.
     */
    public boolean isUnkillableWildAllBlack() {
        return this.getVariant() == SymbioteVariant.ALL_BLACK && !this.isHosting() && !this.allBlackFollower && !this.formerPlayerDrop;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // This check comes first, so a wild all-black mass ignores even damage that no counterpart
        // caused.
        if (this.isUnkillableWildAllBlack()) {
            return false;
        }
        // A null source or attacker yields null, and isBondingCounterpart treats null as not a
        // counterpart.
        Entity attacker = source == null ? null : source.m_7639_();
        if (this.isBondingCounterpart(attacker)) return false;
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6074_() {
        // Returning early skips the superclass handling entirely for a wild all-black mass.
        if (this.isUnkillableWildAllBlack()) {
            return;
        }
        super.m_6074_();
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Returning false skips the superclass attack against the host candidate or bonding
        // partner.
        if (this.isBondingProtectedTarget(target) || this.isBondingCounterpart(target)) return false;
        return super.m_7327_(target);
    }
}
