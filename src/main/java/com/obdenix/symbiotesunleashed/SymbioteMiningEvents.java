/*
 * Raises block-breaking speed for a player with a bonded symbiote and an empty main hand, treating
 * the hand as the best of five diamond tools for the block. breakSpeed checks the bond, gets the
 * fastest tool speed and whether that tool meets the block's harvest requirement, and only ever
 * raises the event's new speed.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class SymbioteMiningEvents {
    /**
     * Shared stacks serve only as speed and harvest queries for diamondMiningProfile.
     */
    private static final ItemStack DIAMOND_PICKAXE = new ItemStack(Items.f_42390_);
    private static final ItemStack DIAMOND_AXE = new ItemStack(Items.f_42391_);
    private static final ItemStack DIAMOND_SHOVEL = new ItemStack(Items.f_42389_);
    private static final ItemStack DIAMOND_HOE = new ItemStack(Items.f_42392_);
    private static final ItemStack DIAMOND_SWORD = new ItemStack(Items.f_42388_);

    private SymbioteMiningEvents() {}

    // Bare-hand mining adopts the best diamond tool speed for the block and honors its harvest requirement.
    @SubscribeEvent
    public static void breakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        if (player == null || !player.m_21205_().m_41619_() || !hasBondedSymbiote(player)) return;
        BlockState s = event.getState();
        if (s == null) return;
        DiamondMiningProfile diamond = diamondMiningProfile(s);
        // Original speed 1.0 becomes 8.0 when no diamond tool beats the baseline.
        float boosted = event.getOriginalSpeed() * diamond.speed();
        // With harvest satisfied, 8.0 rises to about 26.67.
        if (s.m_60834_() && diamond.satisfiesHarvestRequirement()) boosted *= 3.3333333f;
        // A speed already raised higher by another handler is kept.
        if (boosted > event.getNewSpeed()) event.setNewSpeed(boosted);
    }

    private static boolean hasBondedSymbiote(Player player) {
        // On the client the bond stage comes from SymbioteClientState; on the server it is loaded
        // through the tracker, and any other player type counts as unbonded.
        if (player.m_9236_().f_46443_) return SymbioteClientState.getStage().isBonded();
        if (player instanceof ServerPlayer serverPlayer) {
            SymbioteProfile profile = SymbioteTracker.get(serverPlayer.m_284548_()).getOrLoad(serverPlayer);
            return profile != null && profile.stage.isBonded();
        }
        return false;
    }

    private static DiamondMiningProfile diamondMiningProfile(BlockState state) {
        // The baseline is 8.0, so tools slower than it are ignored. Only a strictly faster tool
        // replaces both speed and flag; an equal speed can only set the flag to true, never clear
        // it.
        float speed = 8.0f;
        boolean satisfiesHarvestRequirement = false;
        for (ItemStack tool : new ItemStack[]{DIAMOND_PICKAXE, DIAMOND_AXE, DIAMOND_SHOVEL, DIAMOND_HOE, DIAMOND_SWORD}) {
            float toolSpeed = tool.m_41691_(state);
            boolean correct = tool.m_41735_(state);
            if (toolSpeed > speed) {
                speed = toolSpeed;
                satisfiesHarvestRequirement = correct;
            } else if (toolSpeed == speed && correct) {
                satisfiesHarvestRequirement = true;
            }
        }
        return new DiamondMiningProfile(speed, satisfiesHarvestRequirement);
    }

    private record DiamondMiningProfile(float speed, boolean satisfiesHarvestRequirement) {}
}
