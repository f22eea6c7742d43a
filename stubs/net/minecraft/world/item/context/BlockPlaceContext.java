// Stand-in for the host class net.minecraft.world.item.context.BlockPlaceContext: only what the mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A use-on context seen from the block to be placed: the place position is beside the clicked block unless that one can be replaced. */
public class BlockPlaceContext extends UseOnContext {
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext ctx) {
        super(ctx.m_43725_(), ctx.m_43723_(), ctx.m_43724_(), ctx.m_43722_(), ctx.hit);
        replaceClicked = ctx.m_43725_().m_8055_(ctx.m_8083_()).m_247087_();
    }

    @Override public BlockPos m_8083_() { return replaceClicked ? hit.m_82425_() : hit.m_82425_().m_121945_(hit.m_82434_()); }
    public boolean canPlace() { return m_43725_().m_8055_(m_8083_()).m_247087_(); }
    /** The horizontal direction the placer faces. */
    public Direction m_8125_() {
        double yaw = Math.toRadians(m_7074_());
        return Direction.m_122366_(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }
}
