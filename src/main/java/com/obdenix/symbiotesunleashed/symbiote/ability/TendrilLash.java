/*
 * Performs a tentacle lash whose damage lands later. activate picks the nearest reachable living
 * entity in front of a bonded player and gives SymbioteTentacleFinishers the first chance to act.
 * Otherwise it sends one to three primary tendrils at the target and queues a PendingImpact due
 * three ticks later. tick, given the game time, re-aims the live arms and deals one hit per arm
 * that has finished its reach. An impact is dropped once it lands, loses its target or all its
 * arms, or goes eight ticks past due with no arm arrived. Impacts sit in one static map keyed by
 * player UUID.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.skilltree.SymbioteSkillTree;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TendrilLash {
    /**
     * A player can have several impacts pending at once. Lists are created on demand, and tick
     * removes a list once it is empty.
     */
    private static final Map<UUID, List<PendingImpact>> PENDING = new HashMap<>();

    private TendrilLash() {
    }

    public static void activate(ServerPlayer player) {
        if (player == null) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;

        // PRAETYR reads its own distance setting; both settings are floored at 1 block.
        double configuredRange = SymbioteVariant.forPlayer(player) == SymbioteVariant.PRAETYR
                ? Math.max(1.0D, ApexConfig.d("tentacleCombat.lashMaxDistance"))
                : Math.max(1.0D, ApexConfig.d("tentacleCombat.lashRange"));
        // tendril_mantle_2 adds 2 blocks, capped at 10, so a 9-block setting with the skill gives
        // 10, not 11.
        double range = Math.min(10.0D,
                configuredRange + (SymbioteSkillTree.has(profile, "tendril_mantle_2") ? 2.0D : 0.0D));
        LivingEntity target = findTarget(player, level, range);
        if (target == null) return;

        float damage = damage(profile);
        // A finisher that fires replaces the lash entirely: no arms are spawned and no impact is
        // queued.
        if (SymbioteTentacleFinishers.tryRandomAttack(player, profile, target, damage)) {
            return;
        }
        // The bound of 3 yields 0 to 2, so 1 to 3 arms are spawned.
        int armCount = 1 + player.m_217043_().m_188503_(3);

        // Aim at the body mass rather than the feet.
        Vec3 targetCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.52D, 0.0D);
        List<TendrilFxEntity> arms = TendrilMantle.strikePrimary(player, level, targetCenter, armCount, 3, 3);
        if (arms.isEmpty()) {
            return;
        }

        List<Integer> armIds = new ArrayList<>(arms.size());
        for (TendrilFxEntity arm : arms) {
            arm.setTargetId(target.m_19879_());
            arm.setTargetPos(target.m_20191_().m_82399_());
            arm.setWrapTarget(0);
            armIds.add(arm.m_19879_());
        }

        // Whether the birth effect applies is fixed here at activation and stored with the impact.
        PENDING.computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>())
                .add(new PendingImpact(target.m_19879_(), armIds, damage, level.m_46467_() + 3L,
                        SymbioteSkillTree.has(profile, "tendril_mantle_2")));
    }

    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long gameTime) {
        if (player == null) return;
        List<PendingImpact> pending = PENDING.get(player.m_20148_());
        if (pending == null || pending.isEmpty()) return;

        Iterator<PendingImpact> it = pending.iterator();
        while (it.hasNext()) {
            PendingImpact impact = it.next();
            // Impacts not yet due stay in the list for a later tick.
            if (gameTime < impact.impactTick) continue;

            Entity raw = level.m_6815_(impact.targetId);
            // A missing, dead or unreachable target cancels the impact without damage.
            if (!(raw instanceof LivingEntity target) || !target.m_6084_() || !TendrilPathing.canReach(player, target)) {
                it.remove();
                continue;
            }

            Vec3 targetCenter = target.m_20191_().m_82399_();
            int activeArms = 0;
            int impactedArms = 0;
            for (int armId : impact.armIds) {
                Entity e = level.m_6815_(armId);
                // Removed or retracting arms neither count as live nor deal damage.
                if (!(e instanceof TendrilFxEntity arm) || arm.m_213877_() || arm.isRetracting()) {
                    continue;
                }

                arm.setTargetId(target.m_19879_());
                arm.setTargetPos(targetCenter);
                activeArms++;
                if (arm.isReachComplete()) {
                    impactedArms++;
                }
            }

            // No live arms left: drop the impact.
            if (activeArms <= 0) {
                it.remove();
                continue;
            }

            // No arm has arrived yet, so the impact waits up to 8 ticks past due. Due at 103, it
            // keeps waiting through tick 110 and is dropped at 111 without damage.
            if (impactedArms <= 0) {
                if (gameTime < impact.impactTick + 8L) {
                    continue;
                }

                it.remove();
                continue;
            }

            // Deals one hit per arrived arm while the target stays alive, resetting f_19802_ to 0
            // before each hit after the first. The birth effect follows each hit that leaves the
            // target alive.
            for (int i = 0; i < impactedArms && target.m_6084_(); i++) {
                if (i > 0) {
                    target.f_19802_ = 0;
                }
                target.m_6469_(level.m_269111_().m_269075_(player), impact.damage);
                if (impact.applyBirthEffect && target.m_6084_()) {
                    SymbioteSkillTree.applyBirthEffect(profile, target);
                }
            }
            it.remove();
        }

        if (pending.isEmpty()) {
            PENDING.remove(player.m_20148_());
        }
    }

    public static void clear(UUID playerId) {
        if (playerId != null) {
            PENDING.remove(playerId);
        }
    }

    /**
     * Searches the player's box grown by range. A candidate's centre must lie within range of the
     * eye and within about 23 degrees of the look direction (dot product above 0.92), and the
     * candidate must be reachable. The centre nearest the eye wins; with no candidates the result
     * is null.
     */
    private static LivingEntity findTarget(ServerPlayer player, ServerLevel level, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        AABB search = player.m_20191_().m_82400_(range);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, search, entity -> {
            // Excludes the player, dead entities, entities for which m_7307_ is true, tamed pets
            // owned by the player, and other players who are in creative or spectator mode or when
            // the server's m_129799_ is false.
            if (entity == player || !entity.m_6084_() || entity.m_7307_(player)) {
                return false;
            }
            if (entity instanceof TamableAnimal tame && tame.m_21824_() && tame.m_21830_(player)) {
                return false;
            }
            if (entity instanceof ServerPlayer other && (other.m_7500_() || other.m_5833_() || !level.m_7654_().m_129799_())) {
                return false;
            }
            Vec3 to = entity.m_20191_().m_82399_().m_82546_(eye);
            if (to.m_82556_() < 1.0E-6 || to.m_82556_() > range * range) {
                return false;
            }
            double facing = look.m_82526_(to.m_82541_());
            return facing > 0.92 && TendrilPathing.canReach(player, entity);
        });
        candidates.sort(Comparator.comparingDouble(entity -> entity.m_20191_().m_82399_().m_82557_(eye)));
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private record PendingImpact(int targetId, List<Integer> armIds, float damage, long impactTick, boolean applyBirthEffect) {
    }

    /**
     * Multiplies the configured damage by a stage factor; any stage not listed uses 0.5. A setting
     * of 4 at COOPERATIVE gives 5, and the ravok variant multiplies that by 1.5 to give 7.5.
     */
    private static float damage(SymbioteProfile profile) {
        float stage = switch (profile.stage) {
            case ATTACHED -> 0.75F;
            case INTEGRATED -> 1.0F;
            case COOPERATIVE -> 1.25F;
            case DOMINANT -> 1.5F;
            default -> 0.5F;
        };
        float base = (float) ApexConfig.d("tentacleCombat.lashDamage") * stage;
        if ("ravok".equals(profile.variantId)) {
            base *= 1.5F;
        }
        return base;
    }
}
