/*
 * Persists per-level terrain state for the Black Expanse: a set of chunk ids already converted,
 * one gateway base position, and whether the throne has been built. get loads the saved tag
 * through load or starts empty under ID. Each setter calls m_77762_ only when a value actually
 * changes.
 */
package com.obdenix.symbiotesunleashed;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class BlackExpanseTerrainData extends SavedData {

    private static final String ID = "symbiotesunleashed_black_expanse_terrain_v2";

    private final Set<Long> converted = new HashSet<>();
    /**
     * Integer.MIN_VALUE means no gateway has been recorded; X and Z only carry meaning once Y
     * differs from it.
     */
    private int gatewayBaseY = Integer.MIN_VALUE;
    private int gatewayBaseX;
    private int gatewayBaseZ;
    private boolean throneBuilt;

    public static BlackExpanseTerrainData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                BlackExpanseTerrainData::load,
                BlackExpanseTerrainData::new,
                ID);
    }

    private static BlackExpanseTerrainData load(CompoundTag tag) {
        BlackExpanseTerrainData data = new BlackExpanseTerrainData();
        for (long id : tag.m_128467_("Converted")) {
            data.converted.add(id);
        }
        // A missing GatewayBaseY key keeps the MIN_VALUE sentinel, so data saved without a gateway
        // reloads as unset.
        if (tag.m_128441_("GatewayBaseY")) {
            data.gatewayBaseY = tag.m_128451_("GatewayBaseY");
        }
        data.gatewayBaseX = tag.m_128451_("GatewayBaseX");
        data.gatewayBaseZ = tag.m_128451_("GatewayBaseZ");
        data.throneBuilt = tag.m_128471_("ThroneBuilt");
        return data;
    }

    public boolean throneBuilt() {
        return throneBuilt;
    }

    public void setThroneBuilt() {
        if (!throneBuilt) {
            throneBuilt = true;
            m_77762_();
        }
    }

    public int gatewayBaseY() {
        return gatewayBaseY;
    }

    public int gatewayBaseX() {
        return gatewayBaseX;
    }

    public int gatewayBaseZ() {
        return gatewayBaseZ;
    }

    /**
     * Any differing coordinate replaces all three. Calling it with the current values, including
     * the initial (0, MIN_VALUE, 0), changes nothing and calls nothing.
     */
    public void setGatewayLocation(int x, int y, int z) {
        if (gatewayBaseX != x || gatewayBaseY != y || gatewayBaseZ != z) {
            gatewayBaseX = x;
            gatewayBaseY = y;
            gatewayBaseZ = z;
            m_77762_();
        }
    }

    public boolean isConverted(long chunkId) {
        return converted.contains(chunkId);
    }

    public void markConverted(long chunkId) {
        // HashSet.add returns false for an id already present, so marking a chunk twice is a
        // no-op.
        if (converted.add(chunkId)) {
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Set iteration order is unspecified, so the array order can vary between saves; load
        // rebuilds a set, so order never matters.
        long[] ids = new long[converted.size()];
        int i = 0;
        for (long id : converted) {
            ids[i++] = id;
        }
        tag.m_128388_("Converted", ids);
        // Coordinates are left out while unset, which is what lets load restore the sentinel.
        if (gatewayBaseY != Integer.MIN_VALUE) {
            tag.m_128405_("GatewayBaseY", gatewayBaseY);
            tag.m_128405_("GatewayBaseX", gatewayBaseX);
            tag.m_128405_("GatewayBaseZ", gatewayBaseZ);
        }
        tag.m_128379_("ThroneBuilt", throneBuilt);
        return tag;
    }
}
