/*
 * Records where a dead bonded player's symbiote was dropped as a mass entity and keeps that
 * player's client locator in step with it. dropOnDeath spawns the mass, strips the player's bond
 * and writes a marker of six keys into the player's persistent data. copyMarker carries the marker
 * between two player objects. sync, updateMarker and validateNearby resend or refresh it. clear
 * and clearForOwner remove it. While a marker exists, enforcePendingState keeps the player
 * unbonded unless a full bond has been re-established.
 */
package com.obdenix.symbiotesunleashed.symbiote;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.item.SymbioteGrantUtil;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.LivingSymbioteMind;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class LostSymbioteRecovery {
    /**
     * Keys for the marker in player persistent data. KEY_ID's presence alone decides whether a
     * recovery is pending.
     */
    private static final String KEY_ID = "symbiotesunleashed_lost_symbiote_id";
    private static final String KEY_DIM = "symbiotesunleashed_lost_symbiote_dim";
    private static final String KEY_X = "symbiotesunleashed_lost_symbiote_x";
    private static final String KEY_Y = "symbiotesunleashed_lost_symbiote_y";
    private static final String KEY_Z = "symbiotesunleashed_lost_symbiote_z";
    private static final String KEY_VARIANT = "symbiotesunleashed_lost_symbiote_variant";

    private LostSymbioteRecovery() {
    }

    public static boolean isPending(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128403_(KEY_ID);
    }

    /**
     * A complete bond (bonded stage, identity and non-blank variant) means the symbiote was
     * recovered, so the marker is dropped and nothing else changes. Otherwise the player is forced
     * back to an empty, unbonded state.
     */
    public static void enforcePendingState(ServerPlayer player) {
        if (!isPending(player)) {
            return;
        }
        SymbioteProfile current = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        if (current.stage.isBonded()
                && current.symbioteId != null
                && current.variantId != null
                && !current.variantId.isBlank()) {
            clear(player);
            return;
        }

        SymbioteGrantUtil.clearAll(player);
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.getOrLoad(player);
        // Leftover bond data of any kind is wiped by replacing the profile. In that case this
        // method does no persist or sync of its own. Only an already clean profile is persisted
        // and pushed to the client here.
        if (profile.stage.isBonded() || profile.symbioteId != null || (profile.variantId != null && !profile.variantId.isBlank())) {
            tracker.replace(player, new SymbioteProfile());
            return;
        }
        tracker.persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
    }

    public static boolean dropOnDeath(ServerPlayer player) {
        // Runs only on the server side; a client-side level yields false with no changes.
        if (player == null || player.m_9236_().f_46443_) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile profile = tracker.getOrLoad(player);
        if (profile == null || !profile.stage.isBonded()) {
            return false;
        }

        // A perfectly compatible bond with any variant other than ALL_BLACK survives death. No
        // mass is dropped, any old marker is removed and the profile is kept and persisted.
        if (SymbioteCompatibility.isPerfect(profile)
                && SymbioteVariant.forPlayer(player) != SymbioteVariant.ALL_BLACK) {
            clear(player);
            tracker.persist(player);
            return false;
        }

        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        // The profile is serialized before any reset, so the mass carries the full bond state for
        // later revival.
        CompoundTag savedProfile = profile.save();
        SymbioteMassEntity mass = (SymbioteMassEntity) ((EntityType) ModEntities.SYMBIOTE_MASS.get()).m_20615_(level);
        if (mass == null) {
            return false;
        }
        // The mass is fully configured before it is added to the level, so it never exists in the
        // world half-initialized.
        mass.setVariant(variant);
        mass.setSymbioteIdentity(profile.symbioteId);
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            mass.setConsumedSymbiotesForContainment(profile.predatorConsumedSymbiotes);
        }
        // Spawned slightly above the player's feet (0.15 higher), facing the player's yaw.
        mass.m_6034_(player.m_20185_(), player.m_20186_() + 0.15, player.m_20189_());
        mass.m_146922_(player.m_146908_());
        mass.initializeFormerPlayerDrop(player.m_20148_(), savedProfile);
        mass.setRevivalMindSnapshot(LivingSymbioteMind.snapshot(player));
        // If the level refuses the entity, false is returned with the player's profile, grants and
        // marker untouched, so the bond is not lost.
        if (!level.m_7967_(mass)) {
            return false;
        }
        // Keep the dead host's inventory on the dropped mass.
        mass.captureFormerHostInventory(player);
        updateMarker(player, mass);

        SymbioteGrantUtil.clearAll(player);
        tracker.replace(player, new SymbioteProfile());
        ModNetwork.syncToPlayer(level, player);
        return true;
    }

    public static void copyMarker(ServerPlayer from, ServerPlayer to) {
        if (from == null || to == null) {
            return;
        }
        CompoundTag fromData = from.getPersistentData();
        CompoundTag toData = to.getPersistentData();
        // A missing marker on the source clears the target, so a stale marker on the target cannot
        // outlive the copy.
        if (!fromData.m_128403_(KEY_ID)) {
            clear(to);
            return;
        }
        toData.m_128362_(KEY_ID, fromData.m_128342_(KEY_ID));
        toData.m_128359_(KEY_DIM, fromData.m_128461_(KEY_DIM));
        toData.m_128347_(KEY_X, fromData.m_128459_(KEY_X));
        toData.m_128347_(KEY_Y, fromData.m_128459_(KEY_Y));
        toData.m_128347_(KEY_Z, fromData.m_128459_(KEY_Z));
        toData.m_128405_(KEY_VARIANT, fromData.m_128451_(KEY_VARIANT));
        sync(to);
    }

    /**
     * Does nothing unless the mass is still alive. Writes its current id, dimension, position and
     * variant, then immediately tells the client.
     */
    public static void updateMarker(ServerPlayer player, SymbioteMassEntity mass) {
        if (player == null || mass == null || !mass.m_6084_()) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        tag.m_128362_(KEY_ID, mass.m_20148_());
        tag.m_128359_(KEY_DIM, mass.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_(KEY_X, mass.m_20185_());
        tag.m_128347_(KEY_Y, mass.m_20186_());
        tag.m_128347_(KEY_Z, mass.m_20189_());
        // The variant is stored as an enum ordinal, so reordering SymbioteVariant constants
        // changes how existing markers read back.
        tag.m_128405_(KEY_VARIANT, mass.getVariant().ordinal());

        boolean sameDimension = player.m_9236_().m_46472_() == mass.m_9236_().m_46472_();
        // The locator is hidden only when the player is in the same dimension and within this
        // distance. The config value is clamped to at least 1. For example, a setting of 32 gives
        // 1024 as the squared limit, so a mass 40 blocks away (1600) is shown.
        double hide = Math.max(1.0D, ApexConfig.d("recovery.locatorDisplayDistance"));
        boolean showLocator = !sameDimension || player.m_20280_(mass) > hide * hide;
        ModNetwork.sendLostSymbiote(player, showLocator, mass.m_20185_(), mass.m_20186_(), mass.m_20189_(),
                tag.m_128461_(KEY_DIM), mass.getVariant().ordinal());
    }

    public static void sync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128403_(KEY_ID)) {
            // With no marker, the client is sent a hidden locator with zeroed fields, the same
            // payload clear sends.
            ModNetwork.sendLostSymbiote(player, false, 0.0D, 0.0D, 0.0D, "", 0);
            return;
        }
        // Unlike updateMarker, this works only from the stored tag. It compares dimension ids as
        // strings and uses the saved coordinates, not a live entity.
        boolean sameDimension = player.m_9236_().m_46472_().m_135782_().toString().equals(tag.m_128461_(KEY_DIM));
        double dx = tag.m_128459_(KEY_X) - player.m_20185_();
        double dy = tag.m_128459_(KEY_Y) - player.m_20186_();
        double dz = tag.m_128459_(KEY_Z) - player.m_20189_();
        double hide = Math.max(1.0D, ApexConfig.d("recovery.locatorDisplayDistance"));
        boolean showLocator = !sameDimension || dx * dx + dy * dy + dz * dz > hide * hide;
        ModNetwork.sendLostSymbiote(player, showLocator, tag.m_128459_(KEY_X), tag.m_128459_(KEY_Y), tag.m_128459_(KEY_Z),
                tag.m_128461_(KEY_DIM), tag.m_128451_(KEY_VARIANT));
    }

    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        tag.m_128473_(KEY_ID);
        tag.m_128473_(KEY_DIM);
        tag.m_128473_(KEY_X);
        tag.m_128473_(KEY_Y);
        tag.m_128473_(KEY_Z);
        tag.m_128473_(KEY_VARIANT);
        ModNetwork.sendLostSymbiote(player, false, 0.0D, 0.0D, 0.0D, "", 0);
    }

    public static void clearForOwner(ServerLevel level, UUID owner, UUID massId) {
        if (level == null || owner == null) {
            return;
        }
        // Only online owners are handled. An offline player's marker is left as is.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(owner);
        if (player == null) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        // Clears unless the player's marker points at a different mass. A null massId or an absent
        // marker always clears.
        if (!tag.m_128403_(KEY_ID) || massId == null || massId.equals(tag.m_128342_(KEY_ID))) {
            clear(player);
        }
    }

    /**
     * Checks the marker only when the player is in the marked dimension and within the locator
     * hide distance. Farther away, the mass is not looked up.
     */
    public static void validateNearby(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128403_(KEY_ID)) {
            return;
        }
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(tag.m_128461_(KEY_DIM))) {
            return;
        }
        double dx = tag.m_128459_(KEY_X) - player.m_20185_();
        double dy = tag.m_128459_(KEY_Y) - player.m_20186_();
        double dz = tag.m_128459_(KEY_Z) - player.m_20189_();
        double hide = Math.max(1.0D, ApexConfig.d("recovery.locatorDisplayDistance"));
        if (dx * dx + dy * dy + dz * dz > hide * hide) {
            return;
        }

        // The mass is searched for only in the player's current level, which the dimension check
        // above guarantees is the marked one. A missing or dead entity means the marker is stale
        // and is cleared. A live one refreshes the stored position.
        Entity found = player.m_284548_().m_8791_(tag.m_128342_(KEY_ID));
        if (found instanceof SymbioteMassEntity mass && mass.m_6084_()) {
            updateMarker(player, mass);
        } else {
            clear(player);
        }
    }
}
