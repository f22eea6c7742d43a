// Stand-in for the host class net.minecraft.server.level.ServerPlayerGameMode: only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** A server player's block breaking and item use. */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    /** Breaks the block as the player would: the break event may veto; drops unless creative. */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = f_9245_.m_284548_();
        BlockState state = level.m_8055_(pos);
        boolean creative = f_9245_.m_7500_();
        if (state.m_60795_() || (!creative && state.m_60800_(level, pos) < 0.0F)) return false;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, f_9245_))) return false;
        BlockEntity be = level.m_7702_(pos);
        // Unless creative, the held stack mines the block (a tool wears) and the block drops as mined with the stack as it was.
        // The block may keep its cell or clear it itself (and drop what it drops); then nothing more drops, and the break still succeeds.
        ItemStack held = f_9245_.m_21205_(), used = held.m_41777_();
        if (!creative) held.m_41686_(level, state, pos, f_9245_);
        if (state.m_60734_().onDestroyedByPlayer(state, level, pos, f_9245_, !creative, level.m_6425_(pos)) && !creative) state.m_60734_().m_6240_(level, f_9245_, pos, state, be, used);
        return true;
    }

    /** Uses the item on a block: the right-click event may cancel first, then the block answers (unless sneaking with an item), then the item. */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        BlockState state = level.m_8055_(pos);
        if (!player.m_6144_() || stack.m_41619_()) {
            InteractionResult r = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (r.m_19077_()) return r;
        }
        if (stack.m_41619_()) return InteractionResult.PASS;
        return stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
    }
}
