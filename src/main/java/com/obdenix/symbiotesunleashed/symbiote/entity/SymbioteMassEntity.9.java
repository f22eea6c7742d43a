package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import java.util.HashSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;

public final class SymbioteMassEntity extends net.minecraft.world.entity.PathfinderMob {

    private static final EntityDataAccessor<Integer>  DATA_HOST_ID    = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean>  DATA_GUARDIAN_VILLAGER_ARMOR = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean>  DATA_AGENT_GOLEM_ARMOR = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135035_);

    @Nullable private UUID hostUuid;
    private int hostTicks;
    private int hostVisualId = -1;
    private long guardianVillagerArmorUntil;
    private int guardianVillagerLastHurtTimestamp = Integer.MIN_VALUE;
    private long nextGuardianVillagerDefenseTick;
    private int agentGolemLastHurtTimestamp = Integer.MIN_VALUE;
    private long nextAgentGolemTendrilAttackTick;
    @Nullable private UUID agentGolemTendrilTargetUuid;
    private long agentGolemTendrilImpactTick;
    private static final UUID AGENT_GOLEM_HEALTH_MODIFIER = UUID.fromString("e9b1cd84-6e55-4c55-b8b4-78e86d1b9d7d");
    private static final UUID AGENT_GOLEM_DAMAGE_MODIFIER = UUID.fromString("6111d52e-7925-4809-9e1c-8a2261f4eec7");
    private int hostDecisionCooldown;
    private long nextNegativeHostStrangleTick;
    private long nextNegativeHostHelperTick;
    private long nextNegativeHostHealTick;
    private int parrotBiteUntil;
    private int parrotArmorStage;

    private void tickGuardianVillagerDefense(ServerLevel level, Villager villager) {
        long now = level.m_46467_();
        net.minecraft.world.entity.LivingEntity attacker = villager.m_21188_();
        int hurtStamp = villager.m_21213_();

        boolean wasActive = guardianVillagerArmorUntil > now;
        // Integer.MIN_VALUE starts the stamp off so the first stamp read counts as a change. Each
        // new hurt stamp is handled once, however many ticks it stays the same.
        if (hurtStamp != guardianVillagerLastHurtTimestamp) {
            guardianVillagerLastHurtTimestamp = hurtStamp;
            // The armor is started only when it is not already running, so repeated hits during
            // the 900 ticks do not stretch it.
            if (!wasActive && attacker != null && attacker.m_6084_() && attacker != villager) {
                guardianVillagerArmorUntil = now + 900L;
                this.f_19804_.m_135381_(DATA_GUARDIAN_VILLAGER_ARMOR, true);
                // Setting this to now lets the first volley fire on the same tick the armor
                // starts.
                nextGuardianVillagerDefenseTick = now;
            }
        }

        boolean active = guardianVillagerArmorUntil > now;
        // The synced flag is written only when it differs from the expiry check.
        if (this.f_19804_.m_135370_(DATA_GUARDIAN_VILLAGER_ARMOR) != active) {
            this.f_19804_.m_135381_(DATA_GUARDIAN_VILLAGER_ARMOR, active);
        }
        if (!active) return;

        villager.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 1, false, false, false));
        if (attacker == null || !attacker.m_6084_() || attacker == villager) return;
        // The squared distance is compared, so 100 means 10 blocks.
        if (villager.m_20280_(attacker) > 100.0D) return;

        if (now < nextGuardianVillagerDefenseTick || !com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing.canReach(villager, attacker)) {
            return;
        }
        // Volleys are at least 16 ticks apart.
        nextGuardianVillagerDefenseTick = now + 16L;

        int count = 3;
        for (int i = 0; i < count; i++) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(
                    level, villager, attacker, 18 + (i * 2), getVariant().parentStrain());
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            arm.setReachTicksOverride(6);
            arm.setGirth(0.72F + (i * 0.07F));
            // The three arms are spread evenly around the attacker, at 0, 2π/3 and 4π/3 radians.
            arm.setArc(0.30F + (i * 0.08F), 6.2831855F * i / count);
        }

        attacker.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24, 3, false, false));
        Vec3 away = attacker.m_20182_().m_82546_(villager.m_20182_());
        // The push is horizontal only. A near-zero offset, with attacker and villager on one
        // column, is skipped so there is no direction to normalize.
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() > 1.0E-5D) {
            Vec3 push = away.m_82541_().m_82490_(0.20D);
            Vec3 motion = attacker.m_20184_();
            // 45% of the attacker's horizontal motion is kept and a 0.20 push is added. Vertical
            // motion is raised to at least 0.08.
            attacker.m_20334_(
                    (motion.f_82479_ * 0.45D) + push.f_82479_,
                    Math.max(motion.f_82480_, 0.08D),
                    (motion.f_82481_ * 0.45D) + push.f_82481_);
            attacker.f_19864_ = true;
        }

        // The damage is at least 2, otherwise 34% of the attribute. An attribute of 10 gives 3.4.
        attacker.m_6469_(
                level.m_269111_().m_269333_(this),
                Math.max(2.0F, (float) this.m_21133_(Attributes.f_22281_) * 0.34F));
    }

    private void tickAgentGolemHost(ServerLevel level, IronGolem golem) {
        // The UUID check inside makes this a no-op once the modifiers are present, so calling it
        // every tick adds them only once.
        ensureAgentGolemAttributes(golem, false);
        int hurtStamp = golem.m_21213_();
        if (hurtStamp != agentGolemLastHurtTimestamp) {
            agentGolemLastHurtTimestamp = hurtStamp;
            net.minecraft.world.entity.LivingEntity attacker = golem.m_21188_();
            if (attacker instanceof net.minecraft.server.level.ServerPlayer) {
                this.f_19804_.m_135381_(DATA_AGENT_GOLEM_ARMOR, true);
                // Math.min only moves the next attack earlier, never later. A fresh player hit
                // lets the golem strike at once without losing an earlier slot.
                nextAgentGolemTendrilAttackTick = Math.min(nextAgentGolemTendrilAttackTick, level.m_46467_());
            }
        }
        // The armor flag stays set until the host is released. While it is off, any mantle arms
        // are retracted gently rather than removed.
        if (!this.f_19804_.m_135370_(DATA_AGENT_GOLEM_ARMOR)) {
            clearAgentGolemMantle(level, golem, false);
            return;
        }

        long now = level.m_46467_();
        // The mantle is checked and repaired every 5 host ticks, not every tick.
        if ((this.hostTicks % 5) == 0) ensureAgentGolemMantle(level, golem, now);
        // The strike lands 4 ticks after the arm is launched. Range and reach are checked again at
        // impact, and the pending target is cleared whether or not it is hit, so a stale UUID
        // never blocks the next launch.
        if (agentGolemTendrilTargetUuid != null && now >= agentGolemTendrilImpactTick) {
            Entity raw = level.m_8791_(agentGolemTendrilTargetUuid);
            if (raw instanceof net.minecraft.server.level.ServerPlayer player
                    && player.m_6084_()
                    && golem.m_20280_(player) <= 100.0D
                    && com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing.canReach(golem, player)) {
                player.m_6469_(level.m_269111_().m_269333_(golem), 5.0F);
            }
            agentGolemTendrilTargetUuid = null;
            agentGolemTendrilImpactTick = 0L;
        }
        net.minecraft.world.entity.LivingEntity current = golem.m_5448_();
        if (!(current instanceof net.minecraft.server.level.ServerPlayer player) || !player.m_6084_()) return;
        double distSq = golem.m_20280_(player);
        // A tendril attack needs the player to be either beyond 8 blocks (squared 64) or at least
        // 3 blocks higher, and never beyond 10 blocks (squared 100).
        boolean fartherThanMeleeAssist = distSq > 64.0D;
        boolean substantiallyHigher = player.m_20186_() - golem.m_20186_() >= 3.0D;
        if (!fartherThanMeleeAssist && !substantiallyHigher) return;
        if (distSq > 100.0D) return;

        // Only one strike can be pending at a time, and strikes are spaced by the 18-tick cooldown
        // set below.
        if (now < nextAgentGolemTendrilAttackTick
                || agentGolemTendrilTargetUuid != null
                || !com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing.canReach(golem, player)) {
            return;
        }

        java.util.List<TendrilFxEntity> arms = agentGolemMantleArms(level, golem);
        TendrilFxEntity chosen = null;
        // Expired jobs are cleared while scanning. The first arm that is not retracting and has no
        // job is used, and the attack is skipped if none is free.
        for (TendrilFxEntity arm : arms) {
            if (arm.isRetracting()) continue;
            if (arm.hasMantleJob()) {
                int end = arm.getMantleJobEnd();
                if (end != 0 && now > end) {
                    arm.clearMantleJob();
                }
            }
            if (!arm.hasMantleJob()) {
                chosen = arm;
                break;
            }
        }
        if (chosen == null) return;

        chosen.setArmKind(2);
        chosen.setReachTicksOverride(4);
        chosen.beginMantleJob(player.m_20191_().m_82399_(), now);
        chosen.setTargetId(player.m_19879_());
        chosen.setWrapTarget(player.m_19879_());
        // Timing of one strike: the job ends at now+9, the impact comes at now+4, and the next
        // strike is allowed at now+18.
        chosen.endMantleJob(now + 9L);
        agentGolemTendrilTargetUuid = player.m_20148_();
        agentGolemTendrilImpactTick = now + 4L;
        nextAgentGolemTendrilAttackTick = now + 18L;
    }

    private void ensureAgentGolemAttributes(IronGolem golem, boolean healNewBonus) {
        if (golem == null) return;
        AttributeInstance health = golem.m_21051_(Attributes.f_22276_);
        boolean addedHealth = false;
        if (health != null && health.m_22111_(AGENT_GOLEM_HEALTH_MODIFIER) == null) {
            health.m_22118_(new AttributeModifier(AGENT_GOLEM_HEALTH_MODIFIER, "Agent symbiote golem health", 40.0D, AttributeModifier.Operation.ADDITION));
            addedHealth = true;
        }
        AttributeInstance damage = golem.m_21051_(Attributes.f_22281_);
        if (damage != null && damage.m_22111_(AGENT_GOLEM_DAMAGE_MODIFIER) == null) {
            damage.m_22118_(new AttributeModifier(AGENT_GOLEM_DAMAGE_MODIFIER, "Agent symbiote golem damage", 5.0D, AttributeModifier.Operation.ADDITION));
        }
        // The new 40 bonus is healed only when asked, and capped at max health.
        if (addedHealth && healNewBonus) golem.m_21153_(Math.min(golem.m_21233_(), golem.m_21223_() + 40.0F));
    }

    private void removeAgentGolemAttributes(@Nullable net.minecraft.world.entity.LivingEntity host) {
        if (!(host instanceof IronGolem golem)) return;
        AttributeInstance health = golem.m_21051_(Attributes.f_22276_);
        if (health != null) health.m_22120_(AGENT_GOLEM_HEALTH_MODIFIER);
        AttributeInstance damage = golem.m_21051_(Attributes.f_22281_);
        if (damage != null) damage.m_22120_(AGENT_GOLEM_DAMAGE_MODIFIER);
        // Removing the health bonus lowers the max by 40, so current health is clamped to stay
        // within it.
        if (golem.m_21223_() > golem.m_21233_()) golem.m_21153_(golem.m_21233_());
    }

    private java.util.List<TendrilFxEntity> agentGolemMantleArms(
            ServerLevel level, IronGolem golem) {
        java.util.UUID ownerId = golem.m_20148_();
        return level.m_6443_(TendrilFxEntity.class, golem.m_20191_().m_82400_(32.0D),
                arm -> {
                    if (arm.m_213877_()
                            || arm.getMode() != 3
                            || arm.getVisualVariantOrdinal() != SymbioteVariant.AGENT.ordinal()) {
                        return false;
                    }
                    Entity owner = arm.getOwner();
                    return owner != null && ownerId.equals(owner.m_20148_());
                });
    }

    private void ensureAgentGolemMantle(ServerLevel level, IronGolem golem, long now) {
        java.util.List<TendrilFxEntity> existing = agentGolemMantleArms(level, golem);
        java.util.Set<Integer> found = new HashSet<>();
        for (TendrilFxEntity arm : existing) {
            int slot = arm.getMantleSlot();
            // Only slots 4 to 9 are kept, six arms in all. An arm with a slot out of range, or a
            // second arm in a slot already seen, is discarded so each slot holds at most one arm.
            if (slot < 4 || slot > 9 || !found.add(slot)) {
                arm.m_146870_();
                continue;
            }
            if (arm.hasMantleJob()) {
                int end = arm.getMantleJobEnd();
                if (end != 0 && now > end) {
                    arm.clearMantleJob();
                }
            }
        }
        // Any slot left empty after the scan is refilled, which brings the mantle back to six
        // arms.
        for (int slot = 4; slot <= 9; slot++) {
            if (!found.contains(slot)) {
                TendrilFxEntity.spawnMobMantleArm(
                        level, golem, SymbioteVariant.AGENT, slot);
            }
        }
    }

    private void clearAgentGolemMantle(ServerLevel level, IronGolem golem, boolean immediate) {
        for (TendrilFxEntity arm : agentGolemMantleArms(level, golem)) {
            // An immediate clear drops the arms at once. Otherwise each arm retracts over 20
            // ticks, and arms already retracting are left alone.
            if (immediate) arm.m_146870_();
            else if (!arm.isRetracting()) arm.beginRetract(20);
        }
    }

    private void tickNegativeHostedBehavior(ServerLevel level, net.minecraft.world.entity.LivingEntity host) {
        long now = level.m_46467_();

        net.minecraft.world.entity.LivingEntity hostile = (net.minecraft.world.entity.LivingEntity) com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil.nearestTo(host,
                level.m_6443_(net.minecraft.world.entity.LivingEntity.class,
                        host.m_20191_().m_82400_(6.0D),
                        e -> e != host && e.m_6084_() && (e instanceof net.minecraft.world.entity.monster.Enemy)
                                && com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing.canReach(host, e)));
        // Strangling repeats at most every 8 ticks. The helper actions below share a separate
        // 10-tick cooldown.
        if (hostile != null && now >= nextNegativeHostStrangleTick) {
            nextNegativeHostStrangleTick = now + 8L;
            for (int i = 0; i < 3; i++) {
                TendrilFxEntity arm =
                        TendrilFxEntity.spawnGrab(
                                level, host, hostile, 22 + i * 2, getVariant().parentStrain());
                arm.setVisualVariantOrdinal(getVariant().ordinal());
                arm.setGirth(0.78F + i * 0.08F);
                arm.setArc(0.24F + i * 0.07F, (float) (6.2831855F * i / 3.0D));
            }
            hostile.m_20256_(hostile.m_20184_().m_82490_(0.08D));
            hostile.f_19864_ = true;
            hostile.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 16, 5, false, false));
            // The damage is at least 2.5, otherwise 42% of the attribute. An attribute of 10 gives
            // 4.2.
            hostile.m_6469_(level.m_269111_().m_269333_(this),
                    Math.max(2.5F, (float) this.m_21133_(Attributes.f_22281_) * 0.42F));
        }

        if (now < nextNegativeHostHelperTick) return;
        nextNegativeHostHelperTick = now + 10L;

        // Heals the missing health up to 6, at most once per 600 ticks.
        if (host.m_21223_() < host.m_21233_() && now >= nextNegativeHostHealTick) {
            nextNegativeHostHealTick = now + 600L;
            host.m_5634_(Math.min(6.0F, host.m_21233_() - host.m_21223_()));
            floodTargetWithTentacles(host, 3, 20);
        }

        // Break a long fall by damping downward motion.
        if (host.f_19789_ > 3.0F && host.m_20184_().f_82480_ < -0.2D) {
            net.minecraft.world.phys.Vec3 motion = host.m_20184_();
            // Vertical speed is cut to 22% with a floor of -0.1. A speed of -1.0 becomes -0.22,
            // which is then clamped to -0.1.
            host.m_20334_(motion.f_82479_ * 0.92D, Math.max(-0.1D, motion.f_82480_ * 0.22D), motion.f_82481_ * 0.92D);
            host.f_19864_ = true;
            for (int i = 0; i < 2; i++) {
                TendrilFxEntity arm =
                        TendrilFxEntity.spawnArm(
                                level, host,
                                host.m_20182_().m_82520_(i == 0 ? 1.2D : -1.2D, -1.0D, 0.0D),
                                14, getVariant().parentStrain(), 0, 3, 0.72F);
                arm.setVisualVariantOrdinal(getVariant().ordinal());
            }
        }

        net.minecraft.world.entity.projectile.Projectile shot = (net.minecraft.world.entity.projectile.Projectile) com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil.nearestTo(host,
                level.m_6443_(net.minecraft.world.entity.projectile.Projectile.class,
                        host.m_20191_().m_82400_(2.7D),
                        p -> p.m_6084_() && p.m_19749_() instanceof net.minecraft.world.entity.Mob && p.m_19749_() != host));
        if (shot != null && shot.m_19749_() instanceof net.minecraft.world.entity.Mob shooter) {
            TendrilFxEntity arm =
                    TendrilFxEntity.spawnArm(
                            level, host, shot.m_20182_(), 10, getVariant().parentStrain(), 0, 2, 0.68F);
            arm.setVisualVariantOrdinal(getVariant().ordinal());
            arm.setTargetId(shot.m_19879_());
            com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteProjectileDefense.reflectNow(shot, host, shooter, 2.0D);
        }

        if (host instanceof net.minecraft.world.entity.npc.Villager villager) {
            net.minecraft.world.entity.item.ItemEntity item = (net.minecraft.world.entity.item.ItemEntity) com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil.nearestTo(host,
                    level.m_6443_(net.minecraft.world.entity.item.ItemEntity.class,
                            host.m_20191_().m_82400_(4.0D),
                            e -> e.m_6084_()
                                    && !e.m_32055_().m_41619_()
                                    && com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing.canReach(host, e.m_20182_())));
            if (item != null && tryInsertVillagerItem(villager, item)) {
                TendrilFxEntity arm =
                        TendrilFxEntity.spawnArm(
                                level, host, item.m_20182_(), 12, getVariant().parentStrain(), 0, 3, 0.64F);
                arm.setVisualVariantOrdinal(getVariant().ordinal());
            }
        }

        // Open the first closed door near the host.
        net.minecraft.core.BlockPos origin = host.m_20183_();
        // Scans x and z from -2 to 2 and y from -1 to 2 around the host. Only doors that have the
        // property and hold it false are changed, and the break limits this to one door per helper
        // pass.
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.m_121940_(
                origin.m_7918_(-2, -1, -2), origin.m_7918_(2, 2, 2))) {
            net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock
                    && state.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_)
                    && !state.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_)) {
                level.m_7731_(pos, state.m_61124_(
                        net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_, true), 3);
                TendrilFxEntity arm =
                        TendrilFxEntity.spawnArm(
                                level, host, net.minecraft.world.phys.Vec3.m_82512_(pos), 12,
                                getVariant().parentStrain(), 0, 3, 0.62F);
                arm.setVisualVariantOrdinal(getVariant().ordinal());
                break;
            }
        }

        // The inspecting tendril fires every 80 host ticks. It skips enemies and other symbiote
        // masses.
        if ((this.hostTicks % 80) == 0) {
            net.minecraft.world.entity.LivingEntity inspect = (net.minecraft.world.entity.LivingEntity) com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil.nearestTo(host,
                    level.m_6443_(net.minecraft.world.entity.LivingEntity.class,
                            host.m_20191_().m_82400_(5.0D),
                            e -> e != host && e.m_6084_()
                                    && !(e instanceof net.minecraft.world.entity.monster.Enemy)
                                    && !(e instanceof SymbioteMassEntity)));
            if (inspect != null) {
                TendrilFxEntity arm =
                        TendrilFxEntity.spawnGrab(
                                level, host, inspect, 24, getVariant().parentStrain());
                arm.setVisualVariantOrdinal(getVariant().ordinal());
                arm.setGirth(0.55F);
            }
        }
    }

    private static boolean tryInsertVillagerItem(net.minecraft.world.entity.npc.Villager villager,
            net.minecraft.world.entity.item.ItemEntity item) {
        if (villager == null || item == null || !item.m_6084_() || item.m_32055_().m_41619_()) return false;
        net.minecraft.world.SimpleContainer container = villager.m_35311_();
        // The inserting works on a copy, and the item entity is changed only after the loop, once
        // the moved amount is known.
        net.minecraft.world.item.ItemStack moving = item.m_32055_().m_41777_();
        int before = moving.m_41613_();
        for (int slot = 0; slot < container.m_6643_() && !moving.m_41619_(); slot++) {
            net.minecraft.world.item.ItemStack slotStack = container.m_8020_(slot);
            if (slotStack.m_41619_()) {
                // An empty slot takes up to one full stack of the item.
                int moved = Math.min(moving.m_41613_(), moving.m_41741_());
                net.minecraft.world.item.ItemStack placed = moving.m_41777_();
                placed.m_41764_(moved);
                container.m_6836_(slot, placed);
                moving.m_41774_(moved);
            } else if (net.minecraft.world.item.ItemStack.m_150942_(slotStack, moving)
                    && slotStack.m_41613_() < slotStack.m_41741_()) {
                int moved = Math.min(moving.m_41613_(), slotStack.m_41741_() - slotStack.m_41613_());
                if (moved > 0) {
                    slotStack.m_41769_(moved);
                    moving.m_41774_(moved);
                    container.m_6596_();
                }
            }
        }
        // Returns false when nothing fit, leaving the item entity untouched. Otherwise the entity
        // is discarded if emptied, or shrunk to the remainder.
        if (moving.m_41613_() == before) return false;
        if (moving.m_41619_()) item.m_146870_();
        else item.m_32045_(moving);
        return true;
    }

    public void releaseHost(ServerLevel level, boolean killHost) {
        HostedSymbioteCombat.clear(this.m_20148_(), level);
        LivingEntity host = getHostedEntity();
        Vec3 exit = host == null ? this.m_20182_() : host.m_20182_().m_82520_(0.6D, 0.1D, 0.0D);

        // Mantle arms and golem bonuses are removed while the host reference is still in hand,
        // since all host state is reset below.
        if (getVariant() == SymbioteVariant.AGENT && host instanceof IronGolem golem) {
            clearAgentGolemMantle(level, golem, true);
            removeAgentGolemAttributes(golem);
        }

        if (host != null) {
            host.m_21195_(ModEffects.SYMBIOTE_SICKNESS.get());

            if (killHost && host.m_6084_()) {
                // Damage scales with max health so the host dies.
                host.m_6469_(this.m_269291_().m_269333_(this), Math.max(1000.0F, host.m_21233_() * 4.0F));
            } else if (host.m_6084_() && !isLivingFragmentAssist()) {
                host.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1, false, false));    // slowness
                host.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0, false, false));   // weakness
                level.m_8767_(ParticleTypes.f_123762_, host.m_20185_(), host.m_20186_() + host.m_20206_() * 0.5D,
                        host.m_20189_(), 12, 0.3D, 0.4D, 0.3D, 0.02D);
                level.m_5594_(null, host.m_20183_(), SoundEvents.f_12470_, SoundSource.NEUTRAL, 0.65F, 0.72F);
            }
        }

        // An id of -1 or 0 means no visual is attached.
        Entity visual = hostVisualId > 0 ? level.m_6815_(hostVisualId) : null;
        if (visual != null) visual.m_146870_();
        hostVisualId = -1;
        hostUuid = null;
        parrotBiteUntil = 0;
        parrotArmorStage = 0;
        // A synced host id of 0 means no host.
        this.f_19804_.m_135381_(DATA_HOST_ID, 0);
        guardianVillagerArmorUntil = 0L;
        // The per-host stamps and timers return to their start values, so the next host's first
        // hurt stamp registers and its first strike is not delayed.
        guardianVillagerLastHurtTimestamp = Integer.MIN_VALUE;
        nextGuardianVillagerDefenseTick = 0L;
        this.f_19804_.m_135381_(DATA_GUARDIAN_VILLAGER_ARMOR, false);
        agentGolemLastHurtTimestamp = Integer.MIN_VALUE;
        nextAgentGolemTendrilAttackTick = 0L;
        agentGolemTendrilTargetUuid = null;
        agentGolemTendrilImpactTick = 0L;
        this.f_19804_.m_135381_(DATA_AGENT_GOLEM_ARMOR, false);
        this.hostTicks = 0;

        this.f_19794_ = false;
        this.m_20242_(false);
        this.m_6842_(false);
        this.m_6034_(exit.f_82479_, exit.f_82480_, exit.f_82481_);
        // Holds off the next host decision for 45 ticks after release.
        this.hostDecisionCooldown = 45;
    }

}
