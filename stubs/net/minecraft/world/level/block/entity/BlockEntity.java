// Stand-in for the host class net.minecraft.world.level.block.entity.BlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Extra data kept at one block position. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable protected Level f_58857_;
    protected final BlockPos f_58858_;
    private BlockState blockState;
    private boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { this.type = type; this.f_58858_ = pos.m_7949_(); this.blockState = state; }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return blockState; }
    @Nullable public Level m_58904_() { return f_58857_; }
    public void setLevel(Level level) { f_58857_ = level; }
    public void setBlockState(BlockState state) { blockState = state; }
    public boolean isRemoved() { return removed; }
    public void setRemoved() { removed = true; }
    /** Marks the data as changed (the stand-in keeps everything in memory). */
    public void m_6596_() { if (f_58857_ != null) blockState = f_58857_.m_8055_(f_58858_); }

    public void m_142466_(CompoundTag tag) {}
    protected void m_183515_(CompoundTag tag) {}
    public CompoundTag m_187482_() { CompoundTag tag = new CompoundTag(); m_183515_(tag); return tag; }
    public CompoundTag m_5995_() { return new CompoundTag(); }
    @Nullable public Packet<ClientGamePacketListener> m_58483_() { return null; }
    public void handleUpdateTag(CompoundTag tag) { m_142466_(tag); }
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt) { CompoundTag tag = pkt.m_131708_(); if (tag != null) m_142466_(tag); }
    /**
     * Every block entity gets the box Forge gives chests, reaching one block past x and z on the
     * low side and two on the high side, unlike Forge, which picks the box by block type and
     * otherwise uses the collision shape or an infinite box.
     */
    public AABB getRenderBoundingBox() { return new AABB(f_58858_.m_123341_() - 1, f_58858_.m_123342_(), f_58858_.m_123343_() - 1, f_58858_.m_123341_() + 2, f_58858_.m_123342_() + 2, f_58858_.m_123343_() + 2); }
}
