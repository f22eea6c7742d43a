/*
 * Runs idle steering for symbiote masses that are not all-black followers, hosting, absorbing,
 * bonding or contest-locked, choosing a routine first by variant and then by mobPhenotype. tick is
 * the only entry point: it throttles each mass through the shared static NEXT schedule keyed by
 * the mass UUID, so a routine runs only after that mass's delay has passed. clear drops one mass's
 * entry; otherwise entries leave NEXT only through the bulk pruning inside tick. Each routine
 * looks at nearby entities or the player from nearestPlayer and issues look and move calls on the
 * mass, or on other masses in the ROYAL case.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Lightweight idle behaviors for wild masses that are not hosting, absorbing or bonding.
 */
public final class WildSymbioteBehavior {
    /**
     * Holds, for each mass UUID, the earliest level time at which tick may act for it again. It is
     * static, so every mass and level shares one map.
     */
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    private WildSymbioteBehavior() {}

    public static void clear(UUID massId) {
        if (massId != null) NEXT.remove(massId);
    }

    public static void tick(SymbioteMassEntity mass, ServerLevel level) {
        if (mass == null || !mass.m_6084_() || mass.isAllBlackFollower() || mass.isHosting() || mass.isAbsorbing()
            || mass.isHostBondingOrApproach()) {
            return;
        }
        if (mass.isBondContestLocked()) {
            return;
        }
        long now = level.m_46467_();
        // A mass with no entry defaults to 0, so it acts on its first tick.
        long next = NEXT.getOrDefault(mass.m_20148_(), 0L);
        if (now < next) return;
        // The next slot is 20 times (3 plus m_188503_(4)); for example, a roll of 2 gives now +
        // 100. The slot is booked before the target check below, so a mass that returns there
        // still waits out the full delay.
        NEXT.put(mass.m_20148_(), now + 20L * (3 + mass.m_217043_().m_188503_(4)));
        // Pruning runs only when the map holds more than 512 entries and now % 1200 is below 20.
        // At now = 24010, 24010 % 1200 = 10, so pruning runs and an entry due at 12000 is removed
        // because 12010 > 12000.
        if (NEXT.size() > 512 && now % 1200L < 20L) {
            NEXT.entrySet().removeIf(e -> now - e.getValue() > 12000L);
        }
        if (mass.m_5448_() != null || mass.m_21188_() != null) return;

        SymbioteVariant variant = mass.getVariant();
        if (variant == SymbioteVariant.ALL_BLACK) return;
        // VOIDBORN returns after its own routine and never reaches the phenotype switch.
        if (variant == SymbioteVariant.VOIDBORN) {
            tickVoidborn(mass, level);
            return;
        }
        if (variant == SymbioteVariant.PRAETYR) {
            List<LivingEntity> life = level.m_6443_(LivingEntity.class, mass.m_20191_().m_82400_(10.0),
                e -> e.m_6084_() && e != mass && !(e instanceof SymbioteMassEntity));
            // PRAETYR only stops and watches when the roll is non-zero. On a zero roll it falls
            // through to its phenotype routine. The watched entity is the list's first, not the
            // nearest.
            if (!life.isEmpty() && mass.m_217043_().m_188503_(3) != 0) {
                LivingEntity watch = life.get(0);
                mass.m_21573_().m_26573_();
                mass.m_21563_().m_24960_(watch, 35.0F, 35.0F);
                return;
            }
        }

        switch (variant.mobPhenotype()) {
            case PREDATOR -> tickPredator(mass, level);
            case GUARDIAN -> tickGuardian(mass, level);
            case ROYAL -> tickRoyal(mass, level);
            case NEGATIVE -> tickNegative(mass, level);
            case ANOMALIES -> tickAnomaly(mass, level);
            default -> { }
        }
    }

    private static void tickVoidborn(SymbioteMassEntity mass, ServerLevel level) {
        List<LivingEntity> hostiles = level.m_6443_(LivingEntity.class, mass.m_20191_().m_82400_(18.0),
            living -> living.m_6084_() && living != mass && living instanceof Enemy);
        ServerPlayer player = nearestPlayer(mass, level, 22.0D);
        if (player != null) {
            mass.m_21563_().m_24960_(player, 35.0F, 35.0F);
            // The threat is the hostile whose m_20280_ to the player is smallest and below 81.
            // Finding a threat overrides the distance bands that follow.
            LivingEntity threat = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : hostiles) {
                double d = e.m_20280_(player);
                if (d < 81.0D && d < best) {
                    best = d;
                    threat = e;
                }
            }
            if (threat != null) {
                mass.m_6710_(threat);
                mass.m_21573_().m_5624_(threat, 1.05D);
                return;
            }
            double d2 = mass.m_20280_(player);
            // The bands are: above 169, follow the player; below 36, back off; between them, stop.
            if (d2 > 169.0D) {
                mass.m_21573_().m_5624_(player, 0.74D);
            } else if (d2 < 36.0D) {
                Vec3 away = mass.m_20182_().m_82546_(player.m_20182_());
                // Backing off is skipped when the offset's m_82556_ is at most 0.0001, which
                // happens when the two positions nearly coincide.
                if (away.m_82556_() > 0.0001D) {
                    Vec3 p = mass.m_20182_().m_82549_(away.m_82541_().m_82490_(4.5D));
                    mass.m_21573_().m_26519_(p.f_82479_, p.f_82480_, p.f_82481_, 0.82D);
                }
            } else {
                mass.m_21573_().m_26573_();
            }
            return;
        }
        // With no player in range, this branch watches a hostile picked at random by index and
        // stops only when it is closer than 64.
        if (!hostiles.isEmpty()) {
            LivingEntity target = hostiles.get(mass.m_217043_().m_188503_(hostiles.size()));
            mass.m_21563_().m_24960_(target, 40.0F, 40.0F);
            if (mass.m_20280_(target) < 64.0D) {
                mass.m_21573_().m_26573_();
            }
        }
    }

    private static void tickPredator(SymbioteMassEntity mass, ServerLevel level) {
        // The routine does nothing at all while m_46461_ holds and m_46803_ at the mass's position
        // exceeds 9.
        if (level.m_46461_() && level.m_46803_(mass.m_20183_()) > 9) return;
        ServerPlayer target = nearestPlayer(mass, level, 24.0D);
        if (target == null) return;
        double d2 = mass.m_20280_(target);
        mass.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (d2 > 81.0D) {
            mass.m_21573_().m_5624_(target, 0.82D);
        } else if (d2 < 36.0D) {
            Vec3 away = mass.m_20182_().m_82546_(target.m_20182_());
            if (away.m_82556_() > 0.0001D) {
                Vec3 p = mass.m_20182_().m_82549_(away.m_82541_().m_82490_(4.0D));
                mass.m_21573_().m_26519_(p.f_82479_, p.f_82480_, p.f_82481_, 0.90D);
            }
        } else {
            mass.m_21573_().m_26573_();
        }
    }

    private static void tickGuardian(SymbioteMassEntity mass, ServerLevel level) {
        ServerPlayer player = nearestPlayer(mass, level, 18.0D);
        if (player == null) return;
        double d2 = mass.m_20280_(player);
        mass.m_21563_().m_24960_(player, 30.0F, 30.0F);
        // Below 25 it backs off 5 along the offset; up to 196 it stops. Beyond 196 it issues no
        // move call, so any earlier path is left in place.
        if (d2 < 25.0D) {
            Vec3 away = mass.m_20182_().m_82546_(player.m_20182_());
            if (away.m_82556_() > 0.0001D) {
                Vec3 p = mass.m_20182_().m_82549_(away.m_82541_().m_82490_(5.0D));
                mass.m_21573_().m_26519_(p.f_82479_, p.f_82480_, p.f_82481_, 1.0D);
            }
        } else if (d2 <= 196.0D) {
            mass.m_21573_().m_26573_();
        }
    }

    private static void tickRoyal(SymbioteMassEntity royal, ServerLevel level) {
        List<SymbioteMassEntity> nearby = level.m_6443_(SymbioteMassEntity.class, royal.m_20191_().m_82400_(14.0D),
            m -> m != royal && m.m_6084_() && !m.isHosting() && !m.isAbsorbing() && !m.isAllBlackFollower()
                && m.getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE);
        int moved = 0;
        for (SymbioteMassEntity other : nearby) {
            // The post-increment checks moved before adding, so masses 0 to 2 are handled and the
            // fourth ends the loop. moved counts every mass inspected, and the first mass with a
            // target or attacker ends the loop early rather than being skipped.
            if (moved++ >= 3 || other.m_5448_() != null || other.m_21188_() != null) break;
            double d2 = other.m_20280_(royal);
            // Masses beyond 25 follow the royal and those under 6.25 stop. Between the two they
            // are left alone.
            if (d2 > 25.0D) {
                other.m_21573_().m_5624_(royal, 0.72D);
            } else if (d2 < 6.25D) {
                other.m_21573_().m_26573_();
            }
        }
    }

    private static void tickNegative(SymbioteMassEntity negative, ServerLevel level) {
        List<SymbioteMassEntity> masses = level.m_6443_(SymbioteMassEntity.class, negative.m_20191_().m_82400_(20.0D),
            m -> m != negative && m.m_6084_() && m.getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE);
        if (!masses.isEmpty()) {
            // The first listed mass is chased only while farther than 49. Closer than that, the
            // mass only keeps looking at it.
            SymbioteMassEntity target = masses.get(0);
            negative.m_21563_().m_24960_(target, 35.0F, 35.0F);
            if (negative.m_20280_(target) > 49.0D) {
                negative.m_21573_().m_5624_(target, 1.0D);
            }
        }
    }

    private static void tickAnomaly(SymbioteMassEntity mass, ServerLevel level) {
        List<LivingEntity> life = level.m_6443_(LivingEntity.class, mass.m_20191_().m_82400_(12.0D),
            e -> e.m_6084_() && e != mass && !(e instanceof SymbioteMassEntity) && !(e instanceof Enemy));
        if (!life.isEmpty()) {
            // The target is random among non-symbiote, non-Enemy entities. It follows while the
            // distance is over 49 and otherwise stops.
            LivingEntity target = life.get(mass.m_217043_().m_188503_(life.size()));
            mass.m_21563_().m_24960_(target, 40.0F, 40.0F);
            if (mass.m_20280_(target) > 49.0D) {
                mass.m_21573_().m_5624_(target, 0.65D);
            } else {
                mass.m_21573_().m_26573_();
            }
        }
    }

    private static ServerPlayer nearestPlayer(SymbioteMassEntity mass, ServerLevel level, double range) {
        Player raw = level.m_45930_(mass, range);
        // Returns null unless the found player is a ServerPlayer that passes m_6084_ and fails
        // m_5833_.
        return raw instanceof ServerPlayer p && p.m_6084_() && !p.m_5833_() ? p : null;
    }
}
