/*
 * Validates a bonded Negative-phenotype caster and a bonded host it is looking at. Every failed
 * check sends the caster a GUI message, and the remaining work is handed to
 * SymbioteBondContest.beginPlayerPurification. findTarget picks the nearest qualifying player
 * inside a narrow view cone that tendril pathing can reach.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.AllBlackEvents;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteBondContest;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Lets a Negative-phenotype host start purifying another bonded host it is looking at. */
public final class NegativePurificationAbility {
    /**
     * Used for both the search box and a squared-distance filter from the eye; the failure message
     * repeats 10 as fixed text.
     */
    private static final double RANGE = 10.0;

    private NegativePurificationAbility() {}

    public static void activate(ServerPlayer caster) {
        if (caster == null) return;
        // The caster's profile is loaded with getOrLoad, while candidates are only peeked, so a
        // player whose peek gives null is never chosen.
        SymbioteProfile profile = SymbioteTracker.get(caster.m_284548_()).getOrLoad(caster);
        // An unbonded caster gets no message.
        if (!profile.stage.isBonded()) return;
        SymbioteVariant variant = SymbioteVariant.forPlayer(caster);
        if (variant.mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) {
            ModNetwork.sendGuiMessageRaw(caster, "Only Negative symbiotes can use Purification.");
            return;
        }
        ServerPlayer target = findTarget(caster, caster.m_284548_(), RANGE);
        if (target == null) {
            ModNetwork.sendGuiMessageRaw(caster, "Look directly at a bonded host within 10 blocks to purify them.");
            return;
        }
        if (target == caster) {
            ModNetwork.sendGuiMessageRaw(caster, "Purification requires another bonded host.");
            return;
        }
        SymbioteVariant targetVariant = SymbioteVariant.forPlayer(target);
        // Checks run in order, so a Negative target gets that message even if it would also fail a
        // later check.
        if (targetVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
            ModNetwork.sendGuiMessageRaw(caster, "Negative symbiotes will not purify one of their own.");
            return;
        }
        if (targetVariant == SymbioteVariant.VAELTHORN) {
            ModNetwork.sendGuiMessageRaw(caster, "Vaelthorn resists purification instinctively.");
            return;
        }
        if (AllBlackEvents.isAllBlack(target)) {
            ModNetwork.sendGuiMessageRaw(caster, "All Black cannot be purified.");
            return;
        }
        // A false result from the contest is the only failure reported after all local checks
        // pass.
        if (!SymbioteBondContest.beginPlayerPurification(caster, target)) {
            ModNetwork.sendGuiMessageRaw(caster, "Purification cannot begin right now.");
        }
    }

    private static ServerPlayer findTarget(ServerPlayer caster, ServerLevel level, double range) {
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_().m_82541_();
        AABB search = caster.m_20191_().m_82400_(range);
        List<ServerPlayer> candidates = level.m_6443_(ServerPlayer.class, search, player -> {
            // Creative and spectator players are never candidates.
            if (player == caster || !player.m_6084_() || player.m_7500_() || player.m_5833_()) return false;
            SymbioteProfile p = SymbioteTracker.get(level).peek(player.m_20148_());
            if (p == null || !p.stage.isBonded()) return false;
            Vec3 to = player.m_20191_().m_82399_().m_82546_(eye);
            // Rejects targets closer than 0.001 blocks, which would make the direction undefined,
            // and anything beyond the range.
            if (to.m_82556_() < 1.0e-6 || to.m_82556_() > range * range) return false;
            // A dot product above 0.92 allows about 23 degrees off the look direction;
            // reachability is tested last because it is the costlier check.
            return look.m_82526_(to.m_82541_()) > 0.92 && TendrilPathing.canReach(caster, player);
        });
        // Sorted by distance from the eye to each bounding-box center, so the closest player in
        // the cone wins.
        candidates.sort(Comparator.comparingDouble(e -> e.m_20191_().m_82399_().m_82557_(eye)));
        return candidates.isEmpty() ? null : candidates.get(0);
    }
}
