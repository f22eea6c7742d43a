/*
 * Holds one portal's cells as offsets from the master block's position and persists them. setShape
 * replaces the list from world positions, marks the entity changed and sends a block update.
 * Saving writes the offsets as a flat int array under "PortalCells", and loading reads them back.
 * The update packet and update tag use that same writer and reader, so clients rebuild the cells
 * and the render box through the load path. The list is never left empty: empty input becomes a
 * single zero offset, the master cell itself.
 */
package com.obdenix.symbiotesunleashed.portal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * One block entity owns a single connected portal.
 *
 * <p>It stores the portal's cells relative to its own position, persists them
 * and syncs them to clients.</p>
 */
public final class SymbiotePortalBlockEntity extends BlockEntity {
    /**
     * Offsets from f_58858_; holds at least one entry, (0,0,0) by default.
     */
    private final List<BlockPos> relativeCells = new ArrayList<>();
    /**
     * Cached render bounds, rebuilt whenever the list is replaced.
     */
    private AABB renderBox;

    public SymbiotePortalBlockEntity(BlockPos pos, BlockState state) {
        super(SymbiotePortalContent.PORTAL_BE.get(), pos, state);
        this.relativeCells.add(BlockPos.f_121853_);
        rebuildRenderBox();
    }

    /**
     * Takes absolute positions and stores each as cell minus this position; for example, cell
     * (10,64,5) with master (8,64,5) becomes (2,0,0). Duplicates are kept as given.
     */
    public void setShape(Collection<BlockPos> worldCells) {
        relativeCells.clear();
        for (BlockPos cell : worldCells) {
            relativeCells.add(cell.m_121996_(this.f_58858_));
        }
        if (relativeCells.isEmpty()) {
            relativeCells.add(BlockPos.f_121853_);
        }
        rebuildRenderBox();
        m_6596_();
        // The block update, flag 3 to m_7260_, is sent only when the entity has a level; otherwise
        // the shape is just stored.
        if (this.f_58857_ != null) {
            BlockState state = m_58900_();
            this.f_58857_.m_7260_(this.f_58858_, state, state, 3);
        }
    }

    public List<BlockPos> getRelativeCells() {
        // Read-only view backed by the live list, so later changes to the list show through.
        return Collections.unmodifiableList(relativeCells);
    }

    /**
     * Builds a new list on each call, in the same order as relativeCells.
     */
    public List<BlockPos> getWorldCells() {
        List<BlockPos> out = new ArrayList<>(relativeCells.size());
        for (BlockPos rel : relativeCells) {
            out.add(this.f_58858_.m_121955_(rel));
        }
        return out;
    }

    /**
     * Linear search over the list, comparing offsets by coordinates.
     */
    public boolean containsWorld(BlockPos pos) {
        BlockPos rel = pos.m_121996_(this.f_58858_);
        return relativeCells.contains(rel);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Packed as x, y, z triples; for example, two cells give six ints.
        int[] packed = new int[relativeCells.size() * 3];
        int i = 0;
        for (BlockPos rel : relativeCells) {
            packed[i++] = rel.m_123341_();
            packed[i++] = rel.m_123342_();
            packed[i++] = rel.m_123343_();
        }
        tag.m_128385_("PortalCells", packed);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        relativeCells.clear();
        int[] packed = tag.m_128465_("PortalCells");
        // Triples are read in order, and one or two trailing ints are ignored.
        for (int i = 0; i + 2 < packed.length; i += 3) {
            relativeCells.add(new BlockPos(packed[i], packed[i + 1], packed[i + 2]));
        }
        if (relativeCells.isEmpty()) {
            relativeCells.add(BlockPos.f_121853_);
        }
        rebuildRenderBox();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public CompoundTag m_5995_() {
        // Built with the same writer as saving, so clients and disk use one format.
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt) {
        // A packet with no tag leaves the cells unchanged.
        CompoundTag tag = pkt.m_131708_();
        if (tag != null) {
            m_142466_(tag);
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }

    @Override
    public AABB getRenderBoundingBox() {
        return renderBox == null ? super.getRenderBoundingBox() : renderBox;
    }

    /**
     * Bounds start at 0 so the master cell is always inside, and the box grows by one block on
     * each side, with max + 2 covering the far face of the last cell. For example, offsets (0,0,0)
     * and (3,2,0) give x from pos − 1 to pos + 5.
     */
    private void rebuildRenderBox() {
        int minX = 0, minY = 0, minZ = 0, maxX = 0, maxY = 0, maxZ = 0;
        for (BlockPos rel : relativeCells) {
            minX = Math.min(minX, rel.m_123341_());
            minY = Math.min(minY, rel.m_123342_());
            minZ = Math.min(minZ, rel.m_123343_());
            maxX = Math.max(maxX, rel.m_123341_());
            maxY = Math.max(maxY, rel.m_123342_());
            maxZ = Math.max(maxZ, rel.m_123343_());
        }
        renderBox = new AABB(this.f_58858_.m_123341_() + minX - 1, this.f_58858_.m_123342_() + minY - 1,
            this.f_58858_.m_123343_() + minZ - 1, this.f_58858_.m_123341_() + maxX + 2,
            this.f_58858_.m_123342_() + maxY + 2, this.f_58858_.m_123343_() + maxZ + 2);
    }

    @Nullable
    @Override
    public Packet m_58483_() {
        // Returns the same packet as getUpdatePacket through a raw cast.
        return (Packet) getUpdatePacket();
    }
}
