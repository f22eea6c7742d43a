/*
 * Manages up to MAX_SERVANTS servant masses for eligible players. Stored servants are a persisted
 * counter on the profile. Deployed and absorbing ones are live SymbioteMassEntity instances, found
 * by searching boxes around the player. tickPlayer periodically starts absorbing the nearest
 * matching wild mass, and completeAbsorption turns a finished absorption into a stored servant.
 * useAbility either recalls every deployed servant or releases all stored ones. Each entry point
 * rechecks eligibility, and every change to the counter is persisted and then synced to the
 * client.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Royal servant management for Vaelthorn. */
public final class VaelthornServants {
    /**
     * The limit covers stored, deployed and still-absorbing servants together.
     */
    public static final int MAX_SERVANTS = 5;

    /**
     * Half-width added to the player's box when searching for wild masses. Searches for the
     * player's own servants use 128 instead.
     */
    private static final double ENCOUNTER_RANGE = 24.0;

    private VaelthornServants() {
    }

    /**
     * Requires a peeked profile that is bonded, not dormant at the current game time, of ROYAL
     * phenotype and recognized by PlayerDataPackage. A missing profile or unknown variant id gives
     * false.
     */
    public static boolean isEligible(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_())
                .peek(player.m_20148_());
        var variant = profile == null ? null : SymbioteVariant.byId(profile.variantId);
        return profile != null
                && profile.stage.isBonded()
                && !profile.isDormant(player.m_284548_().m_46467_())
                && variant != null
                && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL
                && PlayerDataPackage.isRecognized(player, profile);
    }

    /**
     * Servants always share the profile's variant, so only masses of that exact variant are
     * captured or completed.
     */
    private static SymbioteVariant servantVariant(ServerPlayer player) {
        SymbioteProfile profile = player == null
                ? null
                : SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile == null ? null : SymbioteVariant.byId(profile.variantId);
    }

    /**
     * Runs on one tick in every 40, with the phase set by entity id; floorMod keeps it
     * non-negative. For example, id 83 acts when f_19797_ % 40 is 3. At most one absorption starts
     * per run.
     */
    public static void tickPlayer(ServerPlayer player, SymbioteProfile profile) {
        if (player == null || profile == null || !isEligible(player)) {
            return;
        }
        if ((player.f_19797_ % 40) != Math.floorMod(player.m_19879_(), 40)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        ServantCounts counts = countStates(player, level);
        // Absorbing masses reserve slots, so they count too: 3 stored, 1 active and 1 pending
        // reserve 5, and nothing new starts.
        int reserved = Mth.m_14045_(profile.vaelStoredServants, 0, MAX_SERVANTS)
                + counts.active
                + counts.pending;

        if (reserved >= MAX_SERVANTS) {
            return;
        }

        List<SymbioteMassEntity> nearby = level.m_6443_(SymbioteMassEntity.class,
                player.m_20191_().m_82400_(ENCOUNTER_RANGE),
                mass -> mass.m_6084_()
                        && mass.getVariant() == servantVariant(player)
                        && mass.canBeCaptured()
                        && !mass.isVaelServant()
                        && !mass.isVaelServantAbsorbing());

        if (nearby.isEmpty()) {
            return;
        }

        // Sorting by squared distance is enough to pick the nearest candidate, which alone begins
        // absorbing.
        nearby.sort(Comparator.comparingDouble(player::m_20280_));
        nearby.get(0).beginVaelServantAbsorption(player);
    }

    /**
     * Runs the eligibility and variant checks again at completion time. The total leaves out
     * pending masses, which includes the one being completed. With 4 stored and 1 active it
     * returns false and the counter is unchanged.
     */
    public static boolean completeAbsorption(ServerPlayer player, SymbioteMassEntity mass) {
        if (!isEligible(player) || mass == null || !mass.m_6084_() || mass.getVariant() != servantVariant(player)) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return false;
        }
        int total = Mth.m_14045_(profile.vaelStoredServants, 0, MAX_SERVANTS) + activeCount(player, level);
        if (total >= MAX_SERVANTS) {
            return false;
        }
        profile.vaelStoredServants = Mth.m_14045_(profile.vaelStoredServants + 1, 0, MAX_SERVANTS);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
        ModNetwork.sendGuiMessageRaw(player, "Servants: " + profile.vaelStoredServants + "/" + MAX_SERVANTS + " stored.");
        return true;
    }

    /**
     * If any servant is deployed, a press only recalls, so one press never both recalls and
     * releases.
     */
    public static void useAbility(ServerPlayer player) {
        if (!isEligible(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) {
            return;
        }
        int active = activeCount(player, level);
        if (active > 0) {
            int recalling = recallDeployed(player, level);
            if (recalling > 0) {
                ModNetwork.sendGuiMessageRaw(player, "Servants returning: " + recalling + ".");
            } else {
                // Reached when servants exist but none accepted beginVaelServantRecall.
                ModNetwork.sendGuiMessageRaw(player, "Servants are already returning.");
            }
            return;
        }

        int room = MAX_SERVANTS;
        // room is always MAX_SERVANTS, so release is simply the clamped stored count.
        int release = Math.min(Mth.m_14045_(profile.vaelStoredServants, 0, MAX_SERVANTS), room);

        if (release <= 0) {
            ModNetwork.sendGuiMessageRaw(player, "No servants are stored.");
            return;
        }

        int spawned = 0;
        for (int i = 0; i < release; i++) {
            if (spawnServant(player, level, i, release)) {
                spawned++;
            }
        }
        // Only successful spawns leave storage: with 3 stored and one failed spawn, 1 stays
        // stored.
        profile.vaelStoredServants = Mth.m_14045_(profile.vaelStoredServants - spawned, 0, MAX_SERVANTS);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
        ModNetwork.sendGuiMessageRaw(player, "Servants deployed: " + activeCount(player, level) + "/" + MAX_SERVANTS + ".");
    }

    /**
     * Returns how many owned servants within 128 accepted the recall.
     */
    private static int recallDeployed(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) {
            return 0;
        }
        List<SymbioteMassEntity> servants = level.m_6443_(SymbioteMassEntity.class,
                player.m_20191_().m_82400_(128.0),
                mass -> mass.m_6084_() && mass.isVaelServantOf(player));
        int recalling = 0;
        for (SymbioteMassEntity servant : servants) {
            if (servant.beginVaelServantRecall(player)) {
                recalling++;
            }
        }
        return recalling;
    }

    /**
     * A single scan of living masses within 128. Each mass counts once, and ownership takes
     * precedence over pending. The scan stops at MAX_SERVANTS, because callers only compare the
     * sum with that limit.
     */
    private static ServantCounts countStates(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) {
            return new ServantCounts(0, 0);
        }
        int active = 0;
        int pending = 0;
        for (SymbioteMassEntity mass : level.m_6443_(SymbioteMassEntity.class,
                player.m_20191_().m_82400_(128.0),
                LivingEntity::m_6084_)) {
            if (mass.isVaelServantOf(player)) {
                active++;
            } else if (mass.isVaelServantAbsorbingFor(player)) {
                pending++;
            }
            if (active + pending >= MAX_SERVANTS) {
                break;
            }
        }
        return new ServantCounts(active, pending);
    }

    private record ServantCounts(int active, int pending) {
    }

    /**
     * Counts this player's live servants within 128 without any cap. Used for limits and messages.
     */
    public static int activeCount(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) {
            return 0;
        }
        return level.m_6443_(SymbioteMassEntity.class,
                player.m_20191_().m_82400_(128.0),
                mass -> mass.m_6084_() && mass.isVaelServantOf(player)).size();
    }

    /**
     * Sets the variant and owner before adding the entity to the level. The servant starts 0.35
     * above the player with the player's yaw. A null entity, unknown variant or failed add returns
     * false, so the caller keeps that servant stored.
     */
    private static boolean spawnServant(ServerPlayer player, ServerLevel level, int index, int count) {
        SymbioteMassEntity servant = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (servant == null) {
            return false;
        }
        SymbioteVariant variant = servantVariant(player);
        if (variant == null) {
            return false;
        }
        servant.setVariant(variant);
        servant.makeVaelServant(player);
        servant.m_7678_(player.m_20185_(), player.m_20186_() + 0.35, player.m_20189_(),
                player.m_146908_(), 0.0F);
        if (!level.m_7967_(servant)) {
            return false;
        }
        // Spread servants evenly on a circle around the player.
        double angle = 6.2831855F * index / Math.max(1, count);
        // With count 3, indices 0, 1 and 2 give angles of about 0, 2.09 and 4.19 radians. The
        // targets sit 3.25 blocks out and 0.15 up. Math.max stops a zero count from dividing by
        // zero.
        Vec3 destination = player.m_20182_().m_82520_(Math.cos(angle) * 3.25, 0.15, Math.sin(angle) * 3.25);
        Vec3 push = destination.m_82546_(servant.m_20182_());
        // Skips normalizing a near-zero vector. Otherwise the push is a fixed speed of 0.34 toward
        // the target, whatever the distance.
        if (push.m_82556_() > 0.001) {
            servant.m_20256_(push.m_82541_().m_82490_(0.34));
        }
        servant.f_19864_ = true;
        // A tendril effect joins the new servant to the player, drawn with the variant's parent
        // strain, its ordinal and a girth of 1.15.
        TendrilFxEntity tendril = TendrilFxEntity.spawnGrab(level, servant, player, 22, variant.parentStrain());
        tendril.setVisualVariantOrdinal(variant.ordinal());
        tendril.setGirth(1.15F);
        return true;
    }
}
