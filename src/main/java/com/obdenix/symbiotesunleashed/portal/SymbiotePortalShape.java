/*
 * Finds, builds and removes portal blocks lying in one vertical plane. tryIgnite flood-fills open
 * cells enclosed by frame blocks, and a big enough region goes to createPortal, which fills it and
 * stores the shape on the master's block entity. collapseCluster removes a connected cluster. Both
 * set the static collapsing flag while changing blocks, so a collapse started by those changes is
 * skipped. One fixed 14x14 mask drives both building and upgrading the provided gateway.
 */
package com.obdenix.symbiotesunleashed.portal;

import com.obdenix.symbiotesunleashed.BlackExpanseContent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SymbiotePortalShape {
    /**
     * Static, so shared by every level; true only while this class is placing or removing portal
     * blocks.
     */
    private static boolean collapsing;

    private static final int MAX_RADIUS = 20;

    /**
     * Along with MAX_RADIUS, bounds how large and how far from the clicked frame a flood fill may
     * grow.
     */
    private static final int MAX_CELLS = 512;

    private SymbiotePortalShape() {
    }

    public static boolean isCollapsing() {
        return collapsing;
    }

    public static boolean isPortal(BlockState state) {
        return state.m_60713_(SymbiotePortalContent.SYMBIOTE_PORTAL.get());
    }

    public static boolean isFrame(BlockState state) {
        return state.m_60713_(BlackExpanseContent.LIVING_BIOMASS.get())
                || state.m_60713_(Blocks.f_50752_)
                || state.m_60713_(Blocks.f_50080_)
                || state.m_60713_(Blocks.f_50723_)
                || state.m_60713_(BlackExpanseContent.RIFT_FRAME.get());
    }

    /**
     * Cells a portal may fill: air, Blocks.f_50083_ or Blocks.f_50084_.
     */
    private static boolean isOpen(BlockState state) {
        return state.m_60795_() || state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_);
    }

    public static boolean tryIgnite(ServerLevel level, BlockPos clickedFrame) {
        if (!isFrame(level.m_8055_(clickedFrame))) {
            return false;
        }

        // The X plane is tried first, so a frame bordering valid holes in both planes lights the X
        // one.
        return tryIgniteAxis(level, clickedFrame, Direction.Axis.X)
                || tryIgniteAxis(level, clickedFrame, Direction.Axis.Z);
    }

    private static boolean tryIgniteAxis(ServerLevel level, BlockPos clickedFrame, Direction.Axis axis) {
        // Only vertical steps and steps along the plane's horizontal axis, so a fill never leaves
        // the plane.
        Direction[] inPlane = axis == Direction.Axis.X
                ? new Direction[]{Direction.UP, Direction.DOWN, Direction.EAST, Direction.WEST}
                : new Direction[]{Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH};

        for (Direction direction : inPlane) {
            BlockPos start = clickedFrame.m_121945_(direction);
            if (!isOpen(level.m_8055_(start))) {
                continue;
            }
            LinkedHashSet<BlockPos> fill = enclosedOpenRegion(level, start, clickedFrame, axis, inPlane);
            // Null means the region was not fully framed or grew too large; under 8 cells is
            // rejected before measuring.
            if (fill == null || fill.size() < 8) {
                continue;
            }

            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            int minHorizontal = Integer.MAX_VALUE;
            int maxHorizontal = Integer.MIN_VALUE;
            for (BlockPos p : fill) {
                minY = Math.min(minY, p.m_123342_());
                maxY = Math.max(maxY, p.m_123342_());
                int h = axis == Direction.Axis.X ? p.m_123341_() : p.m_123343_();
                minHorizontal = Math.min(minHorizontal, h);
                maxHorizontal = Math.max(maxHorizontal, h);
            }
            // Needs at least 3 cells of height and of width. Example: 8 cells in a 2-wide, 4-tall
            // hole pass the size check but fail here.
            if (maxY - minY + 1 >= 3 && maxHorizontal - minHorizontal + 1 >= 3) {
                createPortal(level, fill, axis);
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first fill from start; returns null on any neighbour that is neither open nor frame,
     * on passing MAX_CELLS, or on going more than MAX_RADIUS from origin vertically or along the
     * plane.
     */
    private static LinkedHashSet<BlockPos> enclosedOpenRegion(ServerLevel level, BlockPos start, BlockPos origin,
                                                              Direction.Axis axis, Direction[] inPlane) {
        LinkedHashSet<BlockPos> visited = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        visited.add(start);

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            // Checked per dequeued cell, so the set can briefly hold a few more than 512 cells
            // before the fill gives up.
            if (visited.size() > MAX_CELLS) {
                return null;
            }
            if (Math.abs(current.m_123342_() - origin.m_123342_()) > MAX_RADIUS) {
                return null;
            }
            int planeDelta = axis == Direction.Axis.X
                    ? Math.abs(current.m_123341_() - origin.m_123341_())
                    : Math.abs(current.m_123343_() - origin.m_123343_());
            int normalDelta = axis == Direction.Axis.X
                    ? Math.abs(current.m_123343_() - origin.m_123343_())
                    : Math.abs(current.m_123341_() - origin.m_123341_());
            if (planeDelta > MAX_RADIUS || normalDelta != 0) {
                return null;
            }

            for (Direction direction : inPlane) {
                BlockPos next = current.m_121945_(direction);
                BlockState state = level.m_8055_(next);
                if (isOpen(state)) {
                    if (visited.add(next)) {
                        queue.addLast(next);
                    }
                } else if (!isFrame(state)) {
                    return null;
                }
            }
        }

        return visited;
    }

    /**
     * Fills the cells with portal blocks on the given axis and makes one the master that holds the
     * full shape; null or empty input does nothing.
     */
    public static void createPortal(ServerLevel level, Collection<BlockPos> cells, Direction.Axis axis) {
        if (cells == null || cells.isEmpty()) {
            return;
        }

        List<BlockPos> sorted = new ArrayList<>(cells);
        // Sorted by Y, then along the plane, then across it, so the master is the lowest cell with
        // the smallest horizontal coordinate and the stored shape has a fixed order.
        sorted.sort(Comparator
                .comparingInt(BlockPos::m_123342_)
                .thenComparingInt(pos -> axis == Direction.Axis.X ? pos.m_123341_() : pos.m_123343_())
                .thenComparingInt(pos -> axis == Direction.Axis.X ? pos.m_123343_() : pos.m_123341_()));

        BlockPos master = sorted.get(0);
        BlockState base = SymbiotePortalContent.SYMBIOTE_PORTAL.get().m_49966_()
                .m_61124_(SymbiotePortalBlock.AXIS, axis)
                .m_61124_(SymbiotePortalBlock.MASTER, false);

        // Restores the earlier value rather than clearing it, so a call made during a running
        // build or collapse leaves that outer flag set.
        boolean previousMutation = collapsing;
        collapsing = true;
        try {
            for (BlockPos p : sorted) {
                if (!p.equals(master)) {
                    level.m_7731_(p, base, 3);
                }
            }
            // The master is placed last, and then its block entity receives the sorted shape;
            // without that block entity no shape is stored.
            BlockState masterState = base.m_61124_(SymbiotePortalBlock.MASTER, true);
            level.m_7731_(master, masterState, 3);

            if (level.m_7702_(master) instanceof SymbiotePortalBlockEntity be) {
                be.setShape(sorted);
            }
        } finally {
            collapsing = previousMutation;
        }
    }

    /**
     * Removes every portal block linked in-plane to start with the same axis; does nothing while
     * another build or collapse runs or when start is not a portal.
     */
    public static void collapseCluster(ServerLevel level, BlockPos start) {
        if (collapsing || !isPortal(level.m_8055_(start))) {
            return;
        }

        collapsing = true;
        try {
            Direction.Axis axis = level.m_8055_(start).m_61143_(SymbiotePortalBlock.AXIS);
            Direction[] inPlane = axis == Direction.Axis.X
                    ? new Direction[]{Direction.UP, Direction.DOWN, Direction.EAST, Direction.WEST}
                    : new Direction[]{Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH};

            LinkedHashSet<BlockPos> found = new LinkedHashSet<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            queue.add(start);
            found.add(start);

            // The search stops once more than 512 cells are found, so a bigger cluster is only
            // partly removed by one call.
            while (!queue.isEmpty() && found.size() <= MAX_CELLS) {
                BlockPos current = queue.removeFirst();
                for (Direction d : inPlane) {
                    BlockPos next = current.m_121945_(d);
                    BlockState state = level.m_8055_(next);
                    if (isPortal(state) && state.m_61143_(SymbiotePortalBlock.AXIS) == axis && found.add(next)) {
                        queue.addLast(next);
                    }
                }
            }

            for (BlockPos p : found) {
                if (isPortal(level.m_8055_(p))) {
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        } finally {
            // Reset to false rather than restored, since this method only proceeds when the flag
            // was false.
            collapsing = false;
        }
    }

    /**
     * Gateway pattern, top row first: O and C are frame cells, dots are portal interior, spaces
     * are left untouched.
     */
    private static final String[] PROVIDED_PORTAL_MASK = {
            "     OCCO     ",
            "   OO....OO   ",
            "  C........C  ",
            " O..........O ",
            " O..........O ",
            "O............O",
            "C............C",
            "C............C",
            "O............O",
            " O..........O ",
            " O..........O ",
            "  C........C  ",
            "   OO....OO   ",
            "     OCCO     "
    };

    public static void upgradeExistingGatewayFrame(ServerLevel level, BlockPos bottomLeft, Direction.Axis axis) {
        for (int row = 0; row < PROVIDED_PORTAL_MASK.length; row++) {
            // Strings are read from the last one upward, so row 0 is the bottom; columns run along
            // +X or +Z from bottomLeft.
            String line = PROVIDED_PORTAL_MASK[PROVIDED_PORTAL_MASK.length - 1 - row];
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                if (c != 'O' && c != 'C') {
                    continue;
                }
                BlockPos pos = axis == Direction.Axis.X
                        ? bottomLeft.m_7918_(col, row, 0)
                        : bottomLeft.m_7918_(0, row, col);
                // Only frame cells now holding Blocks.f_50752_ become living biomass; anything
                // else stays as it is.
                if (level.m_8055_(pos).m_60713_(Blocks.f_50752_)) {
                    level.m_7731_(pos, BlackExpanseContent.LIVING_BIOMASS.get().m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Places living biomass on every frame cell whatever is there, then turns the collected
     * interior into a portal through createPortal.
     */
    public static void buildProvidedGateway(ServerLevel level, BlockPos bottomLeft, Direction.Axis axis) {
        List<BlockPos> interior = new ArrayList<>();
        for (int row = 0; row < PROVIDED_PORTAL_MASK.length; row++) {
            String line = PROVIDED_PORTAL_MASK[PROVIDED_PORTAL_MASK.length - 1 - row];
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                BlockPos p = axis == Direction.Axis.X ? bottomLeft.m_7918_(col, row, 0) : bottomLeft.m_7918_(0, row, col);
                switch (c) {
                    case 'O', 'C' -> level.m_7731_(p, BlackExpanseContent.LIVING_BIOMASS.get().m_49966_(), 3);
                    case '.' -> interior.add(p);
                }
            }
        }
        createPortal(level, interior, axis);
    }

}
