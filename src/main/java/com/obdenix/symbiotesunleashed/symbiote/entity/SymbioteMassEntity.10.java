package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.ApexPhenotypeHierarchy;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class SymbioteMassEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> DATA_GROWTH =
            SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);

    private int supportCooldown;
    private int hostVisualId = -1;
    @Nullable private UUID negativeVictimUuid;
    private int negativeExorcismTicks;
    private double negativeExorcismHostBaseY;
    private boolean formerPlayerDrop;
    @Nullable private UUID genericConsumeVictimUuid;
    private int genericConsumeTicks;
    private boolean allBlackFollower;

    private void ensureHostVisual(ServerLevel level, LivingEntity host) {
        // A hostVisualId of -1 or 0 counts as no visual. An existing fx entity is reused so only
        // one visual follows the host.
        Entity existing = hostVisualId > 0 ? level.m_6815_(hostVisualId) : null;
        if (existing instanceof HostedSymbioteFxEntity) return;
        HostedSymbioteFxEntity fx = ModEntities.HOSTED_SYMBIOTE_FX.get().m_20615_(level);
        if (fx == null) return;
        fx.configure(host, getVariant(), this);
        // The id is stored only if the level accepted the entity.
        if (level.m_7967_(fx)) hostVisualId = fx.m_19879_();
    }
    private int hostGrabTentacleCount() {
        // This switch must cover every phenotype.
        return switch (getVariant().mobPhenotype()) {
            case ANOMALIES -> defaultHostGrabTentacles();
            case PREDATOR -> 11;
            case ROYAL -> defaultHostGrabTentacles();
            case NEGATIVE -> defaultHostGrabTentacles();
            case GUARDIAN -> 2;
        };
    }
    private void spawnHostLinkTentacles(LivingEntity target, int lifetime) {
        if (target == null || !target.m_6084_()) return;
        int hostArms = hostGrabTentacleCount();
        for (int i = 0; i < hostArms; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnTimedHostLink(m_9236_(), this, target, lifetime + (i % 4) * 2, getVariant().parentStrain());
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            arm.setReachTicksOverride(5);
            // The girth multiplier cycles 0.72, 0.80, 0.88 over the arm index, and the variant
            // girth is floored at 0.38. Lifetimes are staggered by 0, 2, 4 or 6 ticks, so the arms
            // do not all vanish on the same tick.
            arm.setGirth((float) (Math.max(0.38, getVariant().walkingLegGirth()) * (0.72 + (i % 3) * 0.08)));
            // Arms are spread evenly around a full turn. For PREDATOR's 11 arms, each arm is about
            // 0.571 rad after the last. The max(1, ...) keeps a zero count from dividing by zero.
            // The curvature cycles through 0.32, 0.385, 0.45, 0.515 and 0.58.
            arm.setArc(0.32f + (i % 5) * 0.065f, 6.2831855f * i / Math.max(1, hostArms));
        }
    }

    private void floodTargetWithTentacles(LivingEntity target, int count, int lifetime) {
        if (target == null || !target.m_6084_()) return;
        int actual = Mth.m_14045_(count, 3, 40);
        for (int i = 0; i < actual; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(m_9236_(), this, target, lifetime + (i % 4) * 2, getVariant().parentStrain());
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            arm.setReachTicksOverride(5);
            arm.setGirth((float) (Math.max(0.38, getVariant().walkingLegGirth()) * (0.72 + (i % 3) * 0.08)));
            // Here the divisor is actual itself, which is also the loop bound.
            arm.setArc(0.32f + (i % 5) * 0.065f, 6.2831855f * i / actual);
        }
    }

    private void beginNegativeExorcism(SymbioteMassEntity victim) {
        // A VAELTHORN victim is never exorcised; the mass flees it instead.
        if (victim == null || victim.isGlassContained() || victim == this
                || getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE
                || victim.getVariant() == SymbioteVariant.VAELTHORN
                || victim.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE
                || !isWithinNegativeVillage(victim.m_20183_())) {
            if (victim != null && victim.getVariant() == SymbioteVariant.VAELTHORN) {
                fleeFromVaelMass(victim);
            }
            return;
        }
        negativeVictimUuid = victim.m_20148_();
        victim.setBleachProgress(0f);
        negativeExorcismTicks = 0;
        negativeExorcismHostBaseY = 0;
        m_6710_(null);
        m_21573_().m_26573_();
        if (m_9236_() instanceof ServerLevel level) clearMovementSupports(level);
    }

    private void tickNegativeExorcism(ServerLevel level) {
        // A victim that becomes glass-contained ends the exorcism at once.
        if (negativeVictimUuid != null
                && level.m_8791_(negativeVictimUuid) instanceof SymbioteMassEntity protectedVictim
                && protectedVictim.isGlassContained()) {
            negativeVictimUuid = null;
            negativeExorcismTicks = 0;
            return;
        }
        // The post-decrement runs updateMovementSupports on every fourth tick: the cooldown goes
        // 3, 2, 1, 0, then resets.
        if (supportCooldown-- <= 0) {
            supportCooldown = 3;
            updateMovementSupports(level);
        }
        Entity raw = negativeVictimUuid == null ? null : level.m_8791_(negativeVictimUuid);
        // The exorcism aborts if the victim is gone, dead, has become VAELTHORN or NEGATIVE, or
        // has left the village. A living escaped victim has its bleach reset so it does not stay
        // partly bleached.
        if (!(raw instanceof SymbioteMassEntity victim) || !victim.m_6084_()
                || victim.getVariant() == SymbioteVariant.VAELTHORN
                || victim.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE
                || !isWithinNegativeVillage(victim.m_20183_())) {
            if (raw instanceof SymbioteMassEntity escaped && escaped.m_6084_()) {
                escaped.setBleachProgress(0f);
                if (escaped.getVariant() == SymbioteVariant.VAELTHORN) fleeFromVaelMass(escaped);
            }
            negativeVictimUuid = null;
            negativeExorcismTicks = 0;
            negativeExorcismHostBaseY = 0;
            clearHostLinkTentacles(level);
            return;
        }
        LivingEntity hosted = victim.getHostedEntity();
        LivingEntity initialFocus = hosted != null ? hosted : victim;
        // Tick 0 is the approach phase. The latch starts only once the horizontal distance lies
        // within standoff -0.25 to +0.75; with a standoff of 3 that is 2.75 to 3.75.
        if (negativeExorcismTicks == 0) {
            // Wait at standoff range before latching on.
            maintainStandoffFrom(initialFocus, hostStandoff());
            m_21563_().m_24960_(initialFocus, 45f, 45f);
            double dx = m_20185_() - initialFocus.m_20185_();
            double dz = m_20189_() - initialFocus.m_20189_();
            double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
            if (horizontalDistance < hostStandoff() - 0.25 || horizontalDistance > hostStandoff() + 0.75) return;
            negativeExorcismTicks = 1;
            if (hosted != null) negativeExorcismHostBaseY = hosted.m_20186_();
            // For a hosted victim the tentacles last until the eject tick; otherwise they last for
            // the whole exorcism.
            spawnHostLinkTentacles(initialFocus, hosted != null ? negativeExorcismEjectTick() : negativeExorcismTotalTicks());
            return;
        }
        negativeExorcismTicks++;
        if (negativeExorcismTicks <= negativeExorcismEjectTick() && hosted != null) {
            // Lift the host until the symbiote is ejected from it.
            maintainStandoffFrom(hosted, hostStandoff());
            m_21563_().m_24960_(hosted, 45f, 45f);
            if (hosted instanceof Mob hostedMob) hostedMob.m_21573_().m_26573_();
            double desiredY = negativeExorcismHostBaseY + 1.0;
            // The host rises toward base Y + 1, with each tick's step bounded to -0.09..0.16. At
            // the base height, 1.0 * 0.28 = 0.28 is cut to 0.16.
            double yMotion = Mth.m_14008_((desiredY - hosted.m_20186_()) * 0.28, -0.09, 0.16);
            hosted.m_20334_(0, yMotion, 0);
            hosted.f_19789_ = 0;
            hosted.f_19864_ = true;
            if (negativeExorcismTicks == negativeExorcismEjectTick()) {
                // The host position is read before releaseHost so the ejected victim can be placed
                // 0.15 above where the host stood.
                Vec3 hostPos = hosted.m_20182_();
                victim.releaseHost(level, false);
                hosted.m_5634_(hosted.m_21233_());
                hosted.m_20256_(Vec3.f_82478_);
                victim.m_6034_(hostPos.f_82479_, hostPos.f_82480_ + 0.15, hostPos.f_82481_);
                victim.m_21573_().m_26573_();
                victim.m_6710_(null);
                // This lifetime covers the rest of the exorcism plus 2 ticks.
                spawnHostLinkTentacles(victim, negativeExorcismTotalTicks() - negativeExorcismEjectTick() + 2);
            }
            return;
        }
        m_21573_().m_26573_();
        m_21563_().m_24960_(victim, 45f, 45f);
        victim.m_21573_().m_26573_();
        victim.m_6710_(null);
        // A victim that never had a host is pulled from tick 1. Once past the eject tick, phase is
        // measured from the eject tick.
        int pullStart = hosted == null && negativeExorcismTicks <= negativeExorcismEjectTick()
                ? 1
                : negativeExorcismEjectTick();
        // Phase runs from 0 to 1. With eject 40 and total 100, tick 70 gives 30 / 60 = 0.5.
        double phase = Mth.m_14008_((double) (negativeExorcismTicks - pullStart) / Math.max(1, negativeExorcismTotalTicks() - pullStart), 0, 1);
        victim.setBleachProgress((float) phase);
        Vec3 mouth = m_20182_().m_82520_(0, Math.max(0.35, m_20206_() * 0.55), 0);
        Vec3 victimCenter = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.45, 0);
        Vec3 pull = mouth.m_82546_(victimCenter);
        // The pull is skipped when the mouth and victim nearly coincide, where the direction is
        // undefined.
        if (pull.m_82556_() > 0.01) {
            // Speed grows with the square of phase, from 0.018 at phase 0 to 0.093 at phase 1. At
            // phase 0.5 it is about 0.037.
            double speed = 0.018 + 0.075 * phase * phase;
            Vec3 motion = pull.m_82541_().m_82490_(speed);
            // Downward motion is floored at -0.03, so the victim drifts toward the mouth instead
            // of dropping.
            victim.m_20334_(motion.f_82479_, Math.max(-0.03, motion.f_82480_), motion.f_82481_);
            victim.f_19789_ = 0;
            victim.f_19864_ = true;
        }
        if (negativeExorcismTicks >= negativeExorcismTotalTicks()) {
            victim.setBleachProgress(1f);
            spawnHostLinkTentacles(victim, 18);
            victim.dropFormerHostItemsToWorld();
            victim.clearFormerHostMarker(level);
            TendrilFxEntity.clearTransientForOwner(level, this);
            victim.m_146870_();
            // Growth rises by one here, but unlike generic consumption this path does not reapply
            // the growth attributes or heal.
            if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
                f_19804_.m_135381_(DATA_GROWTH, f_19804_.m_135370_(DATA_GROWTH) + 1);
            }
            negativeVictimUuid = null;
            negativeExorcismTicks = 0;
            negativeExorcismHostBaseY = 0;
        }
    }

    /**
     * Only one generic consumption runs at a time. ALL_BLACK, glass-contained victims and self are
     * refused.
     */
    private void consumeSymbiote(SymbioteMassEntity victim) {
        if (!(m_9236_() instanceof ServerLevel level) || victim == null
                || victim.getVariant() == SymbioteVariant.ALL_BLACK || victim.isGlassContained() || victim == this
                || genericConsumeVictimUuid != null) return;
        // A hosting victim is released first so the host is not consumed with it.
        if (victim.isHosting()) victim.releaseHost(level, false);
        genericConsumeVictimUuid = victim.m_20148_();
        genericConsumeTicks = 0;
        victim.setBondContestLocked(true);
        victim.setConsumptionProgress(0f);
        floodTargetWithTentacles(victim, Math.max(6, getVariant().walkingLegCount()), 72);
        m_6710_(null);
        m_21573_().m_26573_();
    }

    private void tickGenericConsumption(ServerLevel level) {
        Entity raw = genericConsumeVictimUuid == null ? null : level.m_8791_(genericConsumeVictimUuid);
        if (!(raw instanceof SymbioteMassEntity victim) || !victim.m_6084_() || victim.isGlassContained()) {
            genericConsumeVictimUuid = null;
            genericConsumeTicks = 0;
            return;
        }
        genericConsumeTicks++;
        m_21573_().m_26573_();
        m_6710_(null);
        victim.setBondContestLocked(true);
        // Phase reaches 1 at 60 ticks. At 30 ticks it is 0.5 and the pull speed is 0.035 + 0.045 =
        // 0.08.
        float phase = Mth.m_14036_(genericConsumeTicks / 60f, 0f, 1f);
        // NEGATIVE masses do not drive the victim's consumption progress.
        if (getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) {
            victim.setConsumptionProgress(phase);
        }
        Vec3 mouth = m_20182_().m_82520_(0, Math.max(0.25, m_20206_() * 0.45), 0);
        Vec3 pull = mouth.m_82546_(victim.m_20182_());
        if (pull.m_82556_() > 0.01) {
            victim.m_20256_(pull.m_82541_().m_82490_(0.035 + 0.09 * phase));
            victim.f_19864_ = true;
        }
        // Tentacles are refreshed at ticks 18, 36 and 54, each with a 28-tick lifetime.
        if (genericConsumeTicks % 18 == 0) floodTargetWithTentacles(victim, Math.max(6, getVariant().walkingLegCount()), 28);
        if (genericConsumeTicks < 60) return;
        victim.dropFormerHostItemsToWorld();
        victim.clearFormerHostMarker(level);
        TendrilFxEntity.clearTransientForOwner(level, this);
        victim.m_146870_();
        genericConsumeVictimUuid = null;
        genericConsumeTicks = 0;
        // Growth is bumped before applyGrowthAttributes, which reads it. Health is then refilled
        // to the new maximum.
        f_19804_.m_135381_(DATA_GROWTH, f_19804_.m_135370_(DATA_GROWTH) + 1);
        applyGrowthAttributes();
        m_21153_(m_21233_());
    }

    private void applyGrowthAttributes() {
        int growth = getConsumedSymbiotes();
        AttributeInstance maxHealth = m_21051_(Attributes.f_22276_);
        AttributeInstance attack = m_21051_(Attributes.f_22281_);
        SymbioteVariant.MobPhenotype phenotype = getVariant().mobPhenotype();
        boolean anomalies = phenotype == SymbioteVariant.MobPhenotype.ANOMALIES;
        boolean predator = phenotype == SymbioteVariant.MobPhenotype.PREDATOR;
        // PREDATOR growth bonuses stop at 10 consumed.
        int predatorGrowth = Mth.m_14045_(growth, 0, 10);
        // Config values are floored at 1 health and 0 attack.
        double baseHealth = Math.max(1.0, ApexConfig.d("wildMass.baseMaxHealth"));
        double baseAttack = Math.max(0.0, ApexConfig.d("wildMass.baseAttackDamage"));
        // ALL_BLACK ignores phenotype: 80 health and 30 attack. With base health 20, a PREDATOR
        // with 12 consumed gets 20 + 10 * 4 = 60.
        double healthBase = getVariant() == SymbioteVariant.ALL_BLACK ? 80.0 : switch (phenotype) {
            case ANOMALIES -> baseHealth * 3.0 + growth * 6.0;
            case ROYAL -> baseHealth * 2.0;
            case NEGATIVE -> baseHealth * 1.4;
            case PREDATOR -> baseHealth + predatorGrowth * 4.0;
            case GUARDIAN -> baseHealth * 1.5;
        };
        double attackBase = getVariant() == SymbioteVariant.ALL_BLACK ? 30.0
                : predator ? Math.min(36.0, baseAttack + predatorGrowth * 2.8)
                : baseAttack + (anomalies ? growth * 2.0 : 0.0);
        // The VAELTHORN and MIRRA overrides come after the phenotype values. The former-player
        // multipliers below are applied last, on top of them.
        if (getVariant() == SymbioteVariant.VAELTHORN) attackBase = 46.0;
        if (getVariant() == SymbioteVariant.MIRRA) {
            healthBase = baseHealth * 1.3;
            attackBase = baseAttack * 1.75;
        }
        if (formerPlayerDrop) {
            if (predator) {
                healthBase = Math.min(60.0, Math.max(60.0, healthBase));
                attackBase = Math.min(36.0, attackBase * 2.0);
            } else {
                healthBase *= 3.0;
                attackBase *= 2.0;
            }
        }
        if (maxHealth != null) maxHealth.m_22100_(healthBase);
        if (attack != null) attack.m_22100_(attackBase);

        var speed = m_21051_(Attributes.f_22279_);
        var follow = m_21051_(Attributes.f_22277_);
        var knockback = m_21051_(Attributes.f_22278_);
        if (speed != null) speed.m_22100_(Math.max(0.01, ApexConfig.d("wildMass.baseMovementSpeed")
                * (getVariant() == SymbioteVariant.MIRRA ? 1.3 : 1.0)));
        if (follow != null) follow.m_22100_(Math.max(1.0, ApexConfig.d("wildMass.baseFollowRange")));
        if (knockback != null) {
            double phenotypeKnockback = switch (phenotype) {
                case PREDATOR -> ApexConfig.d("wildMass.baseKnockbackResistance");
                case GUARDIAN -> 0.45;
                case NEGATIVE -> 0.35;
                case ANOMALIES -> 0.65;
                case ROYAL -> 0.4;
            };
            // Knockback resistance is the larger of the config and phenotype values, held within
            // 0..1. For PREDATOR both are the config value.
            knockback.m_22100_(Mth.m_14008_(Math.max(ApexConfig.d("wildMass.baseKnockbackResistance"), phenotypeKnockback), 0, 1));
        }
        // Lowering max health can leave current health above it, so current health is capped.
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
    }
    private boolean shouldFleeFrom(SymbioteMassEntity other) {
        if (other == null || other == this) return false;
        // ALL_BLACK and its followers never flee. The VAELTHORN rule is checked first, so every
        // other variant flees VAELTHORN regardless of the hierarchy.
        if (getVariant() == SymbioteVariant.ALL_BLACK || allBlackFollower) return false;
        if (other.getVariant() == SymbioteVariant.VAELTHORN && getVariant() != SymbioteVariant.VAELTHORN) {
            return true;
        }
        if (ApexPhenotypeHierarchy.fears(getVariant(), other.getVariant())) {
            return true;
        }
        SymbioteVariant.MobPhenotype mine = getVariant().mobPhenotype();
        SymbioteVariant.MobPhenotype theirs = other.getVariant().mobPhenotype();
        if (mine != SymbioteVariant.MobPhenotype.NEGATIVE && theirs == SymbioteVariant.MobPhenotype.NEGATIVE) {
            return true;
        }
        return mine == SymbioteVariant.MobPhenotype.GUARDIAN && theirs == SymbioteVariant.MobPhenotype.PREDATOR;
    }
    private boolean shouldFleeFromApexPlayer(ServerPlayer other) {
        if (other == null || !other.m_6084_() || other.m_5833_()) return false;
        SymbioteProfile profile = SymbioteTracker.get(other.m_284548_()).peek(other.m_20148_());
        // Only players whose profile exists and is bonded can cause flight, and only if their
        // variant is feared.
        return profile != null && profile.stage.isBonded()
                && ApexPhenotypeHierarchy.fears(getVariant(), SymbioteVariant.forPlayer(other));
    }
    @Nullable LivingEntity findHostedRoutineTarget(ServerLevel level, LivingEntity host, double range) {
        // GUARDIAN masses never pick routine targets while hosted.
        if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN) return null;
        return findPhenotypeTarget(level, host, range, true);
    }
    @Nullable private LivingEntity findPhenotypeTarget(
            ServerLevel level, LivingEntity origin, double range, boolean hostedBody) {
        // Players and armor stands are never candidates.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                origin.m_20191_().m_82400_(range),
                e -> e != origin && e.m_6084_()
                        && !(e instanceof Player)
                        && !(e instanceof ArmorStand));
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            if (candidate == this || !isValidPhenotypeTarget(candidate, hostedBody)) continue;
            // The lowest score wins, and phenotype multipliers apply in sequence. A PREDATOR
            // scores an enemy at 100 as 20, which beats a non-enemy at 25.
            double score = origin.m_20280_(candidate);
            if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR && candidate instanceof Enemy) score *= 0.2;
            if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE && candidate instanceof SymbioteMassEntity) score *= 0.1;
            // For RAVOK, enemies within 8 of a living villager get a further 0.28 factor.
            if (getVariant() == SymbioteVariant.RAVOK && candidate instanceof Enemy) {
                // Prefer hostiles that are near villagers.
                boolean threatensVillage = !level.m_6443_(Villager.class, candidate.m_20191_().m_82400_(8)
                        , LivingEntity::m_6084_).isEmpty();
                if (threatensVillage) score *= 0.28;
            }
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }
}
