package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.AddonSymbioteUtil;
import com.obdenix.symbiotesunleashed.AllBlackEvents;
import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.MysterySheepEvents;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SymbioteMassEntity extends PathfinderMob {
    @Nullable
    private UUID hostAttemptUuid;
    private int hostAttemptTicks;
    private int hostAttemptDurationTicks;
    @Nullable
    private BlockPos negativeVillageAnchor;
    @Nullable
    private UUID negativeRejectedHostUuid;
    private long negativeRejectedUntil;
    @Nullable
    private UUID negativeHealingPlayerUuid;
    private int negativeHealingTicks;
    private double negativeHealingBaseY;
    @Nullable
    private UUID negativeVictimUuid;
    private boolean formerPlayerDrop;
    @Nullable
    private UUID formerHostPlayerUuid;
    private CompoundTag formerHostProfile = new CompoundTag();
    private boolean separationAssist;
    @Nullable
    private UUID separationOwnerUuid;
    private boolean previouslyBonded;
    @Nullable
    private UUID bondedOwnerUuid;
    private CompoundTag bondedProfileSnapshot = new CompoundTag();
    private long separationReturnTime;
    @Nullable
    private UUID fragmentTransferTargetUuid;
    private int fragmentTransferTicks;
    private long fragmentRecoveryUntil;
    private int fragmentDogMode;
    private int parrotBiteUntil;
    private int parrotArmorStage;
    private int fragmentDogArmorStage;
    private long fragmentDogCombatUntil;
    private int formerPlayerDropNoDespawnTicks;
    @Nullable
    private UUID refusedHostPlayerUuid;
    private int refusedHostNoDespawnTicks;
    @Nullable
    private BlockPos glassContainmentOrigin;

    private boolean isValidPhenotypeTarget(LivingEntity candidate, boolean hostedBody) {
        // Players, armour stands, chickens and mystery sheep are never valid targets, whatever the
        // variant.
        if (candidate == null || candidate == this || candidate instanceof Player || candidate instanceof ArmorStand || candidate instanceof Chicken) {
            return false;
        }
        if (candidate instanceof Sheep mysterySheep && MysterySheepEvents.isMysterySheep(mysterySheep)) {
            return false;
        }
        SymbioteVariant.MobPhenotype mine = getVariant().mobPhenotype();
        // AGENT takes only villagers and iron golems as a wild mass, and nothing at all once
        // hosted.
        if (getVariant() == SymbioteVariant.AGENT && !hostedBody) {
            return candidate instanceof Villager || candidate instanceof IronGolem;
        }
        if (getVariant() == SymbioteVariant.AGENT && hostedBody) {
            return false;
        }
        if (!hostedBody && getVariant() == SymbioteVariant.ALL_BLACK && !(candidate instanceof SymbioteMassEntity)) {
            // A wild ALL_BLACK mass compares the candidate against a configured cap rather than
            // using the phenotype rules.
            return candidate.m_21223_() <= ApexConfig.d("wildMass.allBlackMaxHostHealth");
        }
        if (!hostedBody && isUniversalPassiveHost(candidate)) {
            return true;
        }
        if (candidate instanceof Enemy) {
            return switch (mine) {
                case PREDATOR -> true;
                case NEGATIVE -> getVariant() == SymbioteVariant.RAVOK;
                case ANOMALIES -> true;
                case ROYAL -> false;
                case GUARDIAN -> false;
            };
        }
        // Together with the NEGATIVE case below, a mass whose phenotype is NEGATIVE is never a
        // valid target for any other mass: non-negative masses reject it here, and negative masses
        // reject their own kind.
        if (candidate instanceof SymbioteMassEntity other) {
            if (other.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE && mine != SymbioteVariant.MobPhenotype.NEGATIVE) {
                return false;
            }
            return switch (mine) {
                case PREDATOR, ANOMALIES -> true;
                case NEGATIVE -> other.getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE
                        && isWithinNegativeVillage(other.m_20183_());
                case ROYAL, GUARDIAN -> false;
            };
        }
        if (getVariant() == SymbioteVariant.MIRRA) {
            return candidate.m_6336_() != MobType.f_21641_;
        }
        if (getVariant() == SymbioteVariant.RAVOK && candidate instanceof Enemy) {
            return true;
        }
        return switch (mine) {
            case PREDATOR -> true;
            case ANOMALIES -> true;
            case ROYAL -> candidate instanceof Villager || candidate.m_21233_() > 20.0F;
            // A villager that recently rejected this mass stays excluded until the game time
            // reaches negativeRejectedUntil.
            case NEGATIVE -> candidate instanceof Villager && isWithinNegativeVillage(candidate.m_20183_())
                    && (!candidate.m_20148_().equals(negativeRejectedHostUuid)
                    || m_9236_().m_46467_() >= negativeRejectedUntil);
            case GUARDIAN -> candidate instanceof Villager || candidate.m_21233_() <= 20.0F;
        };
    }

    /**
     * The anchor is picked once and never recomputed while it is non-null. It is the nearest
     * living villager in a box grown by 36 around this mass; with no villager, the mass's own
     * block becomes the anchor.
     */
    private void ensureNegativeVillageAnchor(ServerLevel level) {
        if (getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE || negativeVillageAnchor != null) {
            return;
        }
        List<Villager> villagers = level.m_6443_(Villager.class, m_20191_().m_82400_(36.0D), LivingEntity::m_6084_);
        Villager nearest = villagers.stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
        negativeVillageAnchor = nearest == null ? m_20183_() : nearest.m_20183_();
    }

    /**
     * Returns true when there is no anchor or no position, so an unanchored mass has no boundary.
     * Only X and Z count, measured between block centres. For example, with a radius of 32 and the
     * anchor at x=0, z=0, a block at x=20, z=25 gives 400 + 625 = 1025 > 1024, so it lies outside.
     */
    private boolean isWithinNegativeVillage(BlockPos pos) {
        if (negativeVillageAnchor == null || pos == null) {
            return true;
        }
        double dx = pos.m_123341_() + 0.5D - (negativeVillageAnchor.m_123341_() + 0.5D);
        double dz = pos.m_123343_() + 0.5D - (negativeVillageAnchor.m_123343_() + 0.5D);
        return dx * dx + dz * dz <= negativeVillageRadius() * negativeVillageRadius();
    }

    /**
     * Does nothing while hosting, absorbing or holding a victim, so an attachment in progress is
     * never cut short here. Otherwise it drops the target and any host attempt before walking back
     * to the anchor's centre, so the mass does not chase its way out again.
     */
    private void enforceNegativeVillageBoundary(ServerLevel level) {
        if (negativeVillageAnchor == null || isHosting() || isAbsorbing() || negativeVictimUuid != null || isWithinNegativeVillage(m_20183_())) {
            return;
        }
        m_6710_(null);
        hostAttemptUuid = null;
        hostAttemptTicks = 0;
        hostAttemptDurationTicks = 0;
        m_21573_().m_26519_(negativeVillageAnchor.m_123341_() + 0.5D, negativeVillageAnchor.m_123342_(),
                negativeVillageAnchor.m_123343_() + 0.5D, 1.22D);
    }

    @Nullable
    private LivingEntity findNextNegativeVillager(ServerLevel level) {
        if (negativeVillageAnchor == null) {
            return null;
        }
        // A square box around the anchor, limited to 16 blocks up and down. The +1 on the upper
        // bounds covers the anchor block itself. The filter then applies the circular check and
        // skips a rejected host until its rejection time has passed.
        AABB search = new AABB(negativeVillageAnchor.m_123341_() - negativeVillageRadius(), negativeVillageAnchor.m_123342_() - 16.0D,
                negativeVillageAnchor.m_123343_() - negativeVillageRadius(), negativeVillageAnchor.m_123341_() + negativeVillageRadius() + 1.0D,
                negativeVillageAnchor.m_123342_() + 16.0D, negativeVillageAnchor.m_123343_() + negativeVillageRadius() + 1.0D);
        return EntityQueryUtil.nearestTo(this, level.m_6443_(Villager.class, search, v -> v.m_6084_()
                && isWithinNegativeVillage(v.m_20183_())
                && (!v.m_20148_().equals(negativeRejectedHostUuid) || level.m_46467_() >= negativeRejectedUntil)));
    }

    /**
     * Handles at most one player per tick. Any branch that starts an action falls through to the
     * return, while every skip uses continue so the next player is tried. For example, a failed
     * exorcism start moves on to the next player. The limits are squares: 144 = 12 × 12, 30.25 =
     * 5.5 × 5.5, 64 = 8 × 8.
     */
    private void tickNegativePlayerInteractions(ServerLevel level) {
        if (getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE || isHosting() || isAbsorbing() || hostAttemptUuid != null || negativeVictimUuid != null) {
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_() || m_20280_(player) > 144.0D) {
                continue;
            }
            SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
            boolean bonded = (profile != null && profile.stage.isBonded()) || AddonSymbioteUtil.hasAddonSymbiote(player);
            boolean negativeBond = bonded && SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE;
            if (bonded && SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) {
                fleeFromVaelPlayer(player);
                continue;
            }
            if (bonded && AllBlackEvents.isAllBlack(player)) {
                m_6710_(null);
                m_21573_().m_26573_();
                continue;
            }
            if (bonded && !negativeBond) {
                if (SymbioteBondContest.isBusy(player)) {
                    continue;
                }
                if (SymbioteBondContest.hasNegativeResistance(player)) {
                    if (profile != null) {
                        forceBondedPlayerAway(level, player, profile);
                    }
                    continue;
                }
                if (m_20280_(player) <= 30.25D) {
                    if (!SymbioteBondContest.beginNegativeExorcism(player, this)) {
                        continue;
                    }
                } else {
                    if (profile != null) {
                        forceBondedPlayerAway(level, player, profile);
                    }
                    m_21573_().m_5624_(player, 1.3D);
                    m_21563_().m_24960_(player, 45.0F, 45.0F);
                    continue;
                }
            } else {
                // The heal cooldown is kept in the player's persistent data, not on this mass, so
                // one heal blocks every negative mass from healing that player until the stamp
                // passes.
                if (negativeHealingPlayerUuid != null || m_5448_() != null || player.getPersistentData().m_128454_("symbiotesunleashed_negative_heal_until") > level.m_46467_()
                        || !(m_20280_(player) <= 64.0D)) {
                    continue;
                }
                beginNegativePlayerHeal(level, player);
            }
            return;
        }
    }

    /**
     * Sends the player 20 blocks horizontally away from the mass and lands them on the top block
     * of that column, ignoring leaves. For example, with the mass at (0, 0) and the player at (3,
     * 4), the offset is (12, 16), giving a destination of x=15, z=20.
     */
    private void forceBondedPlayerAway(ServerLevel level, ServerPlayer player, SymbioteProfile profile) {
        Vec3 away = player.m_20182_().m_82546_(m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        // Guards against normalising a near-zero vector when the two stand on the same spot; +X is
        // used instead.
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.m_82541_().m_82490_(20.0D);
        int x = Mth.m_14107_(player.m_20185_() + away.f_82479_);
        int z = Mth.m_14107_(player.m_20189_() + away.f_82481_);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos destination = new BlockPos(x, y, z);
        WalkSeizure.start(player, level, profile, destination, true);
    }

    /**
     * Flees 12 blocks horizontally at the current height. This also cancels any heal in progress.
     */
    private void fleeFromVaelPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        m_6710_(null);
        negativeHealingPlayerUuid = null;
        negativeHealingTicks = 0;
        Vec3 away = m_20182_().m_82546_(player.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.m_82541_().m_82490_(12.0D);
        m_21573_().m_26519_(m_20185_() + away.f_82479_, m_20186_(), m_20189_() + away.f_82481_, 1.38D);
    }

    private void fleeFromVaelMass(SymbioteMassEntity vael) {
        if (vael == null) {
            return;
        }
        m_6710_(null);
        Vec3 away = m_20182_().m_82546_(vael.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.m_82541_().m_82490_(12.0D);
        m_21573_().m_26519_(m_20185_() + away.f_82479_, m_20186_(), m_20189_() + away.f_82481_, 1.38D);
    }

    private void beginNegativePlayerHeal(ServerLevel level, ServerPlayer player) {
        negativeHealingPlayerUuid = player.m_20148_();
        negativeHealingTicks = 0;
        negativeHealingBaseY = player.m_20186_();
        // 6000 ticks is five minutes at 20 ticks per second.
        player.getPersistentData().m_128356_("symbiotesunleashed_negative_heal_until", level.m_46467_() + 6000L);
        m_21573_().m_26573_();
        m_6710_(null);
        TendrilFxEntity arm = TendrilFxEntity.spawnGrab(level, this, player, 34, getVariant().parentStrain());
        arm.setVisualVariantOrdinal(getVariant().ordinal());
        arm.setGirth(0.92F);
        arm.setArc(0.31F, m_217043_().m_188501_() * (float) (Math.PI * 2.0D));
    }

    /**
     * A heal lasts 28 ticks. The full heal and sound fire once, at tick 16. Each tick the player's
     * horizontal motion is cut to 35 % while vertical motion is kept. The heal ends early if the
     * player is gone, dead or beyond the 12-block limit (144 squared).
     */
    private void tickNegativePlayerHeal(ServerLevel level) {
        ServerPlayer player = negativeHealingPlayerUuid == null ? null : level.m_7654_().m_6846_().m_11259_(negativeHealingPlayerUuid);
        if (player == null || !player.m_6084_() || m_20280_(player) > 144.0D) {
            negativeHealingPlayerUuid = null;
            negativeHealingTicks = 0;
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(player);
        // If the player has bonded with a non-negative strain since the heal began, the heal is
        // abandoned and the player is treated as in the interaction scan.
        if (profile.stage.isBonded() && SymbioteVariant.forPlayer(player).mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) {
            negativeHealingPlayerUuid = null;
            negativeHealingTicks = 0;
            if (SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) {
                fleeFromVaelPlayer(player);
                return;
            }
            if (!SymbioteBondContest.isBusy(player) && !SymbioteBondContest.hasNegativeResistance(player)
                    && m_20280_(player) <= 30.25D) {
                SymbioteBondContest.beginNegativeExorcism(player, this);
            } else {
                forceBondedPlayerAway(level, player, profile);
            }
            return;
        }

        negativeHealingTicks++;
        m_21573_().m_26573_();
        m_21563_().m_24960_(player, 45.0F, 45.0F);
        Vec3 motion = player.m_20184_();
        player.m_20334_(motion.f_82479_ * 0.35D, motion.f_82480_, motion.f_82481_ * 0.35D);
        player.f_19812_ = true;
        if (negativeHealingTicks == 16) {
            player.m_5634_(player.m_21233_());
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11871_, SoundSource.NEUTRAL, 0.85F, 0.72F);
        }

        if (negativeHealingTicks >= 28) {
            negativeHealingPlayerUuid = null;
            negativeHealingTicks = 0;
        }
    }

    @Override
    public boolean m_8023_() {
        // True if any of these holds, otherwise the parent decides. The two tick counters only
        // count while above zero.
        return isGlassContained() || separationAssist || glassContainmentOrigin != null
                || isRemovalWeakened()
                || isVaelServant()
                || isVaelServantAbsorbing()
                || (formerPlayerDrop && formerPlayerDropNoDespawnTicks > 0)
                || refusedHostNoDespawnTicks > 0
                || super.m_8023_();
    }

    public boolean isFormerPlayerDrop() {
        return formerPlayerDrop;
    }

    @Nullable
    public UUID getRefusedHostPlayerUuid() {
        return refusedHostPlayerUuid;
    }

    public boolean refusesHost(UUID playerId) {
        return playerId != null && refusedHostPlayerUuid != null && refusedHostPlayerUuid.equals(playerId);
    }

    public void setRefusedHostPlayerUuid(@Nullable UUID playerId) {
        this.refusedHostPlayerUuid = playerId;
    }

    /**
     * Clamped at 0, so a negative config value gives no protection ticks.
     */
    public void initializeGunRejectedHost(UUID playerId) {
        this.refusedHostPlayerUuid = playerId;
        this.refusedHostNoDespawnTicks = Math.max(0, ApexConfig.i("recovery.playerDropNoDespawnTicks"));
        m_6710_(null);
        m_21573_().m_26573_();
    }

    public void initializeFormerPlayerDrop(UUID playerId, CompoundTag profile) {
        this.previouslyBonded = true;
        this.bondedOwnerUuid = playerId;
        // A null profile is stored as an empty tag here and in formerHostProfile, so neither field
        // is ever null.
        this.bondedProfileSnapshot = profile == null ? new CompoundTag() : profile.m_6426_();
        this.formerPlayerDrop = true;
        // Clamped at 0, so a negative config value gives no protection ticks.
        this.formerPlayerDropNoDespawnTicks = Math.max(0, ApexConfig.i("recovery.playerDropNoDespawnTicks"));
        this.formerHostPlayerUuid = playerId;
        this.formerHostProfile = profile == null ? new CompoundTag() : profile.m_6426_();
        applyGrowthAttributes();
        m_21153_(m_21233_());
    }

    /**
     * The return time is never earlier than the next tick. Long.MAX_VALUE survives that clamp
     * unchanged and marks a living-fragment assist. Nothing happens on the client side or with a
     * null owner or target.
     */
    public void beginSeparationAssist(ServerPlayer owner, LivingEntity target, long returnTime) {
        if (owner == null || target == null || !(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        separationAssist = true;
        separationOwnerUuid = owner.m_20148_();
        separationReturnTime = Math.max(level.m_46467_() + 1L, returnTime);
        m_6034_(owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.55D, owner.m_20189_());
        m_20334_(0.0D, 0.18D, 0.0D);
        m_6710_(null);
        m_21573_().m_26573_();
        // Four arms with durations 18, 20, 22 and 24.
        for (int i = 0; i < 4; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, owner,
                    target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.45D, 0.0D),
                    18 + i * 2,
                    getVariant().parentStrain(), 0, 3, 0.8F);
            arm.setVisualVariantOrdinal(getVariant().ordinal());
        }
        level.m_8767_(ParticleTypes.f_123789_, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.55D, owner.m_20189_(), 18, 0.35D, 0.45D, 0.35D, 0.03D);
        level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.45D, target.m_20189_(), 14, 0.35D, 0.45D, 0.35D, 0.02D);
        // A living fragment records its transfer target and resets its transfer and recovery
        // counters instead of attaching; every other assist attaches at once.
        if (isLivingFragmentAssist()) {
            fragmentTransferTargetUuid = target.m_20148_();
            fragmentTransferTicks = 0;
            fragmentRecoveryUntil = 0L;
            m_6842_(false);
            m_20242_(true);
            this.f_19794_ = true;
            return;
        }
        attachToHost(level, target);
    }

    public boolean isSeparationAssist() {
        return separationAssist;
    }

    public boolean isLivingFragmentAssist() {
        return separationAssist && separationReturnTime == Long.MAX_VALUE;
    }

    @Nullable
    public UUID getSeparationOwnerUuid() {
        return separationOwnerUuid;
    }

    /**
     * Any sign of combat extends the window by 100 ticks. The stage moves one step per tick toward
     * 100 while wanted, or toward 0 otherwise, so going from bare to full takes 100 ticks.
     */
    private void tickFragmentDogArmor(ServerLevel level, TamableAnimal wolf) {
        long now = level.m_46467_();
        boolean activeCombat = wolf.m_5448_() != null || wolf.f_20916_ > 0 || (wolf.m_21188_() != null && wolf.f_19797_ - wolf.m_21213_() <= 100);
        if (activeCombat) {
            fragmentDogCombatUntil = now + 100L;
        }
        boolean wanted = fragmentDogMode == 1 || now <= fragmentDogCombatUntil;
        if (wanted) {
            fragmentDogArmorStage = Math.min(100, fragmentDogArmorStage + 1);
        } else {
            fragmentDogArmorStage = Math.max(0, fragmentDogArmorStage - 1);
        }
    }

    public int getParrotArmorStage() {
        return Mth.m_14045_(parrotArmorStage, 0, 100);
    }

    public int getParrotBiteUntil() {
        return parrotBiteUntil;
    }

    /**
     * The 25-tick bite window only re-arms after the previous one has ended. The value is capped
     * at Integer.MAX_VALUE before the int cast so large game times cannot wrap.
     */
    public void markParrotBite() {
        if (getHostedEntity() instanceof Parrot && m_9236_() instanceof ServerLevel level && level.m_46467_() >= parrotBiteUntil) {
            parrotBiteUntil = (int) Math.min(Integer.MAX_VALUE, level.m_46467_() + 25L);
        }
    }

    public int getFragmentDogMode() {
        return Mth.m_14045_(fragmentDogMode, 0, 1);
    }

    public int getFragmentDogArmorStage() {
        return Mth.m_14045_(fragmentDogArmorStage, 0, 100);
    }

    /**
     * In mode 1 the combat deadline is pushed far ahead. Switching to 0 clears it, so the armour
     * starts fading unless combat renews the window.
     */
    public void toggleFragmentDogMode() {
        fragmentDogMode = fragmentDogMode == 1 ? 0 : 1;
        if (fragmentDogMode == 1) {
            fragmentDogCombatUntil = Long.MAX_VALUE / 8L;
        } else {
            fragmentDogCombatUntil = 0L;
        }
    }

}
