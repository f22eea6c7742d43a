package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.compat.SporeCompatibility;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant.MobPhenotype;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pathfinding symbiote mass. It acts through tendril entities, picks its variant on natural spawn,
 * and decides whether to host touched mobs.
 */
public final class SymbioteMassEntity extends PathfinderMob {
    private int attackCooldown;
    private int supportCooldown;
    @Nullable
    private UUID hostAttemptUuid;
    private int hostAttemptTicks;
    private int hostAttemptDurationTicks;
    private int hostDecisionCooldown;
    @Nullable private UUID negativeRejectedHostUuid;
    private long negativeRejectedUntil;

    /**
     * Static and shared by every level; entries are keyed by naturalCapKey.
     */
    private static final Map<String, NaturalCapSample> NATURAL_CAP_CACHE =
            new HashMap<String, NaturalCapSample>();

    /**
     * Fixed 15 support slots. An id of -1 marks an empty slot, and the target array is kept
     * index-aligned with the ids.
     */
    private final int[] movementSupportIds = new int[15];
    private final Vec3[] movementSupportTargets = new Vec3[15];
    private void clearMovementSupports(ServerLevel level) {
        for (int i = 0; i < movementSupportIds.length; i++) {
            // Ids of zero or below are treated as empty and never looked up.
            Entity existing = movementSupportIds[i] > 0 ? level.m_6815_(movementSupportIds[i]) : null;
            if (existing instanceof TendrilFxEntity arm) arm.m_146870_();
            movementSupportIds[i] = -1;
            movementSupportTargets[i] = null;
        }
    }

    /**
     * Only tendrils within 128 blocks of the bounding box are found, and only when their owner's
     * UUID matches this mass.
     */
    private void clearAllOwnedTendrils(ServerLevel level) {
        clearMovementSupports(level);
        UUID owner = this.m_20148_();
        for (TendrilFxEntity arm : level.m_6443_(
                TendrilFxEntity.class,
                this.m_20191_().m_82400_(128.0D),
                candidate -> {
                    Entity candidateOwner = candidate.getOwner();
                    return candidateOwner != null && owner.equals(candidateOwner.m_20148_());
                }
        )) {
            arm.m_146870_();
        }
    }

    @Override
    public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason reason) {
        if (this.m_9236_() instanceof ServerLevel level) {
            // Tendril cleanup needs the server level. Per-UUID registries are cleared on both
            // sides before the superclass removal.
            if (!this.m_213877_()) clearAllOwnedTendrils(level);
            HostedSymbioteCombat.clear(this.m_20148_(), level);
        } else {
            HostedSymbioteCombat.clear(this.m_20148_());
        }
        SporeCompatibility.clear(this.m_20148_());
        WildSymbioteBehavior.clear(this.m_20148_());
        TendrilFxEntity.clearOwnerRuntime(this.m_20148_());
        super.m_142687_(reason);
    }

    private void tryWorldInteraction(ServerLevel level) {
        // Priority order is armor stands, then containers, then doors; each branch ends the call
        // after acting.
        AABB area = this.m_20191_().m_82400_(tentacleReach());
        List<ArmorStand> armorStands = level.m_6443_(ArmorStand.class, area,
                e -> e.m_6084_() && this.m_20280_(e) <= tentacleReach() * tentacleReach()
                        && TendrilPathing.canReach(this, e));
        // Stands and containers each get only a random half chance before falling through to the
        // next kind.
        if (!armorStands.isEmpty() && this.m_217043_().m_188499_()) {
            ArmorStand stand = armorStands.get(this.m_217043_().m_188503_(armorStands.size()));
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(level, this, stand, 24, getVariant().parentStrain());
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            // Turns the stand by 45 degrees plus a random share of up to 180 more.
            stand.m_146922_(stand.m_146908_() + 45.0F + this.m_217043_().m_188501_() * 180.0F);
            return;
        }
        BlockPos center = this.m_20183_();
        List<BlockPos> containers = new ArrayList<BlockPos>();
        List<BlockPos> doors = new ArrayList<BlockPos>();
        // Scans an 11 x 6 x 11 box, keeping only blocks whose centre is within reach and reachable
        // by a tendril.
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-5, -2, -5), center.m_7918_(5, 3, 5))) {
            if (Vec3.m_82512_(p).m_82557_(this.m_20182_()) > tentacleReach() * tentacleReach()) continue;
            if (!TendrilPathing.canReach(this, Vec3.m_82512_(p))) continue;
            if (level.m_7702_(p) instanceof Container) containers.add(p.m_7949_());
            if (level.m_8055_(p).m_60734_() instanceof DoorBlock) doors.add(p.m_7949_());
        }
        if (!containers.isEmpty() && this.m_217043_().m_188499_()) {
            BlockPos p = containers.get(this.m_217043_().m_188503_(containers.size()));
            TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, this, Vec3.m_82512_(p), 26,
                    getVariant().parentStrain(), 3, 4, 1.25F);
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            return;
        }
        if (!doors.isEmpty()) {
            BlockPos p = doors.get(this.m_217043_().m_188503_(doors.size()));
            BlockState state = level.m_8055_(p);
            if (state.m_60734_() instanceof DoorBlock door) {
                TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, this, Vec3.m_82512_(p), 22,
                        getVariant().parentStrain(), 3, 4, 1.25F);
                arm.setVisualVariantOrdinal(getVariant().ordinal());
                // Toggle the door: close it if open, open it otherwise.
                boolean open = state.m_61138_(BlockStateProperties.f_61446_)
                        && state.m_61143_(BlockStateProperties.f_61446_);
                door.m_153165_(this, level, state, p, !open);
            }
        }
    }

    public void performTentacleAttack(LivingEntity target) {
        if (isGlassContained() || isRemovalWeakened() || attackCooldown > 0 || target == null || !target.m_6084_()) return;
        if (isBondingProtectedTarget(target)) return;
        if (target instanceof SymbioteMassEntity contained && contained.isGlassContained()) {
            if (this.m_5448_() == target) this.m_6710_(null);
            return;
        }
        // Squared distance, so 100 means a 10-block reach.
        if (this.m_20280_(target) > 100.0D) return;
        if (!TendrilPathing.canReach(this, target)) return;
        MobPhenotype phenotype = this.getVariant().mobPhenotype();
        // Negative masses never damage other masses. They flee a Vaelthorn mass or start an
        // exorcism, and neither path sets the attack cooldown.
        if (phenotype == MobPhenotype.NEGATIVE && target instanceof SymbioteMassEntity other
                && other != this) {
            if (other.getVariant() == SymbioteVariant.VAELTHORN) {
                fleeFromVaelMass(other);
                return;
            }
            beginNegativeExorcism(other);
            return;
        }
        // Among negative masses only RAVOK goes on to whip non-mass targets.
        if (phenotype == MobPhenotype.NEGATIVE &&
                this.getVariant() != SymbioteVariant.RAVOK) return;
        if (phenotype == MobPhenotype.GUARDIAN && this.m_21188_() != target) return;
        if (phenotype == MobPhenotype.ANOMALIES
                && target instanceof SymbioteMassEntity anomalyTarget
                && anomalyTarget != this) {
            // Anomalies attacking another mass skip the whip and the knockback handling below.
            attackCooldown = 14;
            floodTargetWithTentacles(anomalyTarget, 8, 18);
            // Damage grows by 2 per consumed symbiote. For example, 3 consumed gives 16, and a
            // target at 17 health or less is consumed instead of damaged.
            float damage = (float) (10.0D + this.getConsumedSymbiotes() * 2.0D);
            if (anomalyTarget.m_21223_() <= damage + 1.0F) {
                consumeSymbiote(anomalyTarget);
            } else {
                anomalyTarget.m_6469_(this.m_269291_().m_269333_(this), damage);
            }
            return;
        }

        // PREDATOR whips every 14 ticks, others every 20.
        attackCooldown = phenotype == MobPhenotype.PREDATOR ? 14 : 20;
        TendrilFxEntity arm = TendrilFxEntity.spawnWhip(this.m_9236_(), this, target, 14,
                this.getVariant().parentStrain());
        arm.setVisualVariantOrdinal(this.getVariant().ordinal());
        // Girth scales with the square root of growth. For example, growth 4 gives 2.5.
        arm.setGirth((float) (1.25D * Math.sqrt(this.getGrowthScale())));
        // The second argument is a random phase over a full turn (2π).
        arm.setArc(0.36F, this.m_217043_().m_188501_() * 6.2831855F);
        // Only ANOMALIES add the consumed bonus here. Other phenotypes always deal 8.
        float damage = (float) (8.0D
                + (phenotype == MobPhenotype.ANOMALIES
                ? this.getConsumedSymbiotes() * 2.0D : 0.0D));
        Vec3 preHitMotion = target.m_20184_();
        target.m_6469_(this.m_269291_().m_269333_(this), damage);
        // Players keep their motion: cancel the knockback from the whip.
        if (target instanceof Player) {
            target.m_20256_(preHitMotion);
            target.f_19864_ = true;
        }
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level,
                                 DifficultyInstance difficulty, MobSpawnType reason,
                                 @Nullable SpawnGroupData spawnData, @Nullable CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(
                level, difficulty, reason, spawnData, tag);
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            getPersistentData().m_128379_("SU_NaturalWildSpawn", true);
            chooseNaturalVariant(level);
            // Natural spawns never stay ALL_BLACK.
            if (getVariant() == SymbioteVariant.ALL_BLACK) {
                setVariant(SymbioteVariant.GUARDIAN);
            }
            if (level instanceof ServerLevel server
                    && server.m_46472_().equals(Level.f_46430_)) {
                EndShipSymbioteSpawns.markSpawned(server, m_20183_());
            }
            // Growth attributes are applied before health is set to maximum, so the mass starts at
            // its grown maximum.
            applyGrowthAttributes();
            m_21153_(m_21233_());
            if (level instanceof ServerLevel server) {
                // Removes this spot's cached cap sample so the next check samples again after this
                // spawn.
                NATURAL_CAP_CACHE.remove(naturalCapKey(server, m_20183_()));
            }
        }
        return result;
    }

    private void chooseNaturalVariant(ServerLevelAccessor accessor) {
        // Dimension checks run in order and the first match wins; the biome rolls only run when
        // none match.
        if (!(accessor instanceof ServerLevel server)) {
            setVariant(SymbioteVariant.GUARDIAN);
            return;
        }
        BlockPos pos = m_20183_();
        if ("symbiotesunleashed:symbiote_void".equals(server.m_46472_().m_135782_().toString())) {
            setVariant(SymbioteVariant.ANOMALY);
            return;
        }
        if (server.m_46472_().equals(Level.f_46429_)) {
            setVariant(SymbioteVariant.NETHERRACK);
            return;
        }
        if (server.m_46472_().equals(Level.f_46428_) && !server.m_46461_()) {
            setVariant(SymbioteVariant.PRAETYR);
            return;
        }
        if (server.m_46472_().equals(Level.f_46430_)) {
            setVariant(SymbioteVariant.LUXUMBRA);
            return;
        }

        // Biome-specific chances are scaled by the overall spawn chance that already let this spawn through.
        double accept = Math.max(0.000001D,
                Mth.m_14008_(ApexConfig.d("wildMass.naturalSpawnChance"), 0.0D, 1.0D));
        // Biome rolls are divided by the overall spawn chance and capped at 1. For example, a
        // Vaelthorn chance of 0.05 with a spawn chance of 0.2 gives a 0.25 roll here.
        if (server.m_46472_().equals(Level.f_46428_) && server.m_46461_()) {
            if (SymbioteVariant.isSpruceBiome(server, pos) && this.m_217043_().m_188500_() < Math.min(1.0D,
                    Mth.m_14008_(ApexConfig.d("wildMass.vaelthornNaturalSpawnChance"),
                            0.0D, 1.0D) / accept)) {
                setVariant(SymbioteVariant.VAELTHORN);
                return;
            }
            if (SymbioteVariant.isSwampBiome(server, pos) && this.m_217043_().m_188500_() < Math.min(1.0D,
                    Mth.m_14008_(ApexConfig.d("wildMass.biohazardNaturalSpawnChance"),
                            0.0D, 1.0D) / accept)) {
                setVariant(SymbioteVariant.BIOHAZARD);
                return;
            }
        }
        // Roll 0..999: below 63 is ROYAL (6.3%), 63..242 is PREDATOR (18%), the rest is GUARDIAN
        // (75.7%).
        int roll = this.m_217043_().m_188503_(1000);
        MobPhenotype phenotype = roll < 63 ? MobPhenotype.ROYAL :
                roll < 243 ? MobPhenotype.PREDATOR : MobPhenotype.GUARDIAN;
        // PRAETYR is excluded because it is only chosen by its own branch above.
        SymbioteVariant picked = randomVariantAt(server, pos, phenotype, SymbioteVariant.PRAETYR);
        if (picked == null) picked = fallbackOrdinaryVariant(server, pos, phenotype);
        setVariant(picked == null ? SymbioteVariant.GUARDIAN : picked);
    }

    @Nullable
    private SymbioteVariant randomVariantAt(ServerLevel server, BlockPos pos,
                                            MobPhenotype phenotype,
                                            @Nullable SymbioteVariant excluded) {
        return SymbioteVariant.randomNaturalVariantAt(
                server, pos, this.m_217043_(), phenotype, excluded);
    }

    @Nullable
    private SymbioteVariant fallbackOrdinaryVariant(ServerLevel server,
                                                    BlockPos pos,
                                                    MobPhenotype requested) {
        // The requested phenotype is tried first, then a fixed order. Repeating it is harmless,
        // and null means none fit.
        for (MobPhenotype phenotype : new MobPhenotype[]{
                requested, MobPhenotype.GUARDIAN, MobPhenotype.PREDATOR, MobPhenotype.ROYAL}) {
            SymbioteVariant candidate = SymbioteVariant.randomNaturalVariantAt(
                    server, pos, this.m_217043_(), phenotype, SymbioteVariant.PRAETYR);
            if (candidate != null) return candidate;
        }
        return null;
    }
    private boolean tryHostOnContact(LivingEntity target) {
        if (target == null || !target.m_6084_() || hostDecisionCooldown > 0) return false;
        MobPhenotype phenotype = getVariant().mobPhenotype();
        if (phenotype == MobPhenotype.GUARDIAN && this.m_21188_() == target) return false;
        if (target instanceof SymbioteMassEntity other) {
            // Touching itself counts as handled so nothing further happens.
            if (other == this) return true;
            if (phenotype == MobPhenotype.NEGATIVE) {
                if (other.getVariant() == SymbioteVariant.VAELTHORN) {
                    fleeFromVaelMass(other);
                    return true;
                }
                beginNegativeExorcism(other);
                return true;
            }
            return false;
        }
        if (!canHostTarget(target)) return false;
        // The cooldown starts once a host is eligible, before the chance roll, so failed rolls
        // also wait it out.
        hostDecisionCooldown = Math.max(0,
                ApexConfig.i("wildMass.hostDecisionCooldown"));
        if (getVariant() == SymbioteVariant.AGENT
                && (target instanceof IronGolem || target instanceof Villager)) {
            startHostAttempt(target);
            return true;
        }
        // ALL_BLACK and passive hosts always succeed. Otherwise the configured chance is clamped
        // to 0..1.
        double chance = getVariant() == SymbioteVariant.ALL_BLACK
                || isUniversalPassiveHost(target) ? 1.0D : switch (phenotype) {
            case PREDATOR -> ApexConfig.d("wildMass.predatorHostChance");
            case GUARDIAN -> target instanceof Villager ?
                    ApexConfig.d("wildMass.guardianVillagerHostChance") :
                    ApexConfig.d("wildMass.guardianOtherHostChance");
            case ANOMALIES -> ApexConfig.d("wildMass.anomaliesHostChance");
            case NEGATIVE -> ApexConfig.d("wildMass.negativeHostChance");
            case ROYAL -> ApexConfig.d("wildMass.royalHostChance");
        };
        if (this.m_217043_().m_188500_() <= Mth.m_14008_(chance, 0.0D, 1.0D)) {
            startHostAttempt(target);
            return true;
        }
        if (phenotype != MobPhenotype.GUARDIAN &&
                phenotype != MobPhenotype.NEGATIVE) return false;
        // Guardian and negative masses give up on a target they declined to host.
        this.m_6710_(null);
        return true;
    }

    private boolean isUniversalPassiveHost(@Nullable LivingEntity target) {
        // Chickens are excluded even if their category would match.
        if (target == null || target instanceof net.minecraft.world.entity.animal.Chicken) return false;
        MobCategory category = target.m_6095_().m_20674_();
        return category == MobCategory.CREATURE
                || category == MobCategory.AMBIENT
                || category == MobCategory.AXOLOTLS
                || category == MobCategory.WATER_CREATURE
                || category == MobCategory.WATER_AMBIENT
                || category == MobCategory.UNDERGROUND_WATER_CREATURE;
    }

    private boolean canHostTarget(LivingEntity target) {
        if (target == null || !target.m_6084_()   
                || target instanceof Player || target instanceof ArmorStand
                || target instanceof SymbioteMassEntity  
                || target instanceof net.minecraft.world.entity.animal.Chicken) return false;
        if (target instanceof net.minecraft.world.entity.animal.Sheep mysterySheep
                && com.obdenix.symbiotesunleashed.MysterySheepEvents.isMysterySheep(mysterySheep)) {
            return false;  
        }   
    
        // AGENT, ALL_BLACK and passive-host checks come before the phenotype rules and override
        // them.
        if (getVariant() == SymbioteVariant.AGENT) {
            return target instanceof Villager
                    || target instanceof net.minecraft.world.entity.animal.IronGolem;
        }
        if (getVariant() == SymbioteVariant.ALL_BLACK) {
            return target.m_21223_() <= ApexConfig.d("wildMass.allBlackMaxHostHealth");
        }
        if (isUniversalPassiveHost(target)) return true;
        MobPhenotype phenotype = getVariant().mobPhenotype();
    
        // Enemies can only be hosted by ANOMALIES or NEGATIVE masses.
        if (target instanceof Enemy && (phenotype == MobPhenotype.GUARDIAN
                || phenotype == MobPhenotype.PREDATOR
                || phenotype == MobPhenotype.ROYAL)) return false;
    
        float max = target.m_21233_();
        return switch (phenotype) {
            case GUARDIAN -> target instanceof Villager
                    || max <= ApexConfig.d("wildMass.guardianMaxHostHealth");
            case PREDATOR -> true;
            case ANOMALIES -> true;
            // A rejected villager becomes eligible again once game time reaches
            // negativeRejectedUntil.
            case NEGATIVE -> target instanceof Villager
                    && this.isWithinNegativeVillage(target.m_20183_())
                    && (!target.m_20148_().equals(negativeRejectedHostUuid)
                    || this.m_9236_().m_46467_() >= negativeRejectedUntil);
            case ROYAL -> target instanceof Villager
                    || max > ApexConfig.d("wildMass.royalMinimumHostHealth");
        };
    }

    private void applyBondingSlowness(@Nullable LivingEntity target) {
        if (target == null || target instanceof Player || !target.m_6084_()) return;
        // A short 8-tick effect with amplifier 4 and no particles or icon. It is reapplied on
        // every call, and players never get it.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 8, 4, false, false, false));
    }

    private void startHostAttempt(LivingEntity target) {
        // No hosting while Vael decay is above zero.
        if (getVaelDecay() > 0.0F) return;
        if (!(this.m_9236_() instanceof ServerLevel level)
                || target == null || !target.m_6084_()
                || target instanceof Player || target instanceof net.minecraft.world.entity.animal.Chicken) return;
        hostAttemptUuid = target.m_20148_();
        // Restarting an attempt resets progress even for the same target.
        hostAttemptTicks = 0;
        hostAttemptDurationTicks = calculateHostEntryDurationTicks(target);
        applyBondingSlowness(target);
    
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        Vec3 motion = this.m_20184_();
        // Horizontal motion is zeroed and vertical motion may only stay downward, so the mass can
        // fall but not rise while bonding.
        this.m_20334_(0.0D, Math.min(0.0D, motion.f_82480_), 0.0D);
        this.f_19864_ = true;
        maintainHostLinkTentacles(level, target);
        // Post-decrement, so after a reset to 3 the supports are refreshed on every fourth call.
        if (supportCooldown-- <= 0) {
            supportCooldown = 3;
            updateMovementSupports(level);
        }
    }

    private int calculateHostEntryDurationTicks(LivingEntity target) {
        if (target == null) {
            return Math.max(1, ApexConfig.i("wildMass.minimumHostEntrySeconds")) * 20;
        }
        if (getVariant() == SymbioteVariant.ALL_BLACK) {
            return Math.max(1, ApexConfig.i("wildMass.allBlackHostEntryTicks"));
        }
        if (target instanceof net.minecraft.world.entity.animal.Sheep) {
            return Math.max(1, ApexConfig.i("wildMass.sheepHostEntryTicks"));
        }

        // Larger hosts take longer to enter, scaled linearly between the configured bounds.
        double physicalSize = Math.max(target.m_20205_(), target.m_20206_());
        // Size is the larger of the two dimensions. For example, with a minimum size of 0.5, a
        // span of 2.0 and a size of 1.5, normalized is 0.5; with 3 to 9 seconds that rounds to 6
        // seconds, or 120 ticks.
        double normalized = Mth.m_14008_((physicalSize
                        - ApexConfig.d("wildMass.minimumHostPhysicalSize"))
                / Math.max(0.01D, ApexConfig.d("wildMass.hostPhysicalSizeSpan")),
                0.0D, 1.0D);
        int minSeconds = Math.max(1, ApexConfig.i("wildMass.minimumHostEntrySeconds"));
        // The maximum never falls below the minimum, and the span is floored at 0.01 to avoid
        // dividing by zero.
        int maxSeconds = Math.max(minSeconds,
                ApexConfig.i("wildMass.maximumHostEntrySeconds"));
        int seconds = Mth.m_14045_((int) Math.round(minSeconds
                        + normalized * (maxSeconds - minSeconds)),
                minSeconds, maxSeconds);
        return seconds * 20;
    }

}
