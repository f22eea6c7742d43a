/*
 * Runs the combat behaviour of a symbiote riding a living host, one call to tick per update with a
 * caller-supplied time value. A static map keyed by the symbiote's UUID holds each symbiote's
 * state: cooldown timestamps, a cached routine target, a rotating action cursor and a list of
 * temporary blocks. That state lives until clear is called. tick first reverts expired temporary
 * blocks. It then picks a target, steers a Mob host and makes it melee, and runs reactive
 * defences. After that it cycles through nineteen tendril actions, and it falls back to a direct
 * lash when the chosen action declines. Fragment-assist and parrot hosts take a separate path that
 * follows an owning player's fights instead.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteProjectileDefense;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public final class HostedSymbioteCombat {
    /**
     * Must equal the number of cases (0 to 18) in the switch in tick. If it is raised without a
     * matching case, the extra cursor values reach default, return false and fall through to
     * directLash.
     */
    private static final int VARIANT_COUNT = 19;
    /**
     * Entries are created lazily by tick and removed only by the clear overloads, so a symbiote
     * that disappears without clear keeps its entry here.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new HashMap<>();

    private HostedSymbioteCombat() {}

    /**
     * Drops the state without touching the world, so any temporary blocks recorded for this
     * symbiote stay placed. A null id is ignored.
     */
    public static void clear(UUID symbioteId) {
        if (symbioteId != null) RUNTIME.remove(symbioteId);
    }

    /**
     * Unlike cleanup, this reverts every recorded block whether or not it has expired. A position
     * is reset only if it still holds the block that was placed, so a block changed in the
     * meantime is left as it is. A null level still drops the state but reverts nothing.
     */
    public static void clear(UUID symbioteId, ServerLevel level) {
        if (symbioteId == null) return;
        RuntimeState state = RUNTIME.remove(symbioteId);
        if (state == null || level == null) return;
        for (TempBlock temp : state.blocks) {
            if (level.m_8055_(temp.pos).m_60734_() == temp.block) level.m_7731_(temp.pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * now is compared with the cooldown fields in RuntimeState, so every cooldown below (14, 10,
     * 100 and so on) is in the same units as now.
     */
    public static void tick(SymbioteMassEntity symbiote, LivingEntity host, ServerLevel level, long now) {
        if (symbiote == null || host == null || !host.m_6084_()) return;
        // Symbiotes with the NEGATIVE phenotype do nothing here unless the host is a parrot
        // passing m_21824_. In that case control goes on to the parrot branch below.
        if (symbiote.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE && !(host instanceof Parrot parrot && parrot.m_21824_())) return;
        RuntimeState state = RUNTIME.computeIfAbsent(symbiote.m_20148_(), id -> new RuntimeState());
        // Runs before every later early return, so expired blocks are reverted even on updates
        // where nothing fights.
        cleanup(level, state, now);
        // This branch always returns, whether or not an owner is found, so fragment-assist and
        // qualifying parrot hosts never use the attacker and routine-target logic below.
        if (symbiote.isLivingFragmentAssist() || (host instanceof Parrot parrot && parrot.m_21824_())) {
            // The separation owner takes precedence when fragment assist is on; otherwise the
            // parrot's m_21805_ UUID is used. Both are looked up in the server's player list, so
            // an owner who is not on the server gives null and the host stays idle.
            ServerPlayer owner = symbiote.isLivingFragmentAssist() && symbiote.getSeparationOwnerUuid() != null
                    ? level.m_7654_().m_6846_().m_11259_(symbiote.getSeparationOwnerUuid())
                    : host instanceof Parrot companionParrot && companionParrot.m_21805_() != null
                    ? level.m_7654_().m_6846_().m_11259_(companionParrot.m_21805_())
                    : null;
            if (owner != null) tickLivingFragmentCombat(symbiote, host, owner, level, state, now);
            return;
        }
        LivingEntity attacker = host.m_21188_();
        // The host's m_21188_ entity is dropped if it fails m_6084_ or is the host or the symbiote
        // itself, so the host does not attack itself or its symbiote.
        if (attacker != null && (!attacker.m_6084_() || attacker == host || attacker == symbiote)) attacker = null;
        Mob hostMob = host instanceof Mob mob ? mob : null;
        LivingEntity commanded = hostMob != null ? hostMob.m_5448_() : null;
        // A commanded target is kept only while the host has a direct line of sight to it.
        if (commanded != null && (!commanded.m_6084_() || !TendrilPathing.hasDirectLineOfSight(host, commanded))) commanded = null;
        // Precedence is the attacker first, then the commanded target (only during separation
        // assist), then the routine target. routineTarget is evaluated only when the first two
        // give nothing, so its scan cooldown advances only on those updates.
        LivingEntity target = attacker != null ? attacker
                : symbiote.isSeparationAssist() && commanded != null ? commanded
                : routineTarget(symbiote, host, level, state, now);
        if (hostMob != null && target != null) {
            hostMob.m_6710_(target);
            hostMob.m_21563_().m_24960_(target, 45.0F, 45.0F);
            double distSq = host.m_20280_(target);
            // distSq is a squared distance. 8.5 is about 2.9 blocks, so beyond that the host paths
            // toward the target at speed 1.22, and inside it pathing stops so it can swing.
            if (distSq > 8.5) hostMob.m_21573_().m_5624_(target, 1.22D);
            else hostMob.m_21573_().m_26573_();
            // Reach grows with both widths. For two entities 0.6 wide: 0.36 + 0.36 + 2 = 2.72, so
            // the floor of 4 (2 blocks) applies. For two 1.4-wide entities: 1.96 + 1.96 + 2 =
            // 5.92.
            if (distSq <= Math.max(4.0D, host.m_20205_() * host.m_20205_() + target.m_20205_() * target.m_20205_() + 2.0D)
                    && now >= state.nextBodyAttack) {
                // Sets the melee cooldown before the hit, so the 14-unit gap holds even if the
                // damage call below is cancelled.
                state.nextBodyAttack = now + 14L;
                var preHitMotion = target.m_20184_();
                // Hosts that have the attack-damage attribute use their own attack. Others deal
                // 0.55 of the symbiote's value with a floor of 2: a value of 10 gives 5.5, a value
                // of 2 gives 1.1, raised to 2.
                if (hostMob.m_21051_(Attributes.f_22281_) != null) hostMob.m_7327_(target);
                else target.m_6469_(level.m_269111_().m_269333_(hostMob), Math.max(2.0F, (float) symbiote.m_21133_(Attributes.f_22281_) * 0.55F));
                // The pre-hit motion is captured before the hit, so for players any knockback from
                // that hit is undone.
                restorePlayerMotionAfterWildMelee(target, preHitMotion);
                symbiote.markParrotBite();
            }
        }
        // These reactive checks run on every update regardless of nextTendrilAction, and they do
        // not set it. A successful catch, creeper push, water or dome ends the update and skips
        // the rotating actions.
        if (projectileCatch(symbiote, host, level, now)) return;
        // 30 is a squared distance, about 5.5 blocks.
        if (target instanceof Creeper && host.m_20280_(target) <= 30.0D && creeperDisposal(symbiote, host, target, now)) return;
        if (host.m_6060_() && emergencyWater(symbiote, host, level, now)) return;
        // With a maximum of 20, this fires at 6 or below. protectiveDome's own gate is 0.38 (7.6),
        // so the tighter 0.3 bound applies here and the looser one applies when the rotation
        // reaches case 15.
        if (host.m_21223_() <= host.m_21233_() * 0.3F && protectiveDome(symbiote, host, target, now)) return;
        // The reach test comes after the melee block, so a Mob host can still swing at a target
        // its tendrils cannot reach.
        if (target != null && !TendrilPathing.canReach(host, target)) target = null;
        if (target == null || !target.m_6084_() || now < state.nextTendrilAction) return;
        state.nextTendrilAction = now + 14L;
        // The bite is marked once per rotation step, before it is known whether the chosen action
        // succeeds.
        symbiote.markParrotBite();
        // Post-increment advances the cursor each step. floorMod keeps the index in 0..18 even
        // after the int wraps negative, where % would give a negative case.
        int variant = Math.floorMod(state.variantCursor++, VARIANT_COUNT);
        // Each action reports whether it acted. Several always return true, so the directLash
        // fallback only follows actions with a precondition that failed.
        boolean used = switch (variant) {
            case 0 -> creeperDisposal(symbiote, host, target, now);
            case 1 -> projectileCatch(symbiote, host, level, now);
            case 2 -> shieldWall(symbiote, host, target, now);
            case 3 -> legSweep(symbiote, host, target, now);
            case 4 -> groundPin(symbiote, host, target, now);
            case 5 -> wallSlam(symbiote, host, target, level, now);
            case 6 -> enemyCollisionThrow(symbiote, host, target, level, now);
            case 7 -> doorSlam(symbiote, host, level, now);
            case 8 -> emergencyWater(symbiote, host, level, now);
            case 9 -> environmentalWeapon(symbiote, host, target, level, now);
            case 10 -> lightDefense(symbiote, host, level, state, now);
            case 11 -> allyRescue(symbiote, host, level, now);
            case 12 -> hostBrace(symbiote, host, target, now);
            case 13 -> weaponHandRestrain(symbiote, host, target, now);
            case 14 -> predatorAmbush(symbiote, host, target, now);
            case 15 -> protectiveDome(symbiote, host, target, now);
            case 16 -> terrainGrab(symbiote, host, target, level, now);
            case 17 -> mobSeparation(symbiote, host, level, now);
            case 18 -> bodyguardFormation(symbiote, host, target, level, now);
            default -> false;
        };
        if (!used) directLash(symbiote, host, target, now);
    }

    /**
     * Fights on behalf of the owner. The target comes from the owner's fight before the host's
     * own, and the tendril strike uses its own cooldown and arm count.
     */
    private static void tickLivingFragmentCombat(SymbioteMassEntity symbiote, LivingEntity host, ServerPlayer owner,
                                                 ServerLevel level, RuntimeState state, long now) {
        Mob hostMob = host instanceof Mob mob ? mob : null;
        // The candidate order is: the owner's m_21214_ target, then the owner's m_21188_ attacker,
        // then the host's m_21188_ attacker, then a Mob host's own target. 576 is 24 squared, and
        // this distance cap from the owner applies only to the two owner-based candidates.
        LivingEntity target = owner.m_21214_();
        if (!validFragmentTarget(owner, host, target) || owner.m_20280_(target) > 576.0D) target = owner.m_21188_();
        if (!validFragmentTarget(owner, host, target) || owner.m_20280_(target) > 576.0D) target = host.m_21188_();
        if (!validFragmentTarget(owner, host, target)) target = hostMob == null ? null : hostMob.m_5448_();
        // When no candidate passes, neither cooldown is touched.
        if (!validFragmentTarget(owner, host, target)) return;

        if (hostMob != null) {
            hostMob.m_6710_(target);
            hostMob.m_21563_().m_24960_(target, 50.0F, 50.0F);
            double distSq = host.m_20280_(target);
            // Unlike tick, melee sits in an else branch, so the host swings only on updates when
            // it is not already pathing. The cooldown here is 16.
            if (distSq > 8.5) {
                hostMob.m_21573_().m_5624_(target, 1.25D);
            } else if (now >= state.nextBodyAttack) {
                state.nextBodyAttack = now + 16L;
                var preHitMotion = target.m_20184_();
                if (hostMob.m_21051_(Attributes.f_22281_) != null) hostMob.m_7327_(target);
                else target.m_6469_(level.m_269111_().m_269333_(hostMob), Math.max(2.0F, damage(symbiote, 0.40F)));
                restorePlayerMotionAfterWildMelee(target, preHitMotion);
                symbiote.markParrotBite();
            }
        }

        // The tendril strike has an 18-unit cooldown and needs a reachable target. It runs even
        // for non-Mob hosts, which skip the melee block above.
        if (!TendrilPathing.canReach(host, target) || now < state.nextTendrilAction) return;
        state.nextTendrilAction = now + 18L;
        // Three phenotypes get two arms; every other phenotype gets one.
        int count = switch (symbiote.getVariant().mobPhenotype()) {
            case PREDATOR, ROYAL, ANOMALIES -> 2;
            default -> 1;
        };
        for (int i = 0; i < count; i++) {
            // For two arms, lives are 16 and 18, girths are 0.72 and 0.80, and arcs are 0.20 and
            // 0.28 with phases 0 and π, so the second arm bends opposite to the first.
            TendrilFxEntity arm = arm(symbiote, host, target, 16 + i * 2, 0.72F + i * 0.08F);
            arm.setArc(0.20F + i * 0.08F, (float) (Math.PI * i));
        }
        var preHitMotion = target.m_20184_();
        // One hit lands however many arms are drawn. The scale is 0.62 with two arms and 0.48 with
        // one: an attack of 10 gives 6.2 or 4.8.
        target.m_6469_(host.m_269291_().m_269333_(symbiote), damage(symbiote, count == 2 ? 0.62F : 0.48F));
        symbiote.markParrotBite();
        restorePlayerMotionAfterWildMelee(target, preHitMotion);
    }

    /**
     * Rejects null targets, targets failing m_6084_, the host, the owner, and tamable animals that
     * pass both m_21824_ and m_21830_ for this owner. When owner is null, the tame check is
     * skipped entirely.
     */
    private static boolean validFragmentTarget(ServerPlayer owner, LivingEntity host, LivingEntity target) {
        if (target == null || !target.m_6084_() || target == host || target == owner) return false;
        return owner == null || !(target instanceof TamableAnimal tame && tame.m_21824_() && tame.m_21830_(owner));
    }

    /**
     * The cached UUID is rechecked on every call: still a live LivingEntity, neither the host nor
     * the symbiote, within 14 blocks (196 squared) and in line of sight. A failed check clears the
     * cache, and a fresh scan happens only once the 10-unit cooldown has passed, so the host can
     * go without a target for up to 10 units.
     */
    private static LivingEntity routineTarget(SymbioteMassEntity symbiote, LivingEntity host, ServerLevel level, RuntimeState state, long now) {
        if (state.routineTarget != null) {
            Entity raw = level.m_8791_(state.routineTarget);
            if (raw instanceof LivingEntity living && living.m_6084_() && living != host && living != symbiote
                    && host.m_20280_(living) <= 196.0D && TendrilPathing.hasDirectLineOfSight(host, living)) return living;
            state.routineTarget = null;
        }
        if (now < state.nextRoutineScan) return null;
        state.nextRoutineScan = now + 10L;
        LivingEntity found = symbiote.findHostedRoutineTarget(level, host, 14.0D);
        // An empty scan caches null, so no lookup happens until the next scan window.
        state.routineTarget = found == null ? null : found.m_20148_();
        return found;
    }

    /**
     * Non-player targets have their motion replaced outright by the intended vector, not added to
     * it.
     */
    private static void applyWildThrow(LivingEntity target, Vec3 intended) {
        if (target instanceof Player) {
            // Players keep their own motion; only the impulse flag is raised.
            target.f_19864_ = true;
            return;
        }
        target.m_20256_(intended);
        target.f_19864_ = true;
    }

    /**
     * Must be given the motion captured before the damage call. Setting it back afterwards cancels
     * knockback from that hit for players only.
     */
    private static void restorePlayerMotionAfterWildMelee(LivingEntity target, Vec3 preHitMotion) {
        if (!(target instanceof Player)) return;
        target.m_20256_(preHitMotion);
        target.f_19864_ = true;
    }

    /**
     * The list holds live Enemy instances inside the host's box grown by range, with line of
     * sight, sorted in place so the host's nearest threat is first.
     */
    private static List<LivingEntity> nearbyThreats(LivingEntity host, ServerLevel level, double range) {
        List<LivingEntity> threats = level.m_6443_(LivingEntity.class, host.m_20191_().m_82400_(range),
                e -> e != host && e.m_6084_() && e instanceof Enemy && TendrilPathing.hasDirectLineOfSight(host, e));
        threats.sort(Comparator.comparingDouble(host::m_20280_));
        return threats;
    }

    /**
     * Spawns a grab tendril from host to target, styled after the symbiote's variant and
     * morphology. The reach override and arm kind are fixed at 3 and 2 for every grab made here.
     */
    private static TendrilFxEntity arm(SymbioteMassEntity symbiote, LivingEntity host, LivingEntity target, int life, float girth) {
        TendrilFxEntity arm = TendrilFxEntity.spawnGrab(host.m_9236_(), host, target, life, symbiote.getVariant().parentStrain());
        arm.setVisualVariantOrdinal(symbiote.getVariant().ordinal());
        arm.setMorphologyStyle(symbiote.getTentacleMorphologyStyle());
        arm.setGirth(girth);
        arm.setReachTicksOverride(3);
        arm.setArmKind(2);
        return arm;
    }

    /**
     * Like arm, but the tendril ends at a fixed point, not an entity. Girth is passed through the
     * spawn call instead of being set afterwards.
     */
    private static TendrilFxEntity pointArm(SymbioteMassEntity symbiote, LivingEntity host, Vec3 point, int life, float girth) {
        TendrilFxEntity arm = TendrilFxEntity.spawnArm(host.m_9236_(), host, point, life, symbiote.getVariant().parentStrain(),
                0, 4, girth);
        arm.setVisualVariantOrdinal(symbiote.getVariant().ordinal());
        arm.setMorphologyStyle(symbiote.getTentacleMorphologyStyle());
        return arm;
    }

    /**
     * The symbiote's attack attribute times scale, floored at 2: an attack of 4 at scale 0.35
     * gives 1.4, which becomes 2.
     */
    private static float damage(SymbioteMassEntity symbiote, float scale) {
        return (float) Math.max(2.0D, symbiote.m_21133_(Attributes.f_22281_) * scale);
    }

    /**
     * Fallback strike at scale 0.75. It returns true for any live target.
     */
    private static boolean directLash(SymbioteMassEntity s, LivingEntity h, LivingEntity t, long now) {
        if (t == null || !t.m_6084_()) return false;
        arm(s, h, t, 18, 0.85F);
        var preHitMotion = t.m_20184_();
        t.m_6469_(h.m_269291_().m_269333_(s), damage(s, 0.75F));
        restorePlayerMotionAfterWildMelee(t, preHitMotion);
        return true;
    }

    /**
     * The creeper's motion is set directly, not through applyWildThrow, because the target here is
     * always a Creeper. When the two positions nearly coincide, the push direction defaults to +X
     * so the scaling step has a non-zero vector.
     */
    private static boolean creeperDisposal(SymbioteMassEntity s, LivingEntity h, LivingEntity t, long now) {
        if (!(t instanceof Creeper)) return false;
        arm(s, h, t, 20, 0.95F);
        Vec3 away = t.m_20182_().m_82546_(h.m_20182_());
        if (away.m_82556_() < 0.01D) away = new Vec3(1, 0, 0);
        // The push is 1.8 along the offset plus 0.55 upward.
        t.m_20256_(away.m_82541_().m_82490_(1.8D).m_82520_(0, .55D, 0));
        t.f_19864_ = true;
        return true;
    }

    /**
     * Only projectiles whose m_19749_ is a Mob other than the host count, so projectiles from
     * players or from the host are ignored. The nearest one to the host is chosen. The catcher arm
     * is tied to the projectile's id, and the result reflects whether reflectNow succeeded.
     */
    private static boolean projectileCatch(SymbioteMassEntity symbiote, LivingEntity host, ServerLevel level, long now) {
        List<Projectile> shots = level.m_6443_(Projectile.class, host.m_20191_().m_82400_(3.5),
                p -> p.m_6084_());
        if (shots.isEmpty()) return false;
        Projectile shot = shots.stream()
                .filter(p -> p.m_19749_() instanceof Mob && p.m_19749_() != host)
                .min(Comparator.comparingDouble(host::m_20280_))
                .orElse(null);
        if (shot == null || !(shot.m_19749_() instanceof Mob shooter)) return false;
        TendrilFxEntity catcher = pointArm(symbiote, host, shot.m_20182_(), 10, 0.72F);
        catcher.setTargetId(shot.m_19879_());
        return SymbioteProjectileDefense.reflectNow(shot, host, shooter, 2.0D);
    }

    private static boolean shieldWall(SymbioteMassEntity symbiote, LivingEntity host, LivingEntity target, long now) {
        // Effect lasts 40 at amplifier 1, with particles and icon flags both false.
        host.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 1, false, false));
        Vec3 center = host.m_20182_().m_82520_(0, host.m_20206_() * .65D, 0);
        Vec3 toward = target.m_20182_().m_82546_(host.m_20182_()).m_82541_();
        for (int i = -1; i <= 1; i++) {
            // Three arms sit 1.1 in front of the host at 65% of its height, spaced 0.7 apart along
            // the horizontal perpendicular, -toward.z and toward.x.
            pointArm(symbiote, host, center.m_82549_(toward.m_82490_(1.1D)).m_82520_(-toward.f_82481_ * i * .7D, 0, toward.f_82479_ * i * .7D), 28, .9F);
        }
        return true;
    }

    /**
     * Pushes the target away at 0.9 with 0.16 lift, with the same +X fallback as creeperDisposal,
     * and adds a 40-long effect at amplifier 1.
     */
    private static boolean legSweep(SymbioteMassEntity s, LivingEntity h, LivingEntity t, long now) {
        arm(s, h, t, 14, .72F);
        Vec3 away = t.m_20182_().m_82546_(h.m_20182_());
        if (away.m_82556_() < 0.01D) away = new Vec3(1, 0, 0);
        applyWildThrow(t, away.m_82541_().m_82490_(.9D).m_82520_(0, .16D, 0));
        t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, false, false));
        return true;
    }

    private static boolean groundPin(SymbioteMassEntity symbiote, LivingEntity h, LivingEntity t, long now) {
        // Two grabs are drawn at the same target. Non-players are stopped dead, then a strong
        // 50-long effect at amplifier 4 holds them in place.
        for (int i = 0; i < 2; i++) arm(symbiote, h, t, 28, .82F);
        applyWildThrow(t, t instanceof Player ? new Vec3(0, t.m_20184_().f_82480_, 0) : Vec3.f_82478_);
        t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 4, false, false));
        // Motion is captured after the stop, so restoring it for players keeps the state set by
        // the throw step.
        var preHitMotion = t.m_20184_();
        t.m_6469_(h.m_269291_().m_269333_(symbiote), damage(symbiote, .35F));
        restorePlayerMotionAfterWildMelee(t, preHitMotion);
        return true;
    }

    private static boolean wallSlam(SymbioteMassEntity symbiote, LivingEntity h, LivingEntity t, ServerLevel level, long now) {
        // The wall is searched from the target's position, not the host's, up to 4 blocks straight
        // out in each horizontal direction. With no wall the action declines.
        BlockPos wall = nearestWall(level, t.m_20183_(), 4);
        if (wall == null) return false;
        arm(symbiote, h, t, 18, .92F);
        // The throw is aimed at the centre of the wall block: 1.25 toward it plus 0.25 up, then
        // damage at scale 0.80.
        Vec3 dir = Vec3.m_82512_(wall).m_82546_(t.m_20182_()).m_82541_();
        applyWildThrow(t, dir.m_82490_(1.25D).m_82520_(0, .25D, 0));
        var preHitMotion = t.m_20184_();
        t.m_6469_(h.m_269291_().m_269333_(symbiote), damage(symbiote, .80F));
        restorePlayerMotionAfterWildMelee(t, preHitMotion);
        return true;
    }

    private static boolean enemyCollisionThrow(SymbioteMassEntity symbiote, LivingEntity h, LivingEntity t, ServerLevel level, long now) {
        // For VAELTHORN, the action goes ahead only when the random roll is below 0.08, so about
        // 8% of the time. Otherwise tick falls back to directLash.
        if (symbiote.getVariant() == SymbioteVariant.VAELTHORN && symbiote.m_217043_().m_188501_() >= .08F) return false;
        // The second body is the host's nearest visible Enemy within 8 other than the target. Both
        // bodies take damage at scale 0.45.
        LivingEntity second = nearbyThreats(h, level, 8.0D).stream().filter(e -> e != t).findFirst().orElse(null);
        if (second == null) return false;
        arm(symbiote, h, t, 18, .90F);
        Vec3 dir = second.m_20182_().m_82546_(t.m_20182_()).m_82541_();
        applyWildThrow(t, dir.m_82490_(1.35D).m_82520_(0, .30D, 0));
        var preHitMotion = t.m_20184_();
        t.m_6469_(h.m_269291_().m_269333_(symbiote), damage(symbiote, .45F));
        restorePlayerMotionAfterWildMelee(t, preHitMotion);
        second.m_6469_(h.m_269291_().m_269333_(symbiote), damage(symbiote, .45F));
        return true;
    }

    private static boolean doorSlam(SymbioteMassEntity symbiote, LivingEntity h, ServerLevel level, long now) {
        BlockPos origin = h.m_20183_();
        // Scans a 7×4×7 box around the host, from -3 to 3 horizontally and -1 to 2 vertically. It
        // acts only on the first door whose f_61446_ property is present and true, sets that
        // property to false and stops.
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-3, -1, -3), origin.m_7918_(3, 2, 3))) {
            BlockState door = level.m_8055_(pos);
            if (door.m_60734_() instanceof DoorBlock && door.m_61138_(BlockStateProperties.f_61446_) && door.m_61143_(BlockStateProperties.f_61446_)) {
                level.m_7731_(pos, door.m_61124_(BlockStateProperties.f_61446_, false), 3);
                pointArm(symbiote, h, Vec3.m_82512_(pos), 14, .70F);
                return true;
            }
        }
        return false;
    }

    private static boolean emergencyWater(SymbioteMassEntity symbiote, LivingEntity h, ServerLevel level, long now) {
        // Repeats tick's m_6060_ check, so the rotation step declines when it does not hold.
        if (!h.m_6060_()) return false;
        h.m_20095_();
        // Effect lasts 60 at amplifier 0.
        h.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 60, 0, false, false));
        pointArm(symbiote, h, h.m_20182_().m_82520_(0, -.2D, 0), 14, .75F);
        return true;
    }

    private static boolean environmentalWeapon(SymbioteMassEntity symbiote, LivingEntity h, LivingEntity t, ServerLevel level, long now) {
        BlockPos solid = nearestSolid(level, h.m_20183_(), 4);
        if (solid == null) return false;
        pointArm(symbiote, h, Vec3.m_82512_(solid), 12, .72F);
        arm(symbiote, h, t, 16, .80F);
        var preHitMotion = t.m_20184_();
        t.m_6469_(h.m_269291_().m_269333_(symbiote), damage(symbiote, .65F));
        restorePlayerMotionAfterWildMelee(t, preHitMotion);
        return true;
    }

    private static boolean lightDefense(SymbioteMassEntity symbiote, LivingEntity h, ServerLevel level,
                                        RuntimeState state, long now) {
        // Declines when the level's m_45524_ reading at the host's position exceeds 6.
        if (level.m_45524_(h.m_20183_(), 0) > 6) return false;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos p = h.m_20183_().m_121945_(d);
            // Tries the four horizontal neighbours in Direction order and places f_50081_ in the
            // first one placeTemp accepts. It expires 100 units later and is then reverted by
            // cleanup.
            if (placeTemp(level, state, p, Blocks.f_50081_, now + 100L)) {
                pointArm(symbiote, h, Vec3.m_82512_(p), 14, .65F);
                return true;
            }
        }
        return false;
    }

    private static boolean allyRescue(SymbioteMassEntity symbiote, LivingEntity h, ServerLevel level, long now) {
        // Candidates are Animals within 7, not the host, live, and either passing m_6162_ or below
        // 40% of maximum health. nearestTo chooses among them.
        Animal ally = EntityQueryUtil.nearestTo(h, level.m_6443_(Animal.class, h.m_20191_().m_82400_(7.0D),
                a -> a != h && a.m_6084_() && (a.m_6162_() || a.m_21223_() < a.m_21233_() * .4F)));
        if (ally == null) return false;
        arm(symbiote, h, ally, 18, .75F);
        // The goal is 1.5 back along the host's m_20154_ vector. The ally is pulled toward it at
        // 0.65 with 0.15 lift, and no pull is applied when it is already within 0.1 of the goal.
        Vec3 goal = h.m_20182_().m_82546_(h.m_20154_().m_82490_(1.5D));
        Vec3 offset = goal.m_82546_(ally.m_20182_());
        if (offset.m_82556_() > 0.01D) ally.m_20256_(offset.m_82541_().m_82490_(.65D).m_82520_(0, .15D, 0));
        ally.f_19864_ = true;
        return true;
    }

    private static boolean hostBrace(SymbioteMassEntity symbiote, LivingEntity h, LivingEntity t, long now) {
        // Keeps 15% of the host's horizontal motion and all of its vertical motion.
        h.m_20256_(h.m_20184_().m_82542_(.15D, 1.0D, .15D));
        h.f_19864_ = true;
        h.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 30, 0, false, false));
        // The two anchor arms sit at +1.5 and -1.5 on the world X axis, not relative to where the
        // host faces.
        for (int i = 0; i < 2; i++) pointArm(symbiote, h, h.m_20182_().m_82520_(i == 0 ? 1.5 : -1.5, -.3, 0), 20, .80F);
        return true;
    }

    private static boolean weaponHandRestrain(SymbioteMassEntity symbiote, LivingEntity h, LivingEntity t, long now) {
        // Declines when the target's m_21205_ stack passes m_41619_. Otherwise it applies two
        // 60-long effects at amplifiers 2 and 1.
        if (t.m_21205_().m_41619_()) return false;
        arm(symbiote, h, t, 26, .78F);
        t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 2, false, false));
        t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false));
        return true;
    }

    private static boolean predatorAmbush(SymbioteMassEntity s, LivingEntity h, LivingEntity t, long now) {
        // Only within 8 blocks (64 squared). It draws three arms, with lives 20, 22 and 24 and
        // girths 0.70, 0.78 and 0.86, then strikes at scale 1.15, the largest multiplier used
        // here.
        if (h.m_20280_(t) > 64.0D) return false;
        for (int i = 0; i < 3; i++) arm(s, h, t, 20 + i * 2, .70F + i * .08F);
        var preHitMotion = t.m_20184_();
        t.m_6469_(h.m_269291_().m_269333_(s), damage(s, 1.15F));
        restorePlayerMotionAfterWildMelee(t, preHitMotion);
        return true;
    }

    private static boolean protectiveDome(SymbioteMassEntity symbiote, LivingEntity h, LivingEntity t, long now) {
        // Fires at 38% of maximum health or below: 7.6 of 20.
        if (h.m_21223_() > h.m_21233_() * .38F) return false;
        h.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 2, false, false));
        Vec3 center = h.m_20182_().m_82520_(0, h.m_20206_() * .65D, 0);
        for (int i = 0; i < 5; i++) {
            // Five evenly spaced arms 72 degrees apart, on a circle of radius 1.4 raised 0.35
            // above the 65%-height centre.
            double angle = Math.PI * 2.0D * i / 5.0D;
            pointArm(symbiote, h, center.m_82520_(Math.cos(angle) * 1.4D, .35D, Math.sin(angle) * 1.4D), 34, .86F);
        }
        if (t != null) {
            Vec3 away = t.m_20182_().m_82546_(h.m_20182_());
            // The target is thrown away at 1.0 with 0.2 lift, unless it is within 0.1 of the host,
            // where no direction exists.
            if (away.m_82556_() > 0.01D) applyWildThrow(t, away.m_82541_().m_82490_(1.0D).m_82520_(0, .2D, 0));
        }
        return true;
    }

    private static boolean terrainGrab(SymbioteMassEntity symbiote, LivingEntity h, LivingEntity t, ServerLevel level, long now) {
        // The tendril grows from the nearest non-air block within 5 of the host toward the target,
        // not out of the host. The target is thrown 1.05 away from the host with 0.22 lift.
        BlockPos anchor = nearestSolid(level, h.m_20183_(), 5);
        if (anchor == null) return false;
        TendrilFxEntity grab = TendrilFxEntity.spawnGrabFromBlock(level, Vec3.m_82512_(anchor), t, 20,
                symbiote.getVariant().parentStrain(), .28F, 0.0F);
        grab.setVisualVariantOrdinal(symbiote.getVariant().ordinal());
        grab.setMorphologyStyle(symbiote.getTentacleMorphologyStyle());
        grab.setGirth(.75F);
        Vec3 away = t.m_20182_().m_82546_(h.m_20182_());
        if (away.m_82556_() > 0.01D) applyWildThrow(t, away.m_82541_().m_82490_(1.05D).m_82520_(0, .22D, 0));
        return true;
    }

    private static boolean mobSeparation(SymbioteMassEntity symbiote, LivingEntity h, ServerLevel level, long now) {
        // Ignores the chosen target and needs at least two visible Enemy threats within 7. Up to
        // the three nearest are each grabbed and pushed away from the host.
        List<LivingEntity> list = nearbyThreats(h, level, 7.0D);
        if (list.size() < 2) return false;
        int used = Math.min(3, list.size());
        for (int i = 0; i < used; i++) {
            LivingEntity t = list.get(i);
            arm(symbiote, h, t, 16, .72F);
            Vec3 away = t.m_20182_().m_82546_(h.m_20182_());
            // When the offset is too small, each index gets its own fallback: (-1,0,1), (0,0,1)
            // and (1,0,1). This keeps up to three coincident mobs from being pushed the same way.
            if (away.m_82556_() < 0.01D) away = new Vec3(i - 1, 0, 1);
            // Sets motion directly, so players in this list are pushed as well, unlike in throws
            // through applyWildThrow.
            t.m_20256_(away.m_82541_().m_82490_(1.0D).m_82520_(0, .2D, 0));
            t.f_19864_ = true;
        }
        return true;
    }

    private static boolean bodyguardFormation(SymbioteMassEntity symbiote, LivingEntity h, LivingEntity target, ServerLevel level, long now) {
        Vec3 forward = h.m_20154_();
        // Facing is flattened to the horizontal plane. A straight-up or straight-down look gives a
        // near-zero vector, so +Z is used instead.
        forward = new Vec3(forward.f_82479_, 0, forward.f_82481_);
        if (forward.m_82556_() < .001D) forward = new Vec3(0, 0, 1);
        else forward = forward.m_82541_();
        // The perpendicular is (-z, 0, x). Arms go to the left, behind and right, each 1.5 out at
        // 80% of the host's height plus 0.35, leaving the front open.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3 center = h.m_20182_().m_82520_(0, h.m_20206_() * .8D + .35D, 0);
        pointArm(symbiote, h, center.m_82549_(right.m_82490_(-1.5D)), 22, .76F);
        pointArm(symbiote, h, center.m_82546_(forward.m_82490_(1.5D)), 22, .76F);
        pointArm(symbiote, h, center.m_82549_(right.m_82490_(1.5D)), 22, .76F);
        // A target within 6 blocks (36 squared) is also pushed away at 0.7 with 0.1 lift.
        if (target != null && h.m_20280_(target) <= 36.0D) {
            Vec3 away = target.m_20182_().m_82546_(h.m_20182_());
            if (away.m_82556_() > 0.01D) applyWildThrow(target, away.m_82541_().m_82490_(.7D).m_82520_(0, .1D, 0));
        }
        return true;
    }

    /**
     * Places block only where m_60795_ holds for the current state and where the default state
     * passes m_60710_. It records the block, its expiry and pos.m_7949_() so cleanup can revert
     * it.
     */
    private static boolean placeTemp(ServerLevel level, RuntimeState state, BlockPos pos, Block block, long expiry) {
        if (!level.m_8055_(pos).m_60795_()) return false;
        var bs = block.m_49966_();
        if (!bs.m_60710_(level, pos)) return false;
        level.m_7731_(pos, bs, 3);
        state.blocks.add(new TempBlock(pos.m_7949_(), block, expiry));
        return true;
    }

    /**
     * Removes each expired entry. The block is reverted only if it is still the block that was
     * placed, and the entry is dropped either way, so a changed block is forgotten rather than
     * retried.
     */
    private static void cleanup(ServerLevel level, RuntimeState state, long now) {
        Iterator<TempBlock> it = state.blocks.iterator();
        while (it.hasNext()) {
            TempBlock temp = it.next();
            if (now < temp.expiry) continue;
            if (level.m_8055_(temp.pos).m_60734_() == temp.block) level.m_7731_(temp.pos, Blocks.f_50016_.m_49966_(), 3);
            it.remove();
        }
    }

    /**
     * Checks only the four straight horizontal lines, nearest ring first, so at equal distance the
     * earliest direction in Direction.Plane.HORIZONTAL wins. Diagonal and vertical neighbours are
     * never considered.
     */
    private static BlockPos nearestWall(ServerLevel level, BlockPos origin, int radius) {
        for (int r = 1; r <= radius; r++) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos p = origin.m_5484_(d, r);
                if (!level.m_8055_(p).m_60795_()) return p;
            }
        }
        return null;
    }

    /**
     * Scans the full cube: radius 4 covers 729 positions and radius 5 covers 1331. The origin
     * itself counts, at distance 0, when it holds a non-air block. Ties keep the first position
     * found.
     */
    private static BlockPos nearestSolid(ServerLevel level, BlockPos origin, int radius) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-radius, -radius, -radius), origin.m_7918_(radius, radius, radius))) {
            if (level.m_8055_(p).m_60795_()) continue;
            double d = p.m_123331_(origin);
            if (d < bestD) {
                bestD = d;
                // The result is p.m_7949_() rather than the loop variable itself, so the result
                // does not rest on the loop's position object once iteration continues.
                best = p.m_7949_();
            }
        }
        return best;
    }

    /**
     * All timestamps start at 0, so the first action, melee and scan are not delayed on a
     * symbiote's first update.
     */
    private static final class RuntimeState {
        long nextTendrilAction;
        long nextBodyAttack;
        long nextRoutineScan;
        /**
         * Stored as a UUID and resolved through the level on every call, not held as an entity
         * reference.
         */
        UUID routineTarget;
        /**
         * Only ever incremented; tick reduces it with floorMod to choose the action.
         */
        int variantCursor;
        final List<TempBlock> blocks = new ArrayList<>();
    }

    /**
     * pos is the position passed to m_7731_, block is compared on revert, and expiry is in the
     * same units as now.
     */
    private record TempBlock(BlockPos pos, Block block, long expiry) {}
}
