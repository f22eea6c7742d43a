/*
 * Keeps a light block at the tip of each player's held tendril torch, driven by a per-player
 * server tick. ACTIVE records which spot each player holds, and SHARED reference-counts those
 * spots and remembers whether this code placed the block. tick picks a spot with findAir and, when
 * it differs from last tick, releases the old spot before acquiring the new one. Both maps are
 * static and shared by all players and dimensions.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side light block placed at the tip of a held tendril torch.
 * Players whose tips land on the same block share one light block; a light
 * placed here is removed once its last user lets go.
 */
public final class TentacleTorchLight {
    /**
     * Each player holds at most one key; release uses it to find what to drop.
     */
    private static final Map<UUID, LightKey> ACTIVE = new HashMap<>();
    /**
     * An entry lives only while its user set is non-empty; release removes it when the last user
     * leaves.
     */
    private static final Map<LightKey, SharedLight> SHARED = new HashMap<>();

    private TentacleTorchLight() {}

    public static void tick(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) return;
        // Players with this phenotype never keep a light, and any they held is released.
        if (SymbioteVariant.forPlayer(player).mobPhenotype()
                == SymbioteVariant.MobPhenotype.PREDATOR) {
            clear(player, level);
            return;
        }
        Vec3 tip = TendrilMantle.heldTorchTip(player, level);
        if (tip == null) {
            clear(player, level);
            return;
        }
        BlockPos wanted = findAir(level, BlockPos.m_274446_(tip));
        if (wanted == null) {
            clear(player, level);
            return;
        }
        // The key includes the dimension, so the same coordinates in two dimensions are separate
        // lights.
        LightKey key = new LightKey(level.m_46472_(), wanted.m_7949_());
        LightKey old = ACTIVE.get(player.m_20148_());
        // When the spot is unchanged, only a vanished block is restored, and user counts stay the
        // same.
        if (key.equals(old)) {
            if (!level.m_8055_(wanted).m_60713_(Blocks.f_152480_)) ensureLight(level, key);
            return;
        }
        // Releasing first matters: if A alone lights P and moves to Q, P's set empties, the block
        // at P is removed, then Q is acquired.
        release(player);
        acquire(player, level, key);
    }

    /**
     * release finds the level from the stored dimension, so this still works after the player
     * changes dimension.
     */
    public static void clear(ServerPlayer player, ServerLevel currentLevel) {
        if (player != null) release(player);
    }

    private static void acquire(ServerPlayer player, ServerLevel level, LightKey key) {
        SharedLight shared = SHARED.get(key);
        // The first user places a light only into an empty space; an existing light block is
        // adopted with generated false.
        if (shared == null) {
            BlockState current = level.m_8055_(key.pos);
            boolean generated = current.m_60795_();
            if (generated) {
                level.m_7731_(key.pos, Blocks.f_152480_.m_49966_()
                        .m_61124_(LightBlock.f_153657_, 15), 2);
            } else if (!current.m_60713_(Blocks.f_152480_)) {
                // The player is not recorded, so the next tick tries again.
                return; // the space holds some other block; never overwrite it
            }
            shared = new SharedLight(generated);
            SHARED.put(key, shared);
        } else {
            ensureLight(level, key);
        }
        shared.users.add(player.m_20148_());
        ACTIVE.put(player.m_20148_(), key);
    }

    private static void ensureLight(ServerLevel level, LightKey key) {
        SharedLight shared = SHARED.get(key);
        // Lights this code did not place are never re-placed.
        if (shared == null || !shared.generated) return;
        BlockState state = level.m_8055_(key.pos);
        if (state.m_60795_()) {
            level.m_7731_(key.pos, Blocks.f_152480_.m_49966_()
                    .m_61124_(LightBlock.f_153657_, 15), 2);
        }
    }

    private static void release(ServerPlayer player) {
        LightKey key = ACTIVE.remove(player.m_20148_());
        if (key == null) return;
        SharedLight shared = SHARED.get(key);
        if (shared == null) return;
        shared.users.remove(player.m_20148_());
        if (!shared.users.isEmpty()) return;
        SHARED.remove(key);
        // Adopted lights stay in the world after their last user leaves.
        if (!shared.generated || player.m_20194_() == null) return;
        ServerLevel oldLevel = player.m_20194_().m_129880_(key.dimension);
        // The block is cleared only if it is still a light block, so anything placed there since
        // is kept.
        if (oldLevel != null && oldLevel.m_8055_(key.pos).m_60713_(Blocks.f_152480_)) {
            oldLevel.m_7731_(key.pos, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    private static BlockPos findAir(ServerLevel level, BlockPos center) {
        // The center is used if it is empty or already a light; otherwise the first such neighbour
        // in array order wins, and if none qualifies the result is null.
        if (!level.m_8055_(center).m_60795_() && !level.m_8055_(center).m_60713_(Blocks.f_152480_)) {
            BlockPos[] candidates = new BlockPos[]{
                    center.m_7494_(), center.m_122012_(), center.m_122019_(), center.m_122029_(),
                    center.m_122024_(), center.m_7495_()
            };
            for (BlockPos p : candidates) {
                if (level.m_8055_(p).m_60795_() || level.m_8055_(p).m_60713_(Blocks.f_152480_)) return p;
            }
            return null;
        }
        return center;
    }

    private record LightKey(ResourceKey<Level> dimension, BlockPos pos) {}
    /**
     * generated is true only when acquire placed the block itself.
     */
    private static final class SharedLight {
        final boolean generated;
        final Set<UUID> users = new HashSet<>();
        SharedLight(boolean generated) { this.generated = generated; }
    }
}
